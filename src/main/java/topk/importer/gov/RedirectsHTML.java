/*
 * Imports HTML redirects from a space-separated text file into the redirect_html table. Each line
 * gives a document id, which parseID packs into a long, and then a source and a target URL, each
 * passed through UrlVerifier. URLs are cut to 1000 characters, rows are batched and committed
 * every 5000, and the rest is sent and committed after the file ends.
 */
package topk.importer.gov;

import java.io.BufferedReader;
import java.io.FileReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.StringTokenizer;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

public class RedirectsHTML
{
    private String linkloc = "P:\\gov2-extras\\redirect_html";
    
    public static void main(String[] argument) throws Exception
    {
       new RedirectsHTML().work();
    }

    public void work()
    {

	int batch = 0;

	try
	{

	UrlVerifier verifier = new UrlVerifier();

        OracleDriver oracleDriver = new OracleDriver();
        DriverManager.registerDriver(oracleDriver);
        Connection c = (OracleConnection) 
              DriverManager.getConnection(
		    "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db.example)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=ORACLE10)(server = dedicated)))", "tb2","PASSWORD");


		PreparedStatement pstmt = c.prepareStatement("insert into redirect_html (sourceID, source, target) values (?,?,?)");

		BufferedReader f = new BufferedReader(new FileReader(linkloc));

		String line = new String();

		

		while ((line = f.readLine()) != null)
		{
		    StringTokenizer st = new StringTokenizer(line," ");
		    if (!st.hasMoreTokens()) continue;
		    // A line is read as id, source URL and target URL; if verifyURL returns null for
		    // either URL the line is skipped without an insert.
		    long ID = parseID(st.nextToken());

		    LinkItem link = verifier.verifyURL(st.nextToken());
		    if (link == null) continue;
		    String src = link.url.toString(); 

		    link = verifier.verifyURL(st.nextToken());
		    if (link == null) continue;
		    String trg = link.url.toString(); 

		    // cut urls
		    if (src.length() > 1000) src = src.substring(0,1000);
		    if (trg.length() > 1000) trg = trg.substring(0,1000);

		    pstmt.setLong(1,ID);
		    pstmt.setString(2,src);
		    pstmt.setString(3,trg);
		    pstmt.addBatch();

		    batch++;
		    // Every 5000 rows the batch is sent and committed, so a later failure loses only the
		    // rows added since the last multiple of 5000.
		    if (batch%5000 == 0) 
		    {
		        pstmt.executeBatch();
			c.commit();
			System.out.println(batch + " redirects_HTML");
		    }
		}

		pstmt.executeBatch();
		pstmt.close();
		c.commit();
		c.close();
		f.close();
	}

	catch (Exception e)
	{
 	    // A bad line, for example one with only one or two tokens, ends the whole run; everything
 	    // already committed stays.
 	    e.printStackTrace();
	}
    }

    public Long parseIDObj(String str)
    {
    	// Same packing as parseID below, returned as a boxed Long.
    	long dir, fil, doc, id;
    	StringTokenizer st = new StringTokenizer(str,"-GX");
	dir = Long.parseLong(st.nextToken());
	fil = Long.parseLong(st.nextToken());
	doc = Long.parseLong(st.nextToken());
    	id = (dir<<40) + (fil<<32) + doc;
	return new Long(id);
    }

    public long parseID(String str)
    {
    	long dir, fil, doc, id;
    	// Splits on any of '-', 'G' and 'X' and packs three numbers: for "GX012-34-5678", dir 12,
    	// fil 34 and doc 5678 give (12<<40) + (34<<32) + 5678 = 13340168427054. The parts stay
    	// apart only while fil < 256 and doc < 2^32.
    	StringTokenizer st = new StringTokenizer(str,"-GX");
	dir = Long.parseLong(st.nextToken());
	fil = Long.parseLong(st.nextToken());
	doc = Long.parseLong(st.nextToken());
    	id = (dir<<40) + (fil<<32) + doc;
	return id;
    }

}
