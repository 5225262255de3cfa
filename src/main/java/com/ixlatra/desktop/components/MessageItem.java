/*
 * Base for a bordered panel that presents an alert as a title, an optional close button, a body of
 * styled text with links and an optional row of buttons. The constructor only stores the alert.
 * create() builds the widgets from the subclass's MessageItemStyle and fills them with
 * generateTitle and generateBody, so it must run before setMessageTitle or setMessageBody. Link
 * clicks in the body are routed by the href's prefix to a browser action, the platform launcher, a
 * show-panel event or a named Action class. Close and show-panel events go out through sendEvent
 * to listeners registered with addListener.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.alert.SystemErrorAlert;
import com.ixlatra.desktop.actions.LaunchBrowserAction;
import com.ixlatra.desktop.layout.CPGridFormBuilder;
import com.ixlatra.desktop.messageitems.MessageItemFactory;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;
import com.renrilin.event.IListener;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.AbstractFormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.ActionManager;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class MessageItem extends StyleableGroup implements TextComposite.Event.Listener {
    private static final Logger log = Logger.getLogger(MessageItem.class.getName());

    /**
     * Alert shown by this item; it may be null, and getMessageId then returns an empty string.
     */
    protected final IAlert alert;
    /**
     * Created only when the style includes SWT.CLOSE; null otherwise.
     */
    protected ImageButton closeButton;
    /**
     * The title label and body text are built in create(), so both are null until it runs.
     */
    private Label titleLabel;
    private TextComposite bodyText;

    /**
     * Constructs a new instance of this class given its parent and a style value describing its
     * behavior and appearance.
     * <p>
     * The style value is either one of the style constants defined in class <code>SWT</code> which
     * is applicable to instances of this class, or must be built by <em>bitwise OR</em>'ing
     * together (that is, using the <code>int</code> "|" operator) two or more of those
     * <code>SWT</code> style constants.
     * </p>
     * 
     * @param parent a widget which will be the parent of the new instance
     * @param style the style of widget to construct
     * @param alert alert to present user with
     */
    public MessageItem(Composite parent, int style, IAlert alert) {
        super(parent, style);

        // The message associated with this message item.
        this.alert = alert;
    }

    public void create() {
        // Children inherit the background; the title area, label, body and button row are also
        // given the fill color directly.
        setBackgroundMode(SWT.INHERIT_DEFAULT);
        final MessageItemStyle messageItemStyle = getMessageItemStyle();
        setFillColor(messageItemStyle.getFillColor());
        setBorderColor(messageItemStyle.getBorderColor());
        CPGridFormBuilder form = new CPGridFormBuilder(this);
        form.layout().margin(15, 5, 5, 15);

        // Two columns: the title label stretches, and the close button, when present, sits at the
        // top right.
        final GridFormBuilder titleForm = form.createForm(2);
        titleForm.layout().compact();
        form.layout(titleForm).fill(true, false);
        titleForm.getComposite().setBackground(messageItemStyle.getFillColor());

        titleLabel = titleForm.createLabel();
        titleForm.layout(titleLabel).align(SWT.DEFAULT, SWT.TOP).fill(true, false).indent(0, 5);
        titleLabel.setFont(messageItemStyle.getHeaderFont());
        titleLabel.setForeground(messageItemStyle.getHeaderColor());
        titleLabel.setBackground(messageItemStyle.getFillColor());

        // The close button exists only when the SWT.CLOSE bit is set in the style passed to the
        // constructor.
        if ((getStyle() & SWT.CLOSE) != 0) {
            closeButton = titleForm.createImageButton(messageItemStyle.getCloseButtonSkin());
            titleForm.layout(closeButton).align(SWT.RIGHT, SWT.TOP);
            closeButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(final SelectionEvent e) {
                    // A click only raises a MessageItemCloseEvent; removing the item is left to
                    // the listeners.
                    sendEvent(new Event.MessageItemCloseEvent(MessageItem.this));
                }
            });
        }

        String fontName = messageItemStyle.getTextFontName();
        // The body gets regular, bold, italic and bold-italic variants of the style's font.
        bodyText = form.createTextComposite("", CPFont.getFont(fontName), CPFont.getBold(fontName), CPFont.getItalic(fontName), CPFont.getBoldItalic(fontName));
        form.layout(bodyText).fill(true, false);
        bodyText.setForeground(messageItemStyle.getTextColor());
        bodyText.setBackground(messageItemStyle.getFillColor());
        bodyText.addListener(listener);

        // A subclass may return a button row; the default null leaves the item without one.
        AbstractFormBuilder buttonForm = createButtonForm(form);
        if (buttonForm != null) {
            buttonForm.getComposite().setBackground(messageItemStyle.getFillColor());
        }

        // Title and body are generated last, after every widget exists.
        String title = generateTitle();
        titleLabel.setText(title);
        String message = generateBody();
        bodyText.setText(message);

        // The parent is laid out again so the new content is sized.
        getParent().layout(true, true);
    }

    /**
     * Hook for subclasses; returning null means no button row.
     */
    public AbstractFormBuilder createButtonForm(CPGridFormBuilder parent) {
        return null;
    }

    @Override
    public void handleEvent(final TextComposite.Event.TextComponentLinkClickEvent event) {
        // The lower-cased copy is used only for matching; the original href, with its case intact,
        // is what gets passed on. Hrefs matching none of the prefixes below are ignored.
        String prefix = event.getHref().toLowerCase();

        if (prefix.startsWith("url.")) {
            ActionManager.run(new LaunchBrowserAction(event.getHref(), true));

        } else if (prefix.startsWith("http://") || prefix.startsWith("https://")) {
            // direct URL
            Program.launch(event.getHref());

        } else if (prefix.startsWith("file://")) {
            Program.launch(event.getHref());

        } else if (prefix.startsWith("panel://")) {
            String panelName = event.getHref().substring("panel://".length());
            String tabName = null;
            int panelIndex = "panel://".length();
            int poundIndex = event.getHref().indexOf('#');
            if (poundIndex > panelIndex) {
                panelName = event.getHref().substring("panel://".length(), poundIndex);
                tabName = event.getHref().substring(poundIndex + 1);
            }
            sendEvent(new Event.MessageItemShowPanelEvent(this, panelName, tabName));

        } else if (prefix.startsWith("action://")) {
            String actionName = event.getHref().substring("action://".length());
            try {
                Class<? extends Action> cls = Class.forName(actionName, false, MessageItem.class.getClassLoader())
                        .asSubclass(Action.class);
                Action factory = cls.newInstance();
                ActionManager.run(factory);
            } catch (Exception e) {
                log.log(Level.WARNING, "Unable to run action, action=" + event.getHref() + ", error="
                        + e.getMessage(), e);
            }
        }
    }

    /**
     * Return the message id of the associated message.
     * 
     * @return The message id of the associated message.
     */
    public String getMessageId() {
        if (alert == null) {
            return "";
        }

        return alert.getGuid();
    }

    /**
     * Add a listener to this message item.
     * 
     * @param l The listener.
     */
    public void addListener(final IListener l) {
        // Close events are subscribed only when the item has a close button; show-panel events are
        // always subscribed.
        if ((this.getStyle() & SWT.CLOSE) != 0) {
            this.addListener(l, Event.MessageItemCloseEvent.class);
        }
        addListener(l, Event.MessageItemShowPanelEvent.class);
    }

    /**
     * Return the MessageItemStyle.
     * 
     * @return The MessageItemStyle.
     */
    abstract public MessageItemStyle getMessageItemStyle();

    /**
     * Generate the text message for the message item.
     * 
     * @return The text message for the message item.
     */
    abstract public String generateTitle();

    /**
     * Generate the body for the message item. The body is specific to the derived classes.
     * 
     * @return The body for the message item.
     */
    abstract public String generateBody();

    /**
     * Requires create() to have run, since the label is built there.
     */
    public void setMessageTitle(String title) {
        titleLabel.setText(title);
    }

    public void setMessageBody(String body) {
        bodyText.setText(body);
    }

    /**
     * Event types raised by message items, plus the listener interface that receives them.
     */
    public static interface Event {
        public static class MessageItemCloseEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -4534822027065329661L;

            public MessageItemCloseEvent(final Object source) {
                super(source);
            }
        }

        public static class MessageItemShowPanelEvent extends com.renrilin.event.Event {
            private static final long serialVersionUID = -4534822027065329661L;
            private final String panelName;
            private final String tabName;

            /**
             * tabName is null when the href had no tab part after #.
             */
            public MessageItemShowPanelEvent(final Object source, final String panelName, final String tabName) {
                super(source);
                this.panelName = panelName;
                this.tabName = tabName;
            }

            public String getPanelName() {
                return panelName;
            }

            public String getTabName() {
                return tabName;
            }
        }

        public interface Listener {
            public void handleEvent(MessageItemCloseEvent event);

            public void handleEvent(MessageItemShowPanelEvent event);
        }
    }

    /**
     * Demo that loads fonts, sets up a shell and shows a factory-made item for a SystemErrorAlert.
     */
    public static void main(String[] args) {
        final Display display = new Display();

        final Properties p = new Properties();
        CPFont.loadFonts(display, p);

        final Shell shell = new Shell(display, SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        shell.setLayout(new GridLayout());
        shell.setBackground(CPColor.BACKGROUND);
        shell.setBackgroundMode(SWT.INHERIT_NONE);
        shell.setBackgroundImage(CPImage.getImage("window_bg"));

        final MessageItem mi = MessageItemFactory.createMessageItem(shell, null, new SystemErrorAlert());
        mi.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        shell.setSize(600, 500);
        shell.open();
        // Standard SWT loop: dispatches events until the shell is disposed, sleeping when no event
        // is waiting.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch())
                display.sleep();
        }
    }
}
