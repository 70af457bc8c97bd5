/*
 * Turns raw touch events into relative map rotation: the angle from pointer 0 to pointer 1 is
 * measured on every move and compared with the last stored angle. The flags tracking and
 * inProgress form a small state machine. A second finger going down arms tracking, a turn past the
 * threshold sets inProgress, and any finger lifting or a cancel clears both. Only while inProgress
 * does each move add its angle change to NavigationSystem's current rotation. The caller can read
 * the boolean result of onTouchEvent or isInProgress to tell whether the twist currently owns the
 * gesture.
 */
package mivono.android.navigationsystem;

import android.view.MotionEvent;
import android.view.View;

/**
 * Two-finger twist. While two pointers are down it follows the angle of the line between them.
 * Once that angle has turned past ROTATION_THRESHOLD_DEGREES the gesture is in progress, and each
 * further turn rotates the map by the same angle. Lifting a finger or a cancel ends it.
 */
final class RotationDetector {
	private static final float ROTATION_THRESHOLD_DEGREES = 5.0f;

	/**
	 * The view is the one whose events are passed to onTouchEvent.
	 */
	RotationDetector(View view, NavigationSystem navigationSystem) {
		this.navigationSystem = navigationSystem;
	}

	public boolean isInProgress() {
		return inProgress;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the step to exactly two pointers arms tracking and takes a fresh baseline
			// angle.
			if (event.getPointerCount() == 2) {
				tracking = true;
				inProgress = false;
				lastAngle = getAngle(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!tracking || event.getPointerCount() < 2)
				break;
			float angle = getAngle(event);
			// Normalising keeps a turn across the +-180 line small: from 170 to -170 the raw
			// difference is -340, which becomes +20.
			float delta = normalize(angle - lastAngle);
			if (inProgress) {
				// The change is added to the current rotation, so rotation set elsewhere in
				// mid-gesture is kept rather than overwritten.
				navigationSystem.SetMapRotation(navigationSystem.GetMapRotation() + delta);
				lastAngle = angle;
			} else if (Math.abs(delta) > ROTATION_THRESHOLD_DEGREES) {
				// The turn up to the threshold only starts the gesture; later turns rotate.
				inProgress = true;
				lastAngle = angle;
			}
			break;
		// Any lifted finger ends the twist, and the remaining finger alone never re-arms it.
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracking = false;
			inProgress = false;
			break;
		default:
			break;
		}
		return inProgress;
	}

	private static float getAngle(MotionEvent event) {
		// Screen y grows downward, so a positive angle change is a clockwise turn as seen on the
		// screen.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
	}

	// Brings an angle difference into -180..180, so a turn across the +-180 line stays small.
	private static float normalize(float degrees) {
		while (degrees > 180.0f)
			degrees -= 360.0f;
		while (degrees < -180.0f)
			degrees += 360.0f;
		return degrees;
	}

	private final NavigationSystem navigationSystem;
	private boolean tracking = false;
	private boolean inProgress = false;
	private float lastAngle;
}
