/*
 * Connects to one configured host, logs in and keeps a socket read loop running on its own thread,
 * acting on whatever the host pushes: on-screen notes, URLs to open, raw print data, and PCL or
 * PDF payloads that are converted, printed or opened. startListener starts run, which connects
 * through getConnectionPort (a stored port first, otherwise a list fetched by getConnectPorts),
 * sends the login through sendData and then hands each received string to processData. The reader
 * field is shared state: non-null means listening, and clearing it ends the read loop. When a live
 * connection drops, run calls startListener again, and the new run makes delayed reconnect
 * attempts. PCL jobs pass through a temp file named by genTmpFile and external scripts run by
 * runProcess.
 */
package main;

import comms.SocketIO;
import comms.UUIDGenerator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Random;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.jdesktop.jdic.desktop.Desktop;

/**
 * run executes on the thread created in startListener, and the button, table and status text all
 * follow the reader field, so updateButton and getStatus reflect it only after a thread starts or
 * stops.
 */
public class Server implements Runnable{
	private SocketIO socket = null;
	private JTextArea txtDisplay = null;
	private JButton butListener = null;
	/**
	 * While non-null the read loop in run keeps going; stopListener sets it to null, and run sets
	 * it to its own thread once a connection succeeds.
	 */
	private Thread reader =  null;
	/**
	 * True while a connection is live, so that when the loop ends run calls startListener again;
	 * the next run then waits before up to five attempts.
	 */
	public boolean reConnect = false;
	/**
	 * Replaced by a fresh buffer sized to each print job, so this first allocation only holds
	 * until the first job.
	 */
	private ByteBuffer fileBuffer = ByteBuffer.allocate(16834);
	private String name = null;
	private String host = null;
	private String user = null;
	private String pass = null;
	/**
	 * Set as a side effect of genTmpFile; pclPDF and pclPrint rebuild the .pcl, .pdf and .ps paths
	 * from it, so it must still hold the name from that job's genTmpFile call.
	 */
	private String tmpFileName = null;
	private int port = 0;
	private PrintService printerService = null;
	private Color noteColor = null;
	/**
	 * Row of this server in UniJack.configTable, read by clearDisplay; it stays -1 until a caller
	 * assigns it.
	 */
	public int row = -1;
	/**
	 * Fresh for every connection that gets as far as login, and put at the front of every message
	 * sendData builds.
	 */
	private String strUUID = null;

	public Server( String hname, String loginHost, String loginUser, String loginPass)
	{
		// A port of 0 makes getConnectionPort ask the host for its ports instead of trying a fixed
		// one.
		this(hname, loginHost, 0, loginUser, loginPass);
	}

	public Server(String hname, String loginHost, int loginPort, String loginUser, String loginPass)
	{
		// Upper-cased because it forms the button action commands, for example "Start_" followed
		// by the name.
		name = hname.toUpperCase();
		host = loginHost;
		user = loginUser;
		pass = loginPass;
		port = loginPort;
		// Stays null when no default printer exists, and both print paths then skip the job.
		printerService = PrintServiceLookup.lookupDefaultPrintService();
		if(printerService == null)
			JOptionPane.showMessageDialog(null, "There are no default printers set for your computer\nuntil one is set, printing will be disabled.", "Error", JOptionPane.ERROR_MESSAGE );
		noteColor = new Color(153, 204, 255);
	}

	public void setPrinter(String printerName)
	{
		PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
		DocFlavor flavor = null;
		// A null flavor and an empty attribute set ask for every service; the name must match
		// exactly, and if none matches the current service is kept.
		PrintService[] printService = PrintServiceLookup.lookupPrintServices(flavor, pras);
		for (int i=0; i<printService.length; i++){
			if (printService[i].getName().equals(printerName)){
				printerService = printService[i];
				break;
			}
		}
	}

	public void setPrintService(PrintService service){
		printerService = service;
	}

	public void setNoteColor(String colorString)
	{
		// Expects "R,G,B", for example "153,204,255", the default colour; fewer than three parts
		// throws ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
		String[] colorValues = colorString.split(",");
		noteColor = new Color(Integer.parseInt(colorValues[0]), Integer.parseInt(colorValues[1]), Integer.parseInt(colorValues[2]));
	}

	public void setNoteColor(Color color)
	{
		noteColor = color;
	}

	public void setUser(String userName){ user = userName;}
	public void setPass(String password) { pass = password;}
	public String getName(){ return name; }
	public String getPort() {return String.valueOf(port);	}

	public String getPrinter()
	{
		// "NONE" stands in for a missing service; pclPrint compares the length of this string.
		if (printerService==null) return "NONE"; else return printerService.getName();
	}

	public PrintService getPrintService() {	return printerService; }

	public String getNoteColorAsStr()
	{
		// Produces the same "R,G,B" text that setNoteColor(String) parses, so the colour can be
		// saved and read back.
		return String.valueOf(noteColor.getRed()) + "," + String.valueOf(noteColor.getGreen()) + "," + String.valueOf(noteColor.getBlue());
	}

	public Color getNoteColor() {return noteColor; }

	public String getHost(){return host;}

	public String getStatus() {	return (reader != null) ? "Listening" : "Not Listening";	}

	public String getUser(){return user;}
	public String getPass(){return pass;}

	public void setDisplay(JTextArea newDisplay)
	{
		txtDisplay = newDisplay;
		// Passing false only empties the area, so row need not be set yet.
		clearDisplay(false);
	}

	public void setButton(JButton newButton)
	{
		butListener = newButton;
		updateButton();
	}

	public void updateButton()
	{
		// The action command carries the server name, which lets one handler tell which server's
		// button was pressed and whether to start or stop it.
		if (reader != null)
		{
			butListener.setText("Stop Listener");
			butListener.setToolTipText("click here to stop listening");
			butListener.setActionCommand("Stop_" +  name);
		}
		else
		{
			butListener.setText("Start Listener");
			butListener.setToolTipText("click here to start listening");
			butListener.setActionCommand("Start_" + name);
		}
	}

	public void clearDisplay(boolean updateStatus)
	{
		txtDisplay.setText("");
		if (updateStatus == false) return;
		// Shows column 4 of this server's row in the config table as the status line.
		txtDisplay.append(UniJack.configTable.getValueAt(row, 4) +"...");
	}

	private void updateDisplay(String dispStr)
	{
		txtDisplay.append("\n" + dispStr);
	}

	public void startListener()
	{
		// The table is refreshed before the thread starts, so it shows the old state until run
		// refreshes it again.
		UniJack.updateTable(this);
		reader = new Thread(this);
		reader.start();
	}

	public void stopListener()
	{
		// Errors from disconnecting are ignored, so stopping always goes on to clear reader and
		// refresh the table.
		if (socket != null ) {try { socket.disconnect(); } catch (Exception e) {} }
		if(reader != null)
		{
			// Clearing reader is what makes the while loop in run exit on its next check.
			reader = null;
			updateDisplay("Listener Stopped.");
		}
		UniJack.updateTable(this);
	}

	public void run() {
		// A normal start tries once; a reconnect tries up to five times.
		int noTimes = 1;
		if (reConnect == true) noTimes = 5;

		for(int i=0; i<noTimes; i++)
		{
			try {
				//If we've been disconnected and we're re-Connecting, pause for 60 seconds
				if (reConnect == true) {
					// Each reconnect attempt waits 60 seconds first, so five failures take at
					// least five minutes before updateTray is called.
					Thread.sleep(60000);
					updateDisplay("Attempting to re-Connect... " + (i+1) + " of 5");
				}
				getConnectionPort(host, port);
				// Reaching this line means getConnectionPort returned without throwing; storing
				// the current thread marks the server as connected.
				reader = Thread.currentThread(); break; //If connected, no need to keep trying
			}
			catch(Exception exc) {	updateDisplay("Unable to connect to host - " + exc.getMessage()); reader = null; UniJack.updateTable(this); }
		}
		// The tray is told only when a reconnect, not a first start, has used up every attempt.
		if (reader == null && reConnect == true) UniJack.updateTray(true);
		reConnect = false;

		if(reader != null)
		{
			UUIDGenerator gen = new UUIDGenerator(false);
			strUUID = gen.getUUID();
			// Login payload is "Login", char 253, the user, char 252, the password; sendData adds
			// the UUID and terminator around it.
			boolean result = sendData("Login" + (char) 253 + user + (char) 252 + pass);
			if (result == false) { updateDisplay("Unable to establish connection, check settings and try again"); reader = null;}
			else
			{
				updateDisplay("Connection Established - Listening...");
				// Keeping the port that worked lets the next connect try it directly and skip
				// discovery.
				port = socket.getPort();
			}
			UniJack.updateTable(this);
			String readString = null;
			// Set even when login failed; in that case reader is already null, so the loop is
			// skipped and stopListener runs at once.
			reConnect = true;
			while(reader != null)
			{
				try
				{
					// A null read is taken as a lost connection and ends the loop; an exception
					// ends it too, without a message.
					readString = socket.getData();
					if(readString != null)
					{
						if (readString.length() > 0 && !readString.equals(null))
							processData(readString);
						// The 20 ms sleep follows only non-null reads, between one read and the
						// next.
						Thread.sleep(20);
					}
					else
					{
						updateDisplay("Connection Lost.");
						break;
					}
				}
				catch (Exception exc) { break; }
			}
			stopListener();
			if (reConnect == true)
				startListener();
		}
	}

	private void processData(String data)
	{
		if (data.charAt(0) == 0x80)
		{
			int nextpos = data.indexOf(String.valueOf((char)0x80), 1);
			// A frame without a second 0x80 is dropped without any message.
			if (nextpos > -1)
			{
				String messageStr = data.substring(1, nextpos);
				data = data.substring(nextpos + 1);

				if (messageStr.equalsIgnoreCase("ScreenMessage"))
				{
					updateDisplay("Note Received from Server, Processing...");
					// The payload is the note text and noteColor its colour.
					DlgNote note = new DlgNote(data, noteColor);
					updateDisplay("Listening...");
				}
				// TestActive needs no action and returns at once; names that match no branch are
				// ignored as well.
				if (messageStr.equalsIgnoreCase("TestActive")) return;

				if (messageStr.equalsIgnoreCase("URL"))
				{
					updateDisplay("URL Recieved from server, processing...");
					try
					{
						if (!data.startsWith("http://"))
							data = "http://" + data;
						URL url = new URL(data);

						// Does a Jdic browse call
						Desktop.browse(url);
					}
					catch (Exception e) {updateDisplay("Error occurred processing URL -" + e.getMessage());}
				}

				// Each of these names is compared ignoring case and passes only the payload after
				// the second marker.
				if (messageStr.equalsIgnoreCase("PCLPRINT"))  {	pclPrint(data); }

				if (messageStr.equalsIgnoreCase("PCLPDF")) { pclPDF(data); }

				if (messageStr.equalsIgnoreCase("OPENPDF")) { openPDF(data); }
			}
		}
		else
		{
			updateDisplay("Print Data Received from Server, Processing...");
			if (printerService == null)
			{
				updateDisplay("No Printer Defined - Ignoring Print.");
				return;
			}
			// Bare line feeds become CR LF, so "a\nb" is printed as "a\r\nb".
			data = data.replaceAll(String.valueOf((char)10), "\r\n");
			// ISO-8859-1 turns each char into one byte, so the character count is the exact number
			// of bytes the buffer needs.
			fileBuffer = ByteBuffer.allocate(data.length());
			fileBuffer.clear();
			try { fileBuffer.put(data.getBytes("ISO-8859-1")); } catch (Exception e) {}
			// Printing runs on its own thread so the read loop can keep receiving while the job
			// prints.
			final ByteBuffer printData = fileBuffer;
			Thread print = new Thread(new Runnable() {public void run() {	Utilities.printData(printData, printerService, txtDisplay); }}); print.start();
		}
	}

	public String getConnectPorts(String host) throws Exception
	{
		// The ten ports are tried in order, and the first that connects and accepts the probe
		// write is used.
		int connectPorts[] = { 2300, 2301, 2302, 2303, 2304, 2305, 2306, 2307, 2308, 2309 };
		SocketIO sl = null;

		try
		{
			// Try the connections and return the first that works.
			for (int i = 0; i < connectPorts.length; i++)
			{
				int port = connectPorts[i];
				try
				{
					sl = new SocketIO(host, port);
					sl.connect();
					// The probe string ends in a line feed, and the host's answer is read up to
					// the next line feed.
					String data = "Wws5" + (char)10;
					sl.writeBytes(data);
					break;
				}
				catch (Exception exc)
				{
					sl = null;
					continue;
				}
			}
			if(sl == null) throw new Exception("Unable to determine available ports");

			String returnPorts = "";
			int endChar, count = 0, read;
			byte b[] = new byte[16384];
			int noTimes = 0;
			while (true)
			{
				// Reads append to the 16384-byte array at offset count, so a reply that arrives in
				// pieces is put back together.
				read = sl.in.read(b, count, b.length - count);
				if (read < 0) throw new Exception("Unable to determine available ports");
				count = count + read;
				endChar = new String(b, 0, count, "iso-8859-1").indexOf(10);
				// The loop stops once a line feed appears past index 0 or after 201 reads; end of
				// stream throws instead.
				if (endChar > 0 || noTimes > 200) break;
				noTimes ++;
			}
			char readChar[] = new String(b, 0, count, "iso-8859-1").toCharArray();
			// Only the text before the first line feed is returned, for example "2301" char 253
			// "2305".
			for(int i=0; i<readChar.length; i++)
			{
				if (readChar[i] == 0x0A) break;
				returnPorts = returnPorts + String.valueOf(readChar[i]);
			}
			return returnPorts;
		}
		catch (Exception exc) { throw new Exception(exc.getMessage());	}
		finally { if (sl != null) sl.disconnect(); }
	}

	private void getConnectionPort(String host, int port) throws Exception
	{
		try
		{
			//First, if we have a port defined, try that.
			if (port != 0)
			{
				try
				{
					updateDisplay("Attempting Connection on Port " + String.valueOf(port) + "...");
					socket = new SocketIO(host, port);
					socket.connect();
				}
				catch (Exception exc) { port=0; }
			}
			if (port == 0)
			{
				try
				{
					updateDisplay("Attempting to retrieve available connection ports...");
					String connectPorts = getConnectPorts(host);
					// A reply of "0" means the host offered no ports and becomes the error text.
					if (connectPorts.equals("0")) throw new Exception("Unable to determine connection ports - Please try again later");
					// Ports are separated by char 253; each is parsed and tried in turn, and
					// entries that fail to parse or connect are skipped.
					String[] ports = connectPorts.split(String.valueOf((char)253));
					for (int i = 0; i < ports.length; i++)
					{
						try
						{
							port = Integer.parseInt(ports[i]);
							updateDisplay("Attempting connection on port " + String.valueOf(port) + "...");
							socket = new SocketIO(host, port);
							socket.connect();
							break;
						}
						catch (Exception e) { continue; }
					}
					// Throws if no socket exists or the last socket tried did not connect.
					if (socket == null || socket.IsConnected() == false) throw new Exception("Unable to establish a connection - please try again later.");
				}
				catch (Exception excInner) { throw new Exception(excInner.getMessage()); }
			}
			// The config is written after every successful connection.
			AppConfig.writeConfig();
		}
		catch (Exception exc)
		{
			updateDisplay("Connection failed");
			// Cleared so that later sends do not use a socket from a failed attempt.
			socket = null;
			throw new Exception(exc.getMessage());
		}
	}

	public void setPort(int newPort) {	port = newPort; }

	// Sends the data string to the server
	private boolean sendData(String strSend)
	{
		// Envelope is UUID, char 255, the message, char 251; a null reply counts as failure.
		String strRec = doSend(strUUID + (char) 255 + strSend + (char) 251);
		boolean returnValue = false;
		if(strRec != null)
			returnValue = parseReturnString(strRec);
		return returnValue;
	}

	// Sends the data string to the server
	public String doSend(String strSend)
	{
		try
		{
			String strResp = null;
			// The password between chars 252 and 251 is replaced by "****" before the message is
			// logged.
			updateDisplay("Sending Data " + strSend.replace((char) 252 + pass + (char) 251, (char) 252 + "****" + (char) 251));
			strResp = socket.sendData(strSend);
			if(strResp == null)
			{
				updateDisplay("Communications error. Unable to connect to host\nTerminating Application");
				if(socket.IsConnected())
					socket.disconnect();
				return strResp;
			}

			// Strip the trailing terminator character
			if(strResp.endsWith("\u00FB"))
				strResp = strResp.substring( 0, strResp.length() - 1);

			return strResp;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	// Parses the data string returned from the server
	private boolean parseReturnString(String strReceived)
	{
		// Instructions are split on char 254, and each one on char 253 into a command followed by
		// its fields.
		String[] vecInstructions = strReceived.split(String.valueOf((char) 254));
		// Now loop through each instruction checking what they are
		for(int i = 0; i < vecInstructions.length; i++){
			String strInstruction = vecInstructions[i];
			String[] vecCmd = strInstruction.split(String.valueOf((char) 253));

			String strCmd = vecCmd[0];
			if(strCmd.equalsIgnoreCase("Client.Info.Request"))
			{
				// sendClientInfo calls sendData again, so a whole request and reply round trip
				// ends before the remaining instructions are read.
				sendClientInfo();
			}
			else if (strCmd.equalsIgnoreCase("Login.Info"))
			{
				//Nothing to do for a login acknowledgement
			}
			else if (strCmd.equalsIgnoreCase("Err"))
			{
				// Only these two error texts make the result false, and both need fields 1 and 2;
				// any other Err falls through to true.
				if( "Session expired".equals(vecCmd[1]) )
				{
					updateDisplay("Session Expired - " + vecCmd[2]);
					return false;
				}
				else if( "Invalid Login".equals(vecCmd[1]) )
				{
					updateDisplay("Invalid Login - " + vecCmd[2]);
					return false;
				}
			}
		}
		return true;
	}

	private void sendClientInfo()
	{
		// Get some info about the client
		Dimension dmScr = Toolkit.getDefaultToolkit().getScreenSize();
		// Get some info about the Java runtime and OS
		String strVendor = System.getProperty("java.vendor");
		String strVMver = System.getProperty("java.version");
		String strOSName = System.getProperty("os.name");
		String strOSVer = System.getProperty("os.version");
		// Fields are screen size, Java vendor and version, OS name and version and the UUID, with
		// char 253 between groups and char 252 inside a pair.
		sendData("Client.Info" + (char) 253 + dmScr.width + (char) 252 + dmScr.height +
				(char) 253 + strVendor + (char) 252 + strVMver +
				(char) 253 + strOSName + (char) 252 + strOSVer + (char) 253 +  strUUID );
	}

	private File genTmpFile(String suffix)
	{
		// Create a random file name
		Random generator = new Random();
        // Names look like "TMP" plus a number from 0 to 999999 in the Temp folder under user.dir,
        // and new numbers are drawn until no file of that name exists.
        int randomInt = generator.nextInt(1000000);
        tmpFileName = "TMP" + randomInt;
		File file =  new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "Temp" + System.getProperty("file.separator") + tmpFileName + suffix);

		// Make sure the temp file name doesn't already exist
		while (file.exists() == true )
		{
			randomInt = generator.nextInt(1000000);
	        tmpFileName = "TMP" + randomInt;
	        file =  new File(System.getProperty("user.dir") + System.getProperty("file.separator") + "Temp" + System.getProperty("file.separator") + tmpFileName + suffix);
		}
		return file;
	}

	private File savePclToFile(String data) throws Exception
	{
		try
		{
			//Now try and save the PCL Data to a file
			File pclFile = genTmpFile(".pcl");

			//Replace all '\n' to '\r\n'
			data = data.replaceAll(String.valueOf((char)10), "\r\n");
			//Write to disk
			FileOutputStream stream = new FileOutputStream(pclFile);
			try { stream.write(data.getBytes("ISO-8859-1")); } finally { stream.close(); }
			return pclFile;
		}
		catch (Exception exc) {throw exc;}
	}

	private void runProcess(String cmdString) throws Throwable
	{
		try
		{
			Runtime rt = Runtime.getRuntime();
			// Runtime.exec(String) splits the command on whitespace, so each path in cmdString
			// arrives as one argument only when it has no spaces.
			Process proc = rt.exec(cmdString);
			// drain its standard output too, else a child that writes enough blocks
			final InputStream stdout = proc.getInputStream();
			// Standard output is drained on another thread while this thread reads standard error,
			// so neither pipe can fill and stop the child before waitFor returns.
			new Thread(new Runnable() {public void run() { try { stdout.transferTo(System.out); } catch (Exception e) {} }}).start();

			 // any error message?
            InputStream stderr = proc.getErrorStream();
            InputStreamReader isr = new InputStreamReader(stderr);
            BufferedReader br = new BufferedReader(isr);
            String line = null;
            System.out.println ("<OUTPUT>");
            while ( (line = br.readLine()) != null)
                System.out.println(line);
            System.out.println("</OUTPUT>");
            // The exit value is only printed; a non-zero exit does not throw, so callers go on as
            // if the script worked.
            int exitVal = proc.waitFor();
            System.out.println("Process exitValue: " + exitVal);
		}
		catch (Throwable t) {  throw t; }
	}

	private void openPDF(String data)
	{
		updateDisplay("PDF Data Received from Server, Processing...");
		// Write the data to a pdf file and open it
		File pdfFile = null;
		try
		{
			pdfFile = genTmpFile(".pdf");
			FileOutputStream stream = new FileOutputStream(pdfFile);
			try { stream.write(data.getBytes("ISO-8859-1")); } finally { stream.close(); }
		}
		catch (Exception exc) { updateDisplay("Unable to write the pdf file to a file: " + exc.getMessage()); return; }

		try { Desktop.open(pdfFile); } catch (Exception exc) {updateDisplay("Unable to Open PDF File -" + exc.getMessage());}
		// Deletion is left until the JVM exits, so the viewer opened by Desktop.open can still
		// read the file.
		pdfFile.deleteOnExit();
	}

	private void pclPDF(String data)
	{
		updateDisplay("PCL Data Received from Server, Processing...");
		File pclFile = null;
		try
		{
			pclFile = savePclToFile(data);
			pclFile.deleteOnExit();
		}
		catch (Exception e) {updateDisplay("There was an error saving PCL Data - " + e.getMessage()); if (pclFile != null) pclFile.delete(); return;}

		//Now run the batch file
		String start = "";
		String end = "";
		// On Linux the command is "./scripts/pcl2pdfwr"; anywhere else it is "scripts" plus the
		// separator plus "pcl2pdfwr.bat", with the .pcl input and .pdf output as relative Temp
		// paths.
		if (System.getProperty("os.name").equalsIgnoreCase("Linux"))
			start = "./";
		else
			end = ".bat";
		try
		{
			start = start + "scripts" + System.getProperty("file.separator");
			String cmdString = start + "pcl2pdfwr" + end + " " + "Temp" + System.getProperty("file.separator") + tmpFileName + ".pcl " + "Temp" + System.getProperty("file.separator") + tmpFileName + ".pdf";
			runProcess(cmdString);
			// The PCL input is deleted once the script returns, whatever its exit value.
			pclFile.delete();
		}
		catch (Throwable t) { updateDisplay("Unable to run PCL2PDF conversion - " + t.getMessage()); pclFile.delete(); return;}
		//now display the converted pdf
		File pdfFile = new File("Temp" + System.getProperty("file.separator") + tmpFileName + ".pdf");
		try { Desktop.open(pdfFile); } catch (Exception exc) {updateDisplay("Unable to Open PDF file -" + exc.getMessage());}
		pdfFile.deleteOnExit();
	}

	private void pclPrint(String data)
	{
		updateDisplay("Print Data Received from Server, Processing...");
		if (printerService == null)
		{
			updateDisplay("No Printer Defined - Ignoring Print.");
			return;
		}
		File pclFile = null;
		try
		{
			pclFile = savePclToFile(data);
			pclFile.deleteOnExit();
		}
		catch (Exception e) {updateDisplay("There was an error saving PCL data - " + e.getMessage()); if (pclFile != null) pclFile.delete(); return;}

		//Now run the batch file
		String start = "";
		String end = "";
		if (System.getProperty("os.name").equalsIgnoreCase("Linux"))
			start = "./";
		else
			end = ".bat";
		//Convert the PCL file to PostScript
		try
		{
			start = start + "scripts" + System.getProperty("file.separator");
			String cmdString = start + "pcl2pswr" + end + " " + "Temp" + System.getProperty("file.separator") + tmpFileName + ".pcl " + "Temp" + System.getProperty("file.separator") + tmpFileName + ".ps";
			runProcess(cmdString);
			pclFile.delete();
		}
		catch (Throwable t) { updateDisplay("Unable to run PCL2PS conversion - " + t.getMessage()); pclFile.delete(); return;}

		// Away from Linux the PostScript is printed by gsprint from the scripts folder; on Linux
		// it is read into memory and printed through Utilities.printData.
		if (!System.getProperty("os.name").equalsIgnoreCase("Linux"))
		{
			String cmdString = null;
			String defaultPrinter = null;
			// Printer names longer than 8 characters (so not "NONE") are made the system default
			// for the job, and the old default is kept for restoring.
			if (getPrinter().length() > 8)
			{
				//Force set the printer to the required printer.
				PrintService defaultService = PrintServiceLookup.lookupDefaultPrintService();
				if (defaultService != null) defaultPrinter = defaultService.getName();
				cmdString = "RUNDLL32.EXE PRINTUI.DLL, PrintUIEntry /y /n \"" + getPrinter() + "\"";
				try { runProcess(cmdString); }
				catch (Throwable t) { updateDisplay("Aborting GDI Conversion - Unable to set default printer - " + t.getMessage()); }
			}
			//Now call Ghostscript Command line to run the print
			try
			{
				cmdString = "scripts" + System.getProperty("file.separator") + "gsprint.exe -printer \"" + getPrinter() + "\" \"Temp" + System.getProperty("file.separator") + tmpFileName + ".ps\"";
				runProcess(cmdString);
			}
			catch(Throwable t) { updateDisplay( "Unable to convert to GDI - " + t.getMessage()); File deleteFile = new File("Temp" + System.getProperty("file.separator") + tmpFileName + ".ps"); deleteFile.deleteOnExit(); }
			finally {
				// Runs whether gsprint worked or not; defaultPrinter is null when the default was
				// never switched, and nothing is restored then.
				if (defaultPrinter != null)
				{
					cmdString = "RUNDLL32.EXE PRINTUI.DLL, PrintUIEntry /y /n \"" + defaultPrinter + "\"";
					try { runProcess(cmdString); } catch (Throwable t) { updateDisplay("Unable to reset default Printer - " + t.getMessage());}
				}
			}
		}
		else
		{
			File psFile = null;
			try
			{
				psFile = new File("Temp" + System.getProperty("file.separator") + tmpFileName + ".ps");
				psFile.deleteOnExit();
				FileInputStream inputStream = new FileInputStream(psFile);
				FileChannel channel = inputStream.getChannel();
				// The array is sized to the whole file, so a single channel read fills it and the
				// job is printed in one buffer.
				byte b[] = new byte[(int)channel.size()];
				ByteBuffer buffer = ByteBuffer.wrap(b);
				try { channel.read(buffer); } finally { inputStream.close(); }
				fileBuffer = ByteBuffer.allocate(b.length);
				fileBuffer.clear();
				fileBuffer.put(b);
				final ByteBuffer printData = fileBuffer;
				Thread print = new Thread(new Runnable() {public void run() { Utilities.printData(printData, printerService, txtDisplay); }}); print.start();
			}
			catch (Exception exc) { updateDisplay("Unable to Print Document - " + exc.getMessage());}
			finally {psFile.delete(); }
		}
	}
}
