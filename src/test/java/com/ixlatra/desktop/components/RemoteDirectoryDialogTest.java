package com.ixlatra.desktop.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Services;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.renrilin.event.IEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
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
        boolean display;
        try {
            display = Display.getDefault() != null;
        } catch (SWTError | UnsatisfiedLinkError e) {
            display = false;
        }
        assumeTrue(display, "no display to show the chooser on");
    }

    @Test
    void theRootRowShowsItsPath() throws Exception {
        if (Files.exists(dir)) {
            try (var files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
        final ServiceProcess service = new ServiceProcess(dir.resolve("service"), "guid=2500000000000000013\n", null);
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
                        final Tree tree = s != shell ? find(s) : null;
                        if (tree != null && tree.getItemCount() > 0) {
                            rows.add(tree.getItem(0).getText());
                        }
                    }
                    if (!rows.isEmpty() || System.currentTimeMillis() > end) {
                        for (Shell s : display.getShells()) {
                            if (s != shell) {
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

    private static Tree find(Composite c) {
        for (Control child : c.getChildren()) {
            if (child instanceof Tree) {
                return (Tree) child;
            }
            if (child instanceof Composite) {
                final Tree t = find((Composite) child);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
