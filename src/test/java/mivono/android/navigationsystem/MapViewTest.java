/*
 * Robolectric tests of the map view's state, touch gestures and user markers. The @Before method
 * opens the view's fake surface at 800x600 and registers listeners that write each map and marker
 * event to one list. touch builds real multi-pointer MotionEvents and idles 20 ms after each, so
 * timers for taps and long presses advance only as the tests idle. twoFingers plays a scripted
 * pinch or twist to drive the scale listener and the rotation detector together.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import mivono.android.navigationsystem.NavmiiControl.MapCoord;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {
	private NavigationSystem control;
	private MapView mapView;
	private final List<String> heard = new ArrayList<String>();
	private long downTime;

	@Before
	public void startWithAnOpenSurface() {
		// The map view is the first child of the example host's root layout.
		mapView = (MapView) Host.start().root.getChildAt(0);
		control = Host.control();
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mapView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			// The surface must be created and sized before any test, which the engine reports as
			// "resumed" and "800x600".
			callback.surfaceChanged(holder, 0, 800, 600);
		}
		control.SetMapControlEventListener(new Host.MapListener() {
			@Override public void onZoomChanged(float zoom) { heard.add("zoom " + zoom); }
			@Override public void onRotationChanged(float rotation) { heard.add("rotation " + rotation); }
			@Override public void onMapCenterChanged(MapCoord pos) { heard.add("center " + pos.lon + " " + pos.lat); }
			@Override public boolean onLongPressOnMap(Point p) { return heard.add("long press " + p); }
			@Override public boolean onDoubleTapOnMap(Point p) { return heard.add("double tap " + p); }
			@Override public boolean onSingleTapOnMap(Point p) { return heard.add("tap " + p); }
		});
		control.SetItemsOnMapEventListener(new NavmiiControl.UserItemsOnMapEventListener() {
			public void onUserMarkerPressed(long id) { heard.add("pressed " + id); }
			public void onUserMarkerUnpressed(long id) { heard.add("unpressed " + id); }
			public void onUserMarkerLongPress(long id) { heard.add("marker long press " + id); }
			public void onUserMarkerMoved(long id, MapCoord position) { heard.add("moved " + id); }
			public void onUserMarkerClicked(long id) { heard.add("clicked " + id); }
		});
	}

	/** One finger; x and y hold the first finger, then the second if there is one. */
	private void touch(int action, float... xy) {
		long now = SystemClock.uptimeMillis();
		// Every event reuses the last ACTION_DOWN time, so the view treats them as one gesture.
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		mapView.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		Host.idle(20);
	}

	private void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	// The second finger circles the first in 10 steps, turning from startAngle to endAngle degrees
	// and spreading from startSpan to endSpan px. From the third step, once the gesture runs, both
	// fingers also slide 10 px right a step, which would pan the map unless the gesture holds it.
	private void twoFingers(double startAngle, double endAngle, double startSpan, double endSpan) {
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// The pointer index in the action bits marks pointer 1 as the one going down.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(pointerDown, 300, 300, (float) (300 + startSpan * Math.cos(Math.toRadians(startAngle))), (float) (300 + startSpan * Math.sin(Math.toRadians(startAngle))));
		float x = 300;
		for (int step = 1; step <= 10; step++) {
			double angle = Math.toRadians(startAngle + (endAngle - startAngle) * step / 10);
			double span = startSpan + (endSpan - startSpan) * step / 10;
			// Fingers hold still for steps 1 and 2, then slide to x = 310, 320 and on up to 380.
			x = 300 + 10 * Math.max(0, step - 2);
			touch(MotionEvent.ACTION_MOVE, x, 300, (float) (x + span * Math.cos(angle)), (float) (300 + span * Math.sin(angle)));
		}
		touch(MotionEvent.ACTION_UP, x, 300);
	}

	@Test
	public void mapViewIsSetAndReadBack() {
		assertEquals("resumed", ShadowNavigationSystem.reported.get("surface"));
		assertEquals("800x600", ShadowNavigationSystem.reported.get("window"));
		control.SetMapZoom(2);
		control.SetMapRotation(30);
		control.SetMapCenter(new MapCoord(10, 20));
		control.SetMapViewMode3D(true);
		Host.idle(50);
		assertEquals("[zoom 2.0, rotation 30.0, center 10.0 20.0]", heard.toString());
		assertEquals(2, control.GetMapZoom(), 0);
		assertEquals(30, control.GetMapRotation(), 0);
		assertEquals(20, control.GetMapCenter().lat, 0);
		assertTrue(control.IsMapViewMode3D());

		// At zoom 2 a 0.1-degree step east is 200 px, so longitude 10.1 falls at x 400 + 200 = 600
		// on the centre row.
		assertEquals(new Point(600, 300), control.GetPositionOnScreen(new MapCoord(10.1, 20)));

		control.SetSnapToGps(true);
		control.SetCurrentPosition(new MapCoord(3, 4));
		assertEquals(4, control.GetGpsPosition().lat, 0);
		assertEquals(3, control.GetMapCenter().lon, 0);
		assertEquals(3, control.SnapPositionToRoad(new MapCoord(3, 4), 25, 50, NavmiiControl.SnappingType.DrivingOnly).lon, 0);
		// Radius and heading reach the engine, and the snapped point keeps longitude 3.
		assertEquals("heading 50.0, radius 25.0", ShadowNavigationSystem.reported.get("snap"));
	}

	@Test
	public void oneFingerPansTapsAndLongPresses() {
		touch(MotionEvent.ACTION_DOWN, 400, 300);
		touch(MotionEvent.ACTION_MOVE, 300, 300);
		touch(MotionEvent.ACTION_UP, 300, 300);
		// Dragging 100 px left moves the centre 0.1 degrees east at zoom 1.
		assertEquals(0.1, control.GetMapCenter().lon, 1e-9);

		heard.clear();
		tap(100, 100);
		// A single tap is reported only after the wait for a possible second tap has passed.
		Host.idle(500);
		assertEquals("[tap Point(100, 100)]", heard.toString());

		heard.clear();
		tap(100, 100);
		Host.idle(50);
		// Two taps 50 ms apart give one double tap and no single tap.
		tap(100, 100);
		Host.idle(500);
		assertEquals("[double tap Point(100, 100)]", heard.toString());

		heard.clear();
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		Host.idle(1000);
		assertEquals("[long press Point(100, 100)]", heard.toString());
	}

	@Test
	public void pinchZoomsAndTwistRotatesWithoutPanning() {
		twoFingers(0, 0, 200, 400);
		// A span growing from 200 to 400 px zooms past 1.5, and the lack of any turn keeps
		// rotation at 0.
		assertTrue(control.GetMapZoom() > 1.5f);
		assertEquals(0, control.GetMapRotation(), 0);

		twoFingers(0, 40, 200, 200);
		// Steps of 4 degrees: the first two pass the 5-degree threshold and only start the
		// gesture, the other 8 rotate.
		assertEquals(32, control.GetMapRotation(), 0.01);
		// Despite the fingers sliding 80 px right, the map centre does not move while the gesture
		// runs.
		assertEquals(0, control.GetMapCenter().lon, 0);
		assertEquals(0, control.GetMapCenter().lat, 0);
	}

	@Test
	public void clickableMarkerIsPressedDraggedClickedAndLongPressed() {
		long marker = control.CreateMarkerOnMap("pin.png", control.GetPositionOnMap(new Point(600, 300)), 0.5f, 1f, true);

		// A drag that starts on a clickable marker moves the marker, not the map.
		touch(MotionEvent.ACTION_DOWN, 600, 300);
		touch(MotionEvent.ACTION_MOVE, 650, 320);
		touch(MotionEvent.ACTION_UP, 650, 320);
		assertEquals(0, control.GetMapCenter().lon, 0);

		tap(650, 320);
		Host.idle(500);
		touch(MotionEvent.ACTION_DOWN, 650, 320);
		Host.idle(1000);
		// The drag gives pressed, moved and unpressed, a tap gives pressed, unpressed and clicked,
		// and a hold gives pressed and a marker long press.
		assertEquals("[pressed 1, moved 1, unpressed 1, pressed 1, unpressed 1, clicked 1, pressed 1, marker long press 1]", heard.toString());
	}
}
