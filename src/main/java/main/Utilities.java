package main;

import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.print.DocFlavor;
import javax.print.PrintService;
import javax.print.SimpleDoc;
import javax.swing.JTextArea;

public class Utilities
{
	// Prints the buffer's bytes up to its position as one job, and says on the display how it went
	public static void printData(ByteBuffer data, PrintService service, JTextArea display)
	{
		try
		{
			byte[] bytes = Arrays.copyOf(data.array(), data.position());
			service.createPrintJob().print(new SimpleDoc(bytes, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
			display.append("\nPrint Job sent to " + service.getName() + ".");
		}
		catch (Exception exc) { display.append("\nUnable to Print - " + exc.getMessage()); }
	}
}
