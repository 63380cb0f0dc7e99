package comms;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// A connection to the host: messages are ISO-8859-1 chars, each ending with char 251.
public class SocketIO
{
	public InputStream in = null;
	private OutputStream out = null;
	private Socket socket = null;
	private String host = null;
	private int port = 0;

	public SocketIO(String hostName, int hostPort)
	{
		host = hostName;
		port = hostPort;
	}

	public void connect() throws IOException
	{
		socket = new Socket(host, port);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
	}

	public int getPort() { return port; }

	public boolean IsConnected() { return socket != null && socket.isConnected() && !socket.isClosed(); }

	public void disconnect() throws IOException
	{
		if (socket != null) socket.close();
	}

	public void writeBytes(String data) throws IOException
	{
		out.write(data.getBytes("ISO-8859-1"));
		out.flush();
	}

	// Writes the data and returns the reply, its char 251 included
	public String sendData(String data) throws IOException
	{
		writeBytes(data);
		String reply = getData();
		return (reply == null) ? null : reply + (char) 251;
	}

	// Waits for the next message and returns it without its char 251, or null once the host has closed
	public String getData() throws IOException
	{
		StringBuilder message = new StringBuilder();
		int readChar;
		while ((readChar = in.read()) != -1)
		{
			if (readChar == 251) return message.toString();
			message.append((char) readChar);
		}
		return null;
	}
}
