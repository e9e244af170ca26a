/*
 * Imports HTTP redirects from a space-separated file into the redirect_http table, one row per
 * line with a response token and the source and target URLs. Lines for which UrlVerifier returns
 * null for either URL are skipped, and URLs are cut to 1000 characters. Inserts are sent and
 * committed every 5000 rows and once more at the end.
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

public class RedirectsHTTP
{
    private String linkloc = "P:\\gov2-extras\\redirect_http";
    
    public static void main(String[] argument) throws Exception
    {
       new RedirectsHTTP().work();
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

		PreparedStatement pstmt = c.prepareStatement("insert into redirect_http (response, source, target) values (?,?,?)");

		BufferedReader f = new BufferedReader(new FileReader(linkloc));

		String line = new String();

		while ((line = f.readLine()) != null)
		{
		    StringTokenizer st = new StringTokenizer(line," ");
		    if (!st.hasMoreTokens()) continue;
		    // The first token is kept as text and stored unchanged in the response column.
		    String response = st.nextToken();

		    LinkItem link = verifier.verifyURL(st.nextToken());
		    if (link == null) continue;
		    String src = link.url.toString();

		    link = verifier.verifyURL(st.nextToken());
		    if (link == null) continue;
		    String trg = link.url.toString();

		    // cut urls
		    if (src.length() > 1000) src = src.substring(0,1000);
		    if (trg.length() > 1000) trg = trg.substring(0,1000);

		    pstmt.setString(1,response);
		    pstmt.setString(2,src);
		    pstmt.setString(3,trg);
		    pstmt.addBatch();

		    batch++;
		    // Each multiple of 5000 sends and commits the batch; the remainder is sent after the
		    // loop.
		    if (batch%5000 == 0) 
		    {
		        pstmt.executeBatch();
			c.commit();
			System.out.println(batch + " redirects_HTTP");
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
 	    // Any failure, such as a line with fewer than three tokens, stops the import after
 	    // printing the trace; batches committed earlier stay.
 	    e.printStackTrace();
	}
    }

    public Long parseIDObj(String str)
    {
    	// Packs dir, fil and doc as (dir<<40) + (fil<<32) + doc, boxed here and as a primitive
    	// long in parseID below.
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
    	StringTokenizer st = new StringTokenizer(str,"-GX");
	dir = Long.parseLong(st.nextToken());
	fil = Long.parseLong(st.nextToken());
	doc = Long.parseLong(st.nextToken());
    	id = (dir<<40) + (fil<<32) + doc;
	return id;
    }

}
