/*
 * Sorts ComputerModel destinations by three flags in turn (isTarget, isCpc, isOwn), each putting
 * true before false, then by display name ignoring case, and last by guid, so two computers
 * compare as equal only when their guids match.
 */
package com.ixlatra.desktop.task.backup;

import com.ixlatra.desktop.model.ComputerModel;

import java.util.Comparator;

/**
 * Order of the backup destinations: computers already backed up to before available ones, then
 * the online destination, then this user's own computers, then friends' computers, each group by
 * name (ignoring case) and then by guid.
 */
public class BackupDestinationComparator implements Comparator<ComputerModel> {

    public int compare(final ComputerModel c1, final ComputerModel c2) {
        // The arguments are swapped so that true sorts first: if only c1 is a target,
        // Boolean.compare(false, true) gives -1 and c1 comes first.
        int compare = Boolean.compare(c2.isTarget(), c1.isTarget());
        if (compare != 0) {
            return compare;
        }
        compare = Boolean.compare(c2.isCpc(), c1.isCpc());
        if (compare != 0) {
            return compare;
        }
        compare = Boolean.compare(c2.isOwn(), c1.isOwn());
        if (compare != 0) {
            return compare;
        }
        // A null display name counts as empty, so within a group it sorts before every named
        // computer.
        final String n1 = c1.getDisplayName() != null ? c1.getDisplayName() : "";
        final String n2 = c2.getDisplayName() != null ? c2.getDisplayName() : "";
        compare = n1.compareToIgnoreCase(n2);
        if (compare != 0) {
            return compare;
        }
        return Long.compare(c1.getGuid(), c2.getGuid());
    }
}
