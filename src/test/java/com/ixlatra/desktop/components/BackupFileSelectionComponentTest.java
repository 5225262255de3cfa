/*
 * Opens SettingsBackupSelectionDialog against a real ServiceProcess and drives its tree from an
 * SWT timer until it saves. It then reads the config back from the service and checks that the
 * saved path set holds only the data folder, selected. Every 100 ms the timer calls step, which
 * takes at most one user action per tick based on what the tree shows now, so rows that arrive
 * late are simply waited for. The static rootBefore carries the root row from before the refresh
 * between ticks.
 */
package com.ixlatra.desktop.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Screen;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.task.settings.SettingsBackupSelectionDialog;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ServiceProcess;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.renrilin.event.IEvent;
import com.renrilin.io.path.Path;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The backup file chooser (Settings > Backup > Change...) against a running service, used as a
 * user would: the roots show, each folder opened shows its children once they come, a folder
 * checked before it was opened still opens and shows its children, and a folder checked and saved
 * is the service's backup selection. The folder lives in target/ (the default
 * exclusions hide the temp folder), which may lie under a folder the chooser hides (e.g. /srv/ on
 * Linux): hidden files are shown first. Needs a display (xvfb-run).
 */
class BackupFileSelectionComponentTest {

    /** The root the tree showed when hidden files were asked for; the walk starts once it is replaced. */
    private static Object rootBefore;

    /**
     * Under target/, named after the class; it holds the data folder and the service's work
     * folder.
     */
    private final java.nio.file.Path dir = java.nio.file.Path.of("target", getClass().getSimpleName()).toAbsolutePath();

    @BeforeAll
    static void needsADisplay() {
        Screen.needsADisplay("the chooser");
    }

    @Test
    void aFolderCheckedInTheChooserIsSavedAsTheBackupSelection() throws Exception {
        // Leftovers of an earlier run are removed first, so the folder and the service start from
        // scratch.
        ServiceProcess.delete(dir);
        // Makes data/docs and keeps data, the folder to check; docs is the child whose row shows
        // that data has opened.
        final java.nio.file.Path data = Files.createDirectories(dir.resolve("data/docs")).getParent();
        final ServiceProcess service = new ServiceProcess(dir.resolve("service"), "guid=4242000000000000045\n", null);
        final BlockingQueue<IEvent> messages = new LinkedBlockingQueue<IEvent>();
        final Services services = service.connect(messages, GetConfigResponseMessage.class);
        final Shell shell;
        try {
            CPDesktop.setupTestApp();
            // The request goes first; config() then waits for its reply in the queue, and the XML
            // goes to ConfigModel.
            services.getConfig();
            ConfigModel.getInstance().setConfig(config(messages));
            shell = new Shell(Display.getCurrent());
            shell.setSize(800, 700);

            // the folder's path as the tree shows it: the root, then a name a level; then its child
            final List<String> names = new ArrayList<String>(List.of("/"));
            // A Path iterates over its names: e.g. /a/b/data gives "/", "a", "b", "data", and then
            // "docs" is added.
            data.forEach(p -> names.add(p.toString()));
            names.add("docs");
            final Display display = shell.getDisplay();
            final long end = System.currentTimeMillis() + 60000;
            display.timerExec(100, new Runnable() {
                public void run() {
                    // After a minute the shell is disposed, which the assertion after open()
                    // reports as a failure.
                    if (System.currentTimeMillis() > end) {
                        shell.dispose();
                    } else if (!shell.isDisposed()) {
                        step(names);
                        display.timerExec(100, this);
                    }
                }
            });
            new SettingsBackupSelectionDialog(shell).open();
            assertTrue(!shell.isDisposed(), "the chooser did not close after saving within a minute");

            services.getConfig();
            final ServiceConfig saved = new ServiceConfig();
            saved.fromXml(config(messages));
            final List<String> selected = new ArrayList<String>();
            for (Path p : saved.serviceBackup.backup.backupPaths.pathSet.getValue().getAllPaths()) {
                // Excluded paths stay in the list with a mark, so a failed assertion shows them
                // too.
                selected.add(p.getComparePath() + (p.isSelected() ? "" : " (excluded)"));
            }
            // Exactly one path: the data folder with a trailing slash, selected.
            assertEquals(List.of(data + "/"), selected);
            shell.dispose();
        } finally {
            services.stop();
            service.stop();
        }
    }

    private static String config(BlockingQueue<IEvent> messages) throws InterruptedException {
        // Up to 15 seconds; anything but a config reply fails with whatever came.
        final IEvent config = messages.poll(15, TimeUnit.SECONDS);
        assertTrue(config instanceof GetConfigResponseMessage, "config: " + config);
        return ((GetConfigResponseMessage) config).getConfigXml();
    }

    /**
     * One user step in the chooser: once the root shows, check "Show hidden files" and wait for the
     * roots to come again; open the next folder on the way by its expander (again while it shows no
     * children); check the folder before opening it, then open it, and save once its child shows.
     */
    private static void step(List<String> names) {
        final Tree tree = (Tree) Screen.find(c -> c instanceof Tree && c.isVisible());
        TreeItem[] items = tree != null ? tree.getItems() : new TreeItem[0];
        final Button hidden = (Button) Screen.find(c -> c instanceof Button && c.isVisible()
                && CPText.getString("showHidden").equals(((Button) c).getText()));
        // Only while the box is unchecked: the root row's data is kept, and Selection is sent by
        // hand because setSelection raises no event.
        if (items.length > 0 && hidden != null && !hidden.getSelection()) {
            rootBefore = items[0].getData();
            hidden.setSelection(true);
            hidden.notifyListeners(SWT.Selection, new Event());
        }
        // Waits until the root row holds other data, that is, until the tree has been filled again
        // with hidden files shown.
        if (items.length == 0 || items[0].getData() == rootBefore) {
            return;
        }
        // Level i looks for names[i] among the rows in items; a missing row means that level has
        // not loaded yet, and the next tick tries again.
        for (int i = 0; i < names.size(); i++) {
            TreeItem item = null;
            for (TreeItem it : items) {
                item = names.get(i).equals(it.getText()) ? it : item;
            }
            if (item == null) {
                return;
            }
            final Event event = new Event();
            event.item = item;
            // At "docs" the data folder has opened and shown its child, so Save is pressed once it
            // is visible and enabled.
            if (i == names.size() - 1) {
                final Control save = Screen.find(c -> c instanceof Button && c.isVisible() && c.isEnabled()
                        && CPText.getString("button.save").equals(((Button) c).getText()));
                if (save != null) {
                    save.notifyListeners(SWT.Selection, new Event());
                }
                return;
            }
            // At the data folder, before it is opened: it is checked, then sent the Selection
            // event with detail CHECK that a click on its box raises.
            if (i == names.size() - 2 && !item.getChecked()) {
                item.setChecked(true);
                event.detail = SWT.CHECK;
                tree.notifyListeners(SWT.Selection, event);
                return;
            }
            if (!item.getExpanded()) {
                // Only a row with items can be opened; Expand is sent first so the tree's listener
                // runs, as setExpanded raises no event of its own.
                if (item.getItemCount() > 0) {
                    tree.notifyListeners(SWT.Expand, event);
                    item.setExpanded(true);
                }
                return;
            }
            // Opened: the next name is looked for among its children.
            items = item.getItems();
        }
    }
}
