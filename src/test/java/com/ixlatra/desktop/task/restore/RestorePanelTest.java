package com.ixlatra.desktop.task.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Screen;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.FileTreeNode;
import com.ixlatra.desktop.model.RestoreFileTreeModel;
import com.ixlatra.desktop.model.RestoreFileTreeNode;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.desktop.task.backup.BackupSourcePanel;
import com.ixlatra.desktop.task.backup.BackupSourcesPortlet;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.BackupFile;
import com.renrilin.backup.manifest.FileVersion;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.manifest.SecureFileVersionSet;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.restore.RestoreStats;
import com.renrilin.io.path.FileId;
import com.renrilin.os.file.FileStat;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ProgressBar;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The restore of the user's own backup under a private data password not given yet: the panel has
 * no key for the backup's names, so its Search searches nothing (and the tree is not left
 * searching); the data password given in its prompt opens the tree, and a chain of single folders
 * opens on its own as the service lists it, also under a folder opened by a click. A restore's row
 * shows its progress and buttons, and the folders a search finds open. The Backup panel's sources
 * box, beside it, shows its help icons beside their links, and a source of a user not listed opens
 * its panel. Needs a display (xvfb-run).
 */
class RestorePanelTest {

    private static final long SELF = 2500000000000000011L;
    private static final long FOLDER = 2500000000000000012L;

    private final PrivateKey key = new PrivateKey();
    private Services services;
    private Shell shell;
    private RestorePanel panel;

    @BeforeAll
    static void needsADisplay() {
        Screen.needsADisplay("the panel");
    }

    @BeforeEach
    void openTheRestore() {
        CPDesktop.setupTestApp();
        services = new Services("127.0.0.1", 1);
        final User me = new User();
        me.setUserId(25);
        UserListModel.getInstance().setMyUser(me);
        ComputerListModel.getInstance().setComputers(new Computer(SELF, "mine", 25, true, false, true, true, false, true),
                new Computer(FOLDER, "folder", 25, false, false, true, false, true, true));
        ComputerListModel.getInstance().getComputer(SELF).addUsage(new TargetComputerUsage(SELF, FOLDER));
        SystemModel.getInstance().setSecurityKey(SecurityKeyType.PrivatePassword, true, null);
        SystemModel.getInstance().setPublicKey(PublicKey.create(key, "data password"));
        shell = new Shell(Display.getCurrent());
        panel = new RestorePanel(shell);
        new RestorePanelController(panel);
        panel.setDefaults(FOLDER, SELF);
    }

    @AfterEach
    void close() {
        shell.dispose();
        services.stop();
    }

    @Test
    void searchWaitsForTheDataPassword() {
        // the search text is the control before the Search button
        final Button search = (Button) Screen.find(panel,
                c -> c instanceof Button && CPText.getString("button.search").equals(((Button) c).getText()));
        assertNotNull(search, "no Search button");
        final List<Control> row = Arrays.asList(search.getParent().getChildren());
        ((Text) row.get(row.indexOf(search) - 1)).setText("report");
        search.notifyListeners(SWT.Selection, new Event());

        assertNull(panel.getRestoreFileTreeModel().getSearchNode());
    }

    /** The prompt goes while its password field has the focus, and the tree loads. */
    @Test
    void theDataPasswordOpensTheTree() {
        shell.open();
        final Control prompt = Screen.find(panel, c -> c instanceof RestoreDataPasswordPrompt);
        final Text password = (Text) Screen.find(prompt, c -> c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0);
        password.setText("data password");
        assertTrue(password.setFocus(), "the password field takes no focus");
        Screen.find(prompt, c -> c instanceof Button && CPText.getString("button.ok").equals(((Button) c).getText()))
                .notifyListeners(SWT.Selection, new Event());

        assertTrue(prompt.isDisposed(), "the prompt stays");
        assertTrue(panel.getRestoreFileTreeModel().getRootNodes().stream().anyMatch(FileTreeNode::isLoadingNode),
                "the tree is not reloaded");
    }

    /** The service lists one folder at the top, then one folder in it: both open without a click. */
    @Test
    void aChainOfSingleFoldersOpens() throws Exception {
        shell.open();
        panel.handleEvent(new RestoreDataPasswordPrompt.Event.DataPasswordEvent(panel, SELF, null, key));
        services.receiveMessage(listing(FileId.ROOT_ID, FileStat.Type.DIR, "/"));
        while (shell.getDisplay().readAndDispatch()) {
        }
        services.receiveMessage(listing(FileId.getFileId("/"), FileStat.Type.DIR, "/a"));
        while (shell.getDisplay().readAndDispatch()) {
        }

        final RestoreFileTreeModel model = panel.getRestoreFileTreeModel();
        assertTrue(panel.getTree().getExpandedState(model.getNode(FileId.getFileId("/"))), "/ is not open");
        assertTrue(panel.getTree().getExpandedState(model.getNode(FileId.getFileId("/a"))), "/a is not open");
    }

    /** top holds one folder in one folder, which holds files: a click on top's expander opens all three. */
    @Test
    void aClickOpensTheChainUnderAFolder() throws Exception {
        shell.open();
        panel.handleEvent(new RestoreDataPasswordPrompt.Event.DataPasswordEvent(panel, SELF, null, key));
        services.receiveMessage(listing(FileId.ROOT_ID, FileStat.Type.DIR, "/top", "/other"));
        final RestoreFileTreeModel model = panel.getRestoreFileTreeModel();
        final RestoreFileTreeNode top = model.getNode(FileId.getFileId("/top"));
        assertTrue(dispatchUntil(() -> panel.getTree().testFindItem(top) != null), "no row of top");

        // what the tree tells of a click on the expander of a closed row
        final Event click = new Event();
        click.item = (TreeItem) panel.getTree().testFindItem(top);
        panel.getTree().getTree().notifyListeners(SWT.Expand, click);
        assertTrue(top.isLoadingChildren(), "top's children are not asked for");
        services.receiveMessage(listing(FileId.getFileId("/top"), FileStat.Type.DIR, "/top/only1"));
        services.receiveMessage(listing(FileId.getFileId("/top/only1"), FileStat.Type.DIR, "/top/only1/only2"));
        services.receiveMessage(listing(FileId.getFileId("/top/only1/only2"), FileStat.Type.FILE, "/top/only1/only2/a.txt",
                "/top/only1/only2/b.txt", "/top/only1/only2/c.txt"));

        assertTrue(dispatchUntil(() -> Stream.of("/top", "/top/only1", "/top/only1/only2")
                .allMatch(f -> panel.getTree().getExpandedState(model.getNode(FileId.getFileId(f))))), "the chain is not open");
    }

    /**
     * A restore of the backup: its row shows the progress bar up to its start/stop and remove buttons at the right edge,
     * and reads as a restore while it runs.
     */
    @Test
    void aRestoreRowShowsItsProgressAndButtons() throws InterruptedException {
        shell.setSize(600, 800);
        shell.open();
        final RestoreJob job = new RestoreJob(25, SELF, FOLDER);
        AppModel.getInstance().getRestoreJobQueueModel().setJobs(Arrays.asList(job), ComputerListModel.getInstance());
        final Composite row = (Composite) Screen.find(panel, c -> c instanceof RestoreJobComponent);
        shell.layout(true, true);

        final Rectangle progress = Screen.find(row, c -> c instanceof ProgressBar).getBounds();
        final Control[] buttons = Stream.of(row.getChildren()).filter(c -> c instanceof ImageButton).toArray(Control[]::new);
        final Rectangle start = buttons[0].getBounds(), remove = buttons[1].getBounds();
        assertTrue(progress.width > 0 && progress.x + progress.width <= start.x && start.x + start.width <= remove.x
                && remove.x + remove.width == row.getClientArea().width, progress + " " + start + " " + remove);

        final RestoreStats stats = new RestoreStats(SELF, FOLDER, false);
        stats.init(job);
        AppModel.getInstance().getRestoreJobQueueModel().setRestoreStats(stats);
        final Link status = (Link) Screen.find(row, c -> c instanceof Link);
        assertTrue(dispatchUntil(() -> "Restoring...".equals(status.getText())), "the running row reads " + status.getText());
    }

    /** The Restoring box with a restore's row is tall enough for it: the row ends inside the box's frame. */
    @Test
    void theRestoringBoxHoldsItsRow() {
        shell.setLayout(new FillLayout());
        shell.setSize(600, 800);
        shell.open();
        AppModel.getInstance().getRestoreJobQueueModel().setJobs(Arrays.asList(new RestoreJob(25, SELF, FOLDER)),
                ComputerListModel.getInstance());
        shell.layout(true, true);

        final RestoringPortlet box = panel.getRestoringPortlet();
        final Rectangle rows = box.getChildren()[0].getBounds(), client = box.getClientArea();
        assertTrue(rows.height > 0 && rows.y + rows.height <= client.y + client.height, rows + " " + client);
    }

    /** The Backup panel's box of computers backing up to this one, with none: each help line's icon sits at the left edge beside its link. */
    @Test
    void theSourcesBoxHelpIconsSitBesideTheirLinks() {
        final AppComposite box = new AppComposite(shell, "box", SWT.NONE);
        box.setLayout(new FillLayout());
        box.setBounds(0, 0, 600, 400);
        new BackupSourcesPortlet(box, box, AppModel.getInstance());
        shell.open();
        box.layout(true, true);

        final Control[] help = ((Composite) Screen.find(box, c -> c instanceof Link).getParent()).getChildren();
        for (int i = 0; i < help.length; i += 2) {
            final Rectangle icon = help[i].getBounds(), link = help[i + 1].getBounds();
            assertTrue(icon.x == 0 && icon.width == ((Label) help[i]).getImage().getBounds().width && icon.y == link.y
                    && icon.width < link.x, icon + " " + link);
        }
    }

    /** A source whose user is not in the user list (none is listed here) still opens its panel, with its name. */
    @Test
    void aSourceOfAnUnlistedUserOpensItsPanel() {
        final AppComposite box = new AppComposite(shell, "box", SWT.NONE);
        new BackupSourcePanel(box, ComputerListModel.getInstance().getComputer(FOLDER));
        assertNotNull(Screen.find(box, c -> c instanceof Text && "folder".equals(((Text) c).getText())));
    }

    /** A search finds a folder and the file in it: the result folder opens to the file, and /x still opens to the folder. */
    @Test
    void searchResultFoldersOpen() throws Exception {
        shell.open();
        panel.handleEvent(new RestoreDataPasswordPrompt.Event.DataPasswordEvent(panel, SELF, null, key));
        services.receiveMessage(listing(FileId.ROOT_ID, FileStat.Type.DIR, "/x"));
        final SecureFileVersionSet hits = new SecureFileVersionSet();
        hits.add(listing(FileId.getFileId("/x"), FileStat.Type.DIR, "/x/only").getFileVersionSet());
        hits.add(listing(FileId.getFileId("/x/only"), FileStat.Type.FILE, "/x/only/a.txt").getFileVersionSet());
        services.receiveMessage(new SearchFileVersionsResultMessage(new BackupQueryData(SELF, FOLDER, FileId.ROOT_ID, 0, false), hits));
        // the service's answers when the result folder and then /x are opened
        services.receiveMessage(listing(FileId.getFileId("/x/only"), FileStat.Type.FILE, "/x/only/a.txt"));
        services.receiveMessage(listing(FileId.getFileId("/x"), FileStat.Type.DIR, "/x/only"));

        final RestoreFileTreeModel model = panel.getRestoreFileTreeModel();
        assertEquals(1, model.getSearchNode().getChildren().get(0).getChildren().size(), "the result folder stays loading");
        assertEquals(1, model.getNode(FileId.getFileId("/x")).getChildren().size(), "/x stays loading");
    }

    /** Runs the display's events until the state holds (or a minute is up), and tells whether it holds. */
    private boolean dispatchUntil(BooleanSupplier state) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (!state.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!shell.getDisplay().readAndDispatch()) {
                Thread.sleep(10);
            }
        }
        return state.getAsBoolean();
    }

    /** The service's answer to the listing of a folder of the backup: the files or folders in it. */
    private GetChildrenFileVersionsResultMessage listing(FileId parent, byte type, String... paths) throws Exception {
        final SecureFileVersionSet set = new SecureFileVersionSet();
        for (String path : paths) {
            set.add(new SecureFileVersion(new FileVersion(new BackupFile(FileId.getFileId(path), parent, type, path),
                    new Version(1, 1, 0, FileId.getFileId(path), type)), key.getCipher128()));
        }
        return new GetChildrenFileVersionsResultMessage(new BackupQueryData(SELF, FOLDER, parent, 0, false), set);
    }
}
