package com.ixlatra.desktop.task.restore;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.ixlatra.desktop.CPDesktop;
import com.ixlatra.desktop.Screen;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.model.UserListModel;
import com.ixlatra.service.CPText;
import com.renrilin.backup.SecurityKeyType;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The restore of the user's own backup under a private data password not given yet: the panel has
 * no key for the backup's names, so its Search searches nothing (and the tree is not left
 * searching). Needs a display (xvfb-run).
 */
class RestorePanelTest {

    private static final long SELF = 2500000000000000011L;
    private static final long FOLDER = 2500000000000000012L;

    @BeforeAll
    static void needsADisplay() {
        Screen.needsADisplay("the panel");
    }

    @Test
    void searchWaitsForTheDataPassword() {
        CPDesktop.setupTestApp();
        final Services services = new Services("127.0.0.1", 1);
        final User me = new User();
        me.setUserId(25);
        UserListModel.getInstance().setMyUser(me);
        ComputerListModel.getInstance().setComputers(new Computer(SELF, "mine", 25, true, false, true, true, false, true),
                new Computer(FOLDER, "folder", 25, false, false, true, false, true, true));
        ComputerListModel.getInstance().getComputer(SELF).addUsage(new TargetComputerUsage(SELF, FOLDER));
        SystemModel.getInstance().setSecurityKey(SecurityKeyType.PrivatePassword, true, null);
        final Shell shell = new Shell(Display.getCurrent());
        try {
            final RestorePanel panel = new RestorePanel(shell);
            new RestorePanelController(panel);
            panel.setDefaults(FOLDER, SELF);

            // the search text is the control before the Search button
            final Button search = (Button) Screen.find(panel,
                    c -> c instanceof Button && CPText.getString("button.search").equals(((Button) c).getText()));
            assertNotNull(search, "no Search button");
            final List<Control> row = Arrays.asList(search.getParent().getChildren());
            ((Text) row.get(row.indexOf(search) - 1)).setText("report");
            search.notifyListeners(SWT.Selection, new Event());

            assertNull(panel.getRestoreFileTreeModel().getSearchNode());
        } finally {
            shell.dispose();
            services.stop();
        }
    }
}
