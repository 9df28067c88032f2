/*
 * Tests FileApplet's loading screen, how it reads the file to open from its page address, and how
 * it reports the outcome. The start helpers drive init() the way a browser host would.
 * assertStatus then checks the status label's text and colour, and that the spinner has been taken
 * off the applet. assertHanded polls the log file to confirm what was passed on to be opened.
 */
package com.seldevo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.AppletStub;
import java.awt.Color;
import java.awt.MediaTracker;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under stubs/desktop: the stand-in application logs to DESKTOP_OPEN_LOG. */
public class FileAppletTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Starts the applet as its host does, with this document base. */
	private FileApplet start(final URL base) throws Exception {
		FileApplet applet = new FileApplet();
		// the host's stub: the applet only asks it for the document base
		applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class<?>[] { AppletStub.class },
				(proxy, method, args) -> base));
		applet.init();
		// Waits for an empty task on the event thread, so any work init() queued before it has run
		// before the assertions.
		SwingUtilities.invokeAndWait(() -> {});
		return applet;
	}

	private FileApplet start(String query) throws Exception {
		return start(new URL("file:/web/page.html" + query));
	}

	private static void assertStatus(FileApplet applet, String text, Color color) {
		assertEquals(text, applet.statusText.getText());
		assertEquals(color, applet.statusText.getForeground());
		assertNull(applet.spinLabel.getParent());
	}

	/** Waits for the stand-in application to be handed this URI or path. */
	private static void assertHanded(String expected) throws Exception {
		// Rereads the log up to 100 times, 100 ms apart (about ten seconds), because the file may
		// not exist yet.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			File log = new File(System.getenv("DESKTOP_OPEN_LOG"));
			if (log.exists() && Files.readAllLines(log.toPath()).contains(expected)) {
				return;
			}
		}
		throw new AssertionError("the desktop was not handed " + expected);
	}

	@Test
	public void showsLogoTitleStatusAndSpinner() {
		FileApplet applet = new FileApplet();
		JLabel logo = (JLabel) ((JPanel) applet.getComponent(0)).getComponent(0);
		assertEquals(MediaTracker.COMPLETE, ((ImageIcon) logo.getIcon()).getImageLoadStatus());
		assertEquals(MediaTracker.COMPLETE, ((ImageIcon) applet.spinLabel.getIcon()).getImageLoadStatus());
		assertEquals("PRIME-R", applet.primeText.getText());
		assertEquals("Opening your file...", applet.statusText.getText());
		assertEquals(applet, applet.spinLabel.getParent());
	}

	@Test
	public void opensLocalFileNamedInThePage() throws Exception {
		File file = tmp.newFile("local file.txt");
		// Other query parameters come before inputfilename, and the path's spaces are sent as %20.
		// The file is still expected to be handed over as its plain path.
		FileApplet applet = start("?mode&lang=en&inputfilename=" + file.getPath().replace(" ", "%20"));
		assertStatus(applet, "File Opened", Color.blue);
		assertHanded(file.getPath());
	}

	@Test
	public void opensHttpAddressWithSpaceEscaped() throws Exception {
		// The space is left raw in the page address, and the handed URI is expected to have it
		// escaped as %20.
		FileApplet applet = start("?inputfilename=http://localhost/docs/a b.pdf");
		assertStatus(applet, "File Opened", Color.blue);
		assertHanded("http://localhost/docs/a%20b.pdf");
	}

	@Test
	public void opensNetworkPaths() throws Exception {
		FileApplet applet = new FileApplet();
		// A UNC path becomes a file URI with the server as its host, forward slashes, and space
		// and # escaped.
		assertEquals("file://server/share/a%20b%231.txt", applet.getFileURI("\\\\server\\share\\a b#1.txt").toString());

		File file = tmp.newFile("share.txt");
		applet = start("?inputfilename=//localhost" + file.getPath());
		assertStatus(applet, "File Opened", Color.blue);
		assertHanded(file.getPath());
	}

	@Test
	public void reportsProblemsInRed() throws Exception {
		// An empty query and a null document base each fail with their own message.
		assertStatus(start(""), "Input file name provided is invalid", Color.red);
		assertStatus(start((URL) null), "Invalid URL", Color.red);

		FileApplet applet = new FileApplet();
		applet.openFile("  ");
		assertStatus(applet, "Specified path is empty", Color.red);
	}

	@Test
	public void reportsMissingLocalFile() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.txt").getPath();
		FileApplet applet = new FileApplet();
		// Calls openFile directly on an applet that has not been started.
		applet.openFile(missing);
		assertStatus(applet, "File does not exist", Color.red);
	}
}
