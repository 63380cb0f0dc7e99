// Stand-in for the business application's host, which this machine lacks. It answers port discovery,
// checks the login against the user and password it was started with, and sends to the session what is
// typed on its standard input, a line a message: PRINT file, TYPE [file or text], or CLOSE.
// Start: java -cp target/unijack.jar host.HostStandIn USER PASSWORD [DISCOVERY_PORT DATA_PORT]
package host;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Scanner;

public class HostStandIn implements Runnable
{
	private static final String END = String.valueOf((char) 251);
	private String user = null;
	private String pass = null;
	private ServerSocket dataSocket = null;
	private Socket session = null;

	public static void main(String[] args) throws Exception
	{
		boolean ports = args.length > 3;
		HostStandIn host = new HostStandIn(args[0], args[1], ports ? Integer.parseInt(args[2]) : 2300, ports ? Integer.parseInt(args[3]) : 2310);
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = input.readLine()) != null)
			host.send(line);
	}

	public HostStandIn(String loginUser, String loginPass, int discoveryPort, int dataPort) throws IOException
	{
		user = loginUser;
		pass = loginPass;
		final ServerSocket discovery = new ServerSocket(discoveryPort);
		dataSocket = new ServerSocket(dataPort);
		new Thread(this).start();
		new Thread(new Runnable() { public void run()
		{
			// Port discovery: one line in, the free data ports (or 0) and LF out
			while (true)
			{
				try (Socket client = discovery.accept())
				{
					System.out.println("Discovery: " + new BufferedReader(new InputStreamReader(client.getInputStream())).readLine());
					client.getOutputStream().write(((session == null ? dataSocket.getLocalPort() : 0) + "\n").getBytes());
				}
				catch (IOException exc) { System.out.println(exc); }
			}
		}}).start();
	}

	// Serves one session at a time on the data port
	public void run()
	{
		while (true)
		{
			try
			{
				session = dataSocket.accept();
				Scanner messages = new Scanner(session.getInputStream(), "ISO-8859-1").useDelimiter(END);
				while (messages.hasNext())
				{
					String message = messages.next();
					System.out.println("Received: " + message);
					String command = message.substring(message.indexOf((char) 255) + 1);
					if (command.startsWith("Login"))
						reply(command.equals("Login" + (char) 253 + user + (char) 252 + pass) ? "Client.Info.Request" : "Err" + (char) 253 + "Invalid Login" + (char) 253 + "User or password is wrong");
					else if (command.startsWith("Client.Info"))
						reply("Login.Info");
				}
				session.close();
				System.out.println("Session closed");
			}
			catch (IOException exc) { System.out.println(exc); }
			session = null;
		}
	}

	private void reply(String message) throws IOException
	{
		OutputStream out = session.getOutputStream();
		out.write((message + END).getBytes("ISO-8859-1"));
		out.flush();
	}

	// Sends one typed line to the session: PRINT file sends the file raw, TYPE rest sends char 0x80, TYPE,
	// char 0x80 and the file that rest names or else rest itself; CLOSE drops the connection
	public void send(String line) throws IOException
	{
		if (session == null) { System.out.println("No session"); return; }
		if (line.equals("CLOSE")) { session.close(); return; }
		String[] parts = line.split(" ", 2);
		String rest = (parts.length > 1) ? parts[1] : "";
		String data = new File(rest).isFile() ? new String(Files.readAllBytes(new File(rest).toPath()), "ISO-8859-1") : rest;
		reply(parts[0].equals("PRINT") ? data : (char) 0x80 + parts[0] + (char) 0x80 + data);
	}
}
