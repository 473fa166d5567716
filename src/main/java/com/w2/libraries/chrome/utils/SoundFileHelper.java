/*
 * Builds names and paths for numbered user voice recordings: the name used on the robot, and the
 * local .pcm file under records/ in an application directory. Each storage method creates a new
 * FileManager for the application name, so the directory is resolved again on every call.
 */
package com.w2.libraries.chrome.utils;

public class SoundFileHelper
{
	private static final String TAG = SoundFileHelper.class.getSimpleName();
	
    private static final String PREFIX_SYSTEM_FILE = "SYST";
	private static final String NAME_FORMAT_FOR_AUDIO_RECORD = "VOICE%d";
	private static final String DIRECTORY_FOR_AUDIO_RECORDS = "records/";
	private static final String AUDIO_RECORD_EXTENSION = "pcm";

    /**
     * For example, slot 3 gives "VOICE3".
     */
    public static String getFilenameForUserAudioSlot(int recordNumber)
	{
		return String.format(NAME_FORMAT_FOR_AUDIO_RECORD, recordNumber);
	}

    public static String getSoundDirectoryOnRobot()
    {
    	return PREFIX_SYSTEM_FILE;
    }
    
    /**
     * Joins the robot prefix, the slot name and "WA" with no separators, so slot 3 gives
     * "SYSTVOICE3WA".
     */
    public static String getTransferringFileNameForAudioSlot(int index)
    {
        return String.format("%s%sWA", getSoundDirectoryOnRobot(), getFilenameForUserAudioSlot(index));
    }

	/*
     * Local storage on the device
	 */
	private static String getRelativePathToRecord(int index)
	{
		// For example, 3 gives "records/VOICE3", which FileManager turns into records/VOICE3.pcm.
		return DIRECTORY_FOR_AUDIO_RECORDS + String.format(NAME_FORMAT_FOR_AUDIO_RECORD, index);
	}

	public static String getFullPathToAudioFile(String applicationName, int index)
	{
        // records/ has to exist first, because fileFullLocation creates the file with
        // createNewFile and so also leaves an empty file behind.
        FileManager fileManager = new FileManager(applicationName, false);

        //Make sure we create the Directory
        fileManager.createDirectoryIfNotExist(DIRECTORY_FOR_AUDIO_RECORDS);

		return fileManager.fileFullLocation(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}

	public static boolean removeUserRecordForSlot(String applicationName, int index)
	{
        FileManager fileManager = new FileManager(applicationName, false);
		// Also returns true when no recording existed for that slot.
		return fileManager.deleteFile(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}

	public static byte[] getContentForRecordWithIndex(String applicationName, int index)
	{
        FileManager fileManager = new FileManager(applicationName, false);
        // Returns an empty array when the recording is missing or cannot be read.
        return fileManager.loadFileAsByteArray(getRelativePathToRecord(index), AUDIO_RECORD_EXTENSION);
	}
}
