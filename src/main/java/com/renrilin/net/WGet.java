package com.renrilin.net;

import com.renrilin.io.FileUtility;
import com.renrilin.utils.Stopwatch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retrieve a file from the internet, and save it to the given location.
 *
 */
public class WGet {
	private static final Logger log = Logger.getLogger(WGet.class.getName());

	/** Download the given URL to the specified local path. (Overwrite the destination if it exists.) */
	public static File download(URL url, File outputPath) throws IOException {
		return download(url, outputPath, false);
	}

	/**
	 * Download the given URL to the specified local path. (Overwrite the destination if it exists.)
	 * @param nameOnly when the output path is a directory, use only the last part of the URL file as the file name
	 */
	public static File download(URL url, File outputPath, boolean nameOnly) throws IOException {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			// For an existing directory, the file name comes from the URL's file part, including
			// any query string.
			if (outputPath.exists() && outputPath.isDirectory()) {
				String file = url.getFile();
				if (nameOnly) {
					try {
						// Keeps the leading '/', so "/dl/app.zip" becomes "/app.zip". Without any
						// '/', substring(-1) throws and the whole file part is kept.
						file = file.substring(file.lastIndexOf('/'));
					} catch (RuntimeException e) {
						log.log(Level.INFO, "Exception parsing filename only from url file=" + file + ", e=" + e, e);
					}
				}
				File directory = outputPath;
				outputPath = new File(outputPath + "/" + file);
				// Rejects names whose canonical path leaves the directory, such as ones containing
				// "..".
				if (!isWithin(directory, outputPath)) {
					throw new IOException("Download path is outside of directory " + directory + ": " + file);
				}
			}

			FileUtility.ensurePath(outputPath);

			log.fine("Downloading " + url + " to " + outputPath + " ...");
			Stopwatch st = new Stopwatch();
			in = new BufferedInputStream(url.openStream());
			out = new BufferedOutputStream(new FileOutputStream(outputPath));

			// Copies one byte per call; the buffered streams keep this from costing one system
			// call per byte.
			for (int b; (b = in.read()) != -1;) {
				out.write(b);
			}

			log.fine("Done downloading - time(ms)=" + st.stop() + ": " + url + " to " + outputPath + "("
					+ outputPath.length() + ")");
		} finally {
			// Close failures are ignored. An exception from the copy still propagates after both
			// streams are closed.
			close(in);
			close(out);
		}

		return outputPath;
	}

	private static boolean isWithin(File directory, File file) throws IOException {
		String dirPath = directory.getCanonicalPath();
		// The trailing separator stops "/data" from matching "/database/x".
		if (!dirPath.endsWith(File.separator)) {
			dirPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

	private static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// Ignore close exceptions.
			}
		}
	}

	private static void close(OutputStream os) {
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				// Ignore close exceptions.
			}
		}
	}
}
