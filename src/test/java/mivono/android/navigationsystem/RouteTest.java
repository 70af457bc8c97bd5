/*
 * Drives route planning, direction lists, demo driving and enum code conversion through the
 * NavigationSystem that Host starts. The before-method registers a route listener. It logs each
 * direction list in heard, tagged with the activity's route status at that moment, and each
 * remaining distance in toDestination. Each test calls MakeRoute and idles so the calculation and
 * its events can finish. It then checks the results against distances on the engine's sphere,
 * where one degree of latitude is about 111195 m.
 */
package mivono.android.navigationsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mivono.android.navigationsystem.NavmiiControl.Direction;
import mivono.android.navigationsystem.NavmiiControl.DirectionType;
import mivono.android.navigationsystem.NavmiiControl.MapCoord;
import mivono.android.navigationsystem.NavmiiControl.RouteCalculationStatus;
import mivono.android.navigationsystem.NavmiiControl.SnappingType;
import mivono.android.navigationsystem.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class RouteTest {
	private ExampleActivity host;
	private NavigationSystem control;
	private final List<String> heard = new ArrayList<String>();
	private final List<Float> toDestination = new ArrayList<Float>();

	// One degree of latitude, in metres, on the engine's sphere.
	private static final double DEGREE_M = Math.PI * 6371000.0 / 180;

	@Before
	public void start() {
		host = Host.start();
		control = Host.control();
		control.SetOnRouteEventListener(new NavmiiControl.OnRouteEventListener() {
			public void onDirectionUpdated(float distance, DirectionType current, DirectionType next, long seconds, float metres) {
				toDestination.add(metres);
			}
			public void onDirectionListCreated(Direction[] directions) {
				// The status is read when the list arrives, so "Succeded" in the expected text
				// shows that the finish event came before the list.
				heard.add("list " + host.routeStatus + " " + directions.length);
			}
		});
	}

	@Test
	public void routeIsPlannedThroughTheWaypointsAndCleared() {
		// The demo test reads the second coordinate back as lat, so these points lie along
		// longitude 0 at latitudes 0, 1 and 3. The route is 3 degrees long, about 333585 m, with
		// legs of 1 and 2 degrees.
		control.MakeRoute(new MapCoord[] {new MapCoord(0, 0), new MapCoord(0, 1), new MapCoord(0, 3)});
		Host.idle(100);
		// One direction per point: start, waypoint and finish.
		assertEquals("[list Succeded 3]", heard.toString());
		assertEquals(1, control.GetRoutesCount());
		assertEquals(0, control.GetCurrentRouteIndex());
		assertTrue(control.SelectRoute(0));
		// Only index 0 exists, so selecting 1 is refused with false.
		assertFalse(control.SelectRoute(1));
		assertEquals(3 * DEGREE_M, control.GetRouteLength(0), 1);
		// Driving time assumes 50 km/h, about 13.89 m/s: 333585 / 13.89 gives roughly 24020 s,
		// allowed to be off by one second.
		assertEquals(3 * DEGREE_M / (50 / 3.6), control.GetRouteTime(0), 1);
		// With a single route, clearing the alternatives leaves the direction list intact, as the
		// next checks show.
		control.ClearAlternativeRoutes();
		Direction[] directions = control.GetDirectionList();
		assertEquals(DirectionType.Start, directions[0].directionType);
		assertEquals(DirectionType.WaypointReached, directions[1].directionType);
		assertEquals(DirectionType.Finish, directions[2].directionType);
		// The finish distance is measured from the waypoint: 2 degrees, about 222390 m.
		assertEquals(2 * DEGREE_M, directions[2].distanceFromPrevDirection, 1);

		// Walking mode is applied when the time is asked for, not when the route was planned: the
		// same route now takes about 333585 / 1.389, roughly 240170 s, at 5 km/h.
		NavmiiControl.GetSettings().SetWalkingMode(true);
		assertEquals(3 * DEGREE_M / (5 / 3.6), control.GetRouteTime(0), 1);

		control.ClearRoute();
		assertEquals(0, control.GetRoutesCount());
		assertEquals(0, control.GetDirectionList().length);
	}

	@Test
	public void failedCanceledAndTooShortPlansAreReportedAsSuch() {
		// A point at latitude 100 lies beyond the pole, so planning ends Failed and no route is
		// kept.
		control.MakeRoute(new MapCoord[] {new MapCoord(0, 0), new MapCoord(0, 100)});
		Host.idle(100);
		assertEquals(RouteCalculationStatus.Failed, host.routeStatus);
		assertEquals(0, control.GetRoutesCount());

		control.MakeRoute(new MapCoord[] {new MapCoord(0, 0), new MapCoord(0, 1)});
		// Clearing the route before idling cancels the pending calculation, which then reports
		// Canceled.
		control.ClearRoute();
		Host.idle(100);
		assertEquals(RouteCalculationStatus.Canceled, host.routeStatus);

		// The status is set by hand because onRouteCalculationStarted would reset it to null. Its
		// survival, together with the empty heard list, shows that neither a one-point plan nor a
		// null array starts a calculation.
		host.routeStatus = RouteCalculationStatus.Succeded;
		control.MakeRoute(new MapCoord[] {new MapCoord(0, 0)});
		control.MakeRoute(null);
		Host.idle(100);
		assertEquals(RouteCalculationStatus.Succeded, host.routeStatus);
		assertTrue(heard.isEmpty());
	}

	@Test
	public void demoRouteUpdatesTheDirectionUntilTheEnd() {
		// 0.005 degrees of latitude is about 556 m. The demo drive reports six updates down to
		// zero and leaves the GPS position at the destination.
		control.MakeRoute(new MapCoord[] {new MapCoord(0, 0), new MapCoord(0, 0.005)});
		Host.idle(100);
		control.StartDemoRoute();
		Host.idle(100);
		assertEquals(6, toDestination.size());
		// The first update comes 100 m along the route: about 556 - 100 = 456 m remain.
		assertEquals(0.005 * DEGREE_M - 100, toDestination.get(0), 1);
		assertEquals(0, toDestination.get(5), 0);
		assertEquals(0.005, control.GetGpsPosition().lat, 1e-9);
	}

	@Test
	public void enumCodesAreClampedToTheEnds() {
		// FromInt maps codes below the first constant to the first constant and codes above the
		// last to the last, instead of throwing. The loop checks that ToInt and FromInt round-trip
		// for every constant.
		assertEquals(DirectionType.None, DirectionType.FromInt(-3));
		assertEquals(DirectionType.ParkAndProceedByFoot, DirectionType.FromInt(99));
		assertEquals(RouteCalculationStatus.Canceled, RouteCalculationStatus.FromInt(5));
		assertEquals(RouteCalculationStatus.Succeded, RouteCalculationStatus.FromInt(-1));
		assertEquals(SnappingType.DrivingOnly, SnappingType.FromInt(7));
		for (DirectionType type : DirectionType.values())
			assertEquals(type, DirectionType.FromInt(type.ToInt()));
	}
}
