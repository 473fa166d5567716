/*
 * Read-only FileManagerInterface backed by the app's bundled assets, which resolves names relative
 * to an optional root directory. convertToFileName builds each name as root/name.ext, and the file
 * is opened through the AssetManager of a weakly held Context. Reads catch IO errors and return
 * empty results. getFileWithName and the methods that would write or delete throw
 * UnsupportedOperationException.
 */
package com.w2.libraries.chrome.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.w2.logging.LoggingHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsFileManager implements FileManagerInterface
{
    private static final String TAG = AssetsFileManager.class.getSimpleName();
    
    private String _rootDirectory;
    /**
     * getAssetManager dereferences this on every call, so the context must still be reachable
     * whenever a method runs.
     */
    private WeakReference<Context> _applicationContext;
    
    /**
     * Prefix used only by getPath. With root "sounds" the path is "/android_asset/sounds".
     */
    private static final String kAssetBase = "/android_asset/";
    
    public AssetsFileManager(Context context)
    {
        _applicationContext = new WeakReference<>(context);
        // An empty root means names are used as given, and listing "" returns the top level of the
        // assets.
        _rootDirectory = "";
    }
    
    public AssetsFileManager(Context context, String rootDirectory)
    {
        _applicationContext = new WeakReference<>(context);
        _rootDirectory = rootDirectory;
    }

    @Override
    public File getFileWithName(String name, String extension) throws IOException
    {
        throw new UnsupportedOperationException("Method is not supported");
    }
    
    @Override
    public String[] getAllFileNames()
    {
        String[] result;
        
        try
        {
            // A listing failure yields an empty array rather than an exception.
            result = getAssetManager().list(_rootDirectory);
        }
        catch (IOException e)
        {
            result = new String[0];
        }
        
        return result;
    }

    @Override
    public byte[] loadFileAsByteArray(String filename, String extension)
    {
        byte[] result;
        
        try
        {
            // For example, ("intro", "json") with root "anim" opens "anim/intro.json". A missing
            // asset ends in the catch and returns an empty array.
            result = getContentOfFile(getAssetManager().open(convertToFileName(filename, extension)));
        }
        catch (IOException e)
        {
            LoggingHelper.logException(e);
            result = new byte[0];
        }
        
        return result;
    }

    @Override
    public String loadFileAsString(String filename, String extension)
    {
        // Decodes with the platform default charset. An unreadable file becomes "", which makes
        // loadFileAsJson throw JSONException.
        return new String(loadFileAsByteArray(filename, extension));
    }

    @Override
    public JSONObject loadFileAsJson(String filename, String extension) throws JSONException
    {
        return new JSONObject(loadFileAsString(filename, extension));
    }

    @Override
    public boolean isFileExist(String filename, String extension)
    {
        boolean result = true;
        
        try
        {
            // Existence is tested by opening the asset and closing it at once. Any IOException,
            // including not found, counts as absent.
            getAssetManager().open(convertToFileName(filename, extension)).close();
        }
        catch (IOException e)
        {
            result = false;
        }
        
        return result;
    }

    @Override
    public void saveContentToFile(String filename, String extension, String content) throws IOException
    {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public void saveContentToFile(String filename, String extension, byte[] content) throws IOException
    {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public boolean deleteFile(String filename, String extension)
    {
        throw new UnsupportedOperationException("Method is not supported");
    }

    @Override
    public void deleteEntireFolder()
    {
        throw new UnsupportedOperationException("Method is not supported");
    }

    /**
     * Sizes the buffer from available() and fills it with one read call. A null stream gives null.
     * On an exception, the array assigned before it is returned.
     */
    private byte[] getContentOfFile(InputStream stream)
    {
        byte[] byteData;

        if (stream == null)
        {
            byteData = null;
        }
        else
        {
            byteData = new byte[0];
            try
            {
                byteData = new byte[stream.available()];
                stream.read(byteData);
                stream.close();
            }
            catch (FileNotFoundException e)
            {
                LoggingHelper.e(TAG, "File is not found exception");
            }
            catch (IOException e)
            {
                LoggingHelper.e(TAG, "File reading exception");
            }
        }

        return byteData;
    }

    @Override
    public String getPath()
    {
        return kAssetBase + _rootDirectory;
    }
    
    private String convertToFileName(String name, String extension)
    {
        String result = name;
        
        // The extension is added only when it is non-empty, so a name that already ends in its
        // suffix can be passed with a null or "" extension.
        if (!TextUtils.isEmpty(extension))
        {
            result = String.format("%s.%s", name, extension);
        }
        
        // The root is joined with "/" and no leading slash, because AssetManager takes paths
        // relative to the assets root.
        if (_rootDirectory.length() > 0)
        {
            result = String.format("%s/%s", _rootDirectory, result);
        }
        
        return result;
    }
    
    private AssetManager getAssetManager()
    {
        return _applicationContext.get().getAssets();
    }
}
