package topk.importer.gov;

import java.util.Hashtable;

/**
 * String tools of the importers and track runners: literal replacement and the table of HTML
 * entity names.
 */
public class StringHelper {

    /**
     * The HTML entity names that stand in web and news text, mapped to the character each stands
     * for, e.g. "nbsp" to "\u00a0". The importers look every token up here so that the name left
     * over from an entity such as "&amp;nbsp;" is not indexed as a term.
     */
    public static Hashtable htmlEntities = new Hashtable();

    static {
        // Each name pairs with the character at the same index of chars, so both must keep the
        // same length and order.
        String[] names = { "nbsp", "amp", "lt", "gt", "quot", "apos", "copy", "reg", "shy",
            "middot", "laquo", "raquo", "ndash", "mdash", "lsquo", "rsquo", "ldquo", "rdquo",
            "bull", "hellip" };
        String chars = "\u00a0&<>\"'\u00a9\u00ae\u00ad\u00b7\u00ab\u00bb\u2013\u2014\u2018\u2019"
            + "\u201c\u201d\u2022\u2026";
        for (int i = 0; i < names.length; i++) {
            // Keys are the bare names, without the ampersand and semicolon.
            htmlEntities.put(names[i], String.valueOf(chars.charAt(i)));
        }
    }

    /**
     * Replaces every occurrence of from in text by to, literally (no patterns): replace("U.S.
     * law", "U.S.", "United States") gives "United States law".
     */
    public static String replace(String text, String from, String to) {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        // Searching resumes after the replaced text, so a to that contains from is not replaced
        // again.
        while ((found = text.indexOf(from, start)) >= 0) {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        // Appends the tail after the last match, or the whole text when there is no match.
        return result.append(text.substring(start)).toString();
    }
}
