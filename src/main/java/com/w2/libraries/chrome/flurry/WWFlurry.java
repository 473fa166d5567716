/*
 * Static wrapper around FlurryAgent for sessions, events and errors. initialize stores the key,
 * enables logging, logs SESSION_STARTED with app info and turns on capture of uncaught exceptions.
 * Only after that do onStartSession and onEndSession reach Flurry; the event and error methods
 * call FlurryAgent at any time. Event parameter values are converted into a string map before
 * sending.
 */
package com.w2.libraries.chrome.flurry;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.Nullable;

import com.flurry.android.FlurryAgent;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.logging.LoggingHelper;

import java.util.HashMap;
import java.util.Map;

public class WWFlurry {
	private static WWFlurry instance = null;
	private static String kFlurryKey;
	/**
	 * Set at the end of initialize; it gates only the two session methods.
	 */
	private static boolean isInitialized = false;
	private static final String TAG = "Flurry";

	private WWFlurry() {

	}

	/**
	 * Flurry key must be set before using framework.
	 */
	public static void initialize(String appFlurryKey, Context context) {
		kFlurryKey = appFlurryKey;
		FlurryAgent.setLogEnabled(true);
		// Logged before isInitialized is set, which works because logEvent does not check the
		// flag.
		logEvent("SESSION_STARTED", generalAppInfo(context));
		FlurryAgent.setCaptureUncaughtExceptions(true);
		isInitialized = true;
	}

	/**
	 * Starts a Flurry session for the given activity; does nothing before initialize.
	 */
	public static void onStartSession(Activity activity) {
		if(!isInitialized){
			LoggingHelper.w(TAG,"Calling onStartSession before initializing");
			return;
		}
		LoggingHelper.v(TAG, "Start Session");

		// Uses the key stored by initialize.
		FlurryAgent.onStartSession(activity, kFlurryKey);

	}

	public static void onEndSession(Activity activity) {
		if(!isInitialized){
			LoggingHelper.w(TAG,"Calling onEndSession before initializing");
			return;
		}

			LoggingHelper.v(TAG, "End Session");
			FlurryAgent.onEndSession(activity);

	}

	public static void logEvent(String event) {
		FlurryAgent.logEvent(event);
	}

	public static void logEvent(String event, Map<String, Object> parameters) {
		// Sends the event as untimed.
		logEvent(event, parameters, false);
	}

	/**
	 * Logs an event. Timed events are ended with stopTimedEvent.
	 */
	public static void logEvent(String event, Map<String, Object> parameters, boolean isTimed) {
		//Flurry does not support anything but string pairs. Each value is converted with toString.
		if (parameters == null) {
			FlurryAgent.logEvent(event);
		}
		else{
			Map<String, String> new_params = new HashMap<String, String>();
			for (Map.Entry<String, Object> entry : parameters.entrySet()){
				try{
					new_params.put(entry.getKey(), entry.getValue().toString());
				}catch(ClassCastException cce) {
					LoggingHelper.logException(cce);
				}
			}

			FlurryAgent.logEvent(event, new_params, isTimed);
		}

	}

	public static void stopTimedEvent(String eventName){
		// Sends no parameters with the end of the event.
		stopTimedEvent(eventName,null);
	}

	public static void stopTimedEvent(String eventName, HashMap<String,String> parameters){

		FlurryAgent.endTimedEvent(eventName,parameters);
	}

	public static void onError(Throwable ex) {
		// Every throwable gets the fixed code UncaughtException and its own message.
		onError("UncaughtException", ex.getMessage(), ex);
	}

	public static void onError(String errorCode, String errorMessage, Throwable throwable) {
		LoggingHelper.v(TAG, "OnError: %s, %s", errorCode, errorMessage);

		FlurryAgent.onError(errorCode, errorMessage, throwable);
	}

	/**
	 * Appends the API error code to the given code, so code "A" with error code "B" is sent as
	 * "A:B". Without an exception an empty string goes in place of a throwable. If the exception
	 * has a cause, that cause is sent again under the plain code.
	 */
	public static void onError(String errorCode, String errorMessage, @Nullable APIException apiException) {

		String errorCodeOut = errorCode;
		if (apiException != null){
			errorCodeOut += ":" + apiException.getErrorCode().toString();
		}

		LoggingHelper.v(TAG, "OnError: %s, %s", errorCode, errorMessage);

		if (apiException != null){
			FlurryAgent.onError(errorCodeOut, errorMessage, apiException);
		}else{
			FlurryAgent.onError(errorCodeOut, errorMessage, "");
		}

		Throwable error;

		if( apiException != null ) {
			error = apiException.getCause();
		} else {
			error = null;
		}
		if (error != null){
			FlurryAgent.onError(errorCode, errorMessage, error);
			LoggingHelper.v(TAG, "OnError: Internal %s, %s", errorCode, errorMessage);
		}

	}


	/**
	 * Takes app_name from the package label, or "unknown" when the label is null, and adds two
	 * fixed version strings. If the package lookup fails, app_name is left out and the failure
	 * goes through onError.
	 */
	private static Map<String, Object> generalAppInfo(Context context) {

		Map<String, Object> map = new HashMap<>(3);

		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			final CharSequence appnameCharSeq = context.getPackageManager()
					.getApplicationLabel(packageInfo.applicationInfo);
			map.put("app_name", appnameCharSeq == null ? "unknown" : appnameCharSeq.toString());

		}catch(PackageManager.NameNotFoundException e){
			e.printStackTrace();
			onError(e.getClass().toString(),e.getMessage(),null);
		}



		map.put("version_chrome", "1.0.0.19");
		map.put("version_api", "1.0.1");
		return map;

	}

}
