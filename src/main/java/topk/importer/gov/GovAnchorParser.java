/*
 * For each link with an id, stems its annotation text, counts each distinct stem, and inserts the
 * id, stem, raw count and count divided by the anchor's total stem count into anchor_Features.
 * Inserts are queued on one prepared statement and executed and committed whenever the running
 * counter hits a multiple of 1000. A final execute and commit flushes the rest. Any exception is
 * printed and ends the run.
 */
package topk.importer.gov;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;

import oracle.jdbc.driver.OracleConnection;
import oracle.jdbc.driver.OracleDriver;

import org.mpisb.dbs.util.StemmerDriver;

public class GovAnchorParser {
    public void work() {
        long id;
        double N;
        int batch;
        String anchor;
        String[] anchorStems;
        Iterator i;
        HashMap anchorFeatures;
        StemmerDriver stemmer;
        // Starts at 1 and also grows for skipped long terms, so flush points do not line up
        // exactly with queued row counts.
        batch = 1;
        try {
            // register driver
            DriverManager.registerDriver(new OracleDriver());
            // create oracle connection
            OracleConnection c = (OracleConnection) DriverManager.getConnection(
                    "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=db-host.example)(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=ORACLE92.db-host.example)(server = dedicated)))"
                    ,"gov","<password>");

            Statement stmt = c.createStatement();
            PreparedStatement pstmt1 = c.prepareStatement
                    ("insert into anchor_Features (id, term, tf, rtf) values (?,?,?,?)");
            stemmer = new URLStemmer("english", "org/mpisb/dbs/util/url_stopwords.txt");
            ResultSet rset = stmt.executeQuery("select linkid, annotation from links where linkid is not null");
            while (rset.next()) {
                id = rset.getLong(1);
                anchor = rset.getString(2);
                // Skips annotations that are SQL NULL or the literal text "null".
                if (anchor == null || anchor.equals("null"))
                    continue;

                anchorStems = stemmer.stem(anchor);

                anchorFeatures = new HashMap();

                Double d;
                // Counts repeated stems: stems [a, b, a] give a=2.0 and b=1.0.
                for (int j = 0; j < anchorStems.length; j++) {
                    double tf = 1;
                    d = (Double) anchorFeatures.get(anchorStems[j]);
                    if (d != null)
                        tf += d;
                    anchorFeatures.put(anchorStems[j], new Double(tf));
                }

                // N ends up as the total number of stems, so [a, b, a] gives N=3 and an rtf of 2/3
                // for a.
                N = 0;
                i = anchorFeatures.values().iterator();
                while (i.hasNext()) {
                    N += ((Double) i.next());
                }
                i = anchorFeatures.keySet().iterator();
                while (i.hasNext()) {
                    String term = (String) i.next();
                    // Stems over 100 characters are not inserted but still count in N, so the rtf
                    // values stored for that anchor then sum to less than 1.
                    if (term.length() > 100) {
                        batch++;
                        continue;
                    }
                    double tf = ((Double) anchorFeatures.get(term));
                    pstmt1.setLong(1, id);
                    pstmt1.setString(2, term);
                    pstmt1.setDouble(3, tf);
                    pstmt1.setDouble(4, tf / N);
                    pstmt1.addBatch();
                    // The check runs before the increment, so the row queued while batch equals
                    // 1000 is the last one before the first flush.
                    if (batch % 1000 == 0) {
                        pstmt1.executeBatch();
                        c.commit();
                        System.out.println(new StringBuffer(String.valueOf(batch)).append(" anchor terms").toString());
                    }
                    batch++;
                }
            } // end feature extraction

            pstmt1.executeBatch();
            rset.close();
            stmt.close();
            pstmt1.close();
            c.commit();
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        GovAnchorParser parser;
        parser = new GovAnchorParser();
        parser.work();
    }

    /**
     * Adds only a constructor that hands the language and stopword resource path to StemmerDriver.
     */
    static class URLStemmer extends StemmerDriver {
        public URLStemmer(String language, String stopwordsFile) {
            super(language, stopwordsFile);
        }
    }

}
