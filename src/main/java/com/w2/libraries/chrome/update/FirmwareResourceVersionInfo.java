/*
 * Holds one firmware build record parsed from JSON: build version, platforms, hardware, artifacts,
 * a resource bundle hash, a path, and two maps keyed by locale. getJson writes the fields back out
 * under the same keys that parseJsonObject reads.
 */
package com.w2.libraries.chrome.update;

import android.text.TextUtils;

import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareResourceVersionInfo {
	/**
	 * Returned by getResourceVersionForLocale when the locale has no entry.
	 */
	public static final int INVALID_RESOURCE_BUNDLE_VERSION = -1;

	private static final String kArtifacts = "artifacts";
	private static final String kBuildVersion = "buildVersion";
	private static final String kPlatforms = "platforms";
	private static final String kHardware = "hardware";
	private static final String kResourceVersions = "updateRequiredResourceVersion";
	private static final String kFirmwareVersions = "updateRequiredFWVersion";
	private static final String kResourceBundleHash = "resourceBundleHash";
	private static final String kPath = "path";
	private String buildVersion;
	private ArrayList<String> platforms;
	private String hardware;
	private ArrayList<String> artifacts = new ArrayList();
	private int resourceBundleVersion;
	private HashMap<String, Integer> resourceVersionsForLocales = new HashMap();
	private HashMap<String, String> firmwareVersionsForLocales = new HashMap();
	private String resourceBundleHash;
	private String path;

	public static FirmwareResourceVersionInfo parseJsonData(String data) throws JSONException {
		JSONObject buildInfo = new JSONObject(data);
		return parseJsonObject(buildInfo);
	}

	/**
	 * Each key is required: getString, getJSONArray and getInt throw JSONException when a key is
	 * missing or a value cannot be converted, so a partial record fails as a whole.
	 */
	public static FirmwareResourceVersionInfo parseJsonObject(JSONObject buildInfo) throws JSONException {

		FirmwareResourceVersionInfo firmwareResourceVersionInfo = new FirmwareResourceVersionInfo();

		firmwareResourceVersionInfo.buildVersion = buildInfo.getString(kBuildVersion);

		String platforms = buildInfo.getString(kPlatforms);
		if (platforms != null) {
			// Splits on commas without trimming; "a,b" gives [a, b] and "a, b" gives [a, " b"].
			String[] platformArray = platforms.split(",");
			firmwareResourceVersionInfo.platforms = new ArrayList(Arrays.asList(platformArray));

		}
		firmwareResourceVersionInfo.hardware = buildInfo.getString(kHardware);

		JSONArray artifactsArray = buildInfo.getJSONArray(kArtifacts);
		for (int i = 0; i < artifactsArray.length(); i++) {
			firmwareResourceVersionInfo.artifacts.add(artifactsArray.getString(i));
		}

		// The locale-to-resource-version map is read as text and parsed again as a JSON object;
		// each value must convert to an int.
		JSONObject resourceVersions = new JSONObject(buildInfo.getString(kResourceVersions));
		Iterator<String> itr = resourceVersions.keys();
		while (itr.hasNext()) {

			String locale = itr.next();
			firmwareResourceVersionInfo.resourceVersionsForLocales.put(locale, resourceVersions.getInt(locale));

		}

		// Parsed the same way as the resource map, but each value is kept as a string.
		JSONObject fwVersions = new JSONObject(buildInfo.getString(kFirmwareVersions));
		itr = fwVersions.keys();
		while (itr.hasNext()) {

			String locale = itr.next();
			firmwareResourceVersionInfo.firmwareVersionsForLocales.put(locale, fwVersions.getString(locale));

		}

		firmwareResourceVersionInfo.resourceBundleHash = buildInfo.getString(kResourceBundleHash);

		firmwareResourceVersionInfo.path = buildInfo.getString(kPath);

		return firmwareResourceVersionInfo;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	/**
	 * Returns null and logs an error when the locale has no firmware entry.
	 */
	public String getFWVersionForLocale(String lang) {
		if (firmwareVersionsForLocales.containsKey(lang))
			return firmwareVersionsForLocales.get(lang);
		else {
			LoggingHelper.e("FirmwareResourceVersionInfo", "Cannot find firmware version for locale: " + lang);
			return null;
		}
	}

	public ArrayList<String> getPlatforms() {
		return platforms;
	}

	public String getHardware() {
		return hardware;
	}

	public ArrayList<String> getArtifacts() {
		return artifacts;
	}

	public int getResourceBundleVersion() {
		return resourceBundleVersion;
	}

	/**
	 * Returns -1 (INVALID_RESOURCE_BUNDLE_VERSION) and logs an error when the locale has no entry.
	 */
	public int getResourceVersionForLocale(String lang) {
		if (resourceVersionsForLocales.containsKey(lang))
			return resourceVersionsForLocales.get(lang);
		else {
			LoggingHelper.e("FirmwareResourceVersionInfo", "Cannot find resource version for locale: " + lang);
			return INVALID_RESOURCE_BUNDLE_VERSION;
		}
	}

	public String getResourceBundleHash() {
		return resourceBundleHash;
	}

	public String getPath() {
		return path;
	}

	/**
	 * Platforms are joined back with commas, and the two locale maps are written as nested JSON
	 * objects rather than text.
	 */
	public JSONObject getJson() throws JSONException {

		JSONObject obj = new JSONObject();
		obj.put(kBuildVersion, buildVersion);
		obj.put(kPlatforms, TextUtils.join(",", platforms));
		obj.put(kHardware, hardware);
		obj.put(kArtifacts, new JSONArray(artifacts));
		obj.put(kResourceVersions, new JSONObject(resourceVersionsForLocales));
		obj.put(kFirmwareVersions, new JSONObject(firmwareVersionsForLocales));
		obj.put(kResourceBundleHash, resourceBundleHash);
		obj.put(kPath, path);

		return obj;

	}

}
