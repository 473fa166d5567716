/*
 * Stores, reads and deletes files in one application directory on the device. That directory is
 * either a fixed folder under external storage joined with a directory name, or an absolute path
 * passed to the constructor. getApplicationRootDirectory resolves the directory, creates it on
 * first use and caches the File, and each file method builds its path from it plus name.extension.
 * Reads return empty arrays on failure, while writes rethrow. deleteEntireFolder removes the
 * directory and drops the cached File, so the next call creates it again.
 */
package com.w2.libraries.chrome.utils;

import android.os.Environment;
import android.text.TextUtils;

import com.renvitix.sharedService.wwSaveLoadManager;
import com.w2.logging.LoggingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileManager implements FileManagerInterface
{
	private static final String TAG = FileManager.class.getSimpleName();
    
    /**
     * Placed under Environment.getExternalStorageDirectory() by getRootFolderFile when
     * useAbsolutePath is false.
     */
    private static final String ROOT_DIRECTORY = ".WonderWorkshop/.insecureStorage";
    
    /**
     * The two-argument constructor sets only one of these two. With useAbsolutePath the directory
     * name becomes the root itself and this stays "", so files go directly into that path.
     */
    private String applicationDirectoryName;
    private String absoluteInternalPath;

    private boolean useAbsolutePath;
    /**
     * Cache of the resolved application directory. It is null until first use, after a failed
     * mkdirs, and after deleteEntireFolder.
     */
    private File applicationRootDirectoryFile;

	/**
	 * With an empty directory name, files go straight into the fixed external-storage folder.
	 */
	public FileManager()
	{
		applicationDirectoryName = "";
        absoluteInternalPath = "";
        useAbsolutePath = false;
	}

	public FileManager(String directoryName, boolean useAbsolutePath)
	{
		applicationDirectoryName = "";
        absoluteInternalPath = "";

		if (useAbsolutePath)
		{
            this.absoluteInternalPath = directoryName;
            this.useAbsolutePath = true;
		}
		else
		{
            this.applicationDirectoryName = directoryName;
		}
	}

	/**
	 * Keeps names in the application directory that end with extensionFilter: a filter of "json"
	 * keeps "a.json", and an empty or null filter keeps every name. File.list returns null when
	 * the directory cannot be read.
	 */
	public String[] getApplicationDirectoryContent(final String extensionFilter)
	{
        final boolean shouldFilter = !TextUtils.isEmpty(extensionFilter);
		return getApplicationRootDirectory().list(new FilenameFilter() {
            @Override
			public boolean accept(File dir, String filename)
			{
                boolean result = true;

                if (shouldFilter)
                {
                    result = filename.endsWith(extensionFilter);
                }

                return result;
            }
        });
	}

	public File getApplicationRootDirectory()
	{
        return getApplicationDirectory(applicationDirectoryName);
	}
    
	/**
	 * Returns "" when the file cannot be created. getFileWithName creates an empty file as a side
	 * effect, so asking for a location also creates the file.
	 */
	public String fileFullLocation(String filename, String extension)
	{
        String result = "";
        
        try
        {
            result = getFileWithName(filename, extension).getAbsolutePath();
        }
        catch (IOException e)
        {}
        
		return result;
	}

	@Override
	public File getFileWithName(String name, String extension) throws IOException
	{
        // The name may include a subdirectory, such as "records/VOICE1.pcm". createNewFile needs
        // that directory to exist already, which SoundFileHelper ensures through
        // createDirectoryIfNotExist.
        File result = new File(getApplicationRootDirectory(), convertToFileName(name, extension));
        if (!result.exists()) {
            result.createNewFile();
        }
        
        return result;
	}

	public void createDirectoryIfNotExist(String directoryName)
	{
        File file = new File(getApplicationRootDirectory(), directoryName);
		if (!file.exists())
		{
			file.mkdirs();
		}
	}
    
    @Override
    public byte[] loadFileAsByteArray(String filename, String extension)
    {
        File file = new File(getApplicationRootDirectory(), convertToFileName(filename, extension));
        return getContentOfFile(file);
    }
    
    @Override
    public String loadFileAsString(String filename, String extension)
    {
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
        File file = new File(getApplicationRootDirectory(), convertToFileName(filename, extension));
		return file.exists();
	}

	@Override
	public String[] getAllFileNames()
	{
		return getApplicationDirectoryContent("");
	}
    
    @Override
    public void saveContentToFile(String filename, String extension, String content) throws IOException
    {
        // The string is encoded with the platform default charset.
        saveContentToFile(filename, extension, content.getBytes());
    }

    @Override
    public void saveContentToFile(String filename, String extension, byte[] content) throws IOException
    {
        File file = new File(getApplicationRootDirectory(), convertToFileName(filename, extension));
        if (!file.exists()) {
            file.createNewFile();
        }

        // try-with-resources closes the stream. Exceptions are printed and rethrown, so callers
        // still see the IOException.
        try (FileOutputStream outputStream = new FileOutputStream(file))
        {
            outputStream.write(content);
            outputStream.flush();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e;
        }
    }

	@Override
	public boolean deleteFile(String filename, String extension)
	{
        // A file that does not exist counts as deleted and returns true. The result is false only
        // when delete itself fails.
        boolean result = true;
		File file = new File(getApplicationRootDirectory(), convertToFileName(filename, extension));
		if (file.exists())
		{
			result = file.delete();
		}
	
        return result;
	}

	@Override
	public void deleteEntireFolder()
	{
		wwSaveLoadManager.delete(getApplicationRootDirectory());
		// Clearing the cache makes the next getApplicationRootDirectory create the directory again
		// instead of returning the File for the removed one.
		applicationRootDirectoryFile = null;
	}

	@Override
	public String getPath()
	{
		return getApplicationRootDirectory().getAbsolutePath();
	}

    private String convertToFileName(String name, String extension)
    {
        String result = name;
        
        if (!TextUtils.isEmpty(extension))
        {
            result = String.format("%s.%s", name, extension);
        }
        
        return result;
    }
    
    private File getRootFolderFile()
    {
        String rootDirectoryPath;
        if (useAbsolutePath)
        {
            rootDirectoryPath = absoluteInternalPath;
        }
        else
        {
            // Joins the external storage root and ROOT_DIRECTORY with "/".
            rootDirectoryPath = String.format("%s/%s", Environment.getExternalStorageDirectory(), ROOT_DIRECTORY);
        }
        
        File result = new File(rootDirectoryPath);
        if (!result.exists())
        {
            result.mkdirs();
        }
        
        return result;
    }
    
    private File getApplicationDirectory(String applicationName)
    {
        // The File is cached only when the directory exists or mkdirs succeeds. On failure a new
        // uncached File is returned, so callers still get a path and the next call tries to create
        // it again.
        if (applicationRootDirectoryFile == null)
        {
            applicationRootDirectoryFile = new File(getRootFolderFile(), applicationName);
            boolean isFolderCreated = true;
            if (!applicationRootDirectoryFile.exists()) {
                isFolderCreated = applicationRootDirectoryFile.mkdirs();
            }

            if (!isFolderCreated)
            {
                LoggingHelper.e(TAG, "Can't create directory for application");
                applicationRootDirectoryFile = null;
            }
        }
        
        return applicationRootDirectoryFile != null ? applicationRootDirectoryFile
                : new File(getRootFolderFile(), applicationName);
    }

    private byte[] getContentOfFile(File file)
    {
        byte[] byteData;

        if (file == null) {
            byteData = null;
        } else {
            // The buffer is sized to the file length cast to int and filled by one read call. A
            // missing file has length 0 and then raises FileNotFoundException, which gives an
            // empty array.
            byteData = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(byteData);
            } catch (FileNotFoundException e) {
                LoggingHelper.e(TAG, "File is not found exception");
                byteData = new byte[0];
            } catch (IOException e) {
                LoggingHelper.e(TAG, "File reading exception");
                byteData = new byte[0];
            }
        }

        return byteData;
    }
}
