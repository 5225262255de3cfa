/*
 * Opens RemoteDirectoryDialog against a running ServiceProcess while an SWT timer looks every 100
 * ms at every window but the test's own shell. When one of them holds a tree with rows, the text
 * of its first row is recorded and those windows are closed. The test then checks that exactly "/"
 * was seen. After 30 seconds the windows are closed with nothing recorded.
 */
package com.ixlatra.desktop.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Screen;
import com.ixlatra.desktop.Services;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.renrilin.event.IEvent;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The folder chooser (Destinations > Folders > Select) against a running service: its first row
 * is the root of the service's computer, named by its path. Needs a display (xvfb-run).
 */
class RemoteDirectoryDialogTest {

    private final Path dir = Path.of("target", getClass().getSimpleName()).toAbsolutePath();

    @BeforeAll
    static void needsADisplay() {
        Screen.needsADisplay("the chooser");
    }

    @Test
    void theRootRowShowsItsPath() throws Exception {
        // Leftovers of an earlier run are removed first.
        ServiceProcess.delete(dir);
        final ServiceProcess service = new ServiceProcess(dir.resolve("service"), "guid=2500000000000000013\n", null);
        // The queue is never read; the connection is kept so it can be stopped at the end.
        final Services services = service.connect(new LinkedBlockingQueue<IEvent>(), GetConfigResponseMessage.class);
        final List<String> rows = new ArrayList<String>();
        try {
            CPDesktop.setupTestApp();
            final Shell shell = new Shell(Display.getCurrent());
            final Display display = shell.getDisplay();
            final long end = System.currentTimeMillis() + 30000;
            display.timerExec(100, new Runnable() {
                public void run() {
                    for (Shell s : display.getShells()) {
                        // The test's own shell, the one passed to the dialog, is skipped.
                        final Tree tree = s != shell ? (Tree) Screen.find(s, c -> c instanceof Tree) : null;
                        if (tree != null && tree.getItemCount() > 0) {
                            // One row per window with a filled tree, so two such windows in one
                            // tick would make the list longer than one.
                            rows.add(tree.getItem(0).getText());
                        }
                    }
                    if (!rows.isEmpty() || System.currentTimeMillis() > end) {
                        for (Shell s : display.getShells()) {
                            if (s != shell) {
                                // Only windows other than the test's shell are closed; that shell
                                // is disposed once open() returns.
                                s.close();
                            }
                        }
                    } else {
                        display.timerExec(100, this);
                    }
                }
            });
            new RemoteDirectoryDialog(shell, "test.browse", null).open();
            shell.dispose();
            assertEquals(List.of("/"), rows);
        } finally {
            services.stop();
            service.stop();
        }
    }
}
