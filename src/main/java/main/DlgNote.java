/*
 * Builds a read-only note window and shows it at once, without blocking the caller because it is
 * non-modal. The text wraps at word boundaries in a 12 by 40 area tinted with the given colour,
 * and Close disposes the window.
 */
package main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// Shows a note sent by the host, on the server's note colour
public class DlgNote extends JDialog
{
	public DlgNote(String text, Color color)
	{
		setTitle("UniJack - Note");
		JTextArea txtNote = new JTextArea(text, 12, 40);
		txtNote.setEditable(false);
		txtNote.setLineWrap(true);
		txtNote.setWrapStyleWord(true);
		txtNote.setBackground(color);
		JButton butClose = new JButton("Close");
		butClose.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { dispose(); } });
		// The scroll pane goes to the centre and is the content pane's first child, which
		// ServerTest relies on to read the note back.
		add(new JScrollPane(txtNote));
		add(butClose, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
}
