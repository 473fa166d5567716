/*
 * Shared file contract implemented by FileManager (writable device storage) and AssetsFileManager
 * (read-only bundled assets, which throws UnsupportedOperationException for getFileWithName, saves
 * and deletes). Each implementation joins the separate name and extension as name.extension, and
 * an empty extension leaves the name unchanged.
 */
package com.w2.libraries.chrome.utils;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface FileManagerInterface
{
    File getFileWithName(String name, String extension) throws IOException;
    String[] getAllFileNames();
    byte[] loadFileAsByteArray(String filename, String extension);
    String loadFileAsString(String filename, String extension);
    JSONObject loadFileAsJson(String filename, String extension) throws JSONException;
    boolean isFileExist(String filename, String extension);
    void saveContentToFile(String filename, String extension, String content) throws IOException;
    void saveContentToFile(String filename, String extension, byte[] content) throws IOException;
    boolean deleteFile(String filename, String extension);
    void deleteEntireFolder();
    String getPath();
}
