/*
 * Connects an Android activity to a native navigation engine: it loads the native library, passes
 * screen, device, culture, volume, sensor and location data into native calls, and drains native
 * messages through a handler loop on the thread that ran onCreate. onCreate must run first,
 * because it creates the handler, reads manifest metadata, starts text-to-speech and schedules a
 * delayed start. That start launches the native thread model, adds the map view, removes the
 * splash and begins the message pump, and onDestroy stops everything and exits the process.
 * Location comes from a Google location services provider or a LocationManager provider, with a
 * switch to the latter after repeated connection failures. Public map, route and lookup methods
 * forward to private native calls, and native callbacks are routed back to the single listener or
 * callback registered for each kind of event.
 */
package mivono.android.navigationsystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Implements the sensor listener for accelerometer data, the location-handler callbacks of
 * whichever provider is active, and the Google API connection callbacks that decide when updates
 * start; getInstance returns the object set in onCreate until onDestroy clears it.
 */
public class NavigationSystem extends NavmiiControl
implements  SensorEventListener,
            ILocationHandler,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener
{

	/**
	 * Request code sent with the CHECK_TTS_DATA intent in checkTTSLanguages; onActivityResult
	 * compares against it to hand that answer to the TTS helper instead of the listeners.
	 */
	private static final int TTS_CHECK = 658705;
	
    // the duration in milliseconds between two successive location updates
    private final static int LOCATION_UPDATE_INTERVAL_IN_MSEC = 1000;
    // maximum number of tries to connect the Google API client before giving up and switching to LM
    private final static int GOOGLE_API_CONNECTION_ATTEMPTS = 3;
    
	/**
	 * The first onResume skips posting the message pump, because startApplication posts it once
	 * the native thread model is running; later resumes repost it after onPause removed it.
	 */
	private boolean firstStart = true;
	/**
	 * Static count of onCreate calls whose delayed start has not run yet. Example: two onCreate
	 * calls 50 ms apart raise it to 2; the first runnable lowers it to 1 and returns, the second
	 * lowers it to 0 and starts the application.
	 */
	private static int pendingStarts = 0;
	/**
	 * Runs once when the class is initialised, so the native library is loaded before any native
	 * method can be called. Static initialisers run in textual order, so the initialiser of
	 * applicationIsRunning declared below runs after this block and also leaves it false.
	 */
	static
	{
		System.loadLibrary("NavigationSystem");
		nativeInit();
		applicationIsRunning = false;
	}
	
	
	/**
	 * Created in onCreate and cleared in onDestroy; the message pump, the delayed starts, the TTS
	 * retries and the volume observer all post through it, so they run on the thread that created
	 * it.
	 */
	private static volatile Handler handler;
	/**
	 * Set true only by the delayed start after the map view is added, and false again in
	 * onDestroy; volatile so a loop on another thread, such as the wait in playAudio, sees the
	 * change.
	 */
	private static volatile boolean applicationIsRunning = false;
	/**
	 * Set in the constructor and cleared in onDestroy; the delayed start in onCreate reads it to
	 * abandon a start when the object was destroyed during the delay.
	 */
	private static Context context;	
	
	private static NavigationSystem instance;
	
	/**
	 * Message pump: each run asks native code to process queued messages. When some were processed
	 * it reposts itself at once to drain the queue; otherwise it waits 10 ms before looking again.
	 */
	private Runnable iterate = new Runnable()
	{
		public void run()
		{
			boolean thereWereMessages = NavigationSystem.this.processNativeMessages();
			if (thereWereMessages)
				NavigationSystem.handler.post(iterate);
			else
				NavigationSystem.handler.postDelayed(iterate, 10);
		}
	}; 
	
	/**
	 * Every volume read and write here uses this stream, the same one given to
	 * setVolumeControlStream in onCreate, so the hardware volume keys change the level that
	 * getMusicVolume reports.
	 */
	public static final int audioStreamIndex = AudioManager.STREAM_MUSIC;
	
	/**
	 * Volume from 0 to 1 given to the TTS engine and to AudioTrack; it is read at the start of
	 * each utterance or clip, so a change applies from the next one.
	 */
	private volatile float voicesVolume = 1.0f;
	
	
	/**
	 * Posted rather than called directly so the voice check can be retried after 500 ms and, after
	 * a resume, runs on the handler thread.
	 */
	private Runnable checkTTSRunnable = new Runnable()
	{
		public void run()
		{
			checkTTSLanguages();
		}
	};
	
	/**
	 * Touch phase codes; OnMapTouch passes its int touchType unchanged to native code.
	 */
	public static final int TOUCH_DOWN   = 0;
	public static final int TOUCH_UP     = 1;
	public static final int TOUCH_MOVE   = 2;
	public static final int TOUCH_CANCEL = 3;
	
	private Activity activity;
	private MapView surfaceView;
	private ApplicationPreferences applicationPreferences;
    private SensorManager sensorManager;
    private Bundle metaData;
    /**
     * Null entries are skipped at every dispatch, and add does not reject duplicates, so a
     * listener registered twice is called twice until removed twice.
     */
    private ArrayList<ActivityEventsListener> activityEventsListeners = new ArrayList<ActivityEventsListener>();
    /**
     * Starts at 0, the value of ORIENTATION_UNDEFINED, so the first configuration change with a
     * real orientation is always sent to native code.
     */
    private int orientation;
    private ContentObserver volumeObserver;
    private boolean nmeaEnabled = false;
    /**
     * Set only when the system TTS settings screen opened successfully; onResume then queues a
     * voice recheck, and checkTTSLanguages clears it.
     */
    private boolean needCheckTTSOnResume = false;
    private TTSHelper ttsHelper;
    
    private AddressLookupCallback addressLookupCallback;
    private ReverseLookupCallback reverseLookupCallback;
    
    private ControlEventListener        controlEventListener;
    private MapControlEventListener     mapControlEventListener;
    private UserItemsOnMapEventListener userItemsOnMapEventListener;
    private OnRouteEventListener        onRouteEventListener;
    
    /**
     * Records whether location is wanted, independent of whether a provider exists; connection
     * callbacks use it to start updates late, and disableGps clears it so a later connection
     * doesn't restart them.
     */
    private boolean gpsShouldBeEnabled = false;
    
    private ILocationProvider locationProvider;
    
    /**
     * Switches to LOCATION_MANAGER, for the rest of the process, once every Google API connection
     * retry has failed.
     */
    private LocationProviderType currentLocationProviderType = LocationProviderType.GOOGLE_LOCATION_SERVICES;
    
    /**
     * With a value of 3 the client gets one initial connect plus three retries before the switch
     * to LocationManager.
     */
    private int remainingGoogleApiConnectionAttempts = GOOGLE_API_CONNECTION_ATTEMPTS;
    
    private GoogleApiClient googleApiClient;
    
    private final NativeStrings nativeStrings;
    
	private ImageView splashView;
	
	/**
	 * Screen size in dp, first set in startApplication and compared in onConfigurationChanged so a
	 * new pixel resolution is sent only when the size really changed.
	 */
	private int heightDp;
	private int widthDp;
	
	/**
	 * Density read in onCreate, used to turn dp sizes from later configurations back into pixels.
	 */
	private float density;
	private boolean isOfflineMode = false;
    
	/**
	 * A successful calculation is not reported when it finishes; OnDirectionListAvailable reports
	 * it once the direction list exists.
	 */
	private RouteCalculationStatus lastRouteCalculationStatus = RouteCalculationStatus.Canceled;
	
	/**
	 * Stores the activity and its application context and builds the native string table; nothing
	 * else is usable until onCreate runs.
	 */
	public NavigationSystem(Activity activity)
	{
		this.activity = activity;
		context = activity.getApplicationContext();
		nativeStrings = new NativeStrings(getContext());
	}
	

	/**
	 * Order matters: offline mode is read from preferences before the proxy selector is installed,
	 * CheckApplicationVersion must precede the nmeaEnabled read because it guarantees metaData is
	 * non-null, and the handler must exist before the volume observer and the delayed start use
	 * it.
	 */
	public void onCreate(ViewGroup rootView, String resourcesPath) 
	{

		applicationPreferences = new ApplicationPreferences(getActivity());
		setOfflineModeEnabled(applicationPreferences.getBoolean("isOfflineModeEnabled", false));
		setUpProxySelector();
		
		Logger.LogI("onCreate");
        Logger.LogI("api level: " + Build.VERSION.SDK_INT);
        
		getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
				
        // nativeInit already ran in the static initialiser; it is repeated here only when no
        // application context is recorded.
        if (context == null)
		{
			Logger.LogI("[NavigationSystem] Calling nativeInit");
			nativeInit();
		}
        
		instance = this;
		
		showSplashScreen();
		
		SystemNotificationHelper.setApplicationContext(getContext());
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		CheckApplicationVersion();
		CheckFixedOrientation();

		handler = new Handler();
		
        // Fires on changes to the system music volume setting while registered, between onResume
        // and onPause, and forwards the new level from 0 to 1 to native code.
        volumeObserver = new ContentObserver(handler) 
        {
            public boolean deliverSelfNotifications() 
            {
                return false;
            }
            
            public void onChange(boolean selfChange) 
            {
            	super.onChange(selfChange);
                onVolumeChanged(getMusicVolume());
            }
        };
        
        // Raw NMEA mode must be known before any location provider is created, since it overrides
        // the provider type.
        nmeaEnabled = metaData.getBoolean("nmeaEnabled");
        Logger.LogI("Using raw NMEA data: " + (nmeaEnabled ? "yes" : "no"));
        // The client connects in the background; enableGps may run before the connection finishes,
        // and onConnected then starts the updates.
        setUpGoogleApiClient();
        
		pendingStarts++;
		
		ttsHelper = new TTSHelper();
		
		ttsHelper.startTTSEngine();
		
		// the application is started with a short delay; only the last pending start proceeds

		handler.postDelayed(new Runnable() 
		{
			public void run() 
			{
				Logger.LogI("delayed creation");

				// The context check comes before the counter update, so a start abandoned after a
				// destroy leaves pendingStarts unchanged.
				if (getContext() == null)
					return;

				pendingStarts--;
                Logger.LogI("pendingStarts "+pendingStarts);

				if (pendingStarts > 0)
					return;

				// Bundle id and DPI go to native code first, then preferences are loaded and the
				// caller's resource path overwrites the loaded one, then startApplication
				// schedules the native start 10 ms later.
				setBundleId(getActivity().getPackageName());
				passScreenDpiToNativeCode();
				applicationPreferences.load();
				changeResourcesPath(resourcesPath);
				startApplication(rootView);
			}
		}, 100);
	}
	
	
	/**
	 * Stops the native thread model and saves preferences only if the application actually
	 * started, shuts TTS down, clears the static references and exits the process with status -1,
	 * so nothing after terminateProcess runs.
	 */
	public void onDestroy() 
	{
		Logger.LogI("onDestroy");
        
		if (applicationIsRunning) 
		{
			applicationIsRunning = false;
			stopThreadModel();
			applicationPreferences.save();
		}
		
		if (ttsHelper.textToSpeech != null) 
        {
        	ttsHelper.textToSpeech.shutdown();
    		ttsHelper.textToSpeech = null;
        }
		
		ttsHelper = null;
		
		activity = null;
		handler = null;
		metaData = null;
        context = null;
        instance = null;
        
        terminateProcess();
	}
	
	
	public void onStop() 
	{
		Logger.LogW("onStop");
	}
	
	
	public void onStart() 
	{
		Logger.LogW("onStart");
	}

	     
	public void onPause() 
	{
		Logger.LogW("onPause");
		// No native messages are processed while paused; onResume posts the pump again.
		handler.removeCallbacks(iterate);
		
        windowFocusChanged(false);
        ttsHelper.unregister(getActivity());
        getActivity().getContentResolver().unregisterContentObserver(volumeObserver);
        
        for (ActivityEventsListener listener : activityEventsListeners) 
        {
        	if (listener != null)
        	{
        		listener.handleActivityPaused(getActivity());
        	}
		}
	}
	
	
	/**
	 * Apart from the first resume, restarts the message pump; it also queues a TTS recheck if the
	 * settings screen was opened, reports focus, re-registers the TTS helper and the volume
	 * observer, and notifies the listeners last.
	 */
	public void onResume() 
	{
        Logger.LogW("onResume");
        if (!firstStart)
        {
        	handler.post(iterate);
        }
        
		firstStart = false;
        
		// Back from the TTS settings screen: the voices may have changed.
		if (needCheckTTSOnResume)
		{
			handler.post(checkTTSRunnable);
		}
        
		windowFocusChanged(true);
		
        ttsHelper.register(getActivity());
        
        getActivity().getContentResolver().registerContentObserver(
        		Settings.System.getUriFor(Settings.System.VOLUME_MUSIC), false, volumeObserver);
        
        for (ActivityEventsListener listener : activityEventsListeners) 
        {
        	if (listener != null)
        	{
        		listener.handleActivityResumed(getActivity());
        	}
		}
	}
	
	
	public void onRestart()
	{
        Logger.LogW("onRestart");
	}
	
	
	public String getResourcesPath() 
	{
		return applicationPreferences.applicationInstallationDirectory;
	}

	
	/**
	 * Saved at once; the delayed start in onCreate calls it after preferences are loaded, so the
	 * caller's path replaces the loaded value.
	 */
	public void changeResourcesPath(String newPath) 
	{
		applicationPreferences.applicationInstallationDirectory = newPath;
		applicationPreferences.save();
	}
    
	/**
	 * Example: a 411 x 823 dp screen at density 2.625 sends 1078 x 2160 pixels, because each
	 * product is truncated. Orientation codes sent to native code are 0 undefined, 1 portrait and
	 * 2 landscape; a square orientation counts as undefined.
	 */
	public void onConfigurationChanged (Configuration newConfig)
	{
	    final int DisplayOrientation_Undefined = 0;
	    final int DisplayOrientation_Portrait = 1;
	    final int DisplayOrientation_Landscape90 = 2;
	    
		if (heightDp != newConfig.screenHeightDp || widthDp != newConfig.screenWidthDp)
		{
			heightDp = newConfig.screenHeightDp;
			widthDp = newConfig.screenWidthDp;
			setDeviceScreenResolution((int)(widthDp * density), (int)(heightDp * density));
		}

		if (newConfig.orientation != orientation)
		{
			orientation = newConfig.orientation;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				Logger.LogI("Landscape orientation");
				setDisplayOrientation(DisplayOrientation_Landscape90);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				Logger.LogI("Portrait orientation");
				setDisplayOrientation(DisplayOrientation_Portrait);
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_SQUARE || newConfig.orientation == Configuration.ORIENTATION_UNDEFINED)
			{
				Logger.LogI("Undefined orientation");
				setDisplayOrientation(DisplayOrientation_Undefined);
			}
		}
	}

	/**
	 * The CHECK_TTS_DATA answer goes to the TTS helper; any other result goes to the registered
	 * listeners until one handles it. A listener may unregister itself there, so the loop stops.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == TTS_CHECK)
		{
			ttsHelper.onCheckTTSDataResult(resultCode, data);
			return;
		}

		for (ActivityEventsListener listener : activityEventsListeners)
		{
			if (listener != null && listener.handleActivityResult(requestCode, resultCode, data))
			{
				return;
			}
		}
	}

	/**
	 * Enables finalizers on exit and ends the process with status -1; callers must finish their
	 * own cleanup first.
	 */
	private void terminateProcess()
	{
		Logger.LogI("TERMINATING PROCESS");
        System.runFinalizersOnExit(true);
		System.exit(-1);
	}
    
    /**
     * Listeners are called in registration order at each dispatch.
     */
    public void registerActivityEventsListener(ActivityEventsListener listener)
    {
    	activityEventsListeners.add(listener);
    }

	public void unregisterActivityEventsListener(ActivityEventsListener listener)
	{
		activityEventsListeners.remove(listener);
	}
	
	/**
	 * Turns the density into a DPI at 96 per density unit, the same on both axes: density 2.0
	 * gives 192.
	 */
	private void passScreenDpiToNativeCode()
	{
		// take the density of the screen into account
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		float dpi = 96.0f * displayMetrics.density;
		
		setMainDisplayDpi(dpi, dpi);
	}
	
	/**
	 * The culture name is read anew at every start.
	 */
	private void passCurrentCultureToNativeCode()
    {
		Culture culture = Culture.getCurrentCulture();
		String cultureName = culture.getName();
		setCurrentCulture(cultureName);
	}
	
	/**
	 * Sends the first non-null identifier from a fixed fallback chain; if every step yields null
	 * nothing is sent. For one hard-coded package name the chain is the serial system property
	 * then Build.SERIAL; for any other package it is telephony device id, Wi-Fi MAC, serial
	 * property, ANDROID_ID and Build.SERIAL.
	 */
	private void passDeviceIdToNativeCode()
	{
		TelephonyManager tm = (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = null;
		String packageName = getActivity().getPackageName();
		
		if (packageName.equalsIgnoreCase("com.abq.android"))
		{
			// Try to get serial from system properties
			if (null == deviceId) {
				// The SystemProperties class is reached by reflection with "unknown" as the
				// default value; any exception is swallowed and leaves deviceId null for the next
				// step.
				try {
					@SuppressWarnings("rawtypes")
					Class c = Class.forName("android.os.SystemProperties");
					@SuppressWarnings("unchecked")
					Method get = c.getMethod("get", String.class, String.class);
					deviceId = (String) (get.invoke(c, "ro.serialno", "unknown"));
				} catch (Exception ignored) {
				}
			}
			
			// Serial
			if (null == deviceId && null != Build.SERIAL && !Build.SERIAL.isEmpty())
				deviceId = Build.SERIAL;
		}
		else
		{

			// Telephony Id
			if (null != tm)
			{			
				deviceId = tm.getDeviceId();
			}

			// Wifi Mac
			if (null == deviceId) {
				// Reached only when the telephony step produced no id.
				WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
				if (null != wm)
					deviceId = wm.getConnectionInfo().getMacAddress();
			}

			// Try to get serial from system properties
			if (null == deviceId) {
				// Same reflective serial lookup as in the first branch.
				try {
					@SuppressWarnings("rawtypes")
					Class c = Class.forName("android.os.SystemProperties");
					@SuppressWarnings("unchecked")
					Method get = c.getMethod("get", String.class, String.class);
					deviceId = (String) (get.invoke(c, "ro.serialno", "unknown"));
				} catch (Exception ignored) {
				}
			}

			// Android Id
			if (null == deviceId)
				deviceId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

			// Serial
			if (null == deviceId && null != Build.SERIAL && !Build.SERIAL.isEmpty())
				deviceId = Build.SERIAL;
		}
		
		if (null != deviceId)
			setDeviceId(deviceId);
    }
	
	/**
	 * Build.MODEL is forwarded only when it is present.
	 */
	private void passDeviceNameToNativeCode() 
	{
		String deviceName = Build.MODEL;
		if (null != deviceName)
			setDeviceName(deviceName);
	}
	
	private void passOsVersionToNativeCode()
	{
		String osVersion = Build.VERSION.RELEASE;
		setOsVersion(osVersion);
	}
	
	
    /**
     * Treats the device as fixed-orientation unless it lists a sensor of the deprecated
     * TYPE_ORIENTATION kind; without a sensor service the answer is also fixed. The sensor manager
     * kept here is reused by the accelerometer methods.
     */
    @SuppressWarnings("deprecation")
    private void CheckFixedOrientation() 
    {
        boolean fixedOrientation = true;
        
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) 
        {
            List<Sensor> rotationSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            for (int i = 0; i < rotationSensors.size(); i++) 
            {
                if (rotationSensors.get(i).getType() == Sensor.TYPE_ORIENTATION) 
                {
                    fixedOrientation = false;
                    break;
                }
            }
        }
        
        setDisplayFixedOrientationEnabled(fixedOrientation);
        Logger.LogI("setDisplayFixedOrientationEnabled: " + fixedOrientation);
    }
    
    
    /**
     * Looks up a drawable named my_splash in the app package and lays it over the content at full
     * size; id 0 means the resource is absent and no splash is shown. A second call while a splash
     * is up does nothing.
     */
    private void showSplashScreen()
    {
        if (splashView != null)
        {
            return;
        }
        
        String package_name = getActivity().getPackageName();
        String splash_path = "my_splash";
        
        int id = getActivity().getResources().getIdentifier(splash_path, "drawable", package_name);
        if (id == 0)
        {
            Logger.LogE("Unable to find splash screen image");
            return;
        }
        
		splashView = new ImageView(getActivity());
        splashView.setImageResource(id);
        splashView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        getActivity().addContentView(splashView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
    
    /**
     * The fullscreen window flag hides the status bar; showStatusBar clears the same flag.
     */
    public void hideStatusBar() {
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showStatusBar() {
        Window window = getActivity().getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    
    private void hideSplashScreen()
    {
        if (splashView != null)
        {
            removeViewFromParent(splashView);
            splashView = null;
        }
    }
    
    /**
     * A running thread model is stopped first so a restart doesn't run two. Screen size and device
     * details reach native code before the thread model starts. Example: 1080 px wide at density
     * 2.625 gives widthDp 411 after truncation.
     */
    private void startApplication(final ViewGroup rootView)
    {
	    if (applicationIsRunning)
	    {
	        stopThreadModel();
	    }
        
        nativeStrings.unload();
                
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        heightDp = (int)(dm.heightPixels / dm.density);
        widthDp = (int)(dm.widthPixels / dm.density);
        setDeviceScreenResolution(dm.widthPixels, dm.heightPixels);

        passCurrentCultureToNativeCode();
        passDeviceIdToNativeCode();
        passDeviceNameToNativeCode();
        passOsVersionToNativeCode();
        
        // After 10 ms the thread model starts, the map view is added, the splash is removed, the
        // application is marked running and the message pump begins, in that order.
        handler.postDelayed(new Runnable() 
        {
            public void run() 
            {
                startThreadModel();
                
                setUpMainView(rootView);
                
                hideSplashScreen();

                applicationIsRunning = true;

                handler.postDelayed(iterate, 10);
            }
        }, 10);    

    }

    
    /**
     * Creates the map view once per instance; later starts keep the existing view.
     */
    private void setUpMainView(ViewGroup rootView)
	{
	    if (surfaceView != null)
	    {
	        return;
	    }
        
        surfaceView = new MapView(getActivity());
        
        rootView.addView(surfaceView, new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,  
                                                                     ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	
	/**
	 * Registering a null receiver for the sticky battery broadcast returns its last intent without
	 * subscribing. Charging or full counts as connected; a missing status, read as -1, counts as
	 * not connected.
	 */
	public boolean getPowerConnectionState()
	{
		// Are we charging / charged?
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = getActivity().getApplicationContext().registerReceiver(null, ifilter);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
				status == BatteryManager.BATTERY_STATUS_FULL;
		return isCharging;
	}
	
	
    /**
     * Sends the version name and code to native code and loads this activity's manifest metadata.
     * The finally block replaces a missing bundle with an empty one, so later reads such as
     * nmeaEnabled or the track-recording flags return false instead of failing.
     */
    private void CheckApplicationVersion()
	{
		String version;
		String versionCode;
		try
		{
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
			versionCode = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
			setApplicationVersion(version, versionCode);
			metaData =  getActivity().getPackageManager().getActivityInfo(getActivity().getComponentName() , PackageManager.GET_META_DATA).metaData;
		} 
		catch (PackageManager.NameNotFoundException noIdeaWhatToDoWithThisExceptionAndHowInTheWorldItCanOccur)
		{
			Logger.LogE("NameNotFoundException while getting application version. "+noIdeaWhatToDoWithThisExceptionAndHowInTheWorldItCanOccur.toString());
		}
		finally
		{
		    if (metaData == null)
		    {
		        metaData = new Bundle();
		    }
		}
	}
	
	
	public static Context getContext()
	{
		return context;
	}

	public Activity getActivity()
	{
		return activity;
	}
	
	
	public static NavigationSystem getInstance()
	{
		return instance;
	}
	
	
    /**
     * The public entry point always asks the provider to check location settings.
     */
    public void enableGps()
    {
        enableGps(true);
    }
	
	
	/**
	 * Records that location is wanted, creates the provider if needed and starts updates at once,
	 * except when Google location services are selected and the client isn't connected yet;
	 * onConnected then calls enableGpsIfRequired to start them.
	 */
	private void enableGps(boolean checkSettings)
	{
		Logger.LogI("[GPS] enableGps");
		NavigationSystem instance = getInstance();
        if (instance == null)
        {
        	Logger.LogW("[GPS] enableGps: instance is null");
            return;
        }
        
        gpsShouldBeEnabled = true;
        
	    initializeLocationProvider();
	    
        if (currentLocationProviderType != LocationProviderType.GOOGLE_LOCATION_SERVICES || googleApiClient.isConnected())
        {
        	locationProvider.startLocationUpdates(checkSettings);
        }
	}
	

	/**
	 * Starts updates only when location is wanted and no provider is delivering them, so repeated
	 * connection callbacks don't start updates twice.
	 */
	private void enableGpsIfRequired()
	{
    	if (gpsShouldBeEnabled && (locationProvider == null || !locationProvider.areLocationUpdatesStarted()))
    	{
			Logger.LogI("[GPS] GPS is disabled but should be enabled, enabling...");
    		enableGps(true);
    	}
	}
	
	
	/**
	 * Creates one provider for the current type and registers this object for its callbacks; it
	 * lives until destroyLocationProvider.
	 */
	private void initializeLocationProvider()
	{
    	if (locationProvider == null)
    	{
    		locationProvider = createLocationProvider(currentLocationProviderType);
    		locationProvider.registerLocationHandler(this);
    	}
	}
	
	
	private void destroyLocationProvider()
	{
    	if (locationProvider != null)
    	{
    		locationProvider.destroy();
    		locationProvider = null;
    	}
	}
	
	
	/**
	 * With raw NMEA enabled the LocationManager provider is used whatever type was requested.
	 */
	private ILocationProvider createLocationProvider(LocationProviderType providerType)
	{
		if (nmeaEnabled)
			return new LocationManagerLocationProvider(LOCATION_UPDATE_INTERVAL_IN_MSEC, nativeStrings, nmeaEnabled);

		switch (providerType)
		{
			case LOCATION_MANAGER:
				return new LocationManagerLocationProvider(LOCATION_UPDATE_INTERVAL_IN_MSEC, nativeStrings, nmeaEnabled);
			default:
				return new LocationServicesLocationProvider(googleApiClient, LOCATION_UPDATE_INTERVAL_IN_MSEC);
		}
	}
    
    /**
     * The wish is cleared before the provider is destroyed, so a later onConnected or provider
     * switch won't start updates again.
     */
    public void disableGps()
    {
		Logger.LogI("[GPS] disableGps");
        gpsShouldBeEnabled = false;
        destroyLocationProvider();
    }
	
	
    public void disableLandscapeOrientation() 
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    
    
    public void minimizeApplication()
    {
        getActivity().moveTaskToBack(true);
    }

    
    public void enableLandscapeOrientation() 
    {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
	
	
	/**
	 * Returns the volume as a fraction of the stream's maximum index: index 9 of a maximum of 15
	 * gives 0.6.
	 */
	public float getStreamVolume(int streamIndex) 
	{
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		float maxVolumeIndex  = audioManager.getStreamMaxVolume(streamIndex);
		return audioManager.getStreamVolume(streamIndex) / maxVolumeIndex;
	}
	
	
	/**
	 * Inverse of getStreamVolume, rounding to the nearest index: 0.6 with a maximum of 15 gives 9.
	 * Flags of 0 mean no volume UI is shown.
	 */
	public void setStreamVolume(int streamIndex, float volume) 
	{
		AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		int maxVolumeIndex = audioManager.getStreamMaxVolume(streamIndex);
		int volumeIndex = Math.round(volume * maxVolumeIndex);
		audioManager.setStreamVolume(streamIndex, volumeIndex, 0);
	}
    

    public ApplicationPreferences GetApplicationPreferences()
    {
        return applicationPreferences;
    }

    
    public float getMusicVolume() 
    {
		return getStreamVolume(audioStreamIndex);
	}
	
    	
	public void setMusicVolume(float volume) 
	{
		setStreamVolume(audioStreamIndex, volume);
	}

	
    
	/**
	 * Interruptions are swallowed, so the sleep may end early and the thread's interrupt status is
	 * not restored.
	 */
	public static void sleep(int milliseconds) 
	{
		try 
		{
			Thread.sleep(milliseconds);
		}
		catch (InterruptedException e)
		{}
	}

	
	/**
	 * Native code learns of the focus change before the listeners do.
	 */
	private void windowFocusChanged(boolean hasFocus)
	{
		Log.v("MY_TAG", "windowFocusChanged() called; hasFocus = " + String.valueOf(hasFocus));
		
		receiveWindowFocus(hasFocus);
		
		for (ActivityEventsListener listener : activityEventsListeners) 
		{
			if (listener != null)
			{
				listener.handleActivityFocusChanged(getActivity(), hasFocus);
			}
		}
	}

		
	/**
	 * The native methods are implemented in the library loaded by the static initialiser.
	 */
	private native void startThreadModel();
	
	
	private native void stopThreadModel();
	
	
	/**
	 * Returns whether any native message was processed; the pump uses it to choose between
	 * reposting at once and waiting 10 ms.
	 */
	private native boolean processNativeMessages();
	
	
	public native void onActivityPause();
	
	
	public native void onActivityResume(Object state);

	
	public native void initializeOpenGL();

	
	public native void redraw();
	
	
	public native void setMainWindowSize(int x, int y);
	
	private native void setDisplayOrientation(int displayOrientation);
	
	private native void gpsFailed();
	
	private native void gpsEnabled();
	
	private native void gpsDisabled();
	
    /**
     * Bearing and speed arrive as -1 when the location has none; see onLocationUpdated.
     */
    private native void receivePosition(double longitude, double latitude, float course, float speed, float accuracy, long timestamp, double altitude);
    
    private native void receiveRawPosition(String nmea);
	
	private native void setAccelerometerData(float x, float y, float z);
	
	private native void receiveWindowFocus(boolean gotFocus);
	
	private native void setCurrentCulture(String cultureName);
	
	private native void setDeviceId(String deviceId);
	
	private native void setOsVersion(String osVersion);
	
	private native void setDeviceScreenResolution(int widthPX, int heightPX);
	
	private native void setDeviceName(String deviceName);
	
	private native void setBundleId(String bundleId);

	private native void setApplicationVersion(String applicationVersion, String applicationVersionCode);
	
	private native void setDisplayFixedOrientationEnabled(boolean displayFixedOrientationEnabled);

	private native void onVolumeChanged(float newVolume);
	
	private static native void nativeInit();
	
	private	native void setMainDisplayDpi(float xAxisDpi, float yAxisDpi);


	/**
	 * Compares three-letter language and country codes plus the variant, so a language written
	 * with a two-letter or three-letter code matches either form. getISO3Language and
	 * getISO3Country throw MissingResourceException when no three-letter code exists.
	 */
	public static boolean areLocalesEqual(Locale l1, Locale l2) 
    {
		return l1.getISO3Language().equals(l2.getISO3Language()) &&
		       l1.getISO3Country().equals(l2.getISO3Country()) &&
		       l1.getVariant().equals(l2.getVariant());
	}

	/**
	 * The voice change is run on the UI thread.
	 */
	private void setTTSVoice(final String speaker_voice) 
	{
		getActivity().runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				ttsHelper.setTextToSpeechVoice(speaker_voice);
			}
		});
	}

	/**
	 * A chain of checks that ends in one of three ways: asking native code for a voices update,
	 * retrying in 500 ms, or starting the engine's CHECK_TTS_DATA activity whose answer returns
	 * through onActivityResult. isTextToSpeechInitialized is tri-state: null means initialisation
	 * is pending, false means it failed. A changed default engine restarts the engine and retries.
	 */
	public void checkTTSLanguages() 
	{
		Logger.LogI("checkTTSLanguages");
		needCheckTTSOnResume = false;
        
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
		{
			Logger.LogI("text to speech api not supported");
			askTTSVoicesUpdate();
			return;
		}
		
		if (ttsHelper.textToSpeech.getDefaultEngine() == null) 
		{
			Logger.LogI("text to speech getDefaultEngine == null");
	        askTTSVoicesUpdate();
	        return;
		}
        
        if (ttsHelper.isTextToSpeechInitialized == null) 
        {
        	Logger.LogI("text to speech not initialized");
            handler.postDelayed(checkTTSRunnable, 500);
            return;
        }
		
		if (!ttsHelper.currentTTSEngine.equals(ttsHelper.textToSpeech.getDefaultEngine())) 
        {
			ttsHelper.restartTTSEngine();
	        Logger.LogI("tts engine changed, restart");
            handler.postDelayed(checkTTSRunnable, 500);
			return;
		}
		
		if (!ttsHelper.isTextToSpeechInitialized) 
		{
			Logger.LogI("text to speech initizalization failed");
	        askTTSVoicesUpdate();
	        return;
		}
		
		// The intent is bound to the default engine's package, so only that engine answers; if it
		// cannot be started, native code is asked for a voices update instead.
		Intent in = new Intent("android.speech.tts.engine.CHECK_TTS_DATA");
		in.setPackage(ttsHelper.textToSpeech.getDefaultEngine());
		Logger.LogI("starting intent "+in);
		try 
		{
			getActivity().startActivityForResult(in, TTS_CHECK);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			askTTSVoicesUpdate();
		}
	}

	public native void askTTSVoicesUpdate();

	/**
	 * The format of the languages string and of the result is defined by the TTS helper.
	 */
	public String getTTSVoices(String languagesString) 
	{
		return ttsHelper.getTTSVoices(languagesString);
    }

	
	/**
	 * Moves onto the UI thread before opening the settings screen.
	 */
	public void showSystemTTSPreferences() 
	{
		getActivity().runOnUiThread(new Runnable()
		{

			@Override
			public void run() 
			{
				showSystemTextToSpeechPreferences();
			}
		});
	}


    /**
     * The resume recheck flag is set only if the activity started without an exception.
     */
    public void showSystemTextToSpeechPreferences() 
    {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try 
        {
             getActivity().startActivity(intent);
             needCheckTTSOnResume = true;
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
    }

    /**
     * Splits on '-' into language, country and variant, leaving missing parts empty. Example:
     * "en-US" gives language en and country US, "en" gives only a language, and parts beyond the
     * third are ignored.
     */
    public static Locale buildLocale(String localeString) 
    {
        String lang = "";
        String co = "";
        String var = "";
        String[] parts = localeString.split("-");
        if (parts.length >= 1)
            lang = parts[0];
        if (parts.length >= 2)
            co = parts[1];
        if (parts.length >= 3)
            var = parts[2];

        Locale locale = new Locale(lang, co, var);
        return locale;
    }

    /**
     * Title-cases the first character and each character that follows a space, leaving all others
     * as they are: "new york" becomes "New York" and "mcDONALD" becomes "McDONALD". Only Unicode
     * space characters start a word, so a tab does not, and repeated spaces are kept.
     */
    public static String toTitleCase(String input) 
    {
        StringBuilder titleCase = new StringBuilder();
        boolean nextTitleCase = true;

        for (char c : input.toCharArray()) 
        {
            if (Character.isSpaceChar(c))
                nextTitleCase = true;
            else if (nextTitleCase) 
            {
                c = Character.toTitleCase(c);
                nextTitleCase = false;
            }

            titleCase.append(c);
        }
        return titleCase.toString();
    }

	/**
	 * Always reports that there is no location query; getLocationQuery likewise returns an empty
	 * string.
	 */
	public boolean hasLocationQuery()
	{
		return false;
	}

	
	public String getLocationQuery()
	{
		return "";
	}
	
	
	 /**
	  * Detaches the view only when its parent is a ViewGroup; a null view or another kind of
	  * parent is left alone.
	  */
	 public void removeViewFromParent(View view)
	 {
	     if (view == null)
	     {
	         return;
	     }
	     
	     ViewParent parent = view.getParent();
	     
	     if (parent instanceof ViewGroup) 
	     {
	         ViewGroup parentGroup = (ViewGroup) parent;
	         parentGroup.removeView(view);
	     }
	 }

	 /**
	  * Builds the client once and reuses it for retries. When it is already connected, the
	  * connection is reported straight to onConnected instead of connecting again.
	  */
	 private void setUpGoogleApiClient()
	 {
		 Logger.LogI("[Google API] Initializing client");
		 
		 if (googleApiClient != null && googleApiClient.isConnected())
		 {
			 Logger.LogW("[Google API] Client is already initialized and connected");

			 onConnected(new Bundle());
			 
			 return;
		 }
		 
		 if (googleApiClient == null)
		 {
			 googleApiClient = new GoogleApiClient.Builder(getContext())
			     .addConnectionCallbacks(this)
			     .addOnConnectionFailedListener(this)
			     .addApi(LocationServices.API)
			     .build();
		 }

		 googleApiClient.connect();
	 }
	 
	 // ConnectionCallbacks implementation
	 
	 @Override
	 public void onConnected(Bundle connectionHint)
	 {
		 // Location updates requested while the client was still connecting start here.
		 Logger.LogI("[Google API] Connection succeeded");
		 
		 enableGpsIfRequired();
	 }
	 
	 // OnConnectionFailedListener implementation
	 
	 @Override
	 public void onConnectionFailed(ConnectionResult result)
	 {
		 // Example with 3 retries: the first three failures lower the counter to 2, 1 and 0 and
		 // reconnect; the fourth switches to LocationManager. The old provider is destroyed so the
		 // next one matches the new type, and updates start only if location is wanted; later
		 // failures do nothing.
		 Logger.LogE("[Google API] Connection failed: " + result.toString());

		 if (remainingGoogleApiConnectionAttempts > 0)
		 {
			 Logger.LogI("[Google API] Retrying to connect...");
			 remainingGoogleApiConnectionAttempts--;
			 setUpGoogleApiClient();
		 }
		 else if (currentLocationProviderType == LocationProviderType.GOOGLE_LOCATION_SERVICES)
		 {
		     // GLS is not available, switching to LM
			 destroyLocationProvider();
			 currentLocationProviderType = LocationProviderType.LOCATION_MANAGER;
			 enableGpsIfRequired();
		 }
	 }
	 
	 /**
	  * Only logged; the current location provider is kept.
	  */
	 @Override
	 public void onConnectionSuspended(int cause)
	 {
		 Logger.LogW("[Google API] Connection suspended: " + String.valueOf(cause));
	 }
	 
	 @Override
	 public void onLocationUpdated(Location location)
	 {
		// With raw NMEA enabled, processed locations are dropped because native code receives
		// positions through onNmeaReceived; otherwise the location goes to native code and then to
		// the map listener.
		NavigationSystem instance = getInstance();
        if (instance == null)
        {
        	Logger.LogW("[GPS] onLocationUpdated: instance is null");
            return;
        }
		if (!nmeaEnabled)
		{
			receivePosition(
				location.getLongitude(),
				location.getLatitude(),
				location.hasBearing() ? location.getBearing() : -1.0f,
				location.hasSpeed() ? location.getSpeed() : -1.0f,
				location.getAccuracy(),
				location.getTime(),
				location.getAltitude());
			
			OnPositionChanged(
				location.getLongitude(),
				location.getLatitude());
		}
	 }
	 
	 @Override
	 public void onNmeaReceived(long timestamp, final String nmea)
	 {
		 // NMEA sentences reach native code unparsed.
		 NavigationSystem instance = getInstance();
	     if (instance != null)
	     {
    	    receiveRawPosition(nmea);
	     }
	     else
	     {
        	Logger.LogW("[GPS] onNmeaReceived: instance is null");
	        return;
  	    }
	 }

	 /**
	  * Provider state changes map one-to-one onto native calls.
	  */
	 @Override
	 public void onLocationProviderEnabled()
	 {
		 Logger.LogI("[GPS] onLocationProviderEnabled");
		 
		 gpsEnabled();
	 }
	 
	 @Override
	 public void onLocationProviderDisabled()
	 {
		 Logger.LogI("[GPS] onLocationProviderDisabled");

		 gpsDisabled();
	 }

	 @Override
	 public void onLocationProviderFailed()
	 {
		 Logger.LogI("[GPS] onLocationProviderFailed");
		 
		 gpsFailed();
	 }

	 /**
	  * A random version-4 UUID in its standard 36-character text form.
	  */
	 public String getRandomUUID()
	 {
	    return UUID.randomUUID().toString();
	 }


	 /**
	  * Reads level and scale from the sticky battery intent: level 45 with scale 100 gives 0.45.
	  * Any exception is logged and gives -1.
	  */
	 public float getBatteryLevel()
	 {
		 try
		 {
			 IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			 Intent batteryStatus = getContext().registerReceiver(null, ifilter);

			 int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			 int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			 return ((float)level / (float)scale);
		 }
		 catch (Exception e)
		 {
			 Logger.OnException(e);
		 }

		 return -1;
	 }

	// TTS
	 
	@SuppressWarnings("deprecation")
	public void pronounceText(final String text, final String voice, final float unused, final boolean fadeMusic)
	{
		// Blocks the calling thread until the utterance ends. It polls every 10 ms, for at most a
		// second, for speech to begin (a short or empty utterance may end before the first poll),
		// then every 100 ms until it stops. A rejected request returns at once. QUEUE_FLUSH drops
		// any utterance still queued, and the volume is sent with each call.
		Logger.LogI("pronounceText() called");
		Logger.LogI("text: " + text);
		Logger.LogI("voicesVolume: " + String.valueOf(voicesVolume));
		Logger.LogI("fadeMusic: " + fadeMusic);

		if (ttsHelper.isTextToSpeechInitialized == null || !ttsHelper.isTextToSpeechInitialized)
		{
			Logger.LogI("text to speech not initialized");
			return;
		}

		// Rate and pitch are reset to normal on every call.
		ttsHelper.textToSpeech.setSpeechRate(1.f);
		ttsHelper.textToSpeech.setPitch(1.f);
		
		HashMap<String, String> params = new HashMap<String, String>();
        // The volume travels as a string parameter of each request, taken from voicesVolume at
        // call time.
        params.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, String.valueOf(voicesVolume));
		if (ttsHelper.textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params) != TextToSpeech.SUCCESS)
		{
			return;
		}

		for (int waited = 0; !ttsHelper.textToSpeech.isSpeaking() && waited < 1000; waited += 10)
		{
			sleep(10);
		}

		do
		{
			sleep(100);
		} while (ttsHelper.textToSpeech.isSpeaking());

		Logger.LogI("pronounceText done!");
	}
	
	/**
	 * MODE_STATIC needs the whole clip written before play(), so the track buffer size equals the
	 * data length. The wait ends when playback stops, when the head reaches the frame count, or
	 * when the application stops running. Example: stereo 16-bit makes a 4-byte frame, so 88200
	 * bytes are 22050 frames. A channel count other than 2 plays as mono, and bit depths other
	 * than 16 as 8-bit. Exceptions are logged and swallowed; a track made before one is released.
	 */
	@SuppressWarnings("deprecation")
	public void playAudio(final byte[] buffer, final float volume, final int channelsCount, final int samplingRate, final int bitsPerSample, final boolean fadeMusic) 
	{
		AudioTrack audioTrack = null;
		try 
		{
			int streamType = AudioManager.STREAM_MUSIC;
			int sampleRateInHz = samplingRate;
			int channelConfig = (channelsCount == 2 ? 
					AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO);
			int audioFormat = (bitsPerSample == 16 ? 
					AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT);
			int mode = AudioTrack.MODE_STATIC;
			int bufferSizeInBytes = buffer.length;
			audioTrack = 
					new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);

			audioTrack.write(buffer, 0, bufferSizeInBytes);

			audioTrack.setStereoVolume(voicesVolume, voicesVolume);
			
			audioTrack.play();

			// Bytes per frame: 8-bit mono gives 1, so frames equal bytes. A bitsPerSample below 8
			// makes it 0, and the division throws, which the catch below logs after releasing the
			// track.
			int sampleSize = (channelsCount * (bitsPerSample / 8));
			int wavBufferSizeInSamples = buffer.length / sampleSize;
		
			while (   audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
					&&audioTrack.getPlaybackHeadPosition() < wavBufferSizeInSamples
					&&applicationIsRunning)
				sleep(50);

			audioTrack.stop();
			
			audioTrack.release();
		} 
		catch(Exception exception)
		{
			if (audioTrack != null)
				audioTrack.release();
			Logger.LogI(
					"Exception " + exception.getClass().getName() + " " + exception.getMessage());
		}
	}
	
	 public void setVoicesVolumeLevel(float volume)
	 {
		 voicesVolume = volume;
	 }
	 
	 public float getVoicesVolumeLevel()
	 {
		 return voicesVolume;
	 }

	 /**
	  * These levels are the system music stream levels, unlike voicesVolume, which lives only in
	  * this object.
	  */
	 public void setMusicVolumeLevel(float volume)
	 {
		 setMusicVolume(volume);
	 }
	 
	 public float getMusicVolumeLevel()
	 {
		 return getMusicVolume();
	 }

	/**
	 * Locks to portrait; unlockScreenRotation and enableLandscapeOrientation both return to the
	 * unspecified orientation.
	 */
	public void rotateToPortraitOrientationAndLock() 
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void rotateToLandscapeOrientationAndLock() 
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public void unlockScreenRotation() 
	{
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	/**
	 * Uses the sensor manager found in CheckFixedOrientation; without one, both accelerometer
	 * methods do nothing.
	 */
	public void enableAccelerometer() 
	{
		if (sensorManager != null)
		{
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
	} 

	public void disableAccelerometer() 
	{
		if (sensorManager != null)
        {
            sensorManager.unregisterListener(this);
        }
	}
	
	/**
	 * Accuracy changes are ignored.
	 */
	public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) 
    {
        // Only three-axis accelerometer readings are forwarded to native code.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) 
        {
            float[] values = event.values;
            if (values.length == 3)
            {
                setAccelerometerData(values[0], values[1], values[2]);
            }
        }
    }

	/**
	 * Both flags come from the activity's manifest metadata and are false when absent.
	 */
	public boolean isGpsTrackRecordingEnabled() 
	{
		return metaData.getBoolean("gpsTrackRecordingEnabled");
	}

	public boolean isGpsTrackRecordingAlwaysOn() 
	{
		return metaData.getBoolean("gpsTrackRecordingAlwaysOn");
	}


	/**
	 * The process-wide proxy selector reads this flag on every selection, so the change affects
	 * new connections at once.
	 */
	public void setOfflineModeEnabled(boolean isEnabled) 
	{
		Logger.LogI("[NavigationSystem] setOfflineModeEnabled " + String.valueOf(isEnabled));
		isOfflineMode = isEnabled;
	}
	
	/**
	 * Replaces the default proxy selector for the whole process. In offline mode it returns an
	 * HTTP and a SOCKS proxy on the local host at port 0, so connections that honour the default
	 * selector don't go out directly; otherwise it returns a direct connection. Connection
	 * failures are not recorded.
	 */
	private void setUpProxySelector()
	{
		ProxySelector.setDefault(new ProxySelector()
		{
			private ArrayList<Proxy> noProxyList = new ArrayList<Proxy>();
			private ArrayList<Proxy> offlineModeProxyList = new ArrayList<Proxy>();

			{
				noProxyList.add(Proxy.NO_PROXY);
	
				offlineModeProxyList.add(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 0)));
				offlineModeProxyList.add(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 0)));
			}
			
	        public List<Proxy> select(URI uri) 
	        {
	        	return (isOfflineMode) ? offlineModeProxyList : noProxyList;
	        }

	        @Override
	        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) 
	        {
	        	
	        }
	    });
	}

    /**
     * Kinds of location source; createLocationProvider maps each one to a provider class.
     */
    private enum LocationProviderType 
    {
    	GOOGLE_LOCATION_SERVICES, 
    	LOCATION_MANAGER,
    }
	
	
	

	// MAP EVENT LISTENERS

	@Override
	public void SetControlEventListener(ControlEventListener listener) 
	{
		// Each listener slot holds one listener; setting another replaces it, and null stops the
		// events.
		controlEventListener = listener;		
	}
	
	public void OnControlInitialized() 
	{
		if (controlEventListener != null)
			controlEventListener.onControlInitialized();		
	}

	public void OnRouteCalculationStarted() 
	{
		if (controlEventListener != null)
			controlEventListener.onRouteCalculationStarted();		
	}

	/**
	 * Failures and cancellations are reported at once; a success waits for
	 * OnDirectionListAvailable, so the listener sees it only when directions exist.
	 */
	public void OnRouteCalculationFinished(int statusValue) 
	{
        lastRouteCalculationStatus = RouteCalculationStatus.FromInt(statusValue);
		if (controlEventListener != null && lastRouteCalculationStatus != RouteCalculationStatus.Succeded)
			controlEventListener.onRouteCalculationFinished(lastRouteCalculationStatus);		
	}
	
	public void MapControlOnZoomingStopped(float zoom)
	{
		if (mapControlEventListener != null)
			mapControlEventListener.onZoomChanged(zoom);
	}

	public void MapControlOnMapCenterChanged(double lon, double lat)
	{
		if (mapControlEventListener != null)
			mapControlEventListener.onMapCenterChanged(new MapCoord(lon, lat));
	}

	public void MapControlOnMapAngleChanged(float angle)
	{
		if (mapControlEventListener != null)
			mapControlEventListener.onRotationChanged(angle);
	}

	public void OnPositionChanged(double lon, double lat)
	{
		if (mapControlEventListener != null)
			mapControlEventListener.onPositionChanged(new MapCoord(lon, lat));
	}


	@Override
	public void SetMapControlEventListener(MapControlEventListener listener) 
	{
		mapControlEventListener = listener;		
	}


	@Override
	public void SetCurrentPosition(MapCoord position)
	{
		setCurrentPosition(position.lon, position.lat);
	}

	@Override
	public void SetMapZoom(float zoom)
	{
		setMapControlZoom(zoom);
	}

	@Override
	public void SetMapRotation(float angle)
	{
		setMapControlRotation(angle);
	}

	/**
	 * Moving the center by hand turns GPS snapping off; SetSnapToGps turns it back on.
	 */
	@Override
	public void SetMapCenter(MapCoord center)
	{
		setSnapToGps(false);
		setMapControlCenter(center.lon, center.lat);
	}

	@Override
	public void SetMapViewMode3D(boolean viewMode3D)
	{
		setMapControlViewMode3D(viewMode3D);
	}
	
	@Override
	public float GetMapZoom()
	{
		return getMapControlZoom();
	}

	@Override
	public float GetMapRotation()
	{
		return getMapControlRotation();
	}

	@Override
	public MapCoord GetMapCenter()
	{
		return (MapCoord) getMapControlCenter();
	}

	@Override
	public MapCoord GetPositionOnMap(Point coord)
	{
		return (MapCoord) getPositionOnMap(coord.x, coord.y);
	}

	/**
	 * The native call takes heading before radius, the reverse of this method's parameter order.
	 */
	@Override
    public MapCoord SnapPositionToRoad(MapCoord point, float radius, float heading, SnappingType snappingType)
    {
		return (MapCoord) snapPositionToRoad(point.lon, point.lat, heading, radius, snappingType.ToInt());
    }

	/**
	 * Native code fills the two-element array with the screen x and y.
	 */
	@Override
	public Point GetPositionOnScreen(MapCoord point)
	{
		int[] coord = new int[2];
		getPositionOnScreen(point.lon, point.lat, coord);
		return new Point(coord[0], coord[1]);
	}

	@Override
	public MapCoord GetGpsPosition()
	{
		return (MapCoord) getMapControlGpsPosition();
	}

	@Override
	public boolean IsMapViewMode3D()
	{
		return isMapControlViewMode3D();
	}

	@Override
	public void SetSnapToGps(boolean enabled) 
	{
		setSnapToGps(enabled);
	}
	
	public void OnMapTouch(float x, float y, double timestamp, int touchType) 
	{
		onMapTouchNative(x, y, timestamp, touchType);
	}

	/**
	 * One address lookup callback is held at a time; starting another replaces it, and it is
	 * dropped on finish or cancel.
	 */
	@Override
	public void StartLookup(AddressLookupCallback cb, String query, MapCoord location) 
	{
		addressLookupCallback = cb;
		startLookup(query, location.lon, location.lat);
	}
	
	@Override
	public void CancelLookup() 
	{
		cancelLookup();
		addressLookupCallback = null;
	}

	public void OnAddressLookupItemAdded(String country, String parentArea, String state, String streetName, String houseNumber, double distanceInMeters, double lon, double lat) 
	{
		if (addressLookupCallback != null)
			addressLookupCallback.onAddressLookupItemAdded(country, parentArea, state, streetName, houseNumber, distanceInMeters, new MapCoord(lon, lat));
	}
	
	/**
	 * Once the callback is cleared, items that native code reports afterwards are ignored.
	 */
	public void OnAddressLookupFinished() 
	{
		if (addressLookupCallback != null) 
		{
			addressLookupCallback.onAddressLookupFinished();
			addressLookupCallback = null;
		}
	}

	@Override
	public void ReverseLookup(ReverseLookupCallback cb, MapCoord location) 
	{
		reverseLookupCallback = cb;
		reverseLookup(location.lon, location.lat);
	}
	
	public void OnReverseLookupItemAdded(String addressLine1, String addressLine2, String country, String county, String city, String adminHierarchy, String roadName, String roadNumber)
	{
		if (reverseLookupCallback != null)
			reverseLookupCallback.onReverseLookupItemAdded(addressLine1, addressLine2, country, county, city, adminHierarchy, roadName, roadNumber);
	}
	
	/**
	 * Clearing the callback after finishing makes later reverse-lookup items be ignored.
	 */
	public void OnReverseLookupFinished() 
	{
		if (reverseLookupCallback != null)
		{
			reverseLookupCallback.onReverseLookupFinished();
			reverseLookupCallback = null;
		}
	}

	/**
	 * A route needs at least two points; null or shorter plans are ignored.
	 */
	public void MakeRoute(MapCoord[] routePlan)
	{
		if (routePlan == null || routePlan.length <= 1)
			return;
		
		makeRoute(routePlan);
	}

	public void ClearRoute()
	{
		clearRoute();
	}

	public void StartDemoRoute()
	{
		startDemoRoute();
	}

	@Override
	public long CreateImageOnMap(String imagePath, MapCoord[] coords) 
	{
		return createImageOnMap(imagePath, coords);
	}

	/**
	 * Only the low 24 bits are kept, dropping any alpha: 0x80FF0000 becomes 0xFF0000.
	 */
	@Override
	public long CreatePolylineOnMap(int colorRGB, float width, MapCoord[] points)
	{
		return createLineOnMap(colorRGB & 0xFFFFFF, width, points);
	}

	@Override
	public long CreateMarkerOnMap(String imagePath, MapCoord center, float centerOffsetX, float centerOffsetY, boolean clickable)
	{
		return createMarkerOnMap(imagePath, center.lon, center.lat, centerOffsetX, centerOffsetY, clickable);
	}
	
	@Override
	public void SetMarkerPosition(long id, MapCoord center)
	{
		setMarkerPosition(id, center.lon, center.lat);
	}

	@Override
	public long CreateDirectedMarkerOnMap(
			String imagePath,
			MapCoord center,
			float imageCenterX, float imageCenterY,
            float heading,
			boolean clickable)
	{
		// The native call takes the heading before the image center, unlike this method's
		// parameter order.
		return createDirectedMarkerOnMap(
				imagePath,
				center.lon, center.lat,
				heading,
				imageCenterX, imageCenterY,
				clickable);
	}

	@Override
	public void SetMarkerHeading(long id, float heading)
	{
		setMarkerHeading(id, heading);
	}

	/**
	 * Null or empty id arrays skip the native call; InsertPointsToPolyline applies the same rule
	 * to its points.
	 */
	@Override
	public void DeleteItemsOnMap(long[] ids)
	{
		if (ids != null && ids.length > 0)
			deleteItemsOnMap(ids);
	}

	@Override
	public long GetMarkerIdAtScreenPosition(Point coord)
	{
		return getUserMarkerIdAtScreenPosition(coord.x, coord.y);
	}


	@Override
	public void SetMarkerImage(long id, String imagePath, float imageCenterX, float imageCenterY)
	{
		setUserMarkerImage(id, imagePath, imageCenterX, imageCenterY);
	}


	@Override
	public void SetMarkerClickable(long id, boolean clickable)
	{
		setuserMarkerClickable(id, clickable);
	}


	@Override
	public void SetItemOnMapZLevel(long id, float level)
	{
		setUserItemZLevel(id, level);
	}


	@Override
	public void InsertPointsToPolyline(long lineId, int index, MapCoord[] points)
	{
		if (points != null && points.length > 0)
			insertPointsToPolyline(lineId, index, points);
	}

	@Override
	public void RemovePointsFromPolyline(long lineId, int startIndex, int count)
	{
		removePointsFromPolyline(lineId, startIndex, count);
	}


	@Override
	public int GetPolylineSize(long id)
	{
		return getUserPolylineSize(id);
	}

	@Override
	public void SetItemsOnMapEventListener(UserItemsOnMapEventListener listener)
	{
		userItemsOnMapEventListener = listener;
	}

	/**
	 * Marker events are forwarded only while an items listener is set.
	 */
	public void OnUserItemClicked(long id)
	{
		if (userItemsOnMapEventListener != null)
		{
			userItemsOnMapEventListener.onUserMarkerClicked(id);
		}
	}

	public void OnUserItemMoved(long id, MapCoord newPosition)
	{
		if (userItemsOnMapEventListener != null)
		{
			userItemsOnMapEventListener.onUserMarkerMoved(id, newPosition);
		}
	}

	public void OnUserItemPressed(long id)
	{
		if (userItemsOnMapEventListener != null)
		{
			userItemsOnMapEventListener.onUserMarkerPressed(id);
		}
	}

	public void OnUserItemUnpressed(long id)
	{
		if (userItemsOnMapEventListener != null)
		{
			userItemsOnMapEventListener.onUserMarkerUnpressed(id);
		}
	}

	public void OnUserItemLongPress(long id)
	{
		if (userItemsOnMapEventListener != null)
		{
			userItemsOnMapEventListener.onUserMarkerLongPress(id);
		}
	}

	/**
	 * Without a listener the long press is reported as not handled; the double and single tap
	 * handlers below behave the same way.
	 */
	public boolean OnLongPressOnMap(Point coord)
	{
		if (mapControlEventListener != null)
			return mapControlEventListener.onLongPressOnMap(coord);

		return false;
	}

	public boolean OnDoubleTapOnMap(Point coord)
	{
		if (mapControlEventListener != null)
			return mapControlEventListener.onDoubleTapOnMap(coord);

		return false;
	}

	public boolean OnSingleTapOnMap(Point coord)
	{
		if (mapControlEventListener != null)
			return mapControlEventListener.onSingleTapOnMap(coord);

		return false;
	}

	@Override
	public void SetOnRouteEventListener(OnRouteEventListener listener)
	{
		onRouteEventListener = listener;
	}

	
	/**
	 * Direction types arrive as ints and are converted with DirectionType.FromInt before reaching
	 * the listener.
	 */
	public void OnDirectionUpdated(float distanceToDirection, int currentDirectionTypeValue, int nextDirectionTypeValue, long timeToDestination, float distanceToDestination)
	{
		if (onRouteEventListener != null)
			onRouteEventListener.onDirectionUpdated(distanceToDirection, DirectionType.FromInt(currentDirectionTypeValue), DirectionType.FromInt(nextDirectionTypeValue), timeToDestination, distanceToDestination);
	}
	
	/**
	 * A held-back successful calculation is reported first, then the direction list is delivered
	 * unless it is empty.
	 */
	public void OnDirectionListAvailable() 
	{
		if (controlEventListener != null && lastRouteCalculationStatus == RouteCalculationStatus.Succeded)
			controlEventListener.onRouteCalculationFinished(lastRouteCalculationStatus);
		
		if (onRouteEventListener != null)
		{
			Direction[] list = GetDirectionList();
			if (list.length > 0)
				onRouteEventListener.onDirectionListCreated(list);
		}
	}
	
	/**
	 * Native code may return null; an empty array is returned instead so callers can rely on its
	 * length.
	 */
	public Direction[] GetDirectionList() 
	{
	    Direction[] list = (Direction[]) getRouteDirectionList();
	    if (list == null) 
	    	list = new Direction[0];
	    return list;
	}
	
	@Override
	public int GetRoutesCount()
	{
		return getRoutesCount();
	}

	@Override
	public void ClearAlternativeRoutes()
	{
		clearAltRoutes();
	}

	@Override
	public int GetCurrentRouteIndex()
	{
		return getCurrentRouteIndex();
	}

	@Override
	public boolean SelectRoute(int index)
	{
		return selectRoute(index);
	}

	@Override
	public float GetRouteLength(int index)
	{
		return getRouteLength(index);
	}

	@Override
	public float GetRouteTime(int index)
	{
		return getRouteTime(index);
	}

	
	/**
	 * The Object-returning natives produce the values that the public wrappers cast to MapCoord or
	 * to a Direction array.
	 */
	private native float getMapControlZoom();

	private native float getMapControlRotation();

	private native Object getMapControlCenter();

	private native Object getPositionOnMap(float x, float y);

	private native Object snapPositionToRoad(double lon, double lat, float heading, float radius, int snappingType);

	private native void getPositionOnScreen(double lon, double lat, int[] coord);

	private native Object getMapControlGpsPosition();

	private native boolean isMapControlViewMode3D();

	private native void setCurrentPosition(double lon, double lat);

	private native void setSnapToGps(boolean enabled);

	private native void setMapControlZoom(float zoom);

	private native void setMapControlRotation(float angle);

	private native void setMapControlCenter(double lon, double lat);

	private native void setMapControlViewMode3D(boolean viewMode3D);

	private native void onMapTouchNative(float x, float y, double timestamp, int touchType);

	private native long createImageOnMap(String imagePath, Object[] coords);

	private native long createLineOnMap(int colorRGB, float width, Object[] points);

	private native long createMarkerOnMap(String imagePath, double lon, double lat, float centerOffsetX, float centerOffsetY, boolean clickable);

	private native long setMarkerPosition(long id, double lon, double lat);

	private native long createDirectedMarkerOnMap(String imagePath, double lon, double lat, float heading, float imageCenterX, float imageCenterY, boolean clickable);

	private native long setMarkerHeading(long id, float heading);

	private native void deleteItemsOnMap(long[] ids);

	private native long getUserMarkerIdAtScreenPosition(int x, int y);

	private native void setUserMarkerImage(long id, String imagePath, float imageCenterX, float imageCenterY);

	private native void setuserMarkerClickable(long id, boolean clickable);

	private native void setUserItemZLevel(long id, float level);

	private native void insertPointsToPolyline(long id, int index, MapCoord[] points);

	private native void removePointsFromPolyline(long id, int index, int count);

	private native int getUserPolylineSize(long id);

	private native void makeRoute(Object[] routePlan);

	private native void clearRoute();

	private native void startDemoRoute();

	private native Object[] getRouteDirectionList();

	private native int getRoutesCount();

	private native void clearAltRoutes();

	private native int getCurrentRouteIndex();

	private native boolean selectRoute(int index);

	private native float getRouteLength(int index);

	private native float getRouteTime(int index);

	private native void startLookup(String pattern, double lon, double lat);

	private native void cancelLookup();

	private native void reverseLookup(double lon, double lat);
	
}
