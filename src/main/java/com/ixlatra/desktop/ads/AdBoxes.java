package com.ixlatra.desktop.ads;

import com.ixlatra.common.util.CPRule;
import com.ixlatra.common.util.CPRule.CPCLicenseState;
import com.ixlatra.desktop.Services;
import com.ixlatra.desktop.interfaces.IModelObserver;
import com.ixlatra.desktop.model.AppModel;
import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.SystemModel;
import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.layout.FormBuilder;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.SystemWatcher;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * A column of up to three AdBoxes fed by an AdFeeder. It hides itself while the feed has no ads
 * and disposes itself once the license no longer calls for ads.
 */
public class AdBoxes extends AppComposite implements IModelObserver {

    private final AdFeeder feeds = new AdFeeder();
    private final FormBuilder form;
    private final AdBox ad1;
    private final AdBox ad2;
    private final AdBox ad3;
    private static final int SPACING = 10;

    public AdBoxes(final Composite parent) {
        super(parent);

        final AdBoxes self = this;

        this.form = new FormBuilder(this);
        this.form.layout().compact().margin(17, 0, 0, SPACING).spacing(SPACING);
        this.form.setFont(CPFont.SMALL);

        // Create AdBoxes
        this.ad1 = new AdBox(this);
        this.ad2 = new AdBox(this);
        this.ad3 = new AdBox(this);

        // Double-click reloads the feed, ctrl + double-click moves to the next ads
        addMouseListener(new MouseAdapter() {
            public void mouseDoubleClick(MouseEvent e) {
                // stateMask must equal CONTROL exactly, so ctrl with any other modifier reloads
                // instead.
                if (e.stateMask == SWT.CONTROL) {
                    feeds.next();
                } else {
                    feeds.reload();
                }
            }
        });

        // Stack the boxes vertically, anchored to the bottom edge
        this.form.layout(this.ad1).size(170, -1).above(this.ad2);
        this.form.layout(this.ad2).size(170, -1).above(this.ad3);
        this.form.layout(this.ad3).size(170, -1).bottomEdge();

        // Hidden until the first feed that has ads arrives.
        SWTUtil.setVisible(this, false);

        this.feeds.addObserver(this);

        // Stop the feeds as soon as there is a valid subscription
        LicenseModel.getInstance().addObserver(this);
        SystemModel.getInstance().addObserver(this);

        this.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(final DisposeEvent e) {
                self.feeds.removeObserver(self);
                LicenseModel.getInstance().removeObserver(self);
                SystemModel.getInstance().removeObserver(self);
                // Observers are removed and the feed is stopped on every dispose, including the
                // one from handleModelUpdate(LicenseModel).
                self.feeds.stop();
            }
        });

    }

    public void start() {
        this.feeds.start();
    }

    public void handleModelUpdate(final SystemModel model) {
        // Updates can still arrive after dispose, so every handler returns early then.
        if (isDisposed()) {
            return;
        }
        String url = model.getAdFeedUrl();
        // An empty feed URL keeps the current one.
        if (LangUtils.hasValue(url)) {
            this.feeds.setUrl(url);
        }
    }

    public void handleModelUpdate(final LicenseModel model) {
        if (isDisposed()) {
            return;
        }
        // Nothing is decided until the license is authorized.
        if (!model.isAuthorized()) {
            return;
        }
        CPCLicenseState state = CPRule.getCPCLicenseState(model.getLicense());
        boolean active = CPCLicenseState.ACTIVE_SUBSCRIPTION.equals(state);
        // Ads stay only for a B42_FREE license without an active subscription; an active
        // subscription or the lack of B42_FREE removes them for good.
        if (active || !model.hasLicenseByReferenceId("B42_FREE")) {
            dispose();
        }
    }

    public void handleModelUpdate(final AdFeeder feeder) {
        if (isDisposed()) {
            return;
        }
        AdFeed feed = feeder.getFeed();
        List<Ad> ads = feed.getAds();
        if (ads.isEmpty()) {
            if (isVisible()) {
                SWTUtil.setVisible(this, false);
            }
            return;
        }
        // Arrays are ordered top-to-bottom so we arrange the ad boxes bottom-up so the topmost box
        // can resize and be shortened when cropped.  This insures that the bottommost adbox is
        // always maximally visible.
        Ad ad = ads.get(0);
        this.ad3.setAd(ad, feed.getRedirectUrl());
        // With fewer than three feed ads, the rest are filled with random ads that repeat none
        // already placed. A null stops filling, and the upper boxes keep whatever ad they had
        // before.
        ad = (ads.size() >= 2) ? ads.get(1) : this.feeds.getRandomAd(Arrays.asList(this.ad3.getAd())); // get random ad (no dupe)
        if (ad != null) {
            this.ad2.setAd(ad, feed.getRedirectUrl());
            ad = (ads.size() >= 3) ? ads.get(2) : this.feeds.getRandomAd(Arrays.asList(this.ad3.getAd(), this.ad2.getAd())); // get random ad (no dupe)
            if (ad != null) {
                this.ad1.setAd(ad, feed.getRedirectUrl());
            }
        }

        // Lay out first so that the box sizes measured below reflect the new content.
        layout(true, true);

        // DETERMINE HOW MANY ADS WE CAN FIT INTO THE APP
        final Shell s = getShell();
        int monitorHeight = s.getMonitor().getClientArea().height; // usable screen height
        // Room left on the monitor for the window to grow, never negative; e.g. 900 usable and a
        // 700 window give 200.
        int maxGrowHeight = Math.max(0, monitorHeight - s.getSize().y); // max pixels we can grow the app vertically
        int growHeight = 0; // we might need to grow the app...
        boolean show1 = false;
        boolean show2 = false;

        int availableHeight = getClientArea().height;
        // Height of ad3,ad2 plus space between and above
        int adHeight = SPACING + this.ad3.getSize().y + SPACING + this.ad2.getSize().y;
        // A positive diff means ad3 and ad2 fit with their spacing; e.g. 400 available with boxes
        // of 120 and 150 gives 10+120+10+150 = 290, so diff is 110.
        int diff = availableHeight - adHeight;
        growHeight = Math.abs(diff);

        if (diff > 0) {
            show2 = true;
            // ad1 is shown only if it also fits after adding its spacing and height.
            adHeight += SPACING + this.ad1.getSize().y;
            diff = availableHeight - adHeight;
            if (diff > 0) {
                show1 = true;
            }
        } else if (!s.getMaximized() && growHeight < maxGrowHeight && growHeight > 0 && growHeight < 100) {

            int trimSize = s.getSize().y - s.getClientArea().height; // size of title, menu, trim, etc
            // New window height = client height + shortfall + trim. It is also set as the minimum
            // so the window cannot shrink back below what ad2 needs.
            int height = s.getClientArea().height + growHeight + trimSize;
            s.setSize(s.getSize().x, height);
            s.setMinimumSize(s.getMinimumSize().x, height);

            // this means we need two ads to accommodate the new size
            show2 = true;
        }

        // Only ads that are shown start their timers; ad3 is always shown. A box that never
        // received an ad stays hidden.
        show2 = show2 && this.ad2.getAd() != null;
        show1 = show1 && show2 && this.ad1.getAd() != null;
        this.ad3.getAd().start();
        if (show2) {
            this.ad2.getAd().start();
            if (show1) {
                this.ad1.getAd().start();
            }
        }
        this.ad2.setVisible(show2);
        this.ad1.setVisible(show1);

        getShell().layout(true, true);
        redraw();

        if (!isVisible()) {
            SWTUtil.setVisible(this, true);
        }
    }

    /**
     * Standalone harness: connects to a service on localhost port 5142 and shows the boxes in a
     * 400x300 window.
     */
    public static void main(final String[] args) throws IOException {
        new AppModel();

        Services services = new Services("localhost", 5142);
        services.connect();

        AppComposite app = AppComposite.createApp();
        CPFont.loadFonts(app.getDisplay(), new Properties());
        app.setBackground(CPColor.CP_GREEN);

        GridFormBuilder form = new GridFormBuilder(app);
        AdBoxes ads = new AdBoxes(app);
        form.layout(ads).fill(true, true);

        SystemWatcher.setCheckDelay(1000);
        SystemWatcher.start();

        app.getShell().setSize(400, 300);
        app.run();
    }
}
