/*
 * Turns a raw crash log received from a robot into a nested map, parsed lazily on the first
 * getFormattedHashMap call. A block shaped "++name++\n…--checksum--" yields a crashv1 map of
 * key:value lines plus a metadata map holding validity, filename, an optional timestamp taken from
 * the filename, and the full text. Blocks shaped "++++\n…----" yield a crashv0 map of "key value"
 * lines. In both parsers, values starting with 0x or 0d become Long numbers, and other non-empty
 * values stay strings.
 */
package com.w2.impl.engine.events;

import android.text.TextUtils;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.utils.WWUtilityCore;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RobotReceivedCrashDumps implements RobotEvent {

    public static final String _OLD_CRASHLOG_FORMAT_REGEX = "\\+\\+\\+\\+\\n(.*?)----";
    /**
     * Matches a word key, whitespace, then the rest of the line up to its newline.
     */
    public static final String _OLD_PARAMETERS_LINE_REGEX = "(\\w+)\\s+(.*?)\\n";

    /**
     * Captures the eight word characters after "_CRS"; they are parsed as hex into
     * crash_timestamp.
     */
    public static final String _FILENAME_REGEX = "_CRS(\\w\\w\\w\\w\\w\\w\\w\\w)";

    /**
     * Key and value are split at the first colon, and the value runs lazily to the next newline,
     * so a final line with no trailing newline is not captured.
     */
    public static final String _PARAMETERS_LINE_REGEX = "(\\w+):(.+?)\\n";

    public static final String _PREFIX_HEX = "0x";

    public static final String _PREFIX_DEC = "0d";

    private final String crashLog;

    private final Robot robot;

    /**
     * An empty map means not yet parsed, so a log that yields no entries is parsed again on every
     * call.
     */
    private Map<String, Object> formattedHashMap;

    public RobotReceivedCrashDumps(Robot robot, String crashLogString) {
        this.formattedHashMap = new HashMap<>();
        this.crashLog = crashLogString;
        this.robot = robot;
    }

    public String getCrashLogString() {
        return crashLog;
    }

    public Map<String, Object> getFormattedHashMap() throws Exception {
        if (formattedHashMap.size() == 0) {
            createFormattedHashMap();
        }
        return formattedHashMap;
    }

    @Override
    public Robot getRobot() {
        return robot;
    }

    private void createFormattedHashMap() {

        // DOTALL lets the contents span lines, and the lazy group stops at the first "--word--".
        // Because this is an if rather than a loop, only the first such block is read.
        Pattern linePattern = Pattern.compile("\\+\\+(\\w+)\\+\\+\\n(.*?)--(\\w+)--",
                Pattern.DOTALL | Pattern.MULTILINE);
        Matcher matcher = linePattern.matcher(crashLog);
        if (matcher.find()) {
            String crashName = matcher.group(1);
            String crashContents = matcher.group(2);
            String crashCsum = matcher.group(3);
            boolean crashIsValid = false;

            try {
                // The trailing group is read as hex; if it is not valid hex, the exception is
                // swallowed and crashIsValid stays false.
                long originalDataChecksum = Long.parseLong(crashCsum, 16);

                int calculatedDataChecksumInt = WWUtilityCore.getFletcherHash(crashContents.getBytes("UTF-8"));
                // Masking treats the int as unsigned 32-bit, so an int of -1 becomes 4294967295
                // and matches a checksum of "ffffffff".
                long calculatedDataChecksumLong = ((long) calculatedDataChecksumInt) & 0xFFFFFFFFL;

                if (calculatedDataChecksumLong == originalDataChecksum) {
                    crashIsValid = true;
                } else {
                    crashIsValid = false;
                }
            } catch (NumberFormatException nfe) {
            } catch (UnsupportedEncodingException uee) {
            }

            Map<String, Object> metaDict = new HashMap<>();
            // Validity is stored as the integer 1 or 0, not as a boolean.
            metaDict.put(ParameterName.VALID, crashIsValid ? 1 : 0);
            metaDict.put(ParameterName.FILENAME, crashName);

            Pattern filenameRegex = Pattern.compile(_FILENAME_REGEX, Pattern.DOTALL);
            matcher = filenameRegex.matcher(crashName);
            if (matcher.find()) {
                try {
                    // For example, "_CRS0000001A" gives 26. Because \w also matches letters beyond
                    // f, a name such as "_CRSzzzzzzzz" throws here, and the timestamp is simply
                    // omitted.
                    Long timestamp = Long.parseLong(matcher.group(1), 16);
                    metaDict.put(ParameterName.CRASH_TIMESTAMP, timestamp);
                } catch (NumberFormatException nfe) {
                }
            }
            metaDict.put(ParameterName.FULL_TEXT, crashContents);

            formattedHashMap.put(ParameterName.CRASHV1, convertStringToHashMap(crashContents, _PARAMETERS_LINE_REGEX));
            formattedHashMap.put(ParameterName.METADATA, metaDict);
        }

        Pattern oldPattern = Pattern.compile(_OLD_CRASHLOG_FORMAT_REGEX, Pattern.DOTALL | Pattern.MULTILINE);
        matcher = oldPattern.matcher(crashLog);
        // Each old-format block replaces the previous crashv0 entry, so only the last block's map
        // is kept.
        while (matcher.find()) {
            String content = matcher.group();
            formattedHashMap.put(ParameterName.CRASHV0, convertStringToHashMap(content, _OLD_PARAMETERS_LINE_REGEX));
        }
    }

    private Map<String, Object> convertStringToHashMap(String crashString, String patternString) {
        Map<String, Object> result = new HashMap<>();

        Pattern linePattern = Pattern.compile(patternString, Pattern.DOTALL);
        Matcher lineMatcher = linePattern.matcher(crashString);
        while (lineMatcher.find()) {
            String valueString = lineMatcher.group(2);

            // A base of 0 marks a value with no numeric prefix, which is kept as a string.
            int base = 0;
            if (valueString.startsWith(_PREFIX_HEX)) {
                base = 16;

            } else if (valueString.startsWith(_PREFIX_DEC)) {
                base = 10;
            }

            if (base > 0) {
                try {
                    // substring(2) drops the prefix, so "0x1F" gives 31 and "0d42" gives 42; a
                    // number that fails to parse drops that key entirely.
                    Long value = Long.parseLong(valueString.substring(2), base);
                    result.put(lineMatcher.group(1), value);
                } catch (NumberFormatException nfe) {
                    // noop
                }

            } else if (!TextUtils.isEmpty(valueString)) {
                // When a key repeats within a block, the later line overwrites the earlier value.
                result.put(lineMatcher.group(1), valueString);
            }
        }

        return result;
    }

    private static class ParameterName {
        public static final String CRASHV0 = "crashv0";
        public static final String CRASHV1 = "crashv1";
        public static final String METADATA = "metadata";
        public static final String FILENAME = "filename";
        public static final String CRASH_TIMESTAMP = "crash_timestamp";
        public static final String FULL_TEXT = "full_text";
        public static final String VALID = "valid";
    }
}
