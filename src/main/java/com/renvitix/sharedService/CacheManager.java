/*
 * Keeps small string key-value sets per component and service in memory and mirrors them to one
 * JSON file in the app's external files directory. The instance from getInstance must have init
 * called first; init loads the file into a CacheHistory, and until then reads return null and
 * writes are only logged. Each change made through setCache, clearCache or clearAllCache rewrites
 * the whole file from the in-memory map via saveCacheFile. CacheHistory keys each set by joining
 * the component and service names with an underscore, and it converts the sets to and from JSON.
 */
package com.renvitix.sharedService;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manager for caching data that requires persistent storage. Caches are stored into a file in JSON format.
 *
 */
public class CacheManager {
    private static final String TAG = "CacheManager";

    private Context context;
    /**
     * Set by init and null before it; saveCacheFile writes here.
     */
    private File cacheFile;

    // content retained when service restarts are stored in the form of
    // {componentName_serviceName: [key-value]}
    private CacheHistory cacheHistory;

    private static final String CACHE_FILENAME = "WWCache.json";

    /**
     * Created lazily by getInstance, which returns the same object on later calls; init still has
     * to be called on it.
     */
    private static CacheManager instance;

    public static CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    public void init(Context context) {
        Log.i(TAG, "CacheManager init");

        this.context = context;

        // The file sits at the root of the app-specific external files directory that
        // getExternalFilesDir(null) returns.
        cacheFile = new File(this.context.getExternalFilesDir(null).getPath(), CACHE_FILENAME);
        // load returns null when the file does not exist, as on first run, which takes the else
        // branch and starts with an empty history.
        String content = wwSaveLoadManager.load(cacheFile);
        if (content != null) {
            cacheHistory = new CacheHistory();
            try {
                cacheHistory.fromJson(new JSONObject(content));
            }
            catch (JSONException ex) {
                // Invalid content leaves the history empty if parsing failed at once, or holding
                // the entries fromJson added before the field it could not read.
                Log.w(TAG, "Invalid JSON", ex);
            }
        }
        else {
            cacheHistory = new CacheHistory();
        }
    }

    /**
     * get a stored value
     * @param component
     * @param service
     * @param key
     * @return null if not found
     */
    public String getVal(String component, String service, String key) {
        String cachedVal = null;
        if (cacheHistory == null) {
            Log.w(TAG, "Trying to get cache while the cache history is null");
        }
        else {
            cachedVal = cacheHistory.getVal(component, service, key);
        }
        return cachedVal;
    }

    /**
     * clear cached values from a specific component and service
     * @param component
     * @param service
     * @param version
     */
    public void clearCache(String component, String service, String version) {
        if (cacheHistory != null) {
            cacheHistory.remove(component, service);
            saveCacheFile();
        }
    }

    public void clearAllCache() {
        // The file ends up holding an empty caches array.
        cacheHistory = new CacheHistory();
        saveCacheFile();
    }

    /**
     * Replaces the pair's entire set with vals and discards keys not in vals; the map object
     * itself is stored, so the caller's later changes to it show up in the cache and in the next
     * save.
     */
    public void setCache(String component, String service, HashMap<String, String> vals) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
        } else {
            cacheHistory.put(component, service, vals);
            saveCacheFile();
        }
    }

    /**
     * Adds or overwrites one key in the pair's set and keeps its other keys, then rewrites the
     * file.
     */
    public void setCache(String component, String service, String vKey, String val) {
        if (cacheHistory == null) {
            Log.e(TAG, "perm history is null");
        } else {
            cacheHistory.put(component, service, vKey, val);
            Log.i(TAG, "save to cache component:" + component + ", service: " + service +  ", key:" + vKey + ", val: " + val);
            saveCacheFile();
        }
    }

    /**
     * Serializes the full history on each call, so its cost grows with everything cached, not with
     * the size of the change; on a serialization error nothing is written and the old file stays.
     */
    private void saveCacheFile() {
        try {
            wwSaveLoadManager.save(cacheHistory.toJson().toString(), cacheFile);
        } catch (JSONException ex) {
            Log.w(TAG, "JSON serialization error", ex);
        }
    }

    /**
     * Maps the joined component_service key to that pair's key-value set; CacheManager writes it
     * to the file after each change.
     */
    private class CacheHistory {
        public Map<String, Map<String, String>> map = new HashMap<String, Map<String, String>>();

        private String combinedComponentServiceName(String componentName, String serviceName) {
            // For example, component "player" and service "Backup.json" give "player_Backup.json".
            String combinedName = componentName + "_" + serviceName;
            return combinedName;
        }

        /**
         * Returns null both when no set exists for the pair and when the set lacks the key; only
         * the debug log tells the two cases apart.
         */
        public String getVal(String componentName, String serviceName, String key) {
            String serviceId = combinedComponentServiceName(componentName, serviceName);
            String returnVal;
            if (map.containsKey(serviceId) == false) {
                Log.d(TAG, "No cached data exist for component: " + componentName + " and service: " + serviceName);
                returnVal = null;
            } else {
                if (!map.get(serviceId).containsKey(key)) {
                    Log.d(TAG, "No key found: " + key);
                    returnVal = null;
                } else {
                    returnVal = map.get(serviceId).get(key);
                }
            }
            return returnVal;
        }

        public void remove(String componentName, String serviceName) {
            String serviceId = combinedComponentServiceName(componentName, serviceName);
            if (map.containsKey(serviceId)) {
                map.remove(serviceId);
                Log.i(TAG, "Clear cache for component: " + componentName + ", service: " + serviceName);
            }
        }

        public void put(String componentName, String serviceName, String key, String val){
            String serviceId = combinedComponentServiceName(componentName, serviceName);
            if (!map.containsKey(serviceId)) {
                map.put(serviceId, new HashMap<String, String>());
            }

            HashMap<String, String> sets = (HashMap<String, String>) map.get(serviceId);
            // Covers a pair that the bulk put stored with a null map; the put below then replaces
            // that null with the new set.
            if (sets ==  null) {
                sets = new HashMap<String, String>();
            }
            sets.put(key, val);
            map.put(serviceId, sets);
        }

        public void put(String componentName, String serviceName, HashMap<String, String> vals){
            String serviceId = combinedComponentServiceName(componentName, serviceName);
            // Overwrites any existing set for the pair wholesale instead of merging.
            map.put(serviceId, vals);
        }

        // CacheHistory (ComponentService) is saved in the form of
        // [{"component_service":test_Cache.json, "values": {key:val}}
        // , {"component_service":test_Backup.json, "values": {key:val, key:val}}]
        private static final String CACHES = "caches";
        private static final String COMPONENT_SERVICE = "component_service";
        private static final String VALUES = "values";

        /**
         * Produces {"caches": [...]}, one object per pair, with the joined key under
         * "component_service" and the set as a JSON object under "values"; array order follows
         * HashMap iteration.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject returnJSON = new JSONObject();

            JSONArray historyArray = new JSONArray();
            for (String componentServiceKey : this.map.keySet()) {
                JSONObject componentServiceJSON = new JSONObject();
                componentServiceJSON.put(COMPONENT_SERVICE, componentServiceKey);

                // The cast holds because both put methods store HashMap instances.
                HashMap<String, String> componentServiceMap = (HashMap<String, String>) map.get(componentServiceKey);
                JSONObject componentServiceJSONMap = new JSONObject();
                for (String key : componentServiceMap.keySet()) {
                    componentServiceJSONMap.put(key, componentServiceMap.get(key));
                }
                componentServiceJSON.put(VALUES, componentServiceJSONMap);

                historyArray.put(componentServiceJSON);
            }
            returnJSON.put(CACHES, historyArray);
            return returnJSON;
        }

        /**
         * Reverses toJson: clears the map, then builds one HashMap per array element; a null
         * argument leaves the map as it was, and a missing field throws after earlier elements
         * were already added.
         */
        public void fromJson(JSONObject obj) throws JSONException {
            if (obj != null) {
                map.clear();

                JSONArray componentServiceJSONArrays = obj.getJSONArray(CACHES);
                for (int i = 0; i < componentServiceJSONArrays.length(); i++) {
                    JSONObject componentServiceJSON = componentServiceJSONArrays.getJSONObject(i);
                    String componentServiceKey = componentServiceJSON.getString(COMPONENT_SERVICE);
                    JSONObject componentServiceJSONMap = componentServiceJSON.getJSONObject(VALUES);
                    HashMap<String, String> componentServiceMap = new HashMap<String, String>();

                    Iterator<String> itr = componentServiceJSONMap.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        componentServiceMap.put(key, componentServiceJSONMap.getString(key));
                    }
                    map.put(componentServiceKey, componentServiceMap);
                }
            }
        }
    }
}
