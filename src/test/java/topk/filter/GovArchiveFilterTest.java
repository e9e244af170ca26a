package topk.filter;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * GovArchiveFilter cutting a document out of a TREC web .gz file at the offset in its id.
 */
public class GovArchiveFilterTest {

	/** A .gz file whose text has the document "page" at the given offset, after another one. */
	static void archive(String name, int offset, String page) throws Exception {
		// A document before the target means the filter has to seek to the offset, not take the
		// first document.
		StringBuffer b = new StringBuffer("<DOC>\n<DOCHDR>\nhttp://before.gov/\n</DOCHDR>\nbefore\n</DOC>\n");
		// Space padding makes the target <DOC> start exactly at the offset, since the first
		// document is shorter than that.
		while (b.length() < offset)
			b.append(' ');
		b.append("<DOC>\n<DOCHDR>\nhttp://x.gov/\n</DOCHDR>\n" + page + "\n</DOC>\n<DOC>next</DOC>\n");
		OutputStream out = new GZIPOutputStream(new FileOutputStream(name));
		out.write(b.toString().getBytes("US-ASCII"));
		out.close();
	}

	@Test
	public void mainPrintsTheDocumentAtItsOffset() throws Exception {
		// main without arguments fetches the document at offset 281146 of this file, so the
		// archive is built there.
		archive("O:\\GOV_data\\G26\\38.gz", 281146, "<html>Park maps</html>");
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			GovArchiveFilter.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// The output is the file and offset, a blank line, then the body without its header. The
		// following <DOC> is left out.
		assertEquals("O:\\GOV_data\\G26\\38.gz  281146\n\n<html>Park maps</html>\n\n", b.toString());
	}

	@Test
	public void gov2IdsReadTheTerabyteCorpus() throws Exception {
		archive("P:\\gov2-corpus\\GX222\\02.gz", 140, "<p>Tax</p>");
		// The id names the GX222 directory, file 02 and offset 140. The header is stripped from
		// the result.
		assertEquals("\n<p>Tax</p>\n", GovArchiveFilter.filter("GX222-02-0000140"));
	}
}
