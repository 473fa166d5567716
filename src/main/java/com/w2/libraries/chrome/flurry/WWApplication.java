/*
 * Base Application that sets up app-wide services at startup, tracks which activities are started,
 * and turns robot events from the system event bus into analytics. onCreate first runs the
 * subclass hook willCreateApplication and then the framework onCreate. It then registers itself on
 * the system bus, builds a shared Picasso instance, starts the telemetry, configuration, update,
 * cache, localisation and auto-connect managers, and registers its own lifecycle callback. That
 * callback keeps runningActivities, and an empty list is what counts as background. Robot connect,
 * disconnect, scan, low-battery and crash-dump events go to WWFlurry and Telemetry with a
 * parameter map from generalRobotEventParams.
 */
package com.w2.libraries.chrome.flurry;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.renvitix.sharedService.CacheManager;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotScannedEvent;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.RobotReceivedCrashDumps;
import com.w2.impl.engine.events.btle.RobotLowBattery;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.utils.WWSettings;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.autoConnect.AutoConnectManager;
import com.w2.logging.LoggingHelper;
import com.w2.logging.Telemetry;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public abstract class WWApplication extends Application {

	private static final String TAG = WWApplication.class.getSimpleName();

	private static final int SAVE_ROBOTS_SECONDS_PERIOD = 5;


	/**
	 * Shared image loader, null until onCreate builds it.
	 */
	private static Picasso picasso = null;

	/**
	 * Random id made once per process when the class loads; verbose event parameters carry it as
	 * manager_session so events from one run share it.
	 */
	private static final String appSessionID = UUID.randomUUID().toString();

	/**
	 * Addresses already reported as discovered; entries are only ever added, so each address is
	 * logged once per application instance.
	 */
	private List<String> discoveredRobotsMacList = new ArrayList<String>();

	/**
	 * A list of running activity weak references. Each activity is added to the list on start and removed on stop, or on
	 * destroy when it stopped for a configuration change.
	 */
	private List<WeakReference<Activity>> runningActivities = new ArrayList<WeakReference<Activity>>();

	/**
	 * Cached results of the two getters below; null means not yet looked up, and after a failed
	 * lookup they hold "Unknown", so the lookup is not retried.
	 */
	private static String _app_version_string;
	private static String _app_build_string;


	private Timer saveRobotsTimer;
	private TimerTask saveRobotsTask;

	/**
	 * Thread exception handler that logs crashes.
	 */
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			logException(ex);

		}
	};

	//Activity lifecycle callback meeting a requirement to be registed by WWApplication (post Android 4.0 only).
	private Application.ActivityLifecycleCallbacks requiredActivityLifecycleCallback = new Application.ActivityLifecycleCallbacks() {
		@Override
		public void onActivityCreated(Activity activity, Bundle bundle) {

        }
		@Override
		public void onActivityStarted(Activity activity) {
			// Checked before the activity is added below, so an empty list here means this start
			// is the move from background to foreground.
			if(appIsBackgrounded()){
				//entering foreground
				LoggingHelper.i(TAG, "app was in the background, now entering foreground");
				AutoConnectManager.getInstance().appForegrounded();
			}

			// Adds the activity only if no reference already points to it, so a repeated start
			// leaves one entry; cleared references never match a live activity.
			boolean isActivityInList = false;
			for (WeakReference<Activity> ref : runningActivities){
				Activity activity_ = ref.get();
				if (activity_ == activity){
					isActivityInList = true;
					break;
				}
			}
			if (!isActivityInList){
				runningActivities.add(new WeakReference<>(activity));
			}
			// Every start opens a Flurry session; WWFlurry ignores it until initialize has run.
			WWFlurry.onStartSession(activity);
		}
		@Override
		public void onActivityResumed(Activity activity) {

        }

		@Override
		public void onActivityPaused(Activity activity) {

        }

		@Override
		public void onActivityStopped(Activity activity) {
			// A stop for a configuration change skips both the removal and the background handling
			// below, so rotation does not stop auto-connect or disconnect robots;
			// onActivityDestroyed removes that entry instead.
			if (!activity.isChangingConfigurations()) {

				// remove this activity from the running list
				WeakReference<Activity> deadRef = null;
				for (WeakReference<Activity> ref : runningActivities){
					Activity activity_ = ref.get();
					if (activity_ == activity){
						deadRef = ref;
						break;
					}
				}
				if (deadRef != null){ runningActivities.remove(deadRef); }

				//leaving foreground
				if(appIsBackgrounded()){
					AutoConnectManager acm = AutoConnectManager.getInstance();
					if(!acm.isStopped()){
						acm.stop();
					}

					for(Robot r : Helper.getAllConnectedRobotsOrEmptyList(activity)){
						r.disconnect();
					}
				}
			}
			// Runs on every stop, paired with onStartSession in onActivityStarted.
			WWFlurry.onEndSession(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

		@Override
		public void onActivityDestroyed(Activity activity) {
			// an activity stopped for a configuration change is still in the running list
			WeakReference<Activity> deadRef = null;
			for (WeakReference<Activity> ref : runningActivities){
				if (ref.get() == activity){
					deadRef = ref;
					break;
				}
			}
			if (deadRef != null){ runningActivities.remove(deadRef); }
        }
	};

	/**
	 * Returns null before onCreate has run.
	 */
	public static Picasso getPicasso(){ return picasso; }


	public WWApplication() {
		super();
	}

	/**
	 * Reads versionName once and caches it in a static field, so the context is only used on the
	 * first call.
	 */
	public static String getAppVersionString(Context context){
		if(_app_version_string==null){
			try {
				_app_version_string = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				_app_version_string = "Unknown";
			}
		}

		return _app_version_string;
	}

	/**
	 * Same caching as getAppVersionString, for versionCode written as a decimal string.
	 */
	public static String getAppBuildString(Context context){
		if(_app_build_string==null){
			try {
				_app_build_string = Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
			} catch (PackageManager.NameNotFoundException e) {
				_app_build_string = "Unknown";
			}
		}
		return _app_build_string;
	}


	@Override
	public void onCreate() {
		WWSettings.setIsCrashDumpEnabled(true);

		// Runs before super.onCreate and before any service below is set up here, so subclass code
		// in it cannot rely on them.
		this.willCreateApplication();

		super.onCreate();


		EventBus systemBus = EventBusFactory.getSystemBus();
		// Registration lets the event bus deliver to the onEventMainThread handlers below on the
		// main thread.
		systemBus.register(this);

		// One fifth of the heap limit in bytes becomes the image cache size; a 256 MB limit gives
		// 53687091 bytes, about 51 MB.
		int memClass = (int) (Runtime.getRuntime().maxMemory() / 5);
		picasso = new Picasso.Builder(getApplicationContext()).memoryCache(new LruCache(memClass)).build();

		// Save the app identifier.
        String appId = this.getApplicationInfo().packageName.toString();
        WWUtilityCore.setAppId(appId);

		Telemetry.init(this);

		WWConfiguration.initialize(this);
		UpdateManager.initialize(this);

		CacheManager.getInstance().init(this);

		LocaManager.init(this);

		AutoConnectManager.initialize(this);

		//enable all activity lifecycle callbacks (post Android 4.0 only).
		this.registerActivityLifecycleCallbacks(requiredActivityLifecycleCallback);

	}

    /**
     * Subclass hook called first in onCreate, after crash dumps are enabled.
     */
    public abstract void willCreateApplication();

	/**
	 * Returns the second-to-last started activity; null with fewer than two entries or when that
	 * activity has been collected.
	 */
	public Activity getRecentActivity(){
		Activity result = null;
		if (runningActivities.size() > 1){
			result = runningActivities.get(runningActivities.size()-2).get();
		}
		return result;
	}

	/**
	 * Returns the most recently added entry; null when the list is empty or the reference was
	 * cleared.
	 */
	private Activity getCurrentActivity(){
		Activity result = null;
		if (runningActivities.size() > 0){
			result = runningActivities.get(runningActivities.size()-1).get();
		}
		return result;
	}

	/**
	 * Builds a localised alert naming the robot and shows it on the current activity; with no
	 * tracked activity nothing is shown, and errors while showing are logged, not thrown.
	 */
	public void onEventMainThread(RobotLowBattery event){
		LoggingHelper.i(TAG,"showing alert for low battery. %s ",event.getRobot().getName());
		String title = getResources().getString(R.string.battery_low_title);
		title = LocaManager.getInstance().formatSng(title, event.getRobot().getName());
		String message = getResources().getString(R.string.battery_low_msg);
		message = LocaManager.getInstance().formatSng(message);
		String buttonText = getResources().getString(R.string.dialog_ok);
		buttonText = LocaManager.getInstance().formatSng(buttonText);
		try {
			if ( getCurrentActivity() != null ) {
                new AlertDialog.Builder(getCurrentActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setNeutralButton(buttonText, null)
                        .show();
            }
		} catch ( Exception e ) {
			LoggingHelper.logException( e );
		}
	}


	@SuppressWarnings("unused")
	public void onEventMainThread(RobotConnectionFailed event){
		// Only the short parameter set goes to Flurry, as in the other handlers.
		WWFlurry.logEvent("ROBOT_CONNECTION_FAILED",generalRobotEventParams((RobotImpl) event.getRobot(), false));
	}

	/**
	 * Flurry gets the short parameter set and Telemetry the verbose one.
	 */
	public void onEventMainThread(RobotConnected event){
		WWFlurry.logEvent("ROBOT_CONNECTED",generalRobotEventParams((RobotImpl) event.getRobot(),false));
		Telemetry.logEvent("ROBOT_CONNECTED",generalRobotEventParams((RobotImpl) event.getRobot(), true));

		//Listen for robot internal events
		EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId()).register(this);

	}

	public void onEventMainThread(RobotDisconnected event){
		WWFlurry.logEvent("ROBOT_DISCONNECTED",generalRobotEventParams((RobotImpl) event.getRobot(), false));
		Telemetry.logEvent("ROBOT_DISCONNECTED",generalRobotEventParams((RobotImpl) event.getRobot(), true));
		EventBusFactoryInternal.getRobotInternalEventBus(event.getRobot().getRobotId()).unregister(this);

	}

	/**
	 * Builds one telemetry crash record from the verbose robot parameters, the raw log under
	 * full_text and then the dump's formatted fields, which overwrite same-named keys; if
	 * formatting throws, the record is still sent without them.
	 */
	public void onEventMainThread(RobotReceivedCrashDumps event){
		RobotImpl robot = (RobotImpl) event.getRobot();

		Map<String,String> crashData = new HashMap<String,String>();
		crashData.put("full_text", event.getCrashLogString());

		Map<String,Object> parameters = generalRobotEventParams(robot, true);
		parameters.putAll(crashData);
		try{
			parameters.putAll(event.getFormattedHashMap());
		}catch(Exception e){
			LoggingHelper.logException(e);
		}


		Telemetry.logCrash(parameters);

	}

	/**
	 * Logs each robot the first time it is discovered, keyed by its address.
	 */
	public void onEventMainThread(RobotScannedEvent event){

		RobotImpl robot = (RobotImpl)event.getRobot();

		String robotMac = robot.getAddress();

		if(!discoveredRobotsMacList.contains(robotMac)){

			WWFlurry.logEvent("ROBOT_DISCOVERED",generalRobotEventParams((RobotImpl) event.getRobot(),false));

			discoveredRobotsMacList.add(robotMac);
		}

	}


	/**
	 * Log error in Flurry and standard log
	 */
	public static void logException(Throwable ex){

		// Logs the original trace first, then replaces the throwable's stack with the current
		// thread's, so Flurry receives where logException was called rather than where the error
		// arose.
		LoggingHelper.logException(ex);
		ex.setStackTrace(Thread.currentThread().getStackTrace());
		WWFlurry.onError(ex);

	}


	/**
	 * Wraps any callback other than the built-in one so that, for each event, the caller's method
	 * runs first and the built-in one after it. Null or the built-in callback registers the
	 * built-in one directly. Each wrapped registration therefore adds another run of the built-in
	 * handlers beside the one registered in onCreate.
	 */
	@Override
	public void registerActivityLifecycleCallbacks(final ActivityLifecycleCallbacks callback) {

		ActivityLifecycleCallbacks callbackProxy;
		if (callback != requiredActivityLifecycleCallback && callback != null){
			//callback is a 3rd party developer, add external lifecycle code in front of the WWActivity required lifecycle code
			callbackProxy = new ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle bundle) {
					callback.onActivityCreated(activity, bundle);
					requiredActivityLifecycleCallback.onActivityCreated(activity, bundle);
				}

				@Override
				public void onActivityStarted(Activity activity) {
					callback.onActivityStarted(activity);
					requiredActivityLifecycleCallback.onActivityStarted(activity);
				}

				@Override
				public void onActivityResumed(Activity activity) {
					callback.onActivityResumed(activity);
					requiredActivityLifecycleCallback.onActivityResumed(activity);
				}

				@Override
				public void onActivityPaused(Activity activity) {
					callback.onActivityPaused(activity);
					requiredActivityLifecycleCallback.onActivityPaused(activity);
				}

				@Override
				public void onActivityStopped(Activity activity) {
					callback.onActivityStopped(activity);
					requiredActivityLifecycleCallback.onActivityStopped(activity);
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
					callback.onActivitySaveInstanceState(activity, bundle);
					requiredActivityLifecycleCallback.onActivitySaveInstanceState(activity, bundle);
				}

				@Override
				public void onActivityDestroyed(Activity activity) {
					callback.onActivityDestroyed(activity);
					requiredActivityLifecycleCallback.onActivityDestroyed(activity);
				}
			};

		}
		else{
			//callback is WWActivity, we are not adding any additional lifecycle code
			callbackProxy = requiredActivityLifecycleCallback;
		}

		super.registerActivityLifecycleCallbacks(callbackProxy);
	}



	////////////////////////////////////////
	//HELPERS
	///////////////////////////////////////

	private boolean appIsBackgrounded(){
		// Entries are added on start and dropped on a stop that is not a configuration change, or
		// on destroy.
		return runningActivities.size()==0;
	}

	/**
	 * Connection time is given to one decimal, so 12.345 seconds becomes "12.3". Verbose adds the
	 * connection state, the count of connected robots, a fresh random event id and the process
	 * session id.
	 */
	private Map<String,Object>generalRobotEventParams(RobotImpl robot, boolean verbose){

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("connection_seconds", String.format("%.1f", robot.getConnection().getBluetoothSessionSeconds()));
		parameters.put("controller_model", Build.MODEL);
		parameters.put("robot_firmware", robot.getFirmwareVersion());
		parameters.put("robot_type", robot.getRobotTypeInternal().toString());
		parameters.put("robot_serial_hash", robot.getSerialNumberHash());
		parameters.put("robot_lang",robot.getRobotLocale());

		if (verbose){
			parameters.put("robot_connection_state", robot.getConnection().getState().name());
			parameters.put("robot_total_connected",String.format("%d",robot.getManager().getAllConnectedRobots().size()));
			parameters.put("event_id", UUID.randomUUID().toString());
			parameters.put("manager_session", appSessionID);
		}

		return parameters;
	}




}
