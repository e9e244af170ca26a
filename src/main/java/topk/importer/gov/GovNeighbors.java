/*
 * Reads a gzip link list with one source and one target document per line, each given as three
 * numbers. It packs each document into one long id and counts incoming links per target and
 * outgoing links per source in two maps. It then writes one "id incoming outgoing" line for every
 * id seen on either side. Both input and output paths are fixed fields.
 */
package topk.importer.gov;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

public class GovNeighbors {

    /**
     * A 1 MiB buffer, used for both the gzip stream and the reader.
     */
    int bufSize = 1048576;
    String file2read = "D:\\GOV_data\\8\\links_id.gz";
    String file2save = "D:\\GOV_data\\8\\neighbors.dat";

    public static void main(String[] x) {
        try {
            (new GovNeighbors()).go();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void go() throws Exception {

        File file = new File(file2read);
        BufferedReader buf =
                new BufferedReader(
                        new InputStreamReader(
                                new GZIPInputStream(
                                        new FileInputStream(file),
                                        bufSize)),
                        bufSize);

        String line = buf.readLine();
        int i = 0;

        HashMap numVor = new HashMap();
        HashMap numNach = new HashMap();
        myInteger mi = null;
        Long id1_obj = null;
        Long id2_obj = null;
        StringTokenizer tok;

        while (line != null) {
            // Any run of spaces, '-' or 'G' characters separates tokens, so the six numbers can be
            // joined by any of them.
            tok = new StringTokenizer(line, " -G");
            // A line with fewer than six numeric tokens throws and ends go() before anything is
            // written.
            long dir1 = Long.parseLong(tok.nextToken());
            long file1 = Long.parseLong(tok.nextToken());
            long doc1 = Long.parseLong(tok.nextToken());
            // doc occupies the low 32 bits, file starts at bit 32, and dir starts at bit 40. For
            // example, dir 1, file 2, doc 3 gives 1108101562371. Ids stay distinct only while file
            // is below 256 and doc fits in 32 bits.
            long id1 = (dir1 << 40) + (file1 << 32) + doc1;
            id1_obj = new Long(id1);
            long dir2 = Long.parseLong(tok.nextToken());
            long file2 = Long.parseLong(tok.nextToken());
            long doc2 = Long.parseLong(tok.nextToken());
            long id2 = (dir2 << 40) + (file2 << 32) + doc2;
            id2_obj = new Long(id2);

            // incoming links
            mi = (myInteger) numVor.get(id2_obj);
            if (mi != null) {
                mi.increase();
            } else {
                // The first link seen for a target starts its counter at 1.
                numVor.put(id2_obj, new myInteger(1));
            }
            // outgoing links
            mi = (myInteger) numNach.get(id1_obj);
            if (mi != null) {
                mi.increase();
            } else {
                numNach.put(id1_obj, new myInteger(1));
            }

            line = buf.readLine();
            mi = null;
            tok = null;
            id1_obj = null;
            id2_obj = null;
            i++;
        } // end while
        buf.close();
        System.out.println("Lines: " + i);

        File numFile = null;
        FileWriter writer = null;
        Iterator it = null;
        numFile = new File(file2save);
        writer = new FileWriter(numFile);
        HashSet hs = new HashSet();
        // The union includes documents that only receive links or only give them, and the missing
        // count is written as 0.
        hs.addAll(numVor.keySet());
        hs.addAll(numNach.keySet());
        it = hs.iterator();

        while (it.hasNext()) {
            long key = 0;
            int vor = 0;
            int nach = 0;
            Long keyObj = (Long) it.next();
            key = keyObj.longValue();
            myInteger tmp = null;
            tmp = (myInteger) numVor.get(keyObj);
            if (tmp != null) {
                vor = tmp.intValue();
            }
            tmp = (myInteger) numNach.get(keyObj);
            if (tmp != null) {
                nach = tmp.intValue();
            }
            tmp = null;
            // The packed id is written as a decimal number, not split back into dir, file and doc.
            writer.write(key + " " + vor + " " + nach + "\n");

        }
        writer.flush();
        writer.close();
        writer = null;
        numFile = null;
        it = null;
    }


}
