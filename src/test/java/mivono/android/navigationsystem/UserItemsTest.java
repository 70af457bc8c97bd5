/*
 * Covers user items on the map: markers, directed markers, polylines and images. They are created
 * through the control and inspected through ShadowNavigationSystem.item, which returns the stored
 * item for an id. The tests check hit testing at a screen point, moving and restyling markers,
 * editing polyline points, and deleting items one at a time, by array or by list.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mivono.android.navigationsystem.NavmiiControl.MapCoord;

@RunWith(RobolectricTestRunner.class)
public class UserItemsTest {
	private NavigationSystem control;

	@Before
	public void start() {
		Host.start();
		control = Host.control();
	}

	/**
	 * Returns the shadow's record for an id, so fields the control has no getter for can still be
	 * checked.
	 */
	private ShadowNavigationSystem.UserItem item(long id) {
		return ShadowNavigationSystem.item(id);
	}

	@Test
	public void markersAreCreatedMovedTurnedAndFoundAtAScreenPoint() {
		long marker = control.CreateMarkerOnMap("a.png", new MapCoord(0, 0), 0.5f, 1f, true);
		// 0.01 degrees from the first marker, close enough to its screen point to be a candidate
		// in the hit tests below.
		long directed = control.CreateDirectedMarkerOnMap("b.png", new MapCoord(0.01, 0), 0.5f, 0.8f, 135f, true);
		assertEquals(135, item(directed).heading, 0);
		assertEquals(0.8f, item(directed).offsetY, 0);
		Point origin = control.GetPositionOnScreen(new MapCoord(0, 0));
		// Both lie within reach of the point; the higher z-level wins, else the nearer.
		assertEquals(marker, control.GetMarkerIdAtScreenPosition(origin));
		// At z-level 2 the directed marker wins although the other marker is nearer.
		control.SetItemOnMapZLevel(directed, 2);
		assertEquals(directed, control.GetMarkerIdAtScreenPosition(origin));
		// A marker that is not clickable is skipped by the hit test, so the plain marker wins
		// again.
		control.SetMarkerClickable(directed, false);
		assertEquals(marker, control.GetMarkerIdAtScreenPosition(origin));

		control.SetMarkerPosition(marker, new MapCoord(1, 1));
		// With the plain marker moved away and the directed one not clickable, nothing is hit.
		assertEquals(NavmiiControl.INVALID_USER_ITEM_ID, control.GetMarkerIdAtScreenPosition(origin));
		control.SetMarkerHeading(directed, 45);
		// Changing the image keeps the heading that was set just before.
		control.SetMarkerImage(directed, "c.png", 0.1f, 0.2f);
		assertEquals(45, item(directed).heading, 0);
		assertEquals("c.png", item(directed).imagePath);
		assertEquals(1, item(marker).lat, 0);
	}

	@Test
	public void polylinePointsAreInsertedSetAndRemoved() {
		long line = control.CreatePolylineOnMap(0x80FF0000, 3, new MapCoord[] {new MapCoord(0, 0), new MapCoord(1, 1)});
		// The alpha byte is dropped.
		assertEquals(0xFF0000, item(line).color);
		// Inserting at 0 puts the point after existing point 0, at index 1, giving (0,0), (5,5),
		// (1,1). An empty array inserts nothing.
		control.InsertPointToPolyline(line, 0, new MapCoord(5, 5));
		control.InsertPointsToPolyline(line, 0, new MapCoord[0]);
		assertEquals(3, control.GetPolylineSize(line));
		assertEquals(5, item(line).points.get(1).lon, 0);
		// Setting a point replaces it in place, so the size stays 3.
		control.SetPolylinePoint(line, 1, new MapCoord(7, 7));
		assertEquals(3, control.GetPolylineSize(line));
		assertEquals(7, item(line).points.get(1).lon, 0);
		// Removal uses the index as given: dropping point 0 moves (7,7) to the front.
		control.RemovePointFromPolyline(line, 0);
		assertEquals(7, item(line).points.get(0).lon, 0);
		assertEquals(2, control.GetPolylineSize(line));
	}

	@Test
	public void itemsAreDeletedOneByArrayOrByList() {
		MapCoord c = new MapCoord(1, 2);
		long image = control.CreateImageOnMap("i.png", c, c, c, c);
		long line = control.CreatePolylineOnMap(0, 1, new MapCoord[] {c, c});
		long marker = control.CreateMarkerOnMap("a.png", c, 0, 0, true);
		// The cast picks the array overload. Null and empty arrays delete nothing, so the polyline
		// keeps its two points.
		control.DeleteItemsOnMap((long[]) null);
		control.DeleteItemsOnMap(new long[0]);
		assertEquals(2, control.GetPolylineSize(line));

		control.DeleteItemOnMap(line);
		// A deleted polyline reports size 0 instead of failing.
		assertEquals(0, control.GetPolylineSize(line));
		control.DeleteItemsOnMap(Arrays.asList(image, marker));
		// With the image and the marker gone too, nothing is hit at their point.
		assertEquals(NavmiiControl.INVALID_USER_ITEM_ID, control.GetMarkerIdAtScreenPosition(control.GetPositionOnScreen(c)));
	}
}
