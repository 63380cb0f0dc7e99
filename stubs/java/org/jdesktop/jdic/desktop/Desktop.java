// Stand-in for JDIC's org.jdesktop.jdic.desktop.Desktop, which no registry serves: hands the address or the
// file to xdg-open, which starts the desktop's browser or viewer, and returns without waiting for it.
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public class Desktop
{
	public static void browse(URL url) throws IOException { xdgOpen(url.toString()); }

	public static void open(File file) throws IOException { xdgOpen(file.getAbsolutePath()); }

	private static void xdgOpen(String target) throws IOException
	{
		new ProcessBuilder("xdg-open", target).inheritIO().start();
	}
}
