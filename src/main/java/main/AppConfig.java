/*
 * Persists every server in UniJack.servers as a Java properties file and rebuilds them at
 * start-up. Each server's fields sit under keys prefixed by its name. A comma-separated servers
 * key lists the names in list order, so reading the file back restores that order. readConfig
 * registers each server through UniJack.addServer, so the table and tabs must exist before it
 * runs.
 */
package main;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

// Saves the servers to UniJack.cfg in the working folder and reads them back
public class AppConfig
{
	private static final String CONFIG_FILE = "UniJack.cfg";

	public static void writeConfig()
	{
		Properties props = new Properties();
		String names = "";
		for (Server server : UniJack.servers)
		{
			String name = server.getName();
			// Joins the names with commas and no leading comma: ACME then WRONG gives ACME,WRONG.
			names = names + (names.length() > 0 ? "," : "") + name;
			props.setProperty(name + ".host", server.getHost());
			props.setProperty(name + ".port", server.getPort());
			props.setProperty(name + ".user", server.getUser());
			props.setProperty(name + ".password", server.getPass());
			props.setProperty(name + ".printer", server.getPrinter());
			props.setProperty(name + ".noteColor", server.getNoteColorAsStr());
		}
		props.setProperty("servers", names);
		try
		{
			FileOutputStream stream = new FileOutputStream(CONFIG_FILE);
			// The finally closes the stream even when store throws; a failure to open or to store
			// is only printed, not thrown.
			try { props.store(stream, "UniJack servers"); } finally { stream.close(); }
		}
		catch (Exception exc) { System.out.println("Unable to save " + CONFIG_FILE + " - " + exc.getMessage()); }
	}

	public static void readConfig()
	{
		Properties props = new Properties();
		try
		{
			FileInputStream stream = new FileInputStream(CONFIG_FILE);
			try { props.load(stream); } finally { stream.close(); }
		}
		catch (Exception exc) { return; }
		// A missing or unreadable file has already returned above, leaving no servers. An absent
		// servers key splits into one empty name, which the next line skips.
		for (String name : props.getProperty("servers", "").split(","))
		{
			if (name.length() == 0) continue;
			// An absent port key defaults to 0, as in a file that names only host, user and
			// password.
			Server server = new Server(name, props.getProperty(name + ".host"), Integer.parseInt(props.getProperty(name + ".port", "0")),
					props.getProperty(name + ".user"), props.getProperty(name + ".password"));
			// Printer and note colour fall back to what the new Server already holds, so absent
			// keys keep its defaults.
			server.setPrinter(props.getProperty(name + ".printer", server.getPrinter()));
			server.setNoteColor(props.getProperty(name + ".noteColor", server.getNoteColorAsStr()));
			UniJack.addServer(server);
		}
	}
}
