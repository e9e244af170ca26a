/*
 * Reads a text file of space-separated tokens line by line, drops the first token of each line,
 * and passes each remaining token to UrlVerifier. Each URL it accepts goes into the duplicates
 * table along with the zero-based index of its source line, so URLs from the same line share one
 * block number. Inserts are queued on one prepared statement and executed and committed every 5000
 * rows. After the file ends, any rows still queued are flushed. Any exception is printed and ends
 * the run.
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

public class Duplicates
{
  private String linkloc = "P:\\gov2-extras\\duplicates";

  public static void main(String[] argument) throws Exception
  {
    (new Duplicates()).work();
  }

  public void work()
  {
    int batch = 0;
    UrlVerifier verifier;
    OracleConnection c;
    OracleDriver oracleDriver;
    PreparedStatement pstmt;
    LinkItem link;

    try
    {
      verifier = new UrlVerifier();
      oracleDriver = new OracleDriver();
      DriverManager.registerDriver(oracleDriver);
      c = (OracleConnection)DriverManager.getConnection("jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=ORACLE10)(server = dedicated)))", "tb2", "<password>");
      pstmt = c.prepareStatement("insert into duplicates (url, block) values (?,?)");
      String line;
      BufferedReader f = new BufferedReader(new FileReader(linkloc));
      int counter = 0;
      StringTokenizer st;
      line = new String();
      while ((line = f.readLine()) != null)
      {
        st = new StringTokenizer(line, " ");
        // skip the first token of each line; a blank line is an empty block
        if (st.hasMoreTokens()) st.nextToken();
        while (st.hasMoreElements())
        {
          link = verifier.verifyURL(st.nextToken());
          // check if URL is not null
          if (link == null) continue;
          pstmt.setString(1, link.url.toString());
          // counter still advances on lines that yield no URL, so block numbers match file line
          // positions.
          pstmt.setInt(2, counter);
          pstmt.addBatch();
          batch++;
          // batch counts queued rows across the whole file, not per line, so flushes happen at
          // 5000, 10000 and so on.
          if (batch % 5000 == 0)
          {
            pstmt.executeBatch();
            c.commit();
            System.out.println(new StringBuffer(String.valueOf(batch)).append(" duplicates").toString());
          }
        }
        counter++;
      }
      // Sends the rows queued since the last multiple of 5000, which may be zero rows.
      pstmt.executeBatch();
      pstmt.close();
      c.commit();
      c.close();
      f.close();
    } 
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
