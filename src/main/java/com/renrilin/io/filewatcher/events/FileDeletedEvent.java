/*
 * Event for a watched file that no longer exists; a File source is exposed through getFile.
 */
package com.renrilin.io.filewatcher.events;

public class FileDeletedEvent extends FileEvent {
    private static final long serialVersionUID = 3738264852351383547L;

    public FileDeletedEvent(Object source) {
        super(source);
    }
}
