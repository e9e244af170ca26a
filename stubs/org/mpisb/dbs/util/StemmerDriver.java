/*
 * Stand-in for org.mpisb.dbs.util.StemmerDriver, the institute's stemmer library, which is served
 * nowhere. It hands on to the Snowball stemmers of lucene-snowball (net.sf.snowball.ext.*Stemmer)
 * and reads its stopword lists as class-path resources.
 */
package org.mpisb.dbs.util;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import net.sf.snowball.SnowballProgram;

/**
 * Splits text into lowercase words, drops the words of a stopword list and stems the rest with
 * the Snowball stemmer of a language. stem and dontStem drop the same words, so their arrays are
 * aligned index by index.
 */
public class StemmerDriver {

    /** Stopword lists already read, by resource name. */
    private static Hashtable stopwordLists = new Hashtable();

    private HashSet stopwords;
    private SnowballProgram stemmer;
    private Method stemMethod;

    /**
     * English stemmer with the default stopword list org/mpisb/dbs/util/stopwords.txt.
     */
    public StemmerDriver() {
        this("english", "org/mpisb/dbs/util/stopwords.txt");
    }

    /**
     * Stemmer of the given Snowball language (e.g. "english") with the stopwords of the given
     * class-path resource, words separated by white space or punctuation.
     */
    public StemmerDriver(String language, String stopwordsFile) {
        try {
            Class stemClass = Class.forName("net.sf.snowball.ext."
                    + Character.toUpperCase(language.charAt(0))
                    + language.substring(1).toLowerCase() + "Stemmer");
            stemmer = (SnowballProgram) stemClass.newInstance();
            stemMethod = stemClass.getMethod("stem", new Class[0]);
            stopwords = readStopwords(stopwordsFile);
        } catch (Exception e) {
            throw new IllegalArgumentException("no stemmer for " + language + " with "
                    + stopwordsFile + ": " + e);
        }
    }

    /**
     * The stems of the words of text that are not stopwords, in text order.
     */
    public synchronized String[] stem(String text) {
        String[] words = dontStem(text);
        for (int i = 0; i < words.length; i++) {
            stemmer.setCurrent(words[i]);
            try {
                stemMethod.invoke(stemmer, new Object[0]);
            } catch (Exception e) {
                throw new RuntimeException(e.toString());
            }
            words[i] = stemmer.getCurrent();
        }
        return words;
    }

    /**
     * The words of text that are not stopwords, lowercased but not stemmed. A word is a run of
     * letters and digits; apostrophes inside it are dropped ("women's" gives "womens").
     */
    public String[] dontStem(String text) {
        Vector words = new Vector();
        StringBuffer word = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char ch = (i < text.length()) ? text.charAt(i) : ' ';
            if (Character.isLetterOrDigit(ch)) {
                word.append(Character.toLowerCase(ch));
            } else if (ch != '\'' || word.length() == 0) {
                if (word.length() > 0 && !stopwords.contains(word.toString())) {
                    words.add(word.toString());
                }
                word = new StringBuffer();
            }
        }
        String[] result = new String[words.size()];
        words.copyInto(result);
        return result;
    }

    private static synchronized HashSet readStopwords(String stopwordsFile) throws Exception {
        HashSet set = (HashSet) stopwordLists.get(stopwordsFile);
        if (set != null) return set;
        InputStream in = StemmerDriver.class.getClassLoader().getResourceAsStream(stopwordsFile);
        if (in == null) throw new Exception("stopword list not found");
        set = new HashSet();
        BufferedReader buf = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        String line;
        while ((line = buf.readLine()) != null) {
            StringTokenizer tok = new StringTokenizer(line, " \t,;");
            while (tok.hasMoreTokens()) set.add(tok.nextToken().toLowerCase());
        }
        buf.close();
        stopwordLists.put(stopwordsFile, set);
        return set;
    }
}
