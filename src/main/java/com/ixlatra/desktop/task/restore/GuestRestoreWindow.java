/*
 * Builds the restore window for one user: a shell with a background image, a right-aligned logo,
 * and a bordered area holding a RestorePanel driven by a RestorePanelController. open() gives the
 * window a fixed starting size and centers it over the parent shell. selectSource() points the
 * controller at a chosen source computer, with this machine as the destination.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.UserModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.view.AppWindow;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

@SuppressWarnings("serial")
public class GuestRestoreWindow extends AppWindow {

    private static int WINDOW_WIDTH = 600;

    private static int WINDOW_HEIGHT = 610;

    private final RestorePanelController restorePanelController;

    /**
     * Kept so open() can center the window over it.
     */
    private Shell parentShell;

    private final GridFormBuilder form;

    public GuestRestoreWindow(Shell parent, UserModel user) {
        super(parent.getDisplay(), SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
        this.parentShell = parent;
        shell.setLayout(new FillLayout());
        // The localized title embeds the user's display name. It is applied only when the lookup
        // yields a value, and the shell text is left unchanged otherwise.
        String title = getString("title", user.getDisplayName());
        if (LangUtils.hasValue(title)) {
            getShell().setText(title);
        }
        Image bgImage = CPImage.getImage("window_bg");
        shell.setBackgroundImage(bgImage);
        // INHERIT_FORCE makes the child composites show the shell's background image behind them.
        shell.setBackgroundMode(SWT.INHERIT_FORCE);
        shell.setBackground(CPColor.BACKGROUND);

        AppComposite main = new AppComposite(shell);
        main.setLayout(new GridLayout());
        form = GridFormBuilder.createInstance(main);
        form.layout().compact().margin(12, 0, 12, 12);

        final ImageWidget logo = new ImageWidget(main, CPImage.getImage("logo_main"), SWT.DOUBLE_BUFFERED);
        form.layout(logo).fill(true, false).align(SWT.RIGHT, -1);

        GuestRestoreBorder border = new GuestRestoreBorder(main);
        GridFormBuilder borderForm = GridFormBuilder.createInstance(border);
        borderForm.layout().margin(10, 10);
        form.layout(border).fill(true, true).indent(0, 6);

        RestorePanel panel = new RestorePanel(border, user);
        // The panel gets a solid background color, and INHERIT_NONE keeps its own children from
        // inheriting it.
        panel.setBackground(CPColor.BACKGROUND);
        panel.setBackgroundMode(SWT.INHERIT_NONE);
        borderForm.layout(panel).fill(true, true);
        // The controller wraps the finished panel, and selectSource() later reaches the panel
        // through it.
        restorePanelController = new RestorePanelController(panel);
        panel.onShow(null);
    }

    @Override
    public void open() {
        Rectangle displayArea = parentShell.getClientArea();
        int width = WINDOW_WIDTH;
        int height = WINDOW_HEIGHT;
        // Centers within the parent's client area, offset by the parent's location. For a 1000x800
        // client area at (100, 50): x = 100 + 500 - 300 = 300 and y = 50 + 400 - 305 = 145.
        int xCenter = displayArea.width / 2 - width / 2;
        int yCenter = displayArea.height / 2 - height / 2;
        int x = parentShell.getLocation().x + xCenter;
        int y = parentShell.getLocation().y + yCenter;
        super.open(new Rectangle(x, y, width, height));
    }

    public void selectSource(Long srcGuid) {
        // The destination is always this machine; only the source varies.
        long dstGuid = ComputerListModel.getInstance().getMyComputer().getGuid();
        restorePanelController.reset(dstGuid, srcGuid);
    }
}
