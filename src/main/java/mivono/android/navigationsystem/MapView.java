/*
 * Hosts the map's drawing surface and turns its lifecycle and touches into calls on the
 * NavigationSystem singleton. Surface creation sets up OpenGL and resumes rendering on the new
 * surface, size changes resize the main window, and destruction pauses it. Each touch goes first
 * to the rotation, scale and tap detectors, then to a one-finger state machine that either pans
 * the map or drags the user marker pressed at touch-down. While scaling or rotating runs, that
 * state machine is bypassed.
 */
package mivono.android.navigationsystem;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import junit.framework.Assert;

// This class forwards touch input from the SurfaceView to the NavigationSystem class.
// It intercepts touch events first and handles rotation and scaling gestures here.
public final class MapView extends SurfaceView implements SurfaceHolder.Callback {
	public MapView(Context context) {
		super(context);
		OnCreated();
	}
	
	public MapView(Context context, AttributeSet attribs) {
		super(context, attribs);
		OnCreated();
	}
	
	public MapView(Context context, AttributeSet attribs, int defStyle) {
		super(context, attribs, defStyle);
		OnCreated();
	}
	
	/**
	 * Called from every constructor. The NavigationSystem singleton must exist before the view is
	 * built; otherwise Assert.fail throws and no surface callback or touch listener is installed.
	 */
	private void OnCreated() {
		this.setClickable(true);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
			
		this.navigationSystem = NavigationSystem.getInstance();
		if (this.navigationSystem == null) {
			Logger.LogE("NavmiiControl not created!");
			Assert.fail();
			return;
		}

		SurfaceHolder holder = this.getHolder();
		holder.addCallback(this);
		holder.setFormat(PixelFormat.RGBA_8888);
		
		scaleListener = new ScaleListener(navigationSystem);
		scaleDetector = new ScaleGestureDetector(this.getContext(), scaleListener);
		rotateDetector = new RotationDetector(this, navigationSystem);
		
		this.setOnTouchListener(new MapViewOnTouchListener());
	}
	
	
	// SurfaceHolder.Callback interface
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// OpenGL is set up before the surface is handed over, and a redraw then draws the map onto
		// the new surface at once.
		this.navigationSystem.initializeOpenGL();
		this.navigationSystem.onActivityResume(this.getHolder().getSurface());
		this.navigationSystem.redraw();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (this.navigationSystem != null) {
			this.navigationSystem.setMainWindowSize(width, height);
			this.navigationSystem.redraw();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Rendering is tied to the surface's lifetime; surfaceCreated resumes it.
		if (this.navigationSystem != null)
			this.navigationSystem.onActivityPause();
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	private class MapViewOnTouchListener implements OnTouchListener {
		private GestureDetectorCompat gestureDetector;
		
		/**
		 * Single-pointer pan state: the last coordinates (used to drop unchanged moves) and the
		 * pointer that began the touch. selectedUserMarkerID holds the marker pressed at
		 * ACTION_DOWN, or INVALID_USER_ITEM_ID when the touch began on the map.
		 */
		private float lastX = 0, lastY = 0;
		private int lastPointerID = 0;
		/**
		 * True from an accepted touch-down until its up or cancel, or until a scale or rotation
		 * gesture takes over.
		 */
		private boolean panningStarted = false;
		private long selectedUserMarkerID = NavmiiControl.INVALID_USER_ITEM_ID;
		

		public MapViewOnTouchListener() {
			// Only long press, confirmed single tap and double tap are acted on; onTouch ignores
			// the detector's return value, so these run alongside the pan handling.
			gestureDetector = new GestureDetectorCompat(getContext(), new GestureDetector.OnGestureListener() {
				
				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
				
				@Override
				public void onShowPress(MotionEvent e) {
					
				}
				
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					return false;
				}
				
				@Override
				public void onLongPress(MotionEvent e) {
					Point pointOnScreen =  new Point((int)e.getX(), (int)e.getY());
					// The hit test picks the target: a marker under the finger gets the long
					// press, otherwise the map point does.
					final long markerID = navigationSystem.GetMarkerIdAtScreenPosition(pointOnScreen);							
					
					if (markerID != NavmiiControl.INVALID_USER_ITEM_ID)
						navigationSystem.OnUserItemLongPress(markerID);
					else
						navigationSystem.OnLongPressOnMap(pointOnScreen);
				}
				
				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
					return false;
				}
				
				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}							
			});
			
			gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
				
				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					// Reported only after the double-tap timeout, so a double tap is not also
					// taken as a single tap.
					Point pointOnScreen =  new Point((int)e.getX(), (int)e.getY());
					final long markerID = navigationSystem.GetMarkerIdAtScreenPosition(pointOnScreen);
					
					if (markerID != NavmiiControl.INVALID_USER_ITEM_ID) {
						navigationSystem.OnUserItemClicked(markerID);
						return true;
					} else {
						return navigationSystem.OnSingleTapOnMap(pointOnScreen);
					}
				}
				
				@Override
				public boolean onDoubleTapEvent(MotionEvent e) {
					return false;
				}
				
				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return navigationSystem.OnDoubleTapOnMap(new Point((int)e.getX(), (int)e.getY()));
				}						
			});
		}
						
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// intercept event w/ rotation detector
			rotateDetector.onTouchEvent(event);
			// intercept event w/ scale detector
			scaleDetector.onTouchEvent(event);
			// intercept event to recognize taps and long press
			gestureDetector.onTouchEvent(event);
			
			// Previous coordinates are saved before being overwritten so that a move which changed
			// nothing can be dropped below.
			float prevX = lastX, prevY = lastY;
			// For down, up, move and cancel the action index is 0, so pointerID is the first
			// pointer's ID; lastX and lastY always read pointer index 0.
			int pointerIndex = event.getActionIndex();
			int pointerID = event.getPointerId(pointerIndex);
			
			lastX = event.getX();
			lastY = event.getY();
			
			if (!scaleDetector.isInProgress() && !rotateDetector.isInProgress()) {
				
				// getAction includes the pointer index bits, so only the first finger's
				// ACTION_DOWN matches; a second finger's ACTION_POINTER_DOWN never starts a pan.
				if (!panningStarted && event.getAction() == MotionEvent.ACTION_DOWN) {
					lastPointerID = pointerID;
					
					// This hit test fixes the mode for the whole touch: INVALID_USER_ITEM_ID means
					// the map is panned, any other ID means that marker is dragged.
					selectedUserMarkerID = navigationSystem.GetMarkerIdAtScreenPosition(new Point((int)event.getX(), (int)event.getY()));
					
					panningStarted = true;
					if (selectedUserMarkerID == NavmiiControl.INVALID_USER_ITEM_ID)
						navigationSystem.OnMapTouch(event.getX(), event.getY(), event.getEventTime(), NavigationSystem.TOUCH_DOWN);
					else
						navigationSystem.OnUserItemPressed(selectedUserMarkerID);
					return true;
				} else if (pointerID == lastPointerID && panningStarted) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if (selectedUserMarkerID == NavmiiControl.INVALID_USER_ITEM_ID)
							navigationSystem.OnMapTouch(event.getX(), event.getY(), event.getEventTime(), event.getAction() == MotionEvent.ACTION_UP ? NavigationSystem.TOUCH_UP : NavigationSystem.TOUCH_CANCEL);
						else
							navigationSystem.OnUserItemUnpressed(selectedUserMarkerID);
						selectedUserMarkerID = NavmiiControl.INVALID_USER_ITEM_ID;
						panningStarted = false;
						break;
					case MotionEvent.ACTION_MOVE:
						// Moves with unchanged coordinates are not forwarded and are reported as
						// unhandled.
						if (event.getX() == prevX && event.getY() == prevY)
							return false;
						if (selectedUserMarkerID == NavmiiControl.INVALID_USER_ITEM_ID)
							navigationSystem.OnMapTouch(event.getX(), event.getY(), event.getEventTime(), NavigationSystem.TOUCH_MOVE);
						else {
							// The finger's screen point is turned into map coordinates, the marker
							// is moved there, and the move is then reported with the same
							// position.
							final NavmiiControl.MapCoord newPos = navigationSystem.GetPositionOnMap(new Point((int)event.getX(), (int)event.getY()));
							
							navigationSystem.SetMarkerPosition(selectedUserMarkerID, newPos);
							navigationSystem.OnUserItemMoved(selectedUserMarkerID, newPos);
						}
						break;
					default:
						return false;
					}
					return true;
				}
			} else {
				// Once scaling or rotation begins, a running pan is cancelled so it is not taken
				// as a drag. Every event during the gesture is consumed.
				if (panningStarted) {
					panningStarted = false;
					navigationSystem.OnMapTouch(event.getX(), event.getY(), event.getEventTime(), NavigationSystem.TOUCH_CANCEL);
				}
				return true;
			}
			
			// Events from another pointer, or any event when no pan is running, are left
			// unconsumed.
			return false;
		}	
	}
	
	NavigationSystem navigationSystem = null;
	private RotationDetector rotateDetector;
	private ScaleListener scaleListener;
	private ScaleGestureDetector scaleDetector;
		
}
