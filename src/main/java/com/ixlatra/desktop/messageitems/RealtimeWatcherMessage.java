/*
 * Shows a message item for a RealtimeWatcherAlert, taking its title and body from CPText keys
 * built by adding ".title" or ".message" to the alert's history message. A main method builds a
 * shell with fonts, colours and a background image, adds a message for an alert made with the
 * Macintosh OS code, and runs the SWT event loop until the shell closes.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.common.alert.RealtimeWatcherAlert;
import com.ixlatra.desktop.components.MessageItem;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.ixlatra.service.CPText;
import com.renrilin.utils.Os;

import java.io.Serializable;
import java.util.Properties;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RealtimeWatcherMessage extends MessageItem implements Serializable {
    private static final long serialVersionUID = -3061073204309500911L;

    public RealtimeWatcherMessage(Composite parent, RealtimeWatcherAlert alert) {
        super(parent, 64, alert);
    }

    @Override
    public String generateBody() {
        // Uses the alert passed to the constructor; a history message of "X" gives the key
        // "X.message", and a null alert would make this call fail.
        String s = CPText.getString(alert.getHistoryMessage() + ".message");
        return s;
    }

    @Override
    public String generateTitle() {
        String s = CPText.getString(alert.getHistoryMessage() + ".title");
        return s;
    }

    @Override
    public MessageItemStyle getMessageItemStyle() {
        return IMessageStyle.DEFAULT_STYLE;
    }

    public static void main(String[] args) {
        final Display display = new Display();
        CPFont.loadFonts(display, new Properties());
        final Shell shell = new Shell(display, 208);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(0);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        // The alert is built from the string form of Os.Macintosh, so the demo always shows the
        // message for that OS.
        final String osCode = Os.Macintosh.toString();
        RealtimeWatcherAlert alert = new RealtimeWatcherAlert(osCode);
        MessageItem mi = new RealtimeWatcherMessage(shell, alert);
        // create() must run before the layout data is set and the shell opens, so the title and
        // body exist when the shell is laid out.
        mi.create();
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 200);
        shell.open();

        // Set up the event loop.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                // If no more entries in event queue
                display.sleep();
            }
        }
    }
}
