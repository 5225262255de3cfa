/*
 * Shows a URL in an embedded browser inside its own window and blocks until that window is closed.
 * open builds the shell, lets the page title drive the window title, sizes and centers the window
 * against the optional parent, then runs a local event loop. It also records in AppModel whether
 * the browser could be created. main is a standalone launcher that sets up text, the app model and
 * fonts, then opens the archive-encryption-key help URL without a parent.
 */
package com.ixlatra.desktop;

import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.service.CPText;
import com.renrilin.i18n.Text;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class HelpDialog {
    private static final Logger log = Logger.getLogger(HelpDialog.class.getName());
    private final Shell parentShell;

    public HelpDialog(final Shell parentShell) {
        this.parentShell = parentShell;
    }

    public void open(final String location) {
        // Created without a parent, so the dialog is its own top-level window; the parent shell is
        // used only for size and position.
        final Shell shell = new Shell(SWT.DIALOG_TRIM | SWT.RESIZE);
        shell.setLayout(new FillLayout());
        shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
        shell.setForeground(new Color(shell.getDisplay(), 0, 0, 0));
        shell.setBackground(new Color(shell.getDisplay(), 255, 255, 255));
        shell.setImages(CPImage.getApplicationImages());

        try {
            final Browser browser = new Browser(shell, SWT.NONE);
            browser.addTitleListener(new TitleListener() {
                @Override
                public void changed(final TitleEvent event) {
                    shell.setText(event.title);
                }
            });
            browser.setUrl(location);

            // Reached only after the Browser was created and the URL set, so the availability flag
            // reflects a browser that could be built.
            AppModel.getInstance().setBrowserAvailable(true);

            shell.layout(true, true);

            // With no parent, the shell keeps its default size and location.
            if (parentShell != null) {
                final Point parentSize = parentShell.getSize();
                // The dialog is 30 pixels smaller than the parent in each direction and centered
                // on the parent's client area. For example, a parent of 800x600 with a client area
                // of 780x560 gives a 770x570 dialog at offsets x = 390 - 385 = 5 and y = 286 - 285
                // = 1 from the parent's location.
                final Point mySize = new Point(parentSize.x - 30, parentSize.y - 30);
                shell.setSize(mySize);

                Rectangle displayArea = parentShell.getClientArea();
                int x = (displayArea.width / 2) - (mySize.x / 2);
                int y = ((displayArea.height + 12) / 2) - (mySize.y / 2);
                Point loc = new Point(parentShell.getLocation().x + x, parentShell.getLocation().y + y);
                shell.setLocation(loc);
            }

            shell.open();
            final Display display = shell.getDisplay();
            // The local dispatch loop means open returns only after the dialog is disposed.
            while (!shell.isDisposed()) {
                if (!display.readAndDispatch()) {
                    display.sleep();
                }
            }

        } catch (final SWTException e) {
            e.printStackTrace();
        } catch (final SWTError e) {
            AppModel.getInstance().setBrowserAvailable(false);
            log.log(Level.WARNING, "Unable to show help browser. Not available on plateform. " + e.getMessage(), e);
        }
    }

    public static void main(final String[] args) {
        Text.setInstance(CPText.getTextInstance());

        // The model is constructed before getInstance is called below.
        new AppModel();
        final Display display = Display.getDefault();
        CPFont.loadFonts(display, new Properties());
        final HelpDialog dlg = new HelpDialog(null);
        final String location = AppModel.getInstance().getConfigModel().getUrl(CPDTextNames.Url.ARCHIVE_ENCRYPTION_KEY);
        dlg.open(location);
    }

}
