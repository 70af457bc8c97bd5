/*
 * Defines the abstract API of an embeddable map and navigation control for an Android activity.
 * The host activity forwards its lifecycle callbacks and registers listener interfaces for
 * control, map, user-item and route events. It then issues map, marker, polyline, lookup and
 * routing commands through the abstract methods. Create builds a NavigationSystem from the
 * activity and returns it typed as NavmiiControl. The enums carry integer codes whose FromInt
 * clamps out-of-range input to the first or last constant. Several final helpers wrap a single
 * value into an array and delegate to the abstract array form.
 */
package mivono.android.navigationsystem;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.ViewGroup;

import java.util.List;

public abstract class NavmiiControl {
	/**
	 * Mutable longitude/latitude pair; the no-argument constructor yields 0,0.
	 */
	public static final class MapCoord {
		public double lon;
		public double lat;
		public MapCoord() {
			lon = 0.0;
			lat = 0.0;
		}
		/**
		 * Longitude comes first, then latitude; swapping the arguments silently yields a different
		 * point.
		 */
		public MapCoord(double lon, double lat) {
			this.lon = lon;
			this.lat = lat;
		}
	}

	public interface ControlEventListener {
		public void onControlInitialized();
		public void onRouteCalculationStarted();
		public void onRouteCalculationFinished(RouteCalculationStatus status);
	}
	
	public interface MapControlEventListener {
		public void	onZoomChanged(float zoom);
		public void	onRotationChanged(float rotation);
		public void	onPositionChanged(MapCoord pos);
		public void	onMapCenterChanged(MapCoord pos);
		public boolean onLongPressOnMap(Point p);
		public boolean onDoubleTapOnMap(Point p);
		public boolean onSingleTapOnMap(Point p);
	}

	public interface UserItemsOnMapEventListener {
		public void onUserMarkerPressed(long id);
		public void onUserMarkerUnpressed(long id);
		public void onUserMarkerLongPress(long id);
		public void onUserMarkerMoved(long id, MapCoord position);
		public void onUserMarkerClicked(long id);
	}

	public interface AddressLookupCallback {
		public void onAddressLookupItemAdded(String country,
				String countrySuffix, String cityName, String streetName,
				String houseNumber, double distToPos, MapCoord entryPosition);
		public void onAddressLookupFinished();
	}

	public interface ReverseLookupCallback {
		public void onReverseLookupItemAdded(String country, String state,
				String countryCode, String city, String streetName,
				String houseNumber, String fullAddress, String postCode);
		public void onReverseLookupFinished();
	}


	/**
	 * Each constant's code equals its ordinal (0 through 21 in declaration order), which FromInt
	 * depends on because it indexes values() directly instead of searching by code.
	 */
	public enum DirectionType {
		None(0),
		Start(1),//Enter To Route
		Finish(2),//Leave the route
		Continue(3), 
		Straight(4),
		BearLeft(5),
		BearRight(6),
		KeepLeft(7),
		KeepRight(8),
		TurnLeft(9),
		TurnRight(10),
		UTurnLeft(11),
		UTurnRight(12),
		ExitLeft(13),
		ExitRight(14),
		JoinLeft(15),
		JoinRight(16),
		RoundaboutClockwise(17),
		RoundaboutAnticlockwise(18),
		TakeFerry(19),
		WaypointReached(20),
		//Park and proceed by foot to the destination 
		ParkAndProceedByFoot(21);

		private int value;

		/**
		 * Copies the integer code of another constant.
		 */
		DirectionType(DirectionType other) {
			value = other.ToInt();
		}

		private DirectionType(int value) {
			this.value = value;
		}

		public int ToInt() {
			return value;
		 }

		/**
		 * Clamps to [0, length-1] before indexing, so bad codes never throw: -5 gives None and 99
		 * gives ParkAndProceedByFoot.
		 */
		public static DirectionType FromInt(int newValue) {
			return DirectionType.values()[Math.min(Math.max(newValue, 0), DirectionType.values().length - 1)];
		}
	}
	
	/**
	 * One maneuver of a route; the int constructor maps the raw type code through
	 * DirectionType.FromInt, so an unknown code is clamped rather than rejected.
	 */
	public static final class Direction {
		public Direction() {
			distanceFromPrevDirection = 0.0f;
			distanceFromPosition = 0.0f;
			directionType = DirectionType.None;
		}
		public Direction(float distFromPrev, float dist, int type) {
			distanceFromPrevDirection = distFromPrev;
			distanceFromPosition = dist;
			directionType = DirectionType.FromInt(type);
		}
		public float distanceFromPrevDirection;
		public float distanceFromPosition;
		public DirectionType directionType;
	}
	
    /**
     * Codes equal ordinals; FromInt clamps, so 7 maps to Canceled and -1 to Succeded.
     */
    public enum RouteCalculationStatus {
		Succeded(0), Failed(1), Canceled(2);
		
		private int value;

		RouteCalculationStatus(int value) {
			this.value = value;
		}

		public int ToInt() {
			return value;
		 }

		public static RouteCalculationStatus FromInt(int newValue) {
			return RouteCalculationStatus.values()[Math.min(Math.max(newValue, 0), RouteCalculationStatus.values().length - 1)];
		}
	};
	
	/**
	 * Road-snapping filter passed to SnapPositionToRoad; codes equal ordinals and FromInt clamps
	 * as in the other enums.
	 */
	public enum SnappingType {
		AllRoads(0),
        PreferDriving(1),
        DrivingOnly(2);
		
		private int value;
		
		private SnappingType(int value) {
			this.value = value;
		}

		public int ToInt() {
			return value;
		 }

		public static SnappingType FromInt(int newValue) {
			return SnappingType.values()[Math.min(Math.max(newValue, 0), SnappingType.values().length - 1)];
		}
	};
	
	public static final long INVALID_USER_ITEM_ID = 0;
	
	/**
	 * Lifecycle and result methods named after the Activity callbacks so the host can forward each
	 * one; onCreate also takes the parent ViewGroup and a settings path.
	 */
	public abstract void	onCreate(ViewGroup parent, String settingsPath);
	public abstract void	onDestroy();
	public abstract void	onStop();
	public abstract void	onStart();
	public abstract void	onPause();
	public abstract void	onResume();
	public abstract void	onRestart();
	public abstract void	onConfigurationChanged(Configuration newConfig);
	public abstract void	onActivityResult(int requestCode, int resultCode, Intent data);
	
	public abstract void SetControlEventListener(ControlEventListener listener);

	public abstract void SetMapControlEventListener(MapControlEventListener listener);
	public abstract void SetMapZoom(float zoom);
	public abstract void SetMapRotation(float rotation);
	public abstract void SetMapCenter(MapCoord pos);
	public abstract void SetMapViewMode3D(boolean b);
	public abstract void SetSnapToGps(boolean snapToGps);
	public abstract void SetCurrentPosition(MapCoord pos);
	public abstract float GetMapZoom();
	public abstract float GetMapRotation();
	public abstract MapCoord GetMapCenter();
	/**
	 * Converts a screen Point to a map coordinate; GetPositionOnScreen goes the other way.
	 */
	public abstract MapCoord GetPositionOnMap(Point p);
	public abstract Point GetPositionOnScreen(MapCoord pos);
	public abstract MapCoord GetGpsPosition();
	public abstract boolean IsMapViewMode3D();

	public abstract MapCoord SnapPositionToRoad(MapCoord p, float maxRadius, float heading, SnappingType snappingType);

	/**
	 * Packs the corners in the order left-top, left-bottom, right-top, right-bottom, which is the
	 * order the array form documents; note this is not a clockwise walk.
	 */
	public final long CreateImageOnMap(String imagePath, MapCoord leftTop, MapCoord leftBottom, MapCoord rightTop, MapCoord rightBottom) {
		return CreateImageOnMap(imagePath, new MapCoord[] {leftTop, leftBottom, rightTop, rightBottom});
	}
	/**
	 * 
	 * @param imagePath
	 * @param corners Ordered in following sequence: left-top, left-bottom, right-top, right-bottom
	 * @return object's id
	 */
	public abstract long CreateImageOnMap(String imagePath, MapCoord[] corners);
	public abstract long CreateMarkerOnMap(String imagePath, MapCoord anchor, float width, float height, boolean markerClickable);
	public abstract long CreateDirectedMarkerOnMap(String imagePath, MapCoord pos, float hotSpotX, float hotSpotY, float direction, boolean markerClickable);
	public abstract void SetMarkerPosition(long markerId, MapCoord pos);
	public abstract void SetMarkerHeading(long markerId, float heading);
	public abstract void SetMarkerImage(long markerId, String imagePath, float hotSpotX,float hotSpotY);
	public abstract void SetMarkerClickable(long markerId, boolean markerClickable);
	public abstract long GetMarkerIdAtScreenPosition(Point pos);
	public abstract long CreatePolylineOnMap(int nRRGGBBColor, float width, MapCoord[] points);
	public abstract void InsertPointsToPolyline(long polylineId, int insertAfterIndex, MapCoord[] inserts);
	/**
	 * One-point convenience form of InsertPointsToPolyline.
	 */
	public final void InsertPointToPolyline(long polylineId, int insertAfterIndex, MapCoord insert) {
		InsertPointsToPolyline(polylineId, insertAfterIndex, new MapCoord[]{insert});
	}
	public abstract void RemovePointsFromPolyline(long polylineId, int from, int removeCount);
	/**
	 * Removes exactly one point by passing a count of 1.
	 */
	public final void RemovePointFromPolyline(long polylineId, int index) {
		RemovePointsFromPolyline(polylineId, index, 1);
	}
	public abstract int GetPolylineSize(long polylineId);
	/**
	 * Built from a one-point insert followed by a one-point removal at the same index, so the
	 * point count is unchanged. If the insert goes after the index as its parameter name reads,
	 * [A,B,C] with index 1 becomes [A,B,X,C] and then [A,X,C].
	 */
	public final void SetPolylinePoint(long polylineId, int index, MapCoord point) {
		InsertPointToPolyline(polylineId, index, point);
		RemovePointFromPolyline(polylineId, index);
	}
	public abstract void SetItemOnMapZLevel(long id, float zlevel);
	
	public abstract void SetItemsOnMapEventListener(UserItemsOnMapEventListener listener);
	
	/**
	 * Single-id convenience form of the array overload.
	 */
	public final void DeleteItemOnMap(long itemID) {
		DeleteItemsOnMap(new long[] { itemID });
	}
	public abstract void DeleteItemsOnMap(long[] itemIDs);
	/**
	 * Unboxes into a primitive array of the same size; an empty list passes an empty array, and a
	 * null element throws NullPointerException during unboxing.
	 */
	public final void DeleteItemsOnMap(List<Long> itemIDs) {
		long[] itemIDsLongs = new long[itemIDs.size()];
		int longIndex = 0;
		for (Long itemID : itemIDs) {
			itemIDsLongs[longIndex++] = itemID;
		}
		DeleteItemsOnMap(itemIDsLongs);
	}
	
	/**
	 * Results for this search are reported through the AddressLookupCallback passed in.
	 */
	public abstract void StartLookup(AddressLookupCallback callback, String searchString, MapCoord nearPosition);
	public abstract void CancelLookup();
	public abstract void ReverseLookup(ReverseLookupCallback callback, MapCoord position);
	
	public abstract void MakeRoute(MapCoord[] wayPoints);
	public abstract void ClearRoute();
	public abstract void StartDemoRoute();
	
	/**
	 * The route methods below address routes by an int index, with GetRoutesCount giving how many
	 * there are.
	 */
	public abstract void ClearAlternativeRoutes();
	public abstract int GetRoutesCount();
	public abstract int GetCurrentRouteIndex();
	public abstract boolean SelectRoute(int routeIndex);
	public abstract float GetRouteLength(int routeIndex);
	public abstract float GetRouteTime(int routeIndex);
	public abstract Direction[] GetDirectionList();
	
	/**
	 * Callbacks for route guidance; in onDirectionUpdated the distance to the next direction is a
	 * long while the other distances are floats.
	 */
	public interface OnRouteEventListener
	{
		/**
		 * Direction Update, Called while the Direction is updated
		 * @param distanceFromPrevDirection
		 * @param currentDirectionType
		 * @param nextDirectionType
		 * @param nextDirectionEventDistance
		 * @param currentSpeed
		 */
		public void onDirectionUpdated(float distanceFromPrevDirection, DirectionType currentDirectionType, 
				DirectionType nextDirectionType, long nextDirectionEventDistance, float currentSpeed);
		public void onDirectionListCreated(Direction[] directions);
	}	
	
	public abstract void SetOnRouteEventListener(OnRouteEventListener listener);
	
	
	/**
	 * Each call constructs a new control bound to the given activity.
	 */
	public static final NavmiiControl Create(Activity parent) {
		return new NavigationSystem(parent);
	}
	
	/**
	 * Each call returns a new NavmiiSettings object whose getters and setters are backed by native
	 * methods.
	 */
	public static final NavmiiSettings GetSettings() {
		return new NavmiiSettings();
	}
}
