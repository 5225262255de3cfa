/*
 * Context that only carries the data file to analyze; init and close do nothing, so it holds no
 * resources to open or release.
 */
package com.renrilin.backup.handler.context;

import com.renrilin.io.Control;

import java.io.File;
import java.io.IOException;

public class AnalyzeContext extends Context {
	protected File dataFile;

	public AnalyzeContext(Control control, File dataFile) {
		super(control);
		this.dataFile = dataFile;
	}

	@Override
	public void init() throws IOException {
	}

	@Override
	public void close() {
	}

	public File getDataFile() {
		return dataFile;
	}

}
