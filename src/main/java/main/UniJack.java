/*
 * Builds the main window and holds the registry the rest of the program uses. servers, configTable
 * and tabs grow together through addServer, with one row and one tab per server at the same index,
 * stored as server.row. main lays out the table, tabs, Add Server button and tray icon before
 * calling AppConfig.readConfig, because loading calls addServer. updateTable rewrites a server's
 * row from its getters, and updateTray recolours the tray icon.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

// The program's start: a table of the configured servers, a tab for each, Add Server and a tray icon
public class UniJack
{
	/**
	 * Columns are Name, Host, Port, Printer and Status; row i belongs to servers.get(i).
	 */
	public static JTable configTable = null;
	static ArrayList<Server> servers = new ArrayList<Server>();
	static JTabbedPane tabs = null;
	private static JFrame frame = null;
	private static TrayIcon trayIcon = null;

	public static void main(String[] args)
	{
		// Creates the Temp folder in the working folder if it is absent; the PDF test expects
		// opened files to be written there.
		new File("Temp").mkdir();
		configTable = new JTable(new DefaultTableModel(new String[] { "Name", "Host", "Port", "Printer", "Status" }, 0));
		// Disabled so cells cannot be edited or selected; values change only through updateTable.
		configTable.setEnabled(false);
		tabs = new JTabbedPane();
		frame = new JFrame("UniJack");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		configTable.setPreferredScrollableViewportSize(new Dimension(700, 100));
		frame.add(new JScrollPane(configTable), BorderLayout.NORTH);
		tabs.setPreferredSize(new Dimension(700, 350));
		frame.add(tabs);
		JButton butAdd = new JButton("Add Server");
		butAdd.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { new DlgSettings(null).setVisible(true); } });
		JPanel buttons = new JPanel();
		buttons.add(butAdd);
		frame.add(buttons, BorderLayout.SOUTH);
		if (SystemTray.isSupported())
		{
			// Starts with the light blue image; auto-size scales the 16 by 16 image to the tray's
			// size.
			trayIcon = new TrayIcon(trayImage(false), "UniJack");
			trayIcon.setImageAutoSize(true);
			// A click restores the window from minimised and clears any alert colour.
			trayIcon.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e)
			{
				frame.setVisible(true);
				frame.setState(Frame.NORMAL);
				updateTray(false);
			}});
			// If the tray refuses the icon, trayIcon becomes null so updateTray does nothing.
			try { SystemTray.getSystemTray().add(trayIcon); } catch (Exception exc) { trayIcon = null; }
		}
		AppConfig.readConfig();
		frame.pack();
		frame.setVisible(true);
	}

	// Adds the server's row to the table and its tab: the display, the listener, Clear and Settings buttons
	public static void addServer(final Server server)
	{
		// The row index is taken before addRow, so the first server gets 0 and the third gets 2.
		// Nothing here removes rows or tabs, so the same index also selects the server's tab.
		server.row = configTable.getRowCount();
		((DefaultTableModel) configTable.getModel()).addRow(new Object[5]);
		servers.add(server);
		JTextArea display = new JTextArea();
		display.setEditable(false);
		JButton butListener = new JButton();
		JButton butClear = new JButton("Clear");
		// Start_ and Stop_ commands are matched by prefix and Clear by equality; any other
		// command, which here is the Settings button's text, opens the settings for this server.
		ActionListener actions = new ActionListener() { public void actionPerformed(ActionEvent e)
		{
			String command = e.getActionCommand();
			if (command.startsWith("Start_")) server.startListener();
			else if (command.startsWith("Stop_"))
			{
				// reConnect is cleared before stopping so that a deliberate stop is not followed
				// by a re-connect attempt.
				server.reConnect = false;
				server.stopListener();
			}
			else if (command.equals("Clear")) server.clearDisplay(true);
			else new DlgSettings(server).setVisible(true);
		}};
		JPanel buttons = new JPanel();
		// Button order matters: index 0 is the listener, 1 is Clear and 2 is Settings, as
		// ServerTest reads them.
		for (JButton button : new JButton[] { butListener, butClear, new JButton("Settings") })
		{
			button.addActionListener(actions);
			buttons.add(button);
		}
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(display));
		tab.add(buttons, BorderLayout.SOUTH);
		tabs.addTab(server.getName(), tab);
		// Display and button are handed over before updateTable, which calls server.updateButton.
		server.setDisplay(display);
		server.setButton(butListener);
		updateTable(server);
	}

	public static void updateTable(Server server)
	{
		// Values follow the column order; for ACME listening on 2310 the row reads ACME,
		// localhost, 2310, its printer, Listening.
		String[] values = { server.getName(), server.getHost(), server.getPort(), server.getPrinter(), server.getStatus() };
		for (int i = 0; i < values.length; i++)
			configTable.setValueAt(values[i], server.row, i);
		server.updateButton();
	}

	// Shows in the tray that a listener could not re-connect, or clears that alert
	public static void updateTray(boolean alert)
	{
		if (trayIcon == null) return;
		trayIcon.setImage(trayImage(alert));
		// Only an alert pops up a warning balloon; clearing just restores the blue image.
		if (alert) trayIcon.displayMessage("UniJack", "A listener was unable to re-connect to its host.", TrayIcon.MessageType.WARNING);
	}

	private static Image trayImage(boolean alert)
	{
		// Draws a solid 16 by 16 square, red for an alert and light blue otherwise.
		BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(alert ? Color.RED : new Color(153, 204, 255));
		g.fillRect(0, 0, 16, 16);
		return image;
	}
}
