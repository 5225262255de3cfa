/*
 * Base watcher event carrying its source and, when that source is a File, the same object as file.
 * For any other source, file stays null and toString shows file=null.
 */
package com.renrilin.io.filewatcher.events;

import com.renrilin.event.Event;

import java.io.File;

public class FileEvent extends Event {
	private static final long serialVersionUID = 1452600863793097060L;
    public File file;

    public FileEvent(Object source) {
		super(source);
        if (source instanceof File)
            file = (File) source;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		return super.toString() + ", file=" + file;
	}

}
