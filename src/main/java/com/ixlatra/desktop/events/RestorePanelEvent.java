/*
 * Groups the restore panel's four event types. Each type only carries the values given to its
 * constructor, and Listener declares one handleEvent overload per type. Util.addListeners
 * registers a single listener on the panel for all four classes, so all of the panel's requests
 * reach one object.
 */
package com.ixlatra.desktop.events;

import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.AppComposite;

/**
 * What the restore panel asks its controller to do: reload the tree, search, load a folder's
 * children or a file's versions, and start a restore.
 */
public interface RestorePanelEvent {

    /**
     * Load the tree anew as of the timestamp (0 for now).
     */
    public static class ReloadTreeEvent extends Event {
        private static final long serialVersionUID = 3296140420513526880L;
        private final long timestamp;

        public ReloadTreeEvent(final Object source, final long timestamp) {
            super(source);
            this.timestamp = timestamp;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Find the backed up files whose path contains the text.
     */
    public static class FileSearchEvent extends Event {
        private static final long serialVersionUID = -6787307393454530311L;
        private final String searchText;
        /**
         * Sent along with the search text so the search uses the same timestamp as the tree.
         */
        private final long timestamp;

        public FileSearchEvent(final Object source, final String searchText, final long timestamp) {
            super(source);
            this.searchText = searchText;
            this.timestamp = timestamp;
        }

        public String getSearchText() {
            return searchText;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Load the children of a folder, or the versions of a file.
     */
    public static class LoadFileVersionsEvent extends Event {
        private static final long serialVersionUID = 5134916497305590457L;
        private final FileVersion fileVersion;
        /**
         * Sent along with the request so the versions come from the same timestamp as the tree.
         */
        private final long timestamp;

        public LoadFileVersionsEvent(final Object source, final FileVersion fileVersion, final long timestamp) {
            super(source);
            this.fileVersion = fileVersion;
            this.timestamp = timestamp;
        }

        public FileVersion getFileVersion() {
            return fileVersion;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Restore the checked files with the job's settings.
     */
    public static class RestoreEvent extends Event {
        private static final long serialVersionUID = -2890404536391574426L;
        private final RestoreJob job;

        public RestoreEvent(final Object source, final RestoreJob job) {
            super(source);
            this.job = job;
        }

        public RestoreJob getJob() {
            return job;
        }
    }

    /**
     * One overload for each event type declared above.
     */
    public interface Listener {
        void handleEvent(ReloadTreeEvent event);

        void handleEvent(FileSearchEvent event);

        void handleEvent(LoadFileVersionsEvent event);

        void handleEvent(RestoreEvent event);
    }

    public static class Util {
        private Util() {
        }

        /**
         * Registers the listener on the panel for all restore panel events.
         */
        public static void addListeners(final AppComposite panel, final IListener listener) {
            // All four classes are registered in one call, so a listener added this way receives
            // every restore panel event.
            panel.addListener(listener, ReloadTreeEvent.class, FileSearchEvent.class, LoadFileVersionsEvent.class,
                    RestoreEvent.class);
        }
    }
}
