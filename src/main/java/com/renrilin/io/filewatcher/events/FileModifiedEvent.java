/*
 * Event for an existing watched file whose timestamp changed; a File source is exposed through
 * getFile.
 */
package com.renrilin.io.filewatcher.events;

public class FileModifiedEvent extends FileEvent {
    private static final long serialVersionUID = -1912671856450452928L;

    public FileModifiedEvent(Object source) {
        super(source);
    }
}
