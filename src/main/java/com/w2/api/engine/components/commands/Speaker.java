package com.w2.api.engine.components.commands;

import com.w2.api.engine.components.RobotCommand;
import com.w2.api.engine.errorhandling.APIException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Represents command to TWO's speaker with possibility to change current sound
 * file and its volume level.
 */
public final class Speaker implements RobotCommand {

    /** Sound volume parameter default value if not specified. */
    private static final double DEFAULT_SOUND_VOLUME = 1.0;
    /** Directory for system sounds */
    private static final String SOUND_SYSTEM_DIR = "SYST";
    /** Key string in command message for getting volume parameter. */
    private final static String COMMAND_VALUE_SOUND_VOLUME = "volume";
    /** Key string in command message for getting file name parameter. */
    private final static String COMMAND_VALUE_FILE = "file";
    /** Debug tag */
    private static final String TAG = Speaker.class.getSimpleName();
    /** Number of characters in directory part of full sound name */
    private static final int SOUND_DIR_LENGTH = 4;
    /** Maximum number of characters in sound file name. */
    private static final int SOUND_FILE_MAX_LENGTH = 14;
    /** Minimum number of characters in sound file name. */
    private static final int SOUND_FILE_MIN_LENGTH = 1;

    /**
     * Volume status of the speaker. Should be in 0.0...1.0 range
     */
    private double mVolume;
    /**
     * Directory name of the sound file to be played by the speaker. Full sound
     * file name formed by concatenating <code>mDirectory</code> and
     * <code>mFileName</code>. Full sound name must consist of
     * {@link #SOUND_DIR_LENGTH} + {@link #SOUND_FILE_MIN_LENGTH} ...
     * {@link #SOUND_FILE_MAX_LENGTH} characters. {@link #SOUND_SYSTEM_DIR} is a
     * standard value to play first-party sounds. All sound names should be
     * uppercase.
     */
    private String mDirectory;
    /**
     * File name of the sound file to be played by the speaker. Full sound
     * file name formed by concatenating <code>mDirectory</code> and
     * <code>mFileName</code>. Full sound name must consist of
     * {@link #SOUND_DIR_LENGTH} + {@link #SOUND_FILE_MIN_LENGTH} ...
     * {@link #SOUND_FILE_MAX_LENGTH} characters.
     * All sound names should be uppercase.
     */
    private String mFileName;

    /**
     * Built-in twobot sound file name: various beeps.
     */
    public static final String SOUNDFILE_BEEP = "BOT_CUTE_0";
    /**
     * Built-in twobot sound file name: cat.
     */
    public static final String SOUNDFILE_CAT = "FX_CAT_01";
    /**
     * Built-in twobot sound file name: funny squeaks.
     */
    public static final String SOUNDFILE_SQUEAK = "OT_CUTE_04";
    /**
     * Built-in twobot sound file name: lasers.
     */
    public static final String SOUNDFILE_LASERS = "OT_CUTE_03";
    /**
     * Built-in twobot sound file name: building/rising motor sound.
     */
    public static final String SOUNDFILE_ENGINE_REV = "ENGINE_REV";
    /**
     * Built-in twobot sound file name: horse.
     */
    public static final String SOUNDFILE_HORSE = "HORSEWHIN3";
    /**
     * Built-in twobot sound file name: helicopter.
     */
    public static final String SOUNDFILE_HELICOPTER = "HELICOPTER";
    /**
     * Built-in twobot sound file name: speed boost.
     */
    public static final String SOUNDFILE_SPEED_BOOST = "SHORTBOOST";
    /**
     * Built-in twobot sound file name: confused.
     */
    public static final String SOUNDFILE_CONFUSED = "CONFUSED_1";
    /**
     * Built-in twobot sound file name: crocodile.
     */
    public static final String SOUNDFILE_CROCODILE = "CROCODILE";
    /**
     * Built-in twobot sound file name: siren.
     */
    public static final String SOUNDFILE_SIREN = "X_SIREN_02";
    /**
     * Built-in twobot sound file name: dog woof.
     */
    public static final String SOUNDFILE_DOG = "FX_DOG_02";
    /**
     * Built-in twobot sound file name: bragging.
     */
    public static final String SOUNDFILE_BRAGGING = "BRAGGING1A";
    /**
     * Built-in twobot sound file name: heavy object hit the floor.
     */
    public static final String SOUNDFILE_GRUNT = "HEAVYOBJEC";
    /**
     * Built-in twobot sound file name: ‘Haha’
     */
    public static final String SOUNDFILE_HAHA = "HAPPYLAUGH";
    /**
     * Built-in twobot sound file name: ‘HI!’
     */
    public static final String SOUNDFILE_HI = "DASH_HI_VO";
    /**
     * Built-in twobot sound file name: giggle.
     */
    public static final String SOUNDFILE_GIGGLE = "HAPPYLAUGH";
    /**
     * Built-in twobot sound file name: ‘Whaaaaa’
     */
    public static final String SOUNDFILE_WAH = "DASH_WHAA1";
    /**
     * Built-in twobot sound file name: ‘Wow’
     */
    public static final String SOUNDFILE_WOW = "DASH_WOW_3";
    /**
     * Built-in twobot sound file name: truck horn.
     */
    public static final String SOUNDFILE_HORN = "TRUCKHORN";
    /**
     * Built-in twobot sound file name: ‘Wee!’
     */
    public static final String SOUNDFILE_WEE = "EXCITED-01";
    /**
     * Built-in twobot sound file name: ‘Ooh’
     */
    public static final String SOUNDFILE_OOH = "HAVINGFUN1";
    /**
     * Built-in twobot sound file name: ‘Wee-hee!’
     */
    public static final String SOUNDFILE_WEEHEE = "WHEEYEEYEE";
    /**
     * Built-in twobot sound file name: ‘Woo-hoo!’
     */
    public static final String SOUNDFILE_WOOHOO = "EXCITED-02";
    /**
     * Built-in twobot sound file name: lion.
     */
    public static final String SOUNDFILE_LION = "FX_LION_01";
    /**
     * Built-in twobot sound file name: tugboat.
     */
    public static final String SOUNDFILE_BOAT = "TUGBOAT_01";
    /**
     * Built-in twobot sound file name: ‘Let’s go!’
     */
    public static final String SOUNDFILE_LETS_GO = "LETS_GO";
    /**
     * Built-in twobot sound file name: ‘Tah-dah!’
     */
    public static final String SOUNDFILE_TAH_DAH = "TAH_DAH_01";
    /**
     * Built-in twobot sound file name: goat.
     */
    public static final String SOUNDFILE_GOAT = "FX_03_GOAT";
    /**
     * Built-in twobot sound file name: elephant.
     */
    public static final String SOUNDFILE_ELEPHANT = "ELEPHANT_0";
    /**
     * Built-in twobot sound file name: train whistle.
     */
    public static final String SOUNDFILE_TRAIN = "TRAIN_WHIS";
    /**
     * Built-in twobot sound file name: turkey gobbling.
     */
    public static final String SOUNDFILE_GOBBLE = "GOBBLE_001";
    /**
     * Built-in twobot sound file name: trumpet.
     */
    public static final String SOUNDFILE_TRUMPET = "TRUMPET_01";
    /**
     * Built-in twobot sound file name: dinosaur.
     */
    public static final String SOUNDFILE_DINOSAUR = "DINOSAUR_3";
    /**
     * Built-in twobot sound file name: ‘Bbbbbbrrrap’
     */
    public static final String SOUNDFILE_BUZZ = "US_LIPBUZZ";
    /**
     * Built-in twobot sound file name: ‘Okay’
     */
    public static final String SOUNDFILE_OKAY = "BO_OKAY-03";
    /**
     * Built-in twobot sound file name: ‘Uh huh’
     */
    public static final String SOUNDFILE_UH_HUH = "YAUHHUH";
    /**
     * Built-in twobot sound file name: ‘Uh oh’
     */
    public static final String SOUNDFILE_UH_OH = "WHUH_OH_20";
    /**
     * Built-in twobot sound file name: ‘Huh?’
     */
    public static final String SOUNDFILE_HUH = "CURIOUS-04";
    /**
     * Built-in twobot sound file name: ‘Bye’
     */
    public static final String SOUNDFILE_BYE = "BO_V7_VARI";
    /**
     * Built-in twobot sound file name: ‘Yippee!’
     */
    public static final String SOUNDFILE_YIPPE = "YIPPEE";
    /**
     * Built-in twobot sound file name: ‘Whoa!’
     */
    public static final String SOUNDFILE_SURPRISED = "SURPRISE02";
    /**
     * Built-in twobot sound file name: snoring.
     */
    public static final String SOUNDFILE_SNORING = "SNORING";
    /**
     * Built-in twobot sound file name: sigh.
     */
    public static final String SOUNDFILE_SIGH = "BO_V7_YAWN";
    /**
     * Built-in twobot sound file name: airplane.
     */
    public static final String SOUNDFILE_AIRPLANE = "AIRPORTJET";
    /**
     * Built-in twobot sound file name: yawn.
     */
    public static final String SOUNDFILE_YAWN = "TIRED_YAWN";
    /**
     * Built-in twobot sound file name: tires squealing.
     */
    public static final String SOUNDFILE_TIRE_SQUEAL = "TIRESQUEAL";
    /**
     * Built-in twobot sound file name: ‘Cool’
     */
    public static final String SOUNDFILE_COOL = "COOL";

    /***
     * Creates a new instance of Speaker with volume 0 and empty filename and
     * directory values.
     * @throws APIException Thrown if provided filename or directory values are invalid.
     */
    public Speaker() throws APIException {
        // Both null names normalize to "", so toJson sends an empty file until a sound is set.
        // Volume starts at 0.
        this(null, null, 0.0);
    }

    /**
     * Creates a new instance of Speaker with specified volume and sound name as concatenated directory and file
     * names.
     *
     * @param filename
     *            File name of the sound to be played.
     * @param directory
     *            Directory name of the sound to be played.
     * @param volume
     *            Volume level of the speaker.
     * @throws APIException Thrown if provided filename or directory values are invalid.
     */
    public Speaker(String filename, String directory, double volume)
            throws APIException {
        // Volume is clamped first. The directory and file name after it may raise APIException.
        setVolume(volume);
        setDirectory(directory);
        setFileName(filename);
    }

    /**
     * Creates a new instance of Speaker with specified sound file directory and file name. Speaker volume set to
     * default value.
     *
     * @param filename  File name of the sound to be played.
     * @param directory Directory name of the sound to be played.
     * @throws APIException Thrown if provided filename or directory values are invalid.
     */
    public Speaker(String filename, String directory)
            throws APIException {
        this(filename, directory, DEFAULT_SOUND_VOLUME);
    }

    /**
     * Creates a new instance of Speaker with specified sound name. Standard directory for system sounds is used.
     *
     * @param filename File name of the sound to be played.
     * @throws APIException Thrown if provided filename or directory values are invalid.
     */
    public Speaker(String filename) throws APIException {
        // Uses the "SYST" directory, so Speaker(SOUNDFILE_BEEP) sends the file "SYSTBOT_CUTE_0".
        this(filename, SOUND_SYSTEM_DIR, DEFAULT_SOUND_VOLUME);
    }

    /**
     * Creates a new instance of Speaker with specified volume and  sound name. Standard directory for system sounds is
     * used.
     *
     * @param filename File name of the sound to be played.
     * @param volume Volume level of the speaker.
     * @throws APIException Thrown if provided filename or directory values are invalid.
     */
    public Speaker(String filename, double volume) throws APIException {
        this(filename, SOUND_SYSTEM_DIR, volume);
    }

    /**
     * Returns the volume level of speaker.
     *
     * @return Current volume level of speaker.
     */
    public double getVolume() {
        return mVolume;
    }

    /**
     * Sets volume level of speaker.
     *
     * @param volume Desired volume level in 0.0...1.0 range.
     */
    public void setVolume(double volume) {
        // Out-of-range values are clamped, not rejected: 2.5 becomes 1.0 and -1 becomes 0.0.
        mVolume = Math.max(0.0, Math.min(1.0, volume));
    }

    /**
     * Returns name of current sound file directory.
     *
     * @return Name of current sound file directory, "" if it was not set.
     */
    public String getDirectory() {
        return mDirectory;
    }

    /**
     * Sets name of sound file's directory. The name is trimmed and uppercased. The maximum length is 4 characters.
     * Values less than max length of 4 characters are padded in front with "X" symbols. Examples of valid values:
     * "SYST", "ENUS", "ST", "_". <code>null</code> removes the directory from sound source name.
     *
     * @param name Desired directory name.
     * @throws APIException If the directory name is longer than 4 characters.
     */
    public void setDirectory(String name) throws APIException {
        // For any non-null name the stored directory is exactly four characters. null stores "".
        this.mDirectory = normalizedDirectoryName(name);
    }

    /**
     * Returns name of sound file.
     *
     * @return Currently set sound file name, "" if it was not set.
     */
    public String getFileName() {
        return mFileName;
    }

    /**
     * Sets the sound's file name. The name is trimmed and uppercased. The maximum length of sound file name is 14
     * characters. Values less than min length of 1 characters are padded in front with "X" symbols. Example of valid
     * values: "BOT_CUTE_01","ING_SOCCER_1"
     *
     * @param name Desired file name of the sound.
     * @throws APIException Thrown if the name of the sound file is longer than 14 characters.
     */
    public void setFileName(String name) throws APIException {
        this.mFileName = normalizeFileName(name);
    }

    /**
     * Gets normalized file name from base file name string.
     */
    private String normalizeFileName(String name) throws APIException {
        // null maps to "", which toJson treats as no sound selected.
        if (name == null) {
            return "";
        }
        // Locale.US keeps the uppercasing the same whatever the device locale is.
        String fileName = name.trim().toUpperCase(Locale.US);
        // The length limit applies after trimming, so surrounding spaces do not count toward the
        // 14 characters.
        if (fileName.length() > SOUND_FILE_MAX_LENGTH) {
            APIException
                    .throwException(
                            APIException.ErrorCode.SOUND_FILENAME_TOO_LONG,
                            "The sound file name \"%s\" is too long, maximum %d characters are supported",
                            name, SOUND_FILE_MAX_LENGTH);
            fileName = name.substring(0, SOUND_FILE_MAX_LENGTH);
        }
        // With a minimum of 1 this only pads a name that is all spaces, turning it into "X".
        if (fileName.length() < SOUND_FILE_MIN_LENGTH) {
            // new char[n] holds n '\0' characters. Replacing them gives n 'X' characters to put in
            // front of the name.
            String tmp = new String(new char[SOUND_FILE_MIN_LENGTH
                    - fileName.length()]); // string filled with zeroes - "\0\0\0\0\0..."
            tmp = tmp.replace("\0", "X"); // string filled with Xes - "XXXXX..."
            fileName = tmp + fileName;
        }
        return fileName;
    }

    /**
     * Gets normalized directory name from string value.
     */
    private String normalizedDirectoryName(String name) throws APIException {
        // null clears the directory. toJson then sends an empty file even if a file name is set.
        if (name == null) {
            return "";
        }
        String dirName = name.trim().toUpperCase();
        // The limit is SOUND_DIR_LENGTH (4), checked after trimming.
        if (dirName.length() > SOUND_DIR_LENGTH) {
            APIException
                    .throwException(
                            APIException.ErrorCode.SOUND_DIRECTORYNAME_TOO_LONG,
                            "The sound directory name \"%s\" is too long, maximum %d characters are supported",
                            name, SOUND_DIR_LENGTH);
            dirName = name.substring(0, SOUND_DIR_LENGTH);
        }
        // Pads at the front to exactly four characters: " st" becomes "XXST" and "_" becomes
        // "XXX_". A four-character name gets no padding.
        String tmp = new String(new char[SOUND_DIR_LENGTH - dirName.length()]); // string filled with zeroes - "\0\0\0\0\0..."
        tmp = tmp.replace("\0", "X"); // string filled with Xes - "XXXXX..."
        dirName = tmp + dirName;
        return dirName;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // If sound source not specified, return empty file name
        if (mDirectory == null
                || mDirectory.length() == 0
                || mFileName == null
                || mFileName.length() == 0) {
            // One empty part is enough to send "". A directory without a file, or a file without a
            // directory, is never sent.
            json.put(COMMAND_VALUE_FILE, ""); //$NON-NLS-1$
        }
        // Otherwise, form full file name string
        else {
            // The directory is always four characters, so the full name splits at index 4: "SYST"
            // + "FX_CAT_01" gives "SYSTFX_CAT_01".
            json.put(COMMAND_VALUE_FILE, mDirectory + mFileName); //$NON-NLS-1$
        }
        // Volume is sent even when the file is empty.
        json.put(COMMAND_VALUE_SOUND_VOLUME, mVolume);
        return json;
    }

    @Override
    public void parseJson(JSONObject params) throws JSONException {
        if (params != null) {
            // A missing volume means full volume (1.0), not the current value.
            final double volume = params.has(COMMAND_VALUE_SOUND_VOLUME) ? params
                    .getDouble(COMMAND_VALUE_SOUND_VOLUME) : DEFAULT_SOUND_VOLUME;
            final String fullName = params.has(COMMAND_VALUE_FILE) ? params
                    .getString(COMMAND_VALUE_FILE) : null;
            // These stay null when "file" is absent or "", so both names are cleared.
            String dirName = null;
            String soundName = null;
            // Getting directory and filename from full filename
            if (fullName != null && fullName.length() != 0) {
                // "SYSTBOT" splits into "SYST" and "BOT". A string of exactly four characters
                // gives a directory and a null file name. A shorter one gives null for both.
                dirName = parseDirectoryName(fullName);
                soundName = parseFileName(fullName);
            }
            try {
                // Volume is applied before the names, so if a name is rejected the new volume has
                // already taken effect.
                setVolume(volume);
                setDirectory(dirName);
                setFileName(soundName);
            } catch (APIException e) {
                // Converting to JSONException keeps the declared signature of parseJson. The
                // APIException stays reachable as the cause.
                JSONException jsonException = new JSONException(e.getDescription());
                jsonException.initCause(e);
                throw jsonException;
            }
        }
    }

    /**
     * Parses file name part of full sound name string.
     *
     * @param fullName Full sound name consisting of directory and filename parts.
     * @return File name of sound source, null if there are not enough characters.
     */
    private static String parseFileName(String fullName) {
        // If there are not enough characters, return null
        if (fullName.length() <= SOUND_DIR_LENGTH) {
            // Using "<=" means a string holding only a directory part yields no file name, and
            // toJson will then send "".
            return null;
        }
        // Take substring by removing directory name part
        else {
            // Everything after index 4 is returned unchanged. Trimming, case and length are
            // handled later by setFileName.
            return fullName.substring(SOUND_DIR_LENGTH, fullName.length());
        }
    }

    /**
     * Parses directory part of full sound name string.
     *
     * @param fullName Full sound name consisting of directory and filename parts.
     * @return Directory of sound source, null if there are not enough characters.
     */
    private static String parseDirectoryName(String fullName) {
        // If there are too few characters
        if (fullName.length() < SOUND_DIR_LENGTH) {
            // Fewer than four characters cannot hold a directory, so none is taken.
            return null;
        }
        return fullName.substring(0, SOUND_DIR_LENGTH);
    }
}
