/*
 * Reads one JSON file bundled in the assets, once, in the private constructor that init runs, and
 * answers lookups from it: whether the app is localized, and the minimum robot firmware and
 * resource versions for each language. getInstance returns null until init has been called. Each
 * getter falls back to a default (false, "0.0.0", 0) and logs when the file could not be read or
 * parsed or lacks the key, so callers get a value instead of an exception.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.w2.logging.LoggingHelper;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

//reads the app compatibility info bundled in the assets
public class AppCompatibility
{
	private static final String TAG = AppCompatibility.class.getSimpleName();
	
	/**
	 * Not created lazily. Each call to init sets it and replaces any earlier instance.
	 */
	private static AppCompatibility instance = null;
	
	private static final String kCompatibilityFolder = "compatibility/";
	private static final String kCompatibilityFile = "appCompatibility.json";
	
	private static final String kAppIsLocalized = "appIsLocalized";
	private static final String kAppMinimumRobotFWVersions = "appMinimumRobotFWVersions";
	private static final String kAppMinimumRobotResourceVersions = "appMinimumRobotResourceVersions";
	
	/**
	 * Stays null when the asset could not be read or parsed. Each getter checks for this before
	 * any lookup.
	 */
	private JSONObject appCompatibilityJSON = null;
	
	public static AppCompatibility getInstance() { return instance; }
	public static void init(Context context) { instance = new AppCompatibility(context); }
	
	private AppCompatibility(Context context)
	{
		AssetManager	assetManager = context.getApplicationContext().getAssets();
        
		String jsonString = "";
		try
		{
			InputStream fis = assetManager.open(kCompatibilityFolder + kCompatibilityFile);
			byte[] buf = new byte[fis.available()];
			fis.read(buf);
			fis.close();
			jsonString = new String(buf, "UTF-8");
		}	
		catch(IOException e) { LoggingHelper.e(TAG, "could not open compatibility info. " + e.toString()); return; }
		
		// Reached only after a successful read, because the IOException handler returns early.
		try
		{
			appCompatibilityJSON = new JSONObject(jsonString);
		}
		catch (JSONException e)
		{
			LoggingHelper.e(TAG, "could not parse json for app compatibility. " + e.toString());
		}
		
	}
	
	public boolean getAppIsLocalized()
	{
		boolean ret = false;
		
		if (appCompatibilityJSON == null)
		{
			LoggingHelper.e(TAG, "getAppIsLocalized(): using " + ret);
		}
		else
		{
			try
			{
				// getBoolean throws when the key is absent, and the handler then keeps the false
				// default.
				ret = appCompatibilityJSON.getBoolean(kAppIsLocalized);
			}
			catch (JSONException e)
			{
				LoggingHelper.e(TAG, "could not parse json. using " + ret);
			}
		}
		
		return ret;
	}

	/**
	 * Looks up whichLanguage inside the appMinimumRobotFWVersions object. For example, with
	 * {"appMinimumRobotFWVersions":{"en":"1.2.3"}}, "en" gives "1.2.3" and a language that is not
	 * listed gives "0.0.0".
	 */
	public String getAppMinimumRobotFWVersionForLanguage(String whichLanguage)
	{
		String ret = "0.0.0";

		if (appCompatibilityJSON == null)
		{
			LoggingHelper.e(TAG, "getAppIsLocalized(): using " + ret);
		}
		else
		{
			JSONObject languageMinimumRobotFWVersionsJSON = null;
			try
			{
				languageMinimumRobotFWVersionsJSON = appCompatibilityJSON.getJSONObject(kAppMinimumRobotFWVersions);
			}
			catch (JSONException e)
			{
				LoggingHelper.e(TAG, "could not parse json. using " + ret);
				// When the map itself is missing, returns the default at once instead of looking
				// up a language in a null object.
				return ret;
			}
			
			try
			{
				ret = languageMinimumRobotFWVersionsJSON.getString(whichLanguage);
			}
			catch (JSONException e)
			{
				LoggingHelper.e(TAG, "could not find language " + whichLanguage + " using " + ret);
			}
		}
		
		return ret;
	}
	
	/**
	 * Same two-step lookup as the firmware version, but on appMinimumRobotResourceVersions and
	 * read as an int. For example, {"en":4} gives 4 for "en" and 0 for a language that is not
	 * listed.
	 */
	public int getAppMinimumRobotResourceVersionForLanguage(String whichLanguage)
	{
		int ret = 0;

		if (appCompatibilityJSON == null)
		{
			LoggingHelper.e(TAG, "getAppIsLocalized(): using " + ret);
		}
		else
		{
			JSONObject languageResourceVersionsJSON = null;
			try
			{
				languageResourceVersionsJSON = appCompatibilityJSON.getJSONObject(kAppMinimumRobotResourceVersions);
			}
			catch (JSONException e)
			{
				LoggingHelper.e(TAG, "could not parse json. using " + ret);
				return ret;
			}

			try
			{
				ret = languageResourceVersionsJSON.getInt(whichLanguage);
			}
			catch (JSONException e)
			{
				LoggingHelper.e(TAG, "could not find language " + whichLanguage + " using " + ret);
			}
		}
		
		return ret;
	}
}
