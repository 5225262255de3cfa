// Stand-in for the JNIWrapper native-call library (com.jniwrapper), which no registry serves; only the members this program calls.
package com.jniwrapper.win32.io;

import java.util.EventObject;

/**
 * A file-system change. The action is a FILE_ACTION_* code: 1 added, 2 removed, 3 modified, 4
 * renamed (the old name is then given too).
 */
public class FileSystemEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int action;
    private final FileInfo fileInfo;
    private final FileInfo oldFileInfo;

    public FileSystemEvent(Object source, int action, FileInfo fileInfo, FileInfo oldFileInfo) {
        super(source);
        this.action = action;
        this.fileInfo = fileInfo;
        this.oldFileInfo = oldFileInfo;
    }

    public int getAction() {
        return action;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public FileInfo getOldFileInfo() {
        return oldFileInfo;
    }
}
