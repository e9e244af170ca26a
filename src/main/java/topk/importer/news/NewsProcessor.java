/*
 * Worker thread: each instance pulls file paths from the importer's shared iterator and runs a
 * small character-level SGML state machine over each file. Text inside docno becomes the article
 * ID, while other text is split on separator characters into tokens that are filtered, stemmed and
 * counted into the current NewsArticle. At </doc> the article goes to this worker's own NewsStore,
 * and after each file the store commits. The document counter and the stop-word sets are static
 * and shared by all workers.
 */
package topk.importer.news;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

import net.sf.snowball.SnowballProgram;

import oracle.jdbc.driver.OracleStatement;

import topk.importer.gov.StringHelper;

/**
 * Worker thread that parses SGML news files, tokenizes and stems
 * their text and hands the articles to a NewsStore.
 */
 
public class NewsProcessor extends Thread
{
  /**
   * Document count shared by all workers; it is updated under the class lock.
   */
  static int dc = 0;
  /**
   * Maps a lowercase tag to a weight: text after a listed tag adds that weight per token and
   * records the tag, any other tag resets both.
   */
  static Hashtable tagClasses = new Hashtable();
  /**
   * Separator characters, used both to end tokens in run and to split lines of the stop-word
   * files.
   */
  static String ws = " \t\n\r\f\"\'\u00b4`.,?!:;+*-=<>|/\\_()[]{}&%$\u00a7~^#@";
  /**
   * Character objects built from ws, so run can test each character with one set lookup.
   */
  static HashSet whiteSpaceChars = new HashSet();
  static
  {
    for ( int i = 0; i < ws.length(); i++ )
    {
      whiteSpaceChars.add(new Character(ws.charAt(i)));
    }
  }
  /**
   * Loaded by the first constructor that finds it null and then shared by all workers.
   */
  public static HashSet stopwords;
  public static HashSet url_stopwords;
  public static HashMap idfvalues;
  private NewsImporter parent;
  private NewsStore storer;
  private Class stemClass;
  private SnowballProgram stemmer;
  private Method stemMethod;
  /**
   * Token position within the current article, reset at each <doc> and pre-incremented, so the
   * first kept token gets position 1.
   */
  int position = 0;

	/**
	 * Each worker gets its own store, and with it its own connection. It also gets its own stemmer
	 * instance, because a SnowballProgram keeps the word being stemmed as internal state. The
	 * no-argument stem method is looked up once here.
	 */
	public NewsProcessor(NewsImporter parent) throws Exception
	{
		this.parent = parent;
    storer = new NewsStore();
    stemClass = Class.forName("net.sf.snowball.ext.EnglishStemmer");
    stemmer = (SnowballProgram) stemClass.newInstance();
    stemMethod = stemClass.getMethod("stem",new Class[0]);

    if (stopwords == null)
    {
      stopwords = importStopwords("org/mpisb/dbs/util/stopwords.txt");
    }
    if (url_stopwords == null)
    {
      url_stopwords = importStopwords("org/mpisb/dbs/util/url_stopwords.txt");
    }
	}

  public void run()
  {
      NumberFormat nf = NumberFormat.getInstance(Locale.US);
      nf.setMaximumFractionDigits(2);
      // Reused for every file this worker reads; it grows as needed and is never shrunk.
      char chars[] = new char[SessionBuffer.bufferedReadSize];

      try
      {
        // All workers share the parent's iterator, so hasNext and next are taken under its lock.
        for (;;)
        {
          String target;
          synchronized (parent.iterator)
          {
            if (!parent.iterator.hasNext()) break;
            target = (String) parent.iterator.next();
          }
          long starttime = new Date().getTime();
          // Snapshot of the global count, so the log line can report how many documents all
          // workers finished while this file ran.
          int dcc = dc;
          int c = 0;
          InputStream inputStream = null;

          // A path ending in z or Z is first run through the external uncompr command. This thread
          // blocks until the command finishes, then continues with the path minus its final
          // character.
          if ( target.toLowerCase().endsWith("z") )
          {
            Process prozess = Runtime.getRuntime().exec(new String[] { "uncompr", target });

            prozess.waitFor();
            prozess.exitValue();
            prozess.getInputStream().close();
            prozess.getOutputStream().close();
            prozess.getErrorStream().close();
            target = target.substring(0,target.length()-1);
          }

          inputStream = new BufferedInputStream( new FileInputStream( target ), SessionBuffer.bufferedReadSize );

          // Reads the whole file, doubling chars whenever it is full.
          int size = 0;
          // The finally block closes the underlying stream even when a read fails.
          try
          {
            BufferedReader reader = new BufferedReader( new InputStreamReader( inputStream ) );
            int n;
            // Each read fills from size to the end of the buffer, which doubles once full. For
            // example, a 12M-char file with the 5M buffer grows it to 10M and then 20M, ending
            // with size 12M.
            while ((n = reader.read(chars,size,chars.length-size)) != -1)
            {
              size += n;
              if (size == chars.length) chars = Arrays.copyOf(chars, 2*size);
            }
          }
          finally
          {
            inputStream.close();
          }

          StringBuffer tag = new StringBuffer();
          StringBuffer text = new StringBuffer();

          NewsArticle task = null;
          boolean isText = true;
          boolean isTag = false;
          boolean isDocNr = false;

          String filterTag = null;
          String parentTag = null;
          Double d = null;
          double tf = 1d;

          // Three flags drive the scan: isTag collects a tag name, isText collects a token, and
          // isDocNr keeps separators inside the document number.
          for (int i = 0; i < size; i++)
          {
            if (!isTag && chars[i] == '<' )
            { // check sgml tags
              isTag = true; isText = false;
              // Inside docno the text is not flushed, so the whole ID, spaces included, reaches
              // </docno>.
              if (!isDocNr)
              {
                processText(task, text.toString(), parentTag, tf);
                text = new StringBuffer();
              }
            }
            else if (chars[i] == '>'&& isTag)
            { // end of tag
              // The tag buffer holds the lowercased name plus any attributes, so "<DOC>" matches
              // "doc" but "<doc id=1>" does not.
              String sTag = tag.toString();
              if (sTag.equals("doc"))
              { // start: <doc>
                task = new NewsArticle();
                task.filename = target;
                isDocNr = false;
                filterTag = null;
                parentTag = sTag;
                position = 0;
                tf = 1d;
                // dc is shared across workers, so the increment takes the class lock.
                synchronized (NewsProcessor.class) { dc++; }
                c++;
              }
              else if (sTag.equals("/doc"))
              { // end: </doc>
                // Only an SQLException replaces the store and is rethrown, which ends this worker;
                // other store errors are printed.
                try
                {
                    storer.store(task);
                }
                catch (Exception e)
                {
                  if ( e instanceof SQLException )
                  {
                    storer.close();
                    storer = new NewsStore();
                    throw e;
                  }
                  e.printStackTrace();
                }
                task = null;
              }
              else if (sTag.equals("docno"))
              { // start system information: <docno>
                isDocNr = true;
              }
              else if (sTag.equals("/docno"))
              { // end system information: </docno>
                // The text buffer still holds everything since <docno>, because tokenizing was
                // suspended.
                processSysInfo(task, text.toString());
                isDocNr = false;
              }
              else if (filterTag == null && (filterTag = openFilter(sTag)) != null && !sTag.endsWith("/>"))
              { // start content (link or filter tag)
                isText = false;
              }
              else if (filterTag != null && sTag.startsWith("/"+filterTag))
              { // end content (link or filter tag)
                filterTag = null;
              }

              // Runs after every tag, closing ones included, so a weight applies only to text up
              // to the next tag.
              d = (Double) tagClasses.get(sTag);
              if (d == null)
              {
                parentTag = null;
                tf = 1d;
              }
              else
              {
                parentTag = sTag;
                tf = d.doubleValue();
              }

              // The text buffer is reset after each tag outside a filter, so the tag name never
              // leaks into a token.
              if (filterTag == null)
              {
                isText = true; text = new StringBuffer();
              }
              tag = new StringBuffer();
              isTag = false;
            }
            else if (isTag)
            { // read tags and attributes
              // Characters inside a tag, '<' included, are lowercased into the tag buffer.
              tag.append(Character.toLowerCase(chars[i]));
            }
            else if (isText)
            { // concatenate text to tokens
              if ((!isDocNr) && whiteSpaceChars.contains(new Character(chars[i])))
              { // tokenize on blanks
                processText(task, text.toString(), parentTag, tf);
                text = new StringBuffer();
              }
              else
              { // if not blank, continue
                text.append(Character.toLowerCase(chars[i]));
              }
            }
          }

          // Commits once per file, so a later rollback undoes at most the uncommitted rows of this
          // connection.
          storer.commit();
          // Seconds elapsed. The kb/sec figure multiplies this file's rate by the thread limit,
          // e.g. 2097152 chars in 4 s gives 2048/4*4 = 2048.
          double time = (new Date().getTime() - starttime) / 1000d;
          System.out.println(target + " " + time + "s, " + c + " / " + dc + " docs, " + nf.format(c/time) + 
              " / " + nf.format((dc - dcc)/time) + " docs/sec, " +
              nf.format(SessionBuffer.maxStorageThreads * ((size/1024/time))) + " kb/sec.");
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      synchronized( parent.threads )
      {
        parent.threads.remove(this);
      }
  }

  /**
   * E.g. " abc-1 " becomes "ABC-1".
   */
  private void processSysInfo(NewsArticle task, String ID) throws Exception
  {
    task.newsID = ID.trim().toUpperCase();
  }

  /**
   * Drops empty tokens, tokens over maxTermLength, stop words and HTML entity names. The stem then
   * gets the tag's weight added to its FeatureItem, or a new one with that weight. Each kept token
   * is also appended as a TextItem with its stem, original form, position and tag. For example,
   * two occurrences of a word at weight 1 give tf 2 and two TextItems.
   */
  private void processText(NewsArticle task, String token, String tag, double tf)
  {
		if (token == null || token.length() == 0 || token.length() > SessionBuffer.maxTermLength ) return;

    if (stopwords.contains(token) || StringHelper.htmlEntities.get(token) != null) return;

    stemmer.setCurrent(token);
    
    try
    {
      // A failed stem call is printed and processing continues with the stemmer's current string.
      stemMethod.invoke(stemmer,new Object[0]);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    String term = stemmer.getCurrent();

    if (term == null || term.length() == 0) return;

    FeatureItem item = (FeatureItem) task.features.get(term);
    if (item != null)
    {
      item.tf += tf;
    }
    else
    {
      task.features.put(term, new FeatureItem(term,tf));
    }
    task.terms.add(new TextItem(term, token, ++position, tag));
  }

  private void classify(NewsArticle task) throws Exception
  {
  }

  /**
   * Returns the first entry the lowercased tag starts with, so earlier entries win when one is a
   * prefix of another.
   */
  public String openFilter(String s)
  {
    s = s.toLowerCase();
    for (int i = 0; i < openingTags.length; i++)
    {
      if (s.startsWith(openingTags[i]))
      {
        return openingTags[i];
      }
    }
    return null;
  }

  String openingTags[] = new String[] {
  };

  /**
   * Reads the classpath resource line by line, splits each line on the ws separators and stores
   * the lowercase tokens.
   */
  private static HashSet importStopwords(String stopwordFile) throws Exception
  {
    BufferedReader buf = new BufferedReader( new InputStreamReader( SessionBuffer.getInstance().getClass().getClassLoader().getResource(stopwordFile).openStream() ) );
    HashSet stopwords = new HashSet();
    String tmp;
    while ((tmp = buf.readLine()) != null)
    {
      StringTokenizer st = new StringTokenizer(tmp, ws);
      while (st.hasMoreTokens())
      {
        String token = st.nextToken().toLowerCase().trim();
        if (token != null && token.length() > 0)
        {
          stopwords.add(token);
        }
      }
    }
    buf.close();
    return stopwords;
  }
  
  private static HashMap importIDFValues() throws Exception
  {
    Connection conn = SessionBuffer.getInstance(false).getOracleConnection();
    Statement stmt = conn.createStatement();
    
    try
    {
      ((OracleStatement)stmt).setRowPrefetch(1000);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    ResultSet rset = stmt.executeQuery("select term, idf from topk.idfvalues where idf < 1");
    HashMap idfvalues = new HashMap();
    String term = null;
    Double idf = null;
    
    while (rset.next())
    {
      term = rset.getString(1);
      idf = new Double(rset.getDouble(2));
      idfvalues.put(term, idf);
    }
    
    rset.close();
    stmt.close();
    conn.close();
    return idfvalues;
  }
}
