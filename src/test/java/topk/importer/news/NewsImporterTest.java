/*
 * Runs NewsImporter over SGML files written into emptied working directories and checks the
 * filename column it fills for rows that already exist in the news documents table. finish joins
 * the importer's threads so that the assertions see completed writes. The last test runs the
 * importer without arguments in a second thread. answer finds the showing LoginDialog, fills its
 * text fields in component order and clicks a button by its label.
 */
package topk.importer.news;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

import topk.TestDatabase;
import topk.filter.NewsArchiveFilter;
import topk.importer.gov.LoginDialog;

/**
 * NewsImporter on SGML news files, plain and compressed (run with stubs/bin, the uncompr
 * stand-in, on the PATH), NewsArchiveFilter on what it wrote, and the login dialog (needs a
 * display).
 */
public class NewsImporterTest {

	/**
	 * Builds one SGML article; the blanks around the id in DOCNO are not part of the ids the tests
	 * look up.
	 */
	static String doc(String id, String text) {
		return "<DOC>\n<DOCNO> " + id + " </DOCNO>\n<TEXT>\n" + text + "\n</TEXT>\n</DOC>\n";
	}

	/** An empty directory of that name in the working directory. */
	static File dir(String name) {
		File d = new File(name).getAbsoluteFile();
		d.mkdirs();
		// Deletes the direct entries only; File.delete fails on a non-empty subdirectory, which
		// then stays.
		File[] f = d.listFiles();
		for (int i = 0; i < f.length; i++)
			f[i].delete();
		return d;
	}

	static void write(OutputStream out, String s) throws Exception {
		out.write(s.getBytes("UTF-8"));
		// Closing here also writes the gzip trailer when the stream is compressed.
		out.close();
	}

	/** Waits for the importer's workers. */
	static void finish(NewsImporter importer) throws Exception {
		// Copies the threads to an array before joining, so changes to the collection do not
		// disturb the loop; each join waits at most a minute.
		Object[] t = importer.threads.toArray();
		for (int i = 0; i < t.length; i++)
			((Thread) t[i]).join(60000);
	}

	static Object filename(Connection c, String id) throws Exception {
		return TestDatabase.value(c, "select filename from documents where id = ?", id);
	}

	@Test
	public void importsPlainAndCompressedFilesThenFilterReadsArticle() throws Exception {
		File d = dir("news");
		write(new FileOutputStream(new File(d, "fr940705.0")),
				doc("FR940705-0-00001", "Plain first.") + doc("FR940705-0-00002", "Plain second."));
		String second = doc("FR940706-1-00002", "Rules for the\nimport of fruit.");
		// The .0z file is gzip-compressed; the asserts below expect its rows to name the unpacked
		// fr940706.0.
		write(new GZIPOutputStream(new FileOutputStream(new File(d, "fr940706.0z"))),
				doc("FR940706-1-00001", "Compressed first.") + second);
		Connection c = TestDatabase.connect("news");
		TestDatabase.clear(c, "documents");
		String[] ids = { "FR940705-0-00001", "FR940706-1-00001", "FR940706-1-00002" };
		for (int i = 0; i < ids.length; i++)
			TestDatabase.update(c, "insert into documents (id) values (?)", ids[i]);

		// Connection settings and the source directory are passed here; the last test uses the
		// no-argument constructor, which asks for them in the dialog.
		NewsImporter importer = new NewsImporter("news", "news", "dbhost", "orcl", d.getPath(), "1");
		importer.work();
		finish(importer);

		assertEquals(new File(d, "fr940705.0").getPath(), filename(c, ids[0]));
		String unpacked = new File(d, "fr940706.0").getPath();
		assertEquals("is stubs/bin on the PATH?", unpacked, filename(c, ids[1]));
		assertEquals(unpacked, filename(c, ids[2]));
		// an article without a row gets none
		assertEquals(3, ((Number) TestDatabase.value(c, "select count(*) from documents")).intValue());

		// The filter returns the article from its start up to, but not including, the closing DOC
		// tag.
		assertEquals(second.substring(0, second.indexOf("</DOC>")), NewsArchiveFilter.filter(ids[2]));
		c.close();
	}

	@Test
	public void importsAFileLargerThanTheReadBuffer() throws Exception {
		File d = dir("newsbig");
		// Padding the first article with bufferedReadSize blanks pushes the second article past
		// the first buffer read, so finding its row tests reading across a buffer boundary.
		char[] blanks = new char[SessionBuffer.bufferedReadSize];
		Arrays.fill(blanks, ' ');
		write(new FileOutputStream(new File(d, "la010190")),
				doc("LA010190-0001", "First." + new String(blanks)) + doc("LA010190-0002", "Past the buffer."));
		Connection c = TestDatabase.connect("news");
		TestDatabase.clear(c, "documents");
		TestDatabase.update(c, "insert into documents (id) values (?)", "LA010190-0002");
		NewsImporter importer = new NewsImporter("news", "news", "dbhost", "orcl", d.getPath(), "1");
		importer.work();
		finish(importer);
		assertEquals(new File(d, "la010190").getPath(), filename(c, "LA010190-0002"));
		c.close();
	}

	/** Waits for the open login dialog, fills its fields in order and presses the button. */
	static void answer(final String[] values, final String button) throws Exception {
		Container dialog = null;
		// Polls every 100 ms for up to 20 s, because the dialog is opened by another thread.
		for (int i = 0; dialog == null && i < 200; i++) {
			Thread.sleep(100);
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (w[j] instanceof LoginDialog && w[j].isShowing())
					dialog = w[j];
		}
		assertNotNull("no login dialog", dialog);
		final ArrayList fields = new ArrayList();
		final ArrayList buttons = new ArrayList();
		collect(dialog, fields, buttons);
		// Sets the texts and clicks on the Swing event thread, and waits for that work to finish
		// before returning.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < values.length; i++)
					((JTextField) fields.get(i)).setText(values[i]);
				for (int i = 0; i < buttons.size(); i++)
					if (((AbstractButton) buttons.get(i)).getText().equals(button))
						((AbstractButton) buttons.get(i)).doClick();
			}
		});
	}

	/**
	 * Walks the component tree depth first, so fields are collected in the order they were added;
	 * text fields and buttons are not searched for children.
	 */
	static void collect(Container c, ArrayList fields, ArrayList buttons) {
		Component[] cs = c.getComponents();
		for (int i = 0; i < cs.length; i++) {
			if (cs[i] instanceof JTextField)
				fields.add(cs[i]);
			else if (cs[i] instanceof AbstractButton)
				buttons.add(cs[i]);
			else if (cs[i] instanceof Container)
				collect((Container) cs[i], fields, buttons);
		}
	}

	@Test
	public void withoutArgumentsAsksInLoginDialog() throws Exception {
		File d = dir("login");
		write(new FileOutputStream(new File(d, "la010189")), doc("LA010189-0001", "Dialog."));
		Connection c = TestDatabase.connect("news");
		TestDatabase.clear(c, "documents");
		TestDatabase.update(c, "insert into documents (id) values (?)", "LA010189-0001");

		FutureTask run = new FutureTask(new Callable() {
			public Object call() throws Exception {
				NewsImporter importer = new NewsImporter();
				importer.work();
				return importer;
			}
		});
		// The importer runs in its own thread because it waits for the dialog, which this thread
		// answers.
		new Thread(run).start();
		answer(new String[] { "news", "secret", "dbhost", "orcl", d.getPath() }, "OK");
		finish((NewsImporter) run.get(60, TimeUnit.SECONDS));
		// The values entered in the dialog are kept as SessionBuffer's fields.
		SessionBuffer s = SessionBuffer.getInstance();
		assertEquals("news secret dbhost orcl " + d.getPath(),
				s.defaultUser + " " + s.defaultUserPasswd + " " + s.sHost + " " + s.sServiceName + " " + s.sourcesDir);
		assertEquals(new File(d, "la010189").getPath(), filename(c, "LA010189-0001"));
		c.close();

		// Cancel drops the connection settings even when fields were filled in
		run = new FutureTask(new Callable() {
			public Object call() throws Exception {
				// Opens the dialog again and returns the buffer once it is closed.
				return SessionBuffer.getInstance(true);
			}
		});
		new Thread(run).start();
		answer(new String[] { "news", "secret" }, "Cancel");
		s = (SessionBuffer) run.get(60, TimeUnit.SECONDS);
		assertNull(s.defaultUser);
		assertNull(s.defaultUserPasswd);
		assertNull(s.sHost);
		assertNull(s.sServiceName);
		// After Cancel, sourcesDir is the empty string while the other settings are null.
		assertEquals("", s.sourcesDir);
	}
}
