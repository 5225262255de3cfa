/*
 * A bordered white SWT group that shows one ad's first image above its text and opens the ad's
 * link in the default program when clicked. setAd swaps in a new ad and an optional redirect
 * pattern and disposes the previous image. Mouse clicks come from one shared listener on the
 * group, the image label and the text. Link clicks inside the text come through handleEvent. Both
 * paths reach clicked, which records the click and launches the address built by getUrl. When a
 * redirect pattern is set, getUrl wraps the ad's URL in it and appends the user and computer ids.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.ixlatra.desktop.model.SocialNetworkModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPColor._CommonColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.utils.LangUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TypedListener;

public class AdBox extends StyleableGroup implements TextComposite.Event.Listener {

    /**
     * Set on mouse down and cleared on mouse up, so a release counts as a click only after a
     * press. Because the three widgets share this flag, a press on one and a release on another
     * still counts.
     */
    private boolean mouseDown = false;

    private Ad ad;
    private String redirectUrl;
    private Image image;
    private Label imageLabel;
    private TextComposite bodyText;

    private final Font font = CPFont.SMALL;

    public AdBox(final Composite parent) {
        super(parent);

        final AdBox self = this;

        setCursor(new Cursor(getDisplay(), SWT.CURSOR_HAND));

        setBorderWidth(2);
        setBorderColor(CPColor.PORTLET_BORDER);
        setFillColor(_CommonColor.WHITE);
        setFont(font);
        setTitleFont(font);

        GridFormBuilder form = new GridFormBuilder(this);
        form.layout().compact().margin(5, 5, 0, 5).spacing(5);
        form.setFont(font);

        this.imageLabel = form.createLabel();
        this.imageLabel.setBackground(_CommonColor.WHITE);
        this.bodyText = new TextComposite(this, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL, CPFont.SMALL);

        bodyText.setBackground(_CommonColor.WHITE);
        bodyText.addListener(getListener());
        form.layout(bodyText).fill(true, true);

        // A click is a mouse down followed by a mouse up
        MouseAdapter mouseListener = new MouseAdapter() {

            public void mouseDown(MouseEvent e) {
                self.mouseDown = true;
            }

            ;

            public void mouseUp(MouseEvent e) {
                boolean clicked = self.mouseDown;
                if (clicked) {
                    clicked();
                }
                self.mouseDown = false;
            }

            ;
        };
        this.addMouseListener(mouseListener);
        this.imageLabel.addMouseListener(mouseListener);
        this.bodyText.addMouseListener(mouseListener);
    }

    @Override
    public Point computeSize(final int xHint, final int yHint, final boolean changed) {
        // The height hint given to the superclass is the image height plus the text height plus a
        // fixed 15 pixels. Example: 60 and 40 give a hint of 115. The width hint is passed through
        // unchanged.
        int imgHeight = imageLabel.computeSize(xHint, yHint, changed).y;
        int txtHeight = bodyText.computeSize(xHint, yHint, changed).y;
        return super.computeSize(xHint, imgHeight + txtHeight + 15, changed);
    }

    protected void clicked() {
        if (ad != null) {
            ad.click();
            String url = getUrl();
            // getUrl returns null when the ad has no URL, and then nothing is launched. A failed
            // launch only logs a warning.
            if (url != null) {
                boolean launched = Program.launch(url);
                if (!launched) {
                    Ad.log.log(Level.WARNING, "Unable to launch " + url);
                }
            }
        }
    }

    private String getUrl() {
        String url = ad.getUrl();
        if (!LangUtils.hasValue(url)) {
            return null;
        }
        // redirectUrl is a MessageFormat pattern whose {0} is filled with the configured website
        // host. The ad's URL is UTF-8 encoded into q. Example: the pattern "{0}/r" with host "h",
        // ad URL "a b", user 7 and guid 9 gives "h/r?q=a+b&user=7&computer=9".
        if (LangUtils.hasValue(redirectUrl)) {
            String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();
            String rurl = MessageFormat.format(redirectUrl, host);
            int userId = SocialNetworkModel.getInstance().getMyUser().getUserId();
            long guid = SocialNetworkModel.getInstance().getMyComputer().getGuid();
            try {
                url = rurl + "?q=" + URLEncoder.encode(url, "UTF-8") + "&user=" + userId + "&computer=" + guid;
            } catch (UnsupportedEncodingException e) {
                // UTF-8 support is required of every Java runtime, so this branch is not expected
                // to run.
                throw new IllegalStateException(e);
            }
        }
        return url;
    }

    public Ad getAd() {
        return this.ad;
    }

    /**
     * Called by AdBoxes, which is managing all the AdBoxes
     *
     * @param ad
     * @param redirectUrl
     */
    public void setAd(final Ad ad, final String redirectUrl) {
        this.ad = ad;
        this.redirectUrl = redirectUrl;
        ///////////////////////
        // IMAGE
        if ((this.image != null) && !this.image.isDisposed()) {
            this.image.dispose();
        }
        // Only the first ImageData frame is shown, so the ad's image array must hold at least one
        // entry.
        this.image = new Image(getDisplay(), ad.getImageData()[0]);
        this.imageLabel.setImage(image);
        ///////////////////////
        // BODY TEXT
        String txt = ad.getText();
        // A missing or empty text clears the body, so the previous ad's text is not left showing.
        if (LangUtils.hasValue(txt)) {
            bodyText.setText(txt);
        } else {
            bodyText.setText("");
        }
    }

    public void addSelectionListener(final SelectionListener l) {
        // One TypedListener wraps the listener and is registered for both Selection and
        // DefaultSelection events.
        TypedListener typedListener = new TypedListener(l);
        addListener(SWT.Selection, typedListener);
        addListener(SWT.DefaultSelection, typedListener);
    }

    @Override
    public void handleEvent(final TextComposite.Event.TextComponentLinkClickEvent event) {
        clicked();
    }
}
