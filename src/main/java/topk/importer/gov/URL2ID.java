/*
 * Loads a mapping from URLs to numeric document ids into the URL2ID table. Each line of the input
 * file is split on spaces. Its first token is checked and normalised by UrlVerifier, and its
 * second is packed into a long by parseID. The pair is added to a JDBC batch that is sent and
 * committed every 1000 rows and once more at the end. Any exception ends the import after its
 * trace is printed.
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

public class URL2ID {
	private String linkloc = "P:\\gov2-extras\\url2id";
	
	public static void main(String[] argument) throws Exception {
		URL2ID importer = new URL2ID();

		importer.work();
	}

	public void work() {
	    int batch=0;
		try {
	    UrlVerifier verifier = new UrlVerifier();
		OracleDriver oracleDriver=new OracleDriver();
		DriverManager.registerDriver(oracleDriver);
		Connection conn=(OracleConnection)DriverManager.getConnection(
		        "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=ORACLE10)(server = dedicated)))", "tb2", "PASSWORD");
		PreparedStatement pstmt = conn.prepareStatement("insert into URL2ID ( sourceID, source ) values (?,?)");
			BufferedReader reader = new BufferedReader(new FileReader(linkloc));
			String line = new String();
			while((line = reader.readLine())!=null){
			    // each line: URL followed by the document id
			    StringTokenizer st = new StringTokenizer(line, " ");
			    if (!st.hasMoreTokens())
			        continue;
			    // A line with just one space-separated token throws NoSuchElementException,
			    // which ends the whole import.
			    LinkItem link = verifier.verifyURL(st.nextToken());
			    if(link == null)
			        continue;
			    String src = link.url.toString();
			    long ID = parseID(st.nextToken());
			    pstmt.setLong(1, ID);
			    pstmt.setString(2, (src.length() <= 1000 ? src : src.substring(0, 1000)));
			    pstmt.addBatch();
			    batch++;
			    // batch counts only rows actually added, so lines with rejected URLs do not
			    // advance it; commits happen after rows 1000, 2000 and so on.
			    if (batch%1000==0) {
			        pstmt.executeBatch();
			        conn.commit();
					System.out.println(batch+" URL2ID");
			    }
			}
			// Sends the rows left after the last full thousand, for example 500 of 2500 rows.
			pstmt.executeBatch();
		    pstmt.close();
			conn.commit();
			conn.close();
			reader.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public Long parseIDObj(String str){
	    StringTokenizer st = new StringTokenizer(str, " -GX");
	    long dir = Long.parseLong(st.nextToken());
	    long fil = Long.parseLong(st.nextToken());
	    long doc = Long.parseLong(st.nextToken());
	    // Packs three numbers into one long: for "1-2-3", dir 1, fil 2 and doc 3 give 2^40 +
	    // 2*2^32 + 3 = 1108101562371. The parts stay apart only while doc is below 2^32 and fil is
	    // below 256.
	    long id = (dir << 40) + (fil << 32) + doc;
	    return new Long(id);
	}

	public long parseID(String str){
	    // Same packing as parseIDObj, but spaces do not split here; the letters G and X act as
	    // separators, so any of them before the first number are skipped.
	    StringTokenizer st = new StringTokenizer(str, "-GX");
	    long dir = Long.parseLong(st.nextToken());
	    long fil = Long.parseLong(st.nextToken());
	    long doc = Long.parseLong(st.nextToken());
	    long id = (dir << 40) + (fil << 32) + doc;
	    return id;
	}
	
}
