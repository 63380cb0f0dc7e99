/*
 * Collects a server's name, host, user, password, port, printer and note colour in a modal form.
 * On OK the fields are validated, and a new Server is created and registered through
 * UniJack.addServer when none was given. The fields are then copied onto the server, its table row
 * is refreshed, and every server is saved with AppConfig.writeConfig. The colour button only opens
 * a chooser; it keeps the chosen colour as its own background until OK reads it.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

// Adds a server, or changes the settings of one (its name and host only while adding)
public class DlgSettings extends JDialog implements ActionListener
{
	private Server server = null;
	/**
	 * Printers are looked up once per dialog, and the combo box entries are added in this array's
	 * order, so a selected index is also an index into this array.
	 */
	private PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
	JTextField txtName = new JTextField(20);
	JTextField txtHost = new JTextField();
	JTextField txtUser = new JTextField();
	JPasswordField txtPass = new JPasswordField();
	/**
	 * Port 0 is the default, which the error text below describes as asking the host.
	 */
	JTextField txtPort = new JTextField("0");
	JComboBox<String> cmbPrinter = new JComboBox<String>();
	JButton butColor = new JButton("Choose...");
	JButton butOK = new JButton("OK");

	public DlgSettings(Server editServer)
	{
		// A null Frame owner with modal set to true makes setVisible block its caller until
		// dispose.
		super((Frame) null, (editServer == null) ? "Add Server" : "Settings - " + editServer.getName(), true);
		server = editServer;
		for (PrintService service : services) cmbPrinter.addItem(service.getName());
		// Default colour for a new server, the same light blue as the tray icon.
		butColor.setBackground(new Color(153, 204, 255));
		if (server != null)
		{
			txtName.setText(server.getName());
			// Name and host are fixed for an existing server, since its config keys are prefixed
			// by its name.
			txtName.setEditable(false);
			txtHost.setText(server.getHost());
			txtHost.setEditable(false);
			txtUser.setText(server.getUser());
			txtPass.setText(server.getPass());
			txtPort.setText(server.getPort());
			// A printer name not in the list leaves the first printer selected.
			cmbPrinter.setSelectedItem(server.getPrinter());
			butColor.setBackground(server.getNoteColor());
		}
		String[] labels = { "Name", "Host", "User", "Password", "Port", "Printer", "Note Colour" };
		JComponent[] inputs = { txtName, txtHost, txtUser, txtPass, txtPort, cmbPrinter, butColor };
		// Two columns with any number of rows, so labels[i] sits to the left of inputs[i].
		JPanel fields = new JPanel(new GridLayout(0, 2, 5, 5));
		for (int i = 0; i < labels.length; i++)
		{
			fields.add(new JLabel(labels[i]));
			fields.add(inputs[i]);
		}
		butColor.addActionListener(this);
		butOK.addActionListener(this);
		add(fields);
		add(butOK, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == butColor)
		{
			Color color = JColorChooser.showDialog(this, "Note Colour", butColor.getBackground());
			// Cancel returns null and keeps the current colour.
			if (color != null) butColor.setBackground(color);
			return;
		}
		String name = txtName.getText().trim();
		String host = txtHost.getText().trim();
		// The port must be digits only after trimming: ' 2310 ' passes, while '-1' or an empty
		// field fails. User and password may be empty.
		if (name.length() == 0 || host.length() == 0 || !txtPort.getText().trim().matches("[0-9]+"))
		{
			JOptionPane.showMessageDialog(this, "A server needs a name, a host and a port number (0 to ask the host).", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (server == null)
		{
			// A new server is registered first so that addServer gives it a row and a tab; the
			// setters below then apply to it the same way as to an edited server.
			server = new Server(name, host, txtUser.getText(), new String(txtPass.getPassword()));
			UniJack.addServer(server);
		}
		server.setUser(txtUser.getText());
		server.setPass(new String(txtPass.getPassword()));
		server.setPort(Integer.parseInt(txtPort.getText().trim()));
		// Skipped when there are no printers and the index is -1, so the server keeps the printer
		// it had.
		if (cmbPrinter.getSelectedIndex() >= 0) server.setPrintService(services[cmbPrinter.getSelectedIndex()]);
		server.setNoteColor(butColor.getBackground());
		// The row is refreshed after the setters so it shows the new port and printer; then all
		// servers are written to the config.
		UniJack.updateTable(server);
		AppConfig.writeConfig();
		dispose();
	}
}
