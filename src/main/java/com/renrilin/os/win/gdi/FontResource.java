/*
 * Loads and unloads font files for the Windows session by calling gdi32's AddFontResource and
 * RemoveFontResource through JNIWrapper. The constructor loads gdi32 and must succeed before
 * either method is used. Each call looks the function up by name, passes the file's absolute path
 * as a string, and judges success from the native return value.
 */
package com.renrilin.os.win.gdi;

import com.renrilin.crypto.MD5Value;
import com.renrilin.io.FileUtility;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Bool;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Str;
import com.jniwrapper.win32.FunctionName;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Logger;

public class FontResource {
	private static final Logger log = Logger.getLogger(FontResource.class.getName());

	private static final String FUNCTION_ADD_FONT = "AddFontResource";
	private static final String FUNCTION_REMOVE_FONT = "RemoveFontResource";

	protected Library gdi32;

	private FunctionName functionNameAddFont;
	private FunctionName functionNameRemoveFont;

	/**
	 * Any loading failure, Errors included, is rethrown as a plain Exception whose message holds
	 * the cause's text but not the cause itself.
	 */
	public FontResource() throws Exception {
		try {
			gdi32 = new Library("gdi32");
			gdi32.load();
			functionNameAddFont = new FunctionName(FUNCTION_ADD_FONT);
			functionNameRemoveFont = new FunctionName(FUNCTION_REMOVE_FONT);
		}
		catch (Throwable e) {
			throw new Exception("Exception initializing kernel32 or gdi32 library - e=" + e);
		}
	}

	public void addFont(File fontFile) throws FileNotFoundException, Exception {
		Function functionAddFont = gdi32.getFunction(functionNameAddFont.toString());
		Int ret = new Int();
		functionAddFont.invoke(ret, new Parameter[] { new Str(fontFile.getAbsolutePath()) });

		// AddFontResource returns how many fonts the file added. Zero becomes an exception, while
		// a positive count is logged along with the file's MD5 checksum.
		if (ret.getValue() > 0L) {
			MD5Value checksum = FileUtility.generateFileChecksum(fontFile);
			log.info("Successfully added " + ret.getValue() + " font(s) from file=" + fontFile + ", checksum="
					+ checksum.toString());
		} else {
			throw new Exception("Failed to add the font(s)! - file=" + fontFile);
		}
	}

	/**
	 * Unlike addFont, a failed removal is only logged, never thrown.
	 */
	public void removeFont(File fontFile) throws FileNotFoundException {
		Function functionRemoveFont = gdi32.getFunction(functionNameRemoveFont.toString());
		Bool ret = new Bool();
		functionRemoveFont.invoke(ret, new Parameter[] { new Str(fontFile.getAbsolutePath()) });

		if (ret.getValue()) {
			log.info("Successfully removed font(s) from file=" + fontFile);
		} else {
			log.warning("Failed to remove the font(s)! - file=" + fontFile);
		}
	}

	public static void main(String[] args) {
		TestLibPath.addTestDir();
		try {
			FontResource fr = new FontResource();
			// A relative path, so the font file is looked up in the working directory.
			File fontFile = new File("FuturaStd-Medium.otf");
			fr.addFont(fontFile);
			fr.removeFont(fontFile);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
