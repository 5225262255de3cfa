/*
 * Looks up the localized text for the reason in an OutOfSpaceStats through CPText, and falls back
 * to CPText.EMPTY when the stats or its reason is null.
 */
package com.ixlatra.service.text;

import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * User text for why a backup ran out of space, keyed "OutOfSpaceReason." plus the reason name.
 */
public class OutOfSpaceReason {
    private static final String NAME = OutOfSpaceReason.class.getSimpleName() + ".";

    /**
     * Private constructor, so only the static lookup is used.
     */
    private OutOfSpaceReason() {
    }

    /**
     * @return the reason text, an empty string when there is no out-of-space state
     */
    public static String getReasonText(OutOfSpaceStats oos) {
        if (oos == null || oos.getReason() == null) {
            return CPText.EMPTY;
        }
        return CPText.getString(NAME + oos.getReason().name());
    }
}
