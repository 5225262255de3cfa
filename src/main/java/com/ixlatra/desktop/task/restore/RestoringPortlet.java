/*
 * Shows one row per restore job in the queue whose source belongs to the given user, and rebuilds
 * those rows whenever the queue model reports an update. The constructor registers the portlet as
 * an observer of the queue and builds the first set of rows. After that, handleModelUpdate calls
 * build() again. build() keeps the rows list in the same order as the filtered job list, and it
 * rebuilds only when the job ids or their order differ. Restore-control events from any row pass
 * through handleEvent and are re-sent to this portlet's own listeners.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutBuilder;
import com.ixlatra.desktop.layout.CPGridLayoutDataBuilder;
import com.ixlatra.desktop.model.BackupStatsCollection;
import com.ixlatra.desktop.model.BackupStatsModel;
import com.ixlatra.desktop.model.RestoreJobModel;
import com.ixlatra.desktop.model.RestoreJobQueueModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.layout.GridFormBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;

/**
 * Listens to the queue model as an observer and to each RestoreJobComponent row for its control
 * events.
 */
public class RestoringPortlet extends StyleableGroup implements IModelObserver, RestoreJobComponent.Event.Listener {

    /**
     * Listeners of this portlet receive the same events that a RestoreJobComponent row emits.
     */
    public interface Event {
        public interface Listener extends RestoreJobComponent.Event.Listener {
        }
    }

    public interface Spacing {
        int BETWEEN_DESTINATIONS = 2; // pixels between computers
    }

    private final UserModel user;
    private final RestoreJobQueueModel restoreQueue;
    private final BackupStatsCollection allBackupStats;

    private final AppComposite destinations;
    /**
     * Kept in the same order as the filtered job list, so build() can compare the two by index.
     */
    private final List<RestoreJobComponent> computerComponents = new ArrayList<RestoreJobComponent>();

    public RestoringPortlet(AppComposite parent, UserModel user, RestoreJobQueueModel restoreQueue, BackupStatsCollection stats) {
        // The widget id is the parent's id with ".RestoringPortlet" appended.
        super(parent, parent.getId() + "." + RestoringPortlet.class.getSimpleName(), SWT.NONE);
        setBackgroundMode(SWT.INHERIT_DEFAULT);

        this.user = user;
        this.restoreQueue = restoreQueue;
        this.restoreQueue.addObserver(this);
        this.allBackupStats = stats;

        setTitleFont(CPFont.PORTLET_TITLE);
        setTitleColor(CPColor.PORTLET_TITLE);
        setBorderColor(CPColor.PORTLET_BORDER);
        setBorderWidth(1);
        setTitle(getString("title"));

        GridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().spacing(RestoringPortlet.Spacing.BETWEEN_DESTINATIONS);

        // All job rows are created inside this child composite, so they can be disposed and
        // recreated without touching the portlet frame.
        destinations = form.createChild();
        new CPGridLayoutBuilder(destinations).compact();
        new CPGridLayoutDataBuilder(destinations).fill(true, false);

        build();
        this.layout();
    }

    public void handleModelUpdate(RestoreJobQueueModel model) {
        build();
    }

    /**
     * Builds the filtered job list first and then compares it index by index with the current
     * rows. For example, rows [5, 7] against jobs [5, 7] return early, while jobs [7, 5] or [5]
     * cause every row to be recreated.
     */
    private void build() {
        List<RestoreJobModel> restoreList = restoreQueue.list();

        // Filter out jobs that aren't from our user
        Iterator iter = restoreList.iterator();
        while (iter.hasNext()) {
            RestoreJobModel job = (RestoreJobModel) iter.next();
            // Jobs are removed through the iterator, so the list returned by list() is modified in
            // place.
            if (job.getSource().getUserId() != user.getUserId()) {
                iter.remove();
            }
        }

        // Determine if anything has changed from our UI state
        boolean changed = (computerComponents.size() != restoreList.size());
        if (!changed) {
            for (int i = 0; i < restoreList.size(); i++) {

                RestoreJobComponent component = computerComponents.get(i);
                RestoreJobModel job = restoreList.get(i);
                if ((component == null) || (job == null) || (component.getRestoreId() != job.getId())) {
                    changed = true;
                    break;
                }
            }
        }

        // Anything change?
        if (!changed) {
            return;
        }

        // Remove all previous component rows
        for (RestoreJobComponent component : computerComponents) {
            if (component.isDisposed()) {
                break;
            }
            component.dispose();
        }
        computerComponents.clear();

        // Create row for each restore job
        BackupStatsModel backupStats;
        // A local restore takes its stats from the source computer, and any other restore takes
        // them from the target. The stats value is passed to the row as it is, even if the
        // collection returns null.
        for (RestoreJobModel ri : restoreList) {
            if (ri.isLocalRestore()) {
                backupStats = allBackupStats.getSourceBackupStats(ri.getSourceId());
            } else {
                backupStats = allBackupStats.getTargetBackupStats(ri.getTargetId());
            }
            RestoreJobComponent row = new RestoreJobComponent(destinations, ri, backupStats);
            new CPGridLayoutDataBuilder(row).fill(true, false);
            // Subscribing the portlet's listener lets each row's ControlRestoreEvent reach
            // handleEvent below.
            row.addListener(getListener());
            computerComponents.add(row);
        }
        // The layout runs on the parent so that the portlet can change height when the number of
        // rows changes.
        getParent().layout(true, true);
    }

    public void handleEvent(RestoreJobComponent.Event.ControlRestoreEvent event) {
        sendEvent(event);
    }

}
