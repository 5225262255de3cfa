/*
 * Event for a newly detected file; a File source is exposed through getFile.
 */
package com.renrilin.io.filewatcher.events;

public class FileCreatedEvent extends FileEvent {
    private static final long serialVersionUID = -4724981650181257476L;

    public FileCreatedEvent(Object source) {
        super(source);
    }
}
