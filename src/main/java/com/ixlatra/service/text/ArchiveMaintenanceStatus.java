/*
 * Builds user-facing maintenance status text: each key is the class's simple name and a dot plus a
 * name, and the text is looked up through CPText.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.maintenance.ArchiveMaintenanceStats;

/**
 * User text for the state of archive maintenance, keyed "ArchiveMaintenanceStatus." plus a name.
 */
public class ArchiveMaintenanceStatus {
    private static final String NAME = ArchiveMaintenanceStatus.class.getSimpleName() + ".";

    private ArchiveMaintenanceStatus() {
    }

    public static String getString(String key, String arg) {
        return CPText.getString(NAME + key, arg);
    }

    /**
     * "Maintaining" with the current step and its progress while maintenance runs, "queued" while it waits, null
     * without stats.
     */
    public static String getStatusLine(ArchiveMaintenanceStats stats) {
        if (stats == null) {
            return null;
        }
        if (!stats.isRunning()) {
            return CPText.getString(NAME + "queued");
        }
        // A missing reduce state falls back to the first step's key, and block verification
        // overrides either one. For example, a running job that is verifying blocks looks up
        // "ArchiveMaintenanceStatus.step.verifyingBlocks" whatever its reduce state is.
        final String step = stats.getReduceState() != null ? stats.getReduceState().name() : "STEP_1_PRUNE_FILES";
        final String stepKey = stats.isVerifyingBlocks() ? "verifyingBlocks" : step;
        final String stepText = CPText.getString(NAME + "step." + stepKey);
        // The step's text and the current step's progress percent become the two arguments of the
        // running text.
        return CPText.getString(NAME + "running", stepText, stats.getCurrentStepProgressPercent());
    }
}
