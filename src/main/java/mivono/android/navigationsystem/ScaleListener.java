/*
 * Lets Android's ScaleGestureDetector drive map zoom through a relative update of
 * NavigationSystem's current zoom.
 */
package mivono.android.navigationsystem;

import android.view.ScaleGestureDetector;

/**
 * Pinch zoom: each scale step multiplies the map zoom by the step's scale factor, so spreading the
 * fingers magnifies the map.
 */
final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	ScaleListener(NavigationSystem navigationSystem) {
		this.navigationSystem = navigationSystem;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		// At zoom 2 a step factor of 1.1 gives 2.2; returning true makes the detector measure the
		// next factor from this step.
		navigationSystem.SetMapZoom(navigationSystem.GetMapZoom() * detector.getScaleFactor());
		return true;
	}

	private final NavigationSystem navigationSystem;
}
