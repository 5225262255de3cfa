package com.renrilin.backup;

/** A reason a backup may stop.  */
public enum BackupStopCode {
	
    NONE,		   
    NORMAL,		// Normal finish of all todos	
    USING_ANOTHER, // Another backup is being used	
    NOT_USING,
    PAUSED,			
    VALIDATION_NEEDED,
    VALIDATING,
    RESTORING,
    DISABLED,
    DISCONNECT,
    STALLED,
    CLEAR_FILE_TODOS,
    TARGET_NOT_READY,
    TARGET_OUT_OF_SPACE,
    CLOSED,
    /**
     * BackupSelector stops with BUSY only when the manager's disabled code is BUSY. Every other
     * disabled code maps to DISABLED.
     */
    BUSY
}
