/*
 * Holds one parsed message's translations, in plural-form order, and its comment lines.
 */
package com.w2.libraries.chrome.localization;

import java.util.List;
import java.util.Vector;

public class wwPOEntry
{
    public List<String> translations = new Vector<>();
    public List<String> comments = new Vector<>();
}
