/*
 * Picks the language for UI strings and turns source strings into translated, formatted text. init
 * creates the single instance, which loads the .po file for the device language and then starts a
 * background download of newer localization files. Each lookup for a .po file or for the
 * video-links JSON first tries the downloaded copy. It does so only when the cache records the
 * same localization version, and otherwise opens the copy bundled in the app assets. formatSng and
 * formatPlr look strings up in the loaded wwPO dictionary, fall back to the source text on a miss,
 * and report each miss as an analytics event.
 */
package com.w2.libraries.chrome.localization;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.renvitix.sharedService.wwSaveLoadManager;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.utils.AppCompatibility;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocaManager
{
    /**
     * Static and shared by every instance. It changes only when a .po file parses with at least
     * one entry, so it can lag behind the language last passed to setCurrentLang.
     */
    public static String currentLang = "";
    /**
     * Replaced on every setCurrentLang call. When no file is found it stays empty, so every lookup
     * misses.
     */
    public wwPO currentPO;

    private Context mContext;
    /**
     * The last URL read by getFTUEVideoUrl. It is returned again when the JSON file cannot be
     * opened.
     */
    private String mVideoUrl = "";

    private static LocaManager sInstance;

    private static String TAG = "LocaManager";

    private static final String COMPONENT_NAME = "chrome_android";
    private static final String LOCALIZATION_VERSION = "1.2.0";

    private static final String PO_FOLDER = "locafiles";
    private static final String PO_FILENAME_BASE = "chrome_android";
    private static final String PO_EXTENSION = "po";
    private static final String FTUE_VIDEO_FOLDER = "static_assets";
    private static final String FTUE_VIDEO_LINKS_FILENAME = "ftue_video_links.json";
    private static final String JSON_TOKEN_FTUE_LINKS = "ftueVideoLinks";

    /**
     * The current language is loaded before the download starts. The download's onSuccess does
     * nothing, so newly fetched files are read only by later calls to setCurrentLang or
     * getFTUEVideoUrl.
     */
    private LocaManager(Context context)
    {
        mContext = context;
        setCurrentLang(LocaleUtility.getCanonicalTextLanguage());
        downloadPOFiles();
    }

    /**
     * Returns null until init has run.
     */
    public static LocaManager getInstance()
    {
        return sInstance;
    }

    /**
     * Only the first call creates the instance; later calls ignore their context.
     */
    public static void init(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new LocaManager(context);
        }
    }

    public String getFTUEVideoUrl()
    {
        InputStream inputStream = getVideoInput();
        if (inputStream != null)
        {
            mVideoUrl = getFTUEVideoUrl(inputStream, currentLang);
            LoggingHelper.i(TAG, "video url:" + mVideoUrl);
        }
        return mVideoUrl;
    }

    /**
     * Reads the whole stream in one read sized by available(), parses it as JSON and returns
     * ftueVideoLinks[lang]. A missing key or bad JSON is logged and gives an empty string.
     * Example: lang fr with {"ftueVideoLinks":{"fr":"x"}} returns x.
     */
    private String getFTUEVideoUrl(InputStream inputStream, String lang)
    {
        String videoUrl = "";
        int size;
        try
        {
            size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            String str_data = new String(buffer, "UTF-8");
            JSONObject rootObject = new JSONObject(str_data);

            JSONObject videoObject = rootObject.getJSONObject(JSON_TOKEN_FTUE_LINKS);
            videoUrl = videoObject.getString(lang);
        }
        catch (IOException ex)
        {
            LoggingHelper.e(TAG, "could not open file. " + ex.toString());
        }
        catch (JSONException jex)
        {
            LoggingHelper.e(TAG, "could not parse json. " + jex.toString());
        }

        return videoUrl;
    }

    /**
     * Requests the zipped bundle for this component and localization version into the save path.
     * Failures are only logged.
     */
    private void downloadPOFiles()
    {
        String savePath = getSavePath();

        new LocaDownloader(mContext, COMPONENT_NAME, LOCALIZATION_VERSION, true, null, savePath)
        {
            @Override
            public void onSuccess()
            {
            }

            @Override
            public void onFailure(int statusCode)
            {
                LoggingHelper.w(TAG, "Download failed. Error code: " + statusCode);

            }
        };
    }

    /**
     * The external app files directory plus the component name, for example
     * <files>/chrome_android. Paths built in getPOInput and getVideoInput start from this root.
     */
    private String getSavePath()
    {
        return mContext.getExternalFilesDir(null).getPath() + "/" + COMPONENT_NAME;
    }

    /**
     * When no file is found, an analytics event and an error are logged and currentLang keeps its
     * old value. An empty parse does the same, but without the event.
     */
    public void setCurrentLang(String lang)
    {
        currentPO = new wwPO();

        InputStream inputStream = getPOInput(lang);

        if (inputStream == null)
        {
            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("device_lang", lang);
            parameters.put("component", COMPONENT_NAME);
            WWFlurry.logEvent("LOCA_LOOKUP_LANG_UNKNOWN", parameters);

            LoggingHelper.e(TAG, "No po file found");
        }
        else
        {
            currentPO.Parse(inputStream);
            if (currentPO.dict.size() == 0)
            {
                LoggingHelper.e(TAG, "po file parsed but no entries found: %s", lang);
            }
            else
            {
                currentLang = lang;
                LoggingHelper.i(TAG, "set language to: " + currentLang + ", " + currentPO.dict.size() + " strings.");
            }
        }

    }

    /**
     * Joins name and language with an underscore, so chrome_android and fr give chrome_android_fr.
     */
    public String getLocaFileName(String originalName, String lang)
    {
        return String.format("%s_%s", originalName, lang);
    }

    public String getCurrentLocaFileName(String originalName)
    {
        return getLocaFileName(originalName, currentLang);
    }

    /**
     * Both overloads read the string resource and pass it through formatSng with no arguments. A
     * null context or view only logs a warning and leaves the text unchanged.
     */
    public void setViewText(Context context, TextView textView, int resId)
    {
        if (context == null || textView == null)
        {
            LoggingHelper.w(TAG, "context or view is null.");
            return;
        }
        String localizedText = getInstance().formatSng(context.getResources().getString(resId));
        textView.setText(localizedText);
    }

    public void setViewText(Context context, Button view, int resId)
    {
        if (context == null || view == null)
        {
            LoggingHelper.w(TAG, "context or view is null.");
            return;
        }
        String localizedText = formatSng(context, resId);
        view.setText(localizedText);
    }

    /**
     * Returns an empty string, not the resource text, when context is null.
     */
    public String formatSng(Context context, int resId, Object... args)
    {
        String localizedText = "";
        if (context == null)
        {
            LoggingHelper.w(TAG, "context is null.");
            return localizedText;
        }
        String unlocalizedText = context.getResources().getString(resId);

        localizedText = getInstance().formatSng(unlocalizedText, args);
        return localizedText;
    }

    /**
     * First tries the downloaded <savePath>/chrome_android_<lang>.po, but only when the cached
     * version equals LOCALIZATION_VERSION. It then falls back to the asset
     * locafiles/<version>/chrome_android_<lang>.po and returns null when neither opens. Example:
     * lang fr with no matching cache opens locafiles/1.2.0/chrome_android_fr.po.
     */
    private InputStream getPOInput(String lang)
    {
        InputStream result = null;

        boolean isCachedVersionMatched = LocaDownloader.isCachedVersionMatched(COMPONENT_NAME, LOCALIZATION_VERSION);
        if (isCachedVersionMatched)
        {
            String savePath = String.format("%s/%s.%s", getSavePath(), getLocaFileName(PO_FILENAME_BASE, lang), PO_EXTENSION);
            result = wwSaveLoadManager.loadInputStream(savePath);

            if (result != null)
            {
                LoggingHelper.i(TAG, "Loaded po file from downloaded location ");

                Map<String, Object> parameters = new HashMap<>(1);
                parameters.put("device_lang", lang);
                parameters.put("load_from_resource", false);
                parameters.put("component", COMPONENT_NAME);
                WWFlurry.logEvent("LOCA_LOOKUP_LANG_LOADED", parameters);

                // Returning here skips the asset fallback and its second analytics event.
                return result;
            }
        }
        else
        {
            LoggingHelper.i(TAG, "Cached file version doesn't match current version. Use default files in resource");
        }

        LoggingHelper.i(TAG, "Cannot find po file in downloaded position. Loading po file from resource.");
        String fullpath = String.format("%s/%s/%s.%s", PO_FOLDER, LOCALIZATION_VERSION, getLocaFileName(PO_FILENAME_BASE, lang), PO_EXTENSION);
        try
        {
            result = mContext.getAssets().open(fullpath);

            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("device_lang", lang);
            parameters.put("load_from_resource", true);
            parameters.put("component", COMPONENT_NAME);
            WWFlurry.logEvent("LOCA_LOOKUP_LANG_LOADED", parameters);
        }
        catch (FileNotFoundException fnfe)
        {
            LoggingHelper.e(TAG, "Cannot find file: " + fullpath);
            System.out.println(fnfe.toString());
        }
        catch (IOException e)
        {
            System.out.println(e.toString());
        }

        return result;
    }

    /**
     * Uses the same lookup order as getPOInput, but for static_assets/ftue_video_links.json, under
     * the save path or under locafiles/<version> in the assets, and logs no analytics events.
     */
    private InputStream getVideoInput()
    {
        InputStream result = null;
        boolean isCachedVersionMatched = LocaDownloader.isCachedVersionMatched(COMPONENT_NAME, LOCALIZATION_VERSION);
        if (isCachedVersionMatched)
        {
            String savePath = String.format("%s/%s/%s", getSavePath(), FTUE_VIDEO_FOLDER, FTUE_VIDEO_LINKS_FILENAME);
            result = wwSaveLoadManager.loadInputStream(savePath);
            if (result == null)
            {
                LoggingHelper.i(TAG, "result null");
            }
            if (result != null)
            {
                LoggingHelper.i(TAG, "Loaded video file from downloaded location ");
                return result;
            }
        }

        LoggingHelper.i(TAG, "Cannot find video file in downloaded position. Loading video file from resource.");
        String fullpath = String.format("%s/%s/%s/%s", PO_FOLDER, LOCALIZATION_VERSION, FTUE_VIDEO_FOLDER, FTUE_VIDEO_LINKS_FILENAME);
        try
        {
            result = mContext.getAssets().open(fullpath);
        }
        catch (FileNotFoundException fnfe)
        {
            LoggingHelper.e(TAG, "Cannot find file: " + fullpath);
            System.out.println(fnfe.toString());
        }
        catch (IOException e)
        {
            System.out.println(e.toString());
        }
        return result;
    }


    /**
     * Picks the plural form for n from the current .po formula. The entry must hold more
     * translations than that index; otherwise the source str is used as the pattern and a miss is
     * reported. Example: with the three-form formula, n=5 gives index 2, so an entry with only two
     * translations falls back to str.
     */
    public String formatPlr(int n, String str, Object... args)
    {
        String unlocalizedString = str;
        // When the app is not marked as localized, there is no lookup and no miss report, and the
        // source string is formatted directly.
        boolean isLocalized = AppCompatibility.getInstance().getAppIsLocalized();
        if (!isLocalized)
        {
            return String.format(unlocalizedString, args);
        }
        int formatId = currentPO.getPluralId(n);

        String localizedString = str;
        wwPOEntry entry = currentPO.dict.get(unlocalizedString);
        if (entry != null && formatId < entry.translations.size())
        {
            localizedString = entry.translations.get(formatId);
        }
        else
        {
            LoggingHelper.w(TAG, "Cannot find: (" + unlocalizedString + ") in po file.");

            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("device_lang", currentLang);
            parameters.put("missing_string", str);
            parameters.put("component", COMPONENT_NAME);
            WWFlurry.logEvent("LOCA_LOOKUP_STRING_MISS", parameters);
        }

        // args fill the format specifiers of whichever pattern was chosen, translated or source.
        return String.format(localizedString, args);
    }

    /**
     * Single-form lookup. It always uses the entry's first translation, however many plural forms
     * the entry has.
     */
    public String formatSng(String str, Object... args)
    {
        String unlocalizedString = str;
        boolean isLocalized = AppCompatibility.getInstance().getAppIsLocalized();
        if (!isLocalized)
        {
            return String.format(unlocalizedString, args);
        }

        String localizedString = str;
        wwPOEntry entry = currentPO.dict.get(unlocalizedString);
        if (entry != null)
        {
            localizedString = entry.translations.get(0);
        }
        else
        {
            Map<String, Object> parameters = new HashMap<>(1);
            parameters.put("device_lang", currentLang);
            parameters.put("missing_string", str);
            parameters.put("component", COMPONENT_NAME);
            WWFlurry.logEvent("LOCA_LOOKUP_STRING_MISS", parameters);
            LoggingHelper.w(TAG, "Cannot find: (" + unlocalizedString + ") in po file.");
        }
        return String.format(localizedString, args);
    }

}
