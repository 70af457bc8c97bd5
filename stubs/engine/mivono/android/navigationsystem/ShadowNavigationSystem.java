// Stand-in for the C++ navigation engine and map renderer (libNavigationSystem), a plain
// replacement under Robolectric (see README.md): it answers NavigationSystem's native methods.
// The engine's state is one per process, so it is static here.
package mivono.android.navigationsystem;

import android.location.Address;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import mivono.android.navigationsystem.NavmiiControl.Direction;
import mivono.android.navigationsystem.NavmiiControl.DirectionType;
import mivono.android.navigationsystem.NavmiiControl.MapCoord;

/**
 * Answers NavigationSystem's native calls from static fields that reset() clears, and records what
 * the Java side sends in the reported map under fixed keys. Callbacks into NavigationSystem are
 * not made at once: post queues them, and they run in order only when processNativeMessages is
 * called while the thread model is started. That pump first moves a started demo route one step.
 * makeRoute, clearRoute, startLookup and cancelLookup share pendingCalculation and pendingLookup.
 * A newer route request or a clear makes a queued calculation report Canceled, and a newer lookup
 * or a cancel makes a queued lookup do nothing.
 */
@Implements(NavigationSystem.class)
public class ShadowNavigationSystem {
	/** What the Java side reported, by name: culture, deviceId, volume, gps, nmea, surface, ... */
	public static final Map<String, Object> reported = new HashMap<String, Object>();

	static final double EARTH_RADIUS_M = 6371000.0;
	static final float DRIVING_SPEED_MPS = 50.0f / 3.6f;
	static final float WALKING_SPEED_MPS = 5.0f / 3.6f;
	static final double DEMO_STEP_M = 100.0;
	static final double PIXELS_PER_DEGREE_AT_ZOOM_1 = 1000.0;
	static final double MARKER_HIT_RADIUS_PX = 30.0;
	static final int MAX_LOOKUP_RESULTS = 10;

	static final class UserItem {
		String imagePath;
		MapCoord[] corners;
		int color;
		float width;
		List<MapCoord> points;
		double lon, lat;
		float offsetX, offsetY, heading, zLevel;
		boolean clickable, marker;
	}

	static final class Route {
		MapCoord[] waypoints;
		float length;
		Direction[] directions;
	}

	@RealObject private NavigationSystem navigationSystem;

	private static boolean running;
	private static final LinkedList<Runnable> queue = new LinkedList<Runnable>();
	private static float zoom = 1, rotation;
	private static double centerLon, centerLat;
	private static boolean viewMode3D, snapToGps;
	private static MapCoord position;
	private static float touchX, touchY;
	private static boolean touching;
	private static long lastItemId;
	private static final Map<Long, UserItem> items = new HashMap<Long, UserItem>();
	private static Route route;
	private static Runnable pendingCalculation;
	private static double demoDistance = -1;
	private static Runnable pendingLookup;
	static String ttsVoices = "";

	/** A new process: Robolectric calls no resetter of a project's own shadows, so tests do. */
	public static void reset() {
		ShadowNavmiiSettings.reset();
		ShadowGeocodingService.reset();
		reported.clear();
		running = false;
		queue.clear();
		zoom = 1;
		rotation = 0;
		centerLon = centerLat = 0;
		viewMode3D = snapToGps = touching = false;
		position = null;
		lastItemId = 0;
		items.clear();
		route = null;
		pendingCalculation = pendingLookup = null;
		demoDistance = -1;
		ttsVoices = "";
		// Each test is a new process: NavigationSystem's statics start over, as after onDestroy.
		ReflectionHelpers.setStaticField(NavigationSystem.class, "pendingStarts", 0);
		ReflectionHelpers.setStaticField(NavigationSystem.class, "instance", null);
		ReflectionHelpers.setStaticField(NavigationSystem.class, "applicationIsRunning", false);
	}

	// Thread model and pump

	@Implementation
	protected void startThreadModel() {
		running = true;
		reported.put("threadModel", "started");
		post(new Runnable() {
			public void run() {
				navigationSystem.OnControlInitialized();
			}
		});
	}

	@Implementation
	protected void stopThreadModel() {
		running = false;
		reported.put("threadModel", "stopped");
		queue.clear();
	}

	@Implementation
	protected boolean processNativeMessages() {
		if (!running)
			return false;
		if (demoDistance >= 0)
			moveDemoPosition();
		boolean delivered = !queue.isEmpty();
		while (!queue.isEmpty())
			queue.removeFirst().run();
		return delivered;
	}

	private static void countCall(String key) {
		Integer count = (Integer) reported.get(key);
		reported.put(key, count == null ? 1 : count + 1);
	}

	private static void post(Runnable message) {
		queue.add(message);
	}

	// What Java reports

	@Implementation protected void setCurrentCulture(String name) { reported.put("culture", name); }
	@Implementation protected void setDeviceId(String id) { reported.put("deviceId", id); }
	@Implementation protected void setDeviceName(String name) { reported.put("deviceName", name); }
	@Implementation protected void setOsVersion(String version) { reported.put("osVersion", version); }
	@Implementation protected void setBundleId(String id) { reported.put("bundleId", id); }
	@Implementation protected void setApplicationVersion(String version, String code) { reported.put("appVersion", version + "/" + code); }
	@Implementation protected void setDeviceScreenResolution(int w, int h) { reported.put("screen", w + "x" + h); }
	@Implementation protected void setMainDisplayDpi(float x, float y) { reported.put("dpi", x); }
	@Implementation protected void setDisplayOrientation(int o) { reported.put("orientation", o); }
	@Implementation protected void setDisplayFixedOrientationEnabled(boolean b) { reported.put("fixedOrientation", b); }
	@Implementation protected void receiveWindowFocus(boolean b) { reported.put("focus", b); }
	@Implementation protected void onVolumeChanged(float v) { reported.put("volume", v); }
	@Implementation protected void setAccelerometerData(float x, float y, float z) { reported.put("accelerometer", new float[] {x, y, z}); }
	@Implementation protected void gpsEnabled() { reported.put("gps", "enabled"); }
	@Implementation protected void gpsDisabled() { reported.put("gps", "disabled"); }
	@Implementation protected void gpsFailed() { reported.put("gps", "failed"); }
	@Implementation protected void initializeOpenGL() { reported.put("surface", "initialized"); }
	@Implementation protected void onActivityResume(Object surface) { reported.put("surface", "resumed"); }
	@Implementation protected void onActivityPause() { reported.put("surface", "paused"); }
	@Implementation protected void setMainWindowSize(int x, int y) { reported.put("window", x + "x" + y); }

	@Implementation
	protected void receiveRawPosition(String nmea) {
		@SuppressWarnings("unchecked")
		List<String> sentences = (List<String>) reported.get("nmea");
		if (sentences == null)
			reported.put("nmea", sentences = new ArrayList<String>());
		sentences.add(nmea);
	}

	@Implementation
	protected void receivePosition(double lon, double lat, float course, float speed, float accuracy, long time, double altitude) {
		setPosition(lon, lat);
	}

	// Map view

	private static void setPosition(double lon, double lat) {
		position = new MapCoord(lon, lat);
		if (snapToGps)
			setCenter(lon, lat);
	}

	private static void setCenter(double lon, double lat) {
		centerLon = lon;
		centerLat = lat;
		final double postedLon = lon, postedLat = lat;
		post(new Runnable() {
			public void run() {
				NavigationSystem.getInstance().MapControlOnMapCenterChanged(postedLon, postedLat);
			}
		});
	}

	@Implementation protected void setCurrentPosition(double lon, double lat) { setPosition(lon, lat); }
	@Implementation protected Object getMapControlGpsPosition() { return position; }
	@Implementation protected void setMapControlCenter(double lon, double lat) { setCenter(lon, lat); }
	@Implementation protected Object getMapControlCenter() { return new MapCoord(centerLon, centerLat); }
	@Implementation protected float getMapControlZoom() { return zoom; }
	@Implementation protected float getMapControlRotation() { return rotation; }
	@Implementation protected void setMapControlViewMode3D(boolean b) { viewMode3D = b; }
	@Implementation protected boolean isMapControlViewMode3D() { return viewMode3D; }
	@Implementation protected void setSnapToGps(boolean b) { snapToGps = b; }

	@Implementation
	protected void setMapControlZoom(final float newZoom) {
		zoom = newZoom;
		post(new Runnable() {
			public void run() {
				navigationSystem.MapControlOnZoomingStopped(newZoom);
			}
		});
	}

	@Implementation
	protected void setMapControlRotation(final float angle) {
		rotation = angle;
		post(new Runnable() {
			public void run() {
				navigationSystem.MapControlOnMapAngleChanged(angle);
			}
		});
	}

	private static double pixelsPerDegree() {
		return PIXELS_PER_DEGREE_AT_ZOOM_1 * zoom;
	}

	// The window's size in pixels, from setMainWindowSize, else the screen resolution.
	private static int[] windowSize() {
		String size = (String) reported.get(reported.containsKey("window") ? "window" : "screen");
		if (size == null)
			return new int[] {0, 0};
		String[] parts = size.split("x");
		return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
	}

	@Implementation
	protected Object getPositionOnMap(float x, float y) {
		int[] size = windowSize();
		return new MapCoord(centerLon + (x - size[0] / 2.0) / pixelsPerDegree(), centerLat - (y - size[1] / 2.0) / pixelsPerDegree());
	}

	@Implementation
	protected void getPositionOnScreen(double lon, double lat, int[] coord) {
		int[] size = windowSize();
		coord[0] = (int) Math.round(size[0] / 2.0 + (lon - centerLon) * pixelsPerDegree());
		coord[1] = (int) Math.round(size[1] / 2.0 - (lat - centerLat) * pixelsPerDegree());
	}

	// No road data: the point itself.
	@Implementation
	protected Object snapPositionToRoad(double lon, double lat, float heading, float radius, int snappingType) {
		reported.put("snap", "heading " + heading + ", radius " + radius);
		return new MapCoord(lon, lat);
	}

	@Implementation
	protected void onMapTouchNative(float x, float y, double timestamp, int touchType) {
		if (touchType == NavigationSystem.TOUCH_DOWN) {
			touching = true;
		} else if (touchType == NavigationSystem.TOUCH_MOVE && touching) {
			setCenter(centerLon - (x - touchX) / pixelsPerDegree(), centerLat + (y - touchY) / pixelsPerDegree());
		} else {
			touching = false;
		}
		touchX = x;
		touchY = y;
	}

	// User items

	private static long addItem(UserItem item) {
		items.put(++lastItemId, item);
		return lastItemId;
	}

	static UserItem item(long id) {
		UserItem item = items.get(id);
		return item != null ? item : new UserItem();
	}

	private static List<MapCoord> coords(Object[] points) {
		List<MapCoord> list = new ArrayList<MapCoord>();
		for (Object point : points)
			list.add((MapCoord) point);
		return list;
	}

	@Implementation
	protected long createImageOnMap(String imagePath, Object[] corners) {
		UserItem item = new UserItem();
		item.imagePath = imagePath;
		item.corners = coords(corners).toArray(new MapCoord[0]);
		return addItem(item);
	}

	@Implementation
	protected long createLineOnMap(int color, float width, Object[] points) {
		UserItem item = new UserItem();
		item.color = color;
		item.width = width;
		item.points = coords(points);
		return addItem(item);
	}

	@Implementation
	protected long createMarkerOnMap(String imagePath, double lon, double lat, float offsetX, float offsetY, boolean clickable) {
		return createDirectedMarkerOnMap(imagePath, lon, lat, 0, offsetX, offsetY, clickable);
	}

	@Implementation
	protected long createDirectedMarkerOnMap(String imagePath, double lon, double lat, float heading, float offsetX, float offsetY, boolean clickable) {
		UserItem item = new UserItem();
		item.marker = true;
		item.imagePath = imagePath;
		item.lon = lon;
		item.lat = lat;
		item.heading = heading;
		item.offsetX = offsetX;
		item.offsetY = offsetY;
		item.clickable = clickable;
		return addItem(item);
	}

	@Implementation
	protected long setMarkerPosition(long id, double lon, double lat) {
		item(id).lon = lon;
		item(id).lat = lat;
		return id;
	}

	@Implementation
	protected long setMarkerHeading(long id, float heading) {
		item(id).heading = heading;
		return id;
	}

	@Implementation
	protected void setUserMarkerImage(long id, String imagePath, float offsetX, float offsetY) {
		UserItem item = item(id);
		item.imagePath = imagePath;
		item.offsetX = offsetX;
		item.offsetY = offsetY;
	}

	@Implementation protected void setuserMarkerClickable(long id, boolean clickable) { item(id).clickable = clickable; }
	@Implementation protected void setUserItemZLevel(long id, float level) { item(id).zLevel = level; }

	@Implementation
	protected void deleteItemsOnMap(long[] ids) {
		for (long id : ids)
			items.remove(id);
	}

	/**
	 * The clickable marker nearest the point within MARKER_HIT_RADIUS_PX, the highest z-level
	 * first; 0 when there is none.
	 */
	@Implementation
	protected long getUserMarkerIdAtScreenPosition(int x, int y) {
		long bestId = NavmiiControl.INVALID_USER_ITEM_ID;
		UserItem best = null;
		double bestDistance = 0;
		for (Map.Entry<Long, UserItem> entry : items.entrySet()) {
			UserItem item = entry.getValue();
			if (!item.marker || !item.clickable)
				continue;
			int[] screen = new int[2];
			getPositionOnScreen(item.lon, item.lat, screen);
			double distance = Math.hypot(screen[0] - x, screen[1] - y);
			if (distance > MARKER_HIT_RADIUS_PX)
				continue;
			if (best == null || item.zLevel > best.zLevel || (item.zLevel == best.zLevel && distance < bestDistance)) {
				best = item;
				bestId = entry.getKey();
				bestDistance = distance;
			}
		}
		return bestId;
	}

	@Implementation
	protected void insertPointsToPolyline(long id, int insertAfterIndex, MapCoord[] points) {
		List<MapCoord> line = item(id).points;
		if (line != null)
			line.addAll(Math.max(0, Math.min(insertAfterIndex + 1, line.size())), coords(points));
	}

	@Implementation
	protected void removePointsFromPolyline(long id, int index, int count) {
		List<MapCoord> line = item(id).points;
		if (line == null)
			return;
		for (int i = 0; i < count && index >= 0 && index < line.size(); i++)
			line.remove(index);
	}

	@Implementation
	protected int getUserPolylineSize(long id) {
		List<MapCoord> line = item(id).points;
		return line != null ? line.size() : 0;
	}

	// Routes

	static double distance(MapCoord a, MapCoord b) {
		double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
	}

	private static Route planRoute(MapCoord[] waypoints) {
		for (MapCoord point : waypoints) {
			if (point == null || Math.abs(point.lat) > 90 || Math.abs(point.lon) > 180)
				return null;
		}
		Route planned = new Route();
		planned.waypoints = waypoints;
		planned.directions = new Direction[waypoints.length];
		float total = 0;
		for (int i = 0; i < waypoints.length; i++) {
			float leg = i == 0 ? 0 : (float) distance(waypoints[i - 1], waypoints[i]);
			total += leg;
			DirectionType type = i == 0 ? DirectionType.Start : i == waypoints.length - 1 ? DirectionType.Finish : DirectionType.WaypointReached;
			planned.directions[i] = new Direction(leg, total, type.ToInt());
		}
		planned.length = total;
		return planned;
	}

	@Implementation
	protected void makeRoute(Object[] plan) {
		final MapCoord[] waypoints = coords(plan).toArray(new MapCoord[0]);
		post(new Runnable() {
			public void run() {
				navigationSystem.OnRouteCalculationStarted();
			}
		});
		pendingCalculation = new Runnable() {
			public void run() {
				if (pendingCalculation != this) {
					navigationSystem.OnRouteCalculationFinished(NavmiiControl.RouteCalculationStatus.Canceled.ToInt());
					return;
				}
				pendingCalculation = null;
				route = planRoute(waypoints);
				if (route == null) {
					navigationSystem.OnRouteCalculationFinished(NavmiiControl.RouteCalculationStatus.Failed.ToInt());
					return;
				}
				navigationSystem.OnRouteCalculationFinished(NavmiiControl.RouteCalculationStatus.Succeded.ToInt());
				post(new Runnable() {
					public void run() {
						navigationSystem.OnDirectionListAvailable();
					}
				});
			}
		};
		post(pendingCalculation);
	}

	@Implementation
	protected void clearRoute() {
		route = null;
		pendingCalculation = null;
		demoDistance = -1;
	}

	@Implementation protected Object[] getRouteDirectionList() { return route != null ? route.directions : null; }
	@Implementation protected int getRoutesCount() { return route != null ? 1 : 0; }
	@Implementation protected int getCurrentRouteIndex() { return route != null ? 0 : -1; }
	@Implementation protected boolean selectRoute(int index) { return index >= 0 && index < getRoutesCount(); }
	@Implementation protected float getRouteLength(int index) { return selectRoute(index) ? route.length : 0; }
	@Implementation protected void clearAltRoutes() { }

	private static float speed() {
		return ShadowNavmiiSettings.bool("WalkingMode") ? WALKING_SPEED_MPS : DRIVING_SPEED_MPS;
	}

	@Implementation
	protected float getRouteTime(int index) {
		return getRouteLength(index) / speed();
	}

	@Implementation
	protected void startDemoRoute() {
		if (route == null)
			return;
		demoDistance = 0;
		setPosition(route.waypoints[0].lon, route.waypoints[0].lat);
	}

	// One fixed step along the route per pump, with a direction update, until the end.
	private void moveDemoPosition() {
		demoDistance = Math.min(demoDistance + DEMO_STEP_M, route.length);
		int next = 1;
		while (next < route.directions.length - 1 && route.directions[next].distanceFromPosition <= demoDistance)
			next++;
		MapCoord from = route.waypoints[next - 1], to = route.waypoints[next];
		float legStart = route.directions[next - 1].distanceFromPosition, legLength = route.directions[next].distanceFromPrevDirection;
		double share = legLength > 0 ? Math.min(1, (demoDistance - legStart) / legLength) : 1;
		setPosition(from.lon + (to.lon - from.lon) * share, from.lat + (to.lat - from.lat) * share);

		final float toDirection = (float) (route.directions[next].distanceFromPosition - demoDistance);
		final float toDestination = (float) (route.length - demoDistance);
		final int current = route.directions[next - 1].directionType.ToInt(), following = route.directions[next].directionType.ToInt();
		final long seconds = (long) (toDestination / speed());
		post(new Runnable() {
			public void run() {
				navigationSystem.OnDirectionUpdated(toDirection, current, following, seconds, toDestination);
			}
		});
		if (demoDistance >= route.length)
			demoDistance = -1;
	}

	// Lookups, through the Java side's AddressLookup and Android's Geocoder

	private static String text(String value) {
		return value != null ? value : "";
	}

	@Implementation
	protected void startLookup(final String pattern, final double lon, final double lat) {
		pendingLookup = new Runnable() {
			public void run() {
				if (pendingLookup != this)
					return;
				pendingLookup = null;
				for (Address a : new AddressLookup().find(pattern, MAX_LOOKUP_RESULTS)) {
					double metres = distance(new MapCoord(lon, lat), new MapCoord(a.getLongitude(), a.getLatitude()));
					navigationSystem.OnAddressLookupItemAdded(text(a.getCountryName()), text(a.getSubAdminArea()), text(a.getAdminArea()),
							text(a.getThoroughfare()), text(a.getSubThoroughfare()), metres, a.getLongitude(), a.getLatitude());
				}
				navigationSystem.OnAddressLookupFinished();
			}
		};
		post(pendingLookup);
	}

	@Implementation
	protected void cancelLookup() {
		pendingLookup = null;
	}

	@Implementation
	protected void reverseLookup(final double lon, final double lat) {
		post(new Runnable() {
			public void run() {
				for (Address a : new AddressLookup().findLocation(lat, lon, MAX_LOOKUP_RESULTS)) {
					navigationSystem.OnReverseLookupItemAdded(text(a.getAddressLine(0)), text(a.getAddressLine(1)), text(a.getCountryName()),
							text(a.getSubAdminArea()), text(a.getLocality()), text(a.getAdminArea()), text(a.getThoroughfare()), text(a.getSubThoroughfare()));
				}
				navigationSystem.OnReverseLookupFinished();
			}
		});
	}

	// Voices: the engine asks the Java side for the voices of the TTS language, else the culture's.

	@Implementation
	protected void askTTSVoicesUpdate() {
		String languages = ShadowNavmiiSettings.text("TextToSpeechLanguage");
		if (languages.isEmpty())
			languages = text((String) reported.get("culture")).split("-")[0];
		ttsVoices = navigationSystem.getTTSVoices(languages);
		countCall("voicesAsked");
	}
}
