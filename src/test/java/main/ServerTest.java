/*
 * Exercises UniJack end to end through its own window, against a HostStandIn on loopback with
 * discovery on 2300 and data on 2310. startProgram runs once: it writes a config with two servers,
 * ACME with the right password and WRONG with a wrong one, before UniJack.main reads it, so
 * servers.get(0) is ACME. Tests press tab buttons with doClick and poll the display text, the
 * config table, bytes appended to the printer file and the xdg-open log. Because the static server
 * and host are shared, stop() returns ACME to Not Listening after each test.
 */
package main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.print.PrintService;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import host.HostStandIn;

// The jobs, through UniJack's window, against the host stand-in on loopback and the printer stand-in
public class ServerTest
{
	/**
	 * Print jobs are read as the bytes appended to this file after a length recorded beforehand.
	 */
	static final File PRINTER = new File("/tmp/unijack-printer.out");
	/**
	 * Log of what was handed to xdg-open; it is deleted before each test so opened() sees only
	 * that test's entries.
	 */
	static final File OPENED = new File("xdg-open.log");
	static HostStandIn host;
	static Server server;
	static Server wrongPassword;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		if (!new File("scripts").exists()) Files.createSymbolicLink(new File("scripts").toPath(), new File("../scripts").toPath());
		host = new HostStandIn("acme", "secret", 2300, 2310);
		// There are no port keys, so both servers start with port 0 and must find the data port
		// through discovery.
		Files.write(new File("UniJack.cfg").toPath(), ("servers=ACME,WRONG\nACME.host=localhost\nACME.user=acme\nACME.password=secret\n"
				+ "WRONG.host=localhost\nWRONG.user=acme\nWRONG.password=guess\n").getBytes());
		UniJack.main(new String[0]);
		server = UniJack.servers.get(0);
		wrongPassword = UniJack.servers.get(1);
	}

	@Before
	public void forgetOpened() { OPENED.delete(); }

	@After
	public void stop() throws Exception
	{
		// Clicks the listener button only while listening, because a click while stopped would
		// start it; the pause lets the stop finish.
		if (server.getStatus().equals("Listening")) button(server, 0).doClick();
		Thread.sleep(300);
	}

	/**
	 * Relies on server.row equalling the tab index, which addServer keeps.
	 */
	static JPanel tab(Server s) { return (JPanel) UniJack.tabs.getComponentAt(s.row); }

	static JTextArea display(Server s) { return (JTextArea) ((JScrollPane) tab(s).getComponent(0)).getViewport().getView(); }

	/**
	 * Index 0 is the listener button, 1 is Clear and 2 is Settings.
	 */
	static JButton button(Server s, int index) { return (JButton) ((JPanel) tab(s).getComponent(1)).getComponent(index); }

	static void waitFor(Server s, String text, int seconds) throws Exception
	{
		// Polls every 100 ms, seconds*10 times, so 20 seconds allows up to 200 polls; if the text
		// never comes, the assert reports the display's contents.
		for (int i = 0; i < seconds * 10 && !display(s).getText().contains(text); i++) Thread.sleep(100);
		assertTrue("no '" + text + "' in:" + display(s).getText(), display(s).getText().contains(text));
	}

	static void listen() throws Exception
	{
		// The display is cleared without status text so that waitFor cannot match a message from
		// an earlier session.
		server.clearDisplay(false);
		button(server, 0).doClick();
		waitFor(server, "Connection Established - Listening...", 20);
	}

	// Waits for the file to grow past its length before and returns what was added
	static byte[] added(File file, long before) throws Exception
	{
		// length starts at -1 so the loop always sleeps at least once. The loop ends when the file
		// is longer than before and unchanged across one 200 ms sleep, or after 300 sleeps, about
		// a minute. Example: with before at 100, lengths of 150 and then 150 stop it.
		long length = -1;
		for (int i = 0; i < 300 && (file.length() <= before || file.length() != length); i++)
		{
			length = file.length();
			Thread.sleep(200);
		}
		byte[] all = Files.readAllBytes(file.toPath());
		return Arrays.copyOfRange(all, (int) before, all.length);
	}

	/**
	 * Reads the log from its start because it is deleted before each test; a missing file has
	 * length 0, so this waits for the file to appear.
	 */
	static String opened() throws Exception { return new String(added(OPENED, 0)).trim(); }

	static String textOf(byte[] document) throws Exception
	{
		File file = File.createTempFile("document", null);
		Files.write(file.toPath(), document);
		// Ghostscript's txtwrite device writes the document's text to stdout, which is read whole.
		Process gs = new ProcessBuilder("gs", "-q", "-dNOPAUSE", "-dBATCH", "-sDEVICE=txtwrite", "-sOutputFile=-", file.getPath()).start();
		return new String(gs.getInputStream().readAllBytes());
	}

	// Has the host send a file of these bytes as a message of this type
	static void send(String type, byte[] data) throws Exception
	{
		File file = File.createTempFile("message", null);
		Files.write(file.toPath(), data);
		// HostStandIn.send reads the named file and sends it raw for PRINT; any other type is sent
		// as char 0x80, the type, char 0x80 and then the data.
		host.send(type + " " + file);
	}

	static void sendPcl(String type) throws Exception
	{
		// A small PCL job whose printed text is two lines, Invoice 42 and Total: 10.00, which the
		// PCL tests look for with gs.
		send(type, "\u001bE\u001b&l0O\u001b(s0p10h12v0s0b3TInvoice 42\nTotal: 10.00\u001b*c100a20b0P\n\u001bE".getBytes());
	}

	@Test
	public void startFindsThePortLogsInAndSaves() throws Exception
	{
		// Port 0 and a deleted config check two things: discovery is expected to find 2310, and
		// starting must save the config again.
		server.setPort(0);
		new File("UniJack.cfg").delete();
		listen();
		assertTrue(display(server).getText().contains("Attempting connection on port 2310"));
		// The password must not be echoed to the display.
		assertFalse(display(server).getText().contains("secret"));
		assertEquals("Listening", UniJack.configTable.getValueAt(server.row, 4));
		assertEquals("2310", UniJack.configTable.getValueAt(server.row, 2));
		assertEquals("Stop Listener", button(server, 0).getText());
		assertTrue(new String(Files.readAllBytes(new File("UniJack.cfg").toPath())).contains("ACME.host=localhost"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception
	{
		// The host answers a wrong login with an Err message, whose two parts the display is
		// expected to show joined by a dash. Afterwards the button must read Start again.
		button(wrongPassword, 0).doClick();
		waitFor(wrongPassword, "Invalid Login - User or password is wrong", 20);
		Thread.sleep(300);
		assertEquals("Not Listening", UniJack.configTable.getValueAt(wrongPassword.row, 4));
		assertEquals("Start Listener", button(wrongPassword, 0).getText());
	}

	@Test
	public void stopDoesNotReconnectAndClearShowsTheStatus() throws Exception
	{
		listen();
		button(server, 0).doClick();
		waitFor(server, "Listener Stopped.", 5);
		// The extra second would reveal an unwanted reconnect; Clear on a stopped server must
		// leave only the status line.
		Thread.sleep(1000);
		assertEquals("Not Listening", server.getStatus());
		assertEquals("Start Listener", button(server, 0).getText());
		button(server, 1).doClick();
		assertEquals("Not Listening...", display(server).getText());
	}

	@Test
	public void rawPrintReachesThePrinterWholeWithCrLf() throws Exception
	{
		listen();
		StringBuilder job = new StringBuilder();
		// Builds at least 40000 chars, far longer than a short message. Each LF must reach the
		// printer as CR LF, and no byte may be lost.
		for (int i = 0; job.length() < 40000; i++) job.append("Line " + i + " of a long print\n");
		long before = PRINTER.length();
		send("PRINT", job.toString().getBytes());
		assertArrayEquals(job.toString().replace("\n", "\r\n").getBytes(), added(PRINTER, before));
	}

	@Test
	public void screenMessageShowsTheNoteOnTheNoteColour() throws Exception
	{
		listen();
		host.send("ScreenMessage Please call the office.");
		waitFor(server, "Note Received from Server", 10);
		// Looks for a showing DlgNote every 100 ms for up to 5 s, and disposes it so later tests
		// do not find it.
		for (int i = 0; i < 50; i++)
		{
			for (Window window : Window.getWindows())
				if (window instanceof DlgNote && window.isShowing())
				{
					JTextArea note = (JTextArea) ((JScrollPane) ((DlgNote) window).getContentPane().getComponent(0)).getViewport().getView();
					assertEquals("Please call the office.", note.getText());
					assertEquals(server.getNoteColor(), note.getBackground());
					window.dispose();
					return;
				}
			Thread.sleep(100);
		}
		fail("no note shown");
	}

	@Test
	public void urlGoesToXdgOpenAndTestActiveDoesNothing() throws Exception
	{
		listen();
		String before = display(server).getText();
		host.send("TestActive");
		host.send("URL example.com/orders");
		assertEquals("http://example.com/orders", opened());
		assertEquals(before + "\nURL Recieved from server, processing...", display(server).getText());
	}

	@Test
	public void openPdfWritesTheBytesUnderTempAndOpensThem() throws Exception
	{
		listen();
		// Bytes above 127 check that the file is written byte for byte, not re-encoded.
		byte[] pdf = "%PDF-1.1\n\u00e9\u0080\u00ff binary\n%%EOF\n".getBytes("ISO-8859-1");
		send("OPENPDF", pdf);
		File written = new File(opened());
		// The file must land in the Temp folder that main creates.
		assertEquals(new File("Temp").getAbsoluteFile(), written.getParentFile());
		assertArrayEquals(pdf, Files.readAllBytes(written.toPath()));
	}

	@Test
	public void connectionLostReconnectsAMinuteLater() throws Exception
	{
		listen();
		// Dropping the session must lead to a first re-connect attempt, 1 of 5, that succeeds
		// within 75 s, which allows for a wait of about a minute.
		host.send("CLOSE");
		waitFor(server, "Connection Lost.", 10);
		server.clearDisplay(false);
		waitFor(server, "Connection Established - Listening...", 75);
		assertTrue(display(server).getText().contains("Attempting to re-Connect... 1 of 5"));
	}

	@Test
	public void pclPdfOpensThePclTextAsPdf() throws Exception
	{
		listen();
		sendPcl("PCLPDF");
		String text = textOf(Files.readAllBytes(new File(opened()).toPath()));
		// The PDF's extracted text must be exactly the two lines, allowing only whitespace around
		// them.
		assertTrue(text, text.matches("(?s)\\s*Invoice 42\\s+Total: 10.00\\s*"));
	}

	@Test
	public void pclPrintSendsPostScriptToThePrinterOrNothingWithoutOne() throws Exception
	{
		listen();
		long before = PRINTER.length();
		sendPcl("PCLPRINT");
		byte[] printed = added(PRINTER, before);
		// The %!PS header shows that PostScript, not the raw PCL, reached the printer.
		assertTrue(new String(printed).startsWith("%!PS"));
		String text = textOf(printed);
		assertTrue(text, text.matches("(?s)\\s*Invoice 42\\s+Total: 10.00\\s*"));
		PrintService printer = server.getPrintService();
		// Without a print service, a PCLPRINT must be refused with a message; the printer is
		// restored afterwards for later tests.
		server.setPrintService(null);
		sendPcl("PCLPRINT");
		waitFor(server, "No Printer Defined - Ignoring Print.", 10);
		server.setPrintService(printer);
	}

	@Test
	public void settingsMadeInTheDialogAreRestoredFromTheConfig() throws Exception
	{
		// The dialog is never shown. Its package-visible fields are filled and OK is clicked,
		// which runs the same save path a user would.
		DlgSettings dialog = new DlgSettings(null);
		dialog.txtName.setText("Added");
		dialog.txtHost.setText("localhost");
		dialog.txtUser.setText("clerk");
		dialog.txtPass.setText("pass word");
		dialog.txtPort.setText("2310");
		dialog.butColor.setBackground(new Color(10, 20, 30));
		dialog.butOK.doClick();
		Server added = UniJack.servers.get(UniJack.servers.size() - 1);
		// The test expects the name back upper-cased.
		assertEquals("ADDED", UniJack.configTable.getValueAt(added.row, 0));
		// readConfig adds every saved server again, so the last entry is a new instance rebuilt
		// from the file. It is compared field by field with what the dialog set.
		AppConfig.readConfig();
		Server restored = UniJack.servers.get(UniJack.servers.size() - 1);
		assertNotSame(added, restored);
		assertEquals(Arrays.asList("ADDED", "localhost", "2310", "clerk", "pass word", added.getPrinter(), new Color(10, 20, 30)),
				Arrays.asList(restored.getName(), restored.getHost(), restored.getPort(), restored.getUser(), restored.getPass(), restored.getPrinter(), restored.getNoteColor()));
	}
}
