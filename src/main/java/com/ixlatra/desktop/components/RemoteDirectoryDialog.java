/*
 * Builds a folder tree and an OK/Cancel row, then asks the service for the folders at defaultPath.
 * Replies come back through a UIMessageReceiverProxy tied to the dialog's display and reach
 * receiveMessage, which adds them to the viewer. Opening a folder raises a LoadChildrenEvent,
 * which sends another request with the folder's path as context; the reply's context then marks
 * that folder loaded. OK stores the chosen folder's safe path in result and closes; Cancel leaves
 * result null.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.UIMessageReceiverProxy;
import com.ixlatra.desktop.components.tree.RemoteDirectoryViewer;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.renrilin.os.file.RemotePath;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormEvent;
import com.renrilin.swt.util.UIListener;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * Lets the user choose a folder on the computer of the service. The folders come from the service
 * as the tree opens; open() returns when the dialog closes, and getResult gives the chosen
 * folder, or null when cancelled.
 */
public class RemoteDirectoryDialog extends CPDialog implements FormEvent.Listener {

    /**
     * Only folders are listed.
     */
    private static class DirectoryFilter implements FileFilter, Serializable {
        private static final long serialVersionUID = -3213437640591113652L;

        /**
         * The filter is passed with every load request and keeps only entries whose File reports a
         * directory.
         */
        public boolean accept(final File file) {
            return file.isDirectory();
        }
    }

    private final String defaultPath;
    private UIMessageReceiverProxy responseProxy;
    private RemoteDirectoryViewer viewer;
    private SubmitForm submit;
    private String result;

    public RemoteDirectoryDialog(final Shell parent, final String id, final String defaultPath) {
        super(parent, id);
        this.defaultPath = defaultPath;
    }

    @Override
    public void createControls(final AppComposite app) {
        // The proxy must exist before the first request, which names it as the receiver of the
        // reply.
        responseProxy = new UIMessageReceiverProxy(this, app.getDisplay());
        final CPGridFormBuilder form = new CPGridFormBuilder(app);
        form.layout().margin(15, 15);

        viewer = new RemoteDirectoryViewer(app);
        form.layout(viewer.getTree()).fill(true, true).size(350, 300);
        viewer.addListener(new UIListener(this, app));

        submit = form.createSubmitRow("button.ok", SubmitForm.CancelMode.CANCEL);
        form.layout(submit).fill(true, false);
        submit.addListeners(this);
        // OK stays disabled until a ModifyEvent finds a folder selected.
        submit.setEnabled(false);

        // The first request passes true and no context, so its reply adds folders without marking
        // any as loaded.
        Services.getInstance().sendLoadRemotePath(defaultPath, true, new DirectoryFilter(), responseProxy, null);
    }

    @Override
    public Point getDefaultSize() {
        return new Point(380, -1);
    }

    /**
     * The folders the service found; a reply for a folder ends its loading.
     */
    public void receiveMessage(final LoadRemotePathResponseMessage msg) {
        // A reply can arrive after the dialog has closed; it is then dropped.
        if (viewer == null || viewer.getTree().isDisposed()) {
            return;
        }
        viewer.addRemotePath(msg.getRemotePaths());
        // Only replies to LoadChildrenEvent requests carry a String context; that string is the
        // key given to setChildrenLoaded, which also removes the loading placeholder.
        if (msg.getContext() instanceof String) {
            viewer.setChildrenLoaded((String) msg.getContext());
        }
    }

    /**
     * A folder was opened: ask for its sub folders.
     */
    public void handleEvent(final RemoteDirectoryViewer.Event.LoadChildrenEvent event) {
        final RemotePath path = viewer.getRemotePath(event.getPath());
        // The known RemotePath's safe path is sent when there is one; otherwise the tree's own
        // path is used as it is.
        final String safePath = path != null ? path.getSafePath() : event.getPath();
        Services.getInstance().sendLoadRemotePath(safePath, false, new DirectoryFilter(), responseProxy, event.getPath());
    }

    public void handleEvent(final FormEvent.SubmitEvent event) {
        final String path = viewer.getPath();
        // With nothing selected, submit is ignored and the dialog stays open.
        if (path != null) {
            final RemotePath remote = viewer.getRemotePath(path);
            // Same fallback as for loading: the safe path when the folder is known, else the
            // viewer's path.
            result = remote != null ? remote.getSafePath() : path;
            close();
        }
    }

    public void handleEvent(final FormEvent.ModifyEvent event) {
        submit.setEnabled(viewer.getPath() != null);
    }

    public void handleEvent(final FormEvent.CancelEvent event) {
        result = null;
        close();
    }

    /**
     * The chosen folder, or null.
     */
    public String getResult() {
        return result;
    }
}
