/*
 * Parses a gettext-style .po stream into a map from each source string to its entry of
 * translations and comments, and picks plural forms. Parse reads the header up to the first empty
 * line and takes the Plural-Forms formula from it. It then walks the remaining lines as a small
 * state machine that builds one entry per msgid. getPluralId maps a count to an index into an
 * entry's translations, using the formula read from the header.
 */
package com.w2.libraries.chrome.localization;

import com.w2.logging.LoggingHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class wwPO
{
    /**
     * Keyed by the msgid text after its continuation lines are joined. A later duplicate msgid
     * replaces the earlier entry.
     */
    public Map<String, wwPOEntry> dict = new HashMap<>();

    /**
     * Stays ONLY_ONE_FORM unless the header has a recognised Plural-Forms line.
     */
    private PluralFormulaType pluralFormulaType = PluralFormulaType.ONLY_ONE_FORM;

    public static enum PluralFormulaType
    {
        ONLY_ONE_FORM,
        TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY,
        TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE,
        THREE_FORMS_SPECIAL_CASE_FOR_ZERO;

        /**
         * Matches the formula text exactly, spacing included. Any other text is logged and treated
         * as a single form.
         */
        public static PluralFormulaType FromString(String key)
        {
            PluralFormulaType type;
            switch (key)
            {
                case "nplurals=1; plural=0;":
                    type = PluralFormulaType.ONLY_ONE_FORM;
                    break;
                case "nplurals=2; plural=n != 1;":
                    type = PluralFormulaType.TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY;
                    break;
                case "nplurals=2; plural=n==0 || n==1 ? 0: 1;":
                    type = PluralFormulaType.TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE;
                    break;
                case "nplurals=3; plural=n==0 ? 0 : n==1 ? 1 : 2;":
                    type = PluralFormulaType.THREE_FORMS_SPECIAL_CASE_FOR_ZERO;
                    break;
                default:
                    LoggingHelper.w(TAG, "Cannot parse valid plural formula from: " + key);
                    type = PluralFormulaType.ONLY_ONE_FORM;
                    break;
            }
            return type;
        }
    }

    /**
     * Maps a count to a translation index. Examples: the one-only formula gives 0 for 1, and 1 for
     * 0 or 2. The zero-and-one formula gives 0 for both 0 and 1. The three-form formula gives 0, 1
     * and 2 for 0, 1 and 5.
     */
    public int getPluralId(int number)
    {
        switch (pluralFormulaType)
        {
        case TWO_FORMS_SINGULAR_USED_FOR_ONE_ONLY:
            return number == 1 ? 0 : 1;
        case TWO_FORMS_SINGULAR_USED_FOR_ZERO_AND_ONE:
            return number == 0 || number == 1 ? 0 : 1;
        case THREE_FORMS_SPECIAL_CASE_FOR_ZERO:
            if (number == 0)
            {
                return 0;
            }
            return number == 1 ? 1 : 2;
        default:
            return 0;
        }
    }

    private String unQuote(String str)
    {
        String res = new String();
        if (str.startsWith("\""))
        {
            res = str.substring(1);
            str = res;
        }
        if (str.endsWith("\""))
        {
            res = str.substring(0, str.length() - 1);
            str = res;
        }
        return res;
    }

    /**
     * Applied to every body line before it is parsed. Each pair of backslashes followed by n
     * becomes a real newline, then every remaining backslash pair is removed. Example: a, two
     * backslashes, n, b becomes a, newline, b.
     */
    private String handleBackSlash(String str)
    {
        String result = str;
        result = result.replaceAll("\\\\\\\\n", "\n");
        result = result.replaceAll("\\\\\\\\", "");
        return result;
    }

    // this function returns everything inside the first and last quote sign
    private String everythingInsideTheOutermostQuotes(String in)
    {
        String result = null;
        int first = in.indexOf('"');
        int last = in.lastIndexOf('"');
        // Returns null and logs when the line has no quote or only one. Inner quotes are kept:
        // msgid "say "hi"" yields say "hi".
        if (last < 0 || first == last)
        {
            LoggingHelper.e(TAG, "bad quotes in string: " + in);
        }
        else
        {
            result = in.substring(first + 1, last);
        }

        return result;
    }


    /**
     * Consumes and closes the stream. An IO error is printed, and entries already added stay in
     * dict.
     */
    public void Parse(InputStream is)
    {
        try
        {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));

            String line;

            // The header section ends at the first empty line. Only language, strings_version and
            // Plural-Forms lines are read from it.
            while ((line = bufferedReader.readLine()) != null && !line.isEmpty())
            {
                if (line == null)
                {
                    continue;
                }
                if (line.startsWith("#. language="))
                {
                    lang = line.substring(12, line.length());
                }
                if (line.startsWith("#. strings_version="))
                {
                    version = Integer.parseInt(line.substring(19, line.length()));
                }
                if (line.startsWith("\"Plural-Forms: "))
                {
                    // Drops the 15-character prefix and the last three characters. Example:
                    // "Plural-Forms: nplurals=1; plural=0;\n" (with a literal backslash-n and a
                    // closing quote) yields nplurals=1; plural=0;.
                    pluralFormulaType = PluralFormulaType.FromString(line.substring(15, line.length() - 3));
                    LoggingHelper.i("wwPO", pluralFormulaType.toString());
                }

            }

            String msgid = null;
            String msgstr = null;

            // entry collects comments and plural translations until the next msgid or comment line
            // commits it. msgid and msgstr hold the text still being built.
            wwPOEntry entry = new wwPOEntry();

            while ((line = bufferedReader.readLine()) != null)
            {
                line = handleBackSlash(line);
                // msgid_plural lines match no branch and are skipped, so plural entries are keyed
                // by the singular msgid.
                if (line.startsWith("msgid") && !line.startsWith("msgid_plural"))
                {
                    // A pending msgstr closes the previous message: its last translation is added
                    // and the entry is stored under its msgid.
                    if (msgstr != null)
                    {
                        entry.translations.add(msgstr);
                        dict.put(msgid, entry);

                        entry = new wwPOEntry();
                    }
                    msgid = everythingInsideTheOutermostQuotes(line);
                    msgstr = null;
                }
                else if (line.startsWith("#"))
                {
                    // Comment lines also close a pending message. They then attach to the entry
                    // the next msgid will be stored with, and clear msgid so that stray quoted
                    // lines are logged as malformed.
                    if (msgstr != null)
                    {
                        entry.translations.add(msgstr);
                        dict.put(msgid, entry);

                        entry = new wwPOEntry();
                    }

                    entry.comments.add(line);

                    msgid = null;
                    msgstr = null;
                }
                else if (line.startsWith("msgstr \""))
                {
                    msgstr = everythingInsideTheOutermostQuotes(line);
                }
                else if (line.startsWith("msgstr["))
                {
                    // Each msgstr[i] line first pushes the previous form, so forms are added in
                    // index order and the last one is added at commit.
                    if (msgstr != null)
                    {
                        entry.translations.add(msgstr);
                    }
                    msgstr = everythingInsideTheOutermostQuotes(line);
                }
                else if (line.startsWith("\""))
                {
                    // Continuation lines extend msgstr if one has started, otherwise msgid.
                    if (msgstr != null)
                    {
                        msgstr += everythingInsideTheOutermostQuotes(line);
                    }
                    else if (msgid != null)
                    {
                        msgid += everythingInsideTheOutermostQuotes(line);
                    }
                    else
                    {
                        LoggingHelper.e(TAG, "malformed PO file on line: " + line);
                    }

                }

            }

            // handle the last message
            if (msgstr != null)
            {
                // Commits the final message, which has no following msgid or comment line to
                // trigger the commit.
                entry.translations.add(msgstr);
                dict.put(msgid, entry);
            }

            bufferedReader.close();
            is.close();

        }
        catch (IOException e)
        {
            System.out.println(e.toString());
        }
    }

    public void Parse(File f)
    {
        try
        {
            InputStream is = new FileInputStream(f);
            this.Parse(is);
        }
        catch (FileNotFoundException e)
        {
            System.out.println(e.toString());
        }
        catch (IOException e)
        {
            System.out.println(e.toString());
        }
    }

    private String lang;
    private int version;
    private static String TAG = "wwPO";
}
