/*
 * Keeps the current ad feed and a backup copy, refreshed by a background Worker that calls
 * performCheck and then waits delay milliseconds. performCheck drops started, expired ads and,
 * once the feed is empty, asks getMoreAds for a new one, falling back to the backup when that
 * comes back empty. getMoreAds either counts a repeat cycle without fetching or downloads and
 * parses the feed URL through AdFeedXmlTransformer. Shared state is guarded by the AdFeeder lock,
 * but network I/O runs outside it, and listeners are told of changes through notifyUpdate.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.LicenseModel;
import com.ixlatra.desktop.model.Model;
import com.renrilin.io.IOUtil;
import com.renrilin.utils.AWorker;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AdFeeder extends Model {

    /**
     * Also used by AdFeedXmlTransformer in the same package.
     */
    protected static final Logger log = Logger.getLogger(AdFeeder.class.getName());

    private String url;
    /**
     * Starting at Integer.MAX_VALUE makes the first getMoreAds fetch rather than count a repeat
     * cycle; reload resets it to this value for the same reason.
     */
    private int cycleCount = Integer.MAX_VALUE;
    private AdFeed feed = new AdFeed();
    /**
     * Copy of the last fetched feed, replayed when a fetch yields nothing and used by getRandomAd.
     */
    private AdFeed backupFeed = new AdFeed();
    /**
     * Milliseconds the worker waits between checks: 1000 normally, 15 minutes after a failed fetch
     * with no backup.
     */
    private long delay = 1000;
    private final Worker worker;

    public AdFeeder() {
        this.worker = new Worker();
    }

    public synchronized void setUrl(final String url) {
        this.url = url;
    }

    /**
     * The lock is released around getMoreAds, so next or reload may change the feed during a
     * download, and notifyUpdate runs unlocked.
     */
    private void performCheck() {
        boolean update = false;
        boolean needFeed = false;
        synchronized (this) {
            final boolean auth = LicenseModel.getInstance().isAuthorized();
            if (url == null || !auth) {
                // if we don't have a url, or we aren't authorized to view ads, we aren't going to process them
                return;
            }
            // remove expired Ads from feed
            final Iterator<Ad> iter = feed.getAds().iterator();
            while (iter.hasNext()) {
                final Ad ad = iter.next();
                final boolean started = ad.isStarted();
                final boolean expired = ad.isExpired();
                // Ads that have not been started stay in the feed even if already expired.
                if (started && expired) {
                    ad.stop();
                    iter.remove();
                    log.finer("REMOVE Ad - " + ad);
                    update = true;
                }
            }
            needFeed = feed.isEmpty();
        }

        if (needFeed) {
            final AdFeed newFeed = getMoreAds();
            if (!newFeed.isEmpty()) {
                synchronized (this) {
                    feed = newFeed;
                    // The backup gets its own copy, so removing ads from feed leaves the backup
                    // full for replays and getRandomAd.
                    backupFeed = feed.copy(true);
                    // Resetting to 0 lets the next repeat empty checks replay the backup before
                    // fetching again; with repeat 3 the counter goes 1, 2, 3, and the fourth empty
                    // check fetches.
                    cycleCount = 0;
                    delay = 1000;
                    update = true;
                }
            } else {
                synchronized (this) {
                    // Reached both on a repeat cycle and on a failed or empty fetch.
                    if (backupFeed != null && !backupFeed.isEmpty()) {
                        feed = backupFeed.copy(true);
                        // we loaded the ads from backup - try again very quickly for a fresh feed
                        delay = 1000;
                        update = true;
                    } else {
                        // we didn't load a feed, and we don't have a backup
                        delay = 15 * 60 * 1000; // Retry in 15 minutes
                    }
                }
            }
        }

        if (update) {
            notifyUpdate();
        }
    }

    public void start() {
        this.worker.start();
    }

    public void stop() {
        this.worker.stop();
        synchronized (this) {
            url = null;
            feed = null;
            backupFeed = null;
        }
        log.info("Ad Feeds STOPPED!");
    }

    /**
     * Forces a real fetch by resetting cycleCount and emptying the feed, then wakes the worker so
     * this happens without waiting out delay.
     */
    public void reload() {
        synchronized (this) {
            cycleCount = Integer.MAX_VALUE;
            feed.getAds().clear();
        }
        this.worker.wakeup();
    }

    /**
     * Removes the head ad and wakes the worker so an emptied feed is refilled promptly.
     */
    public void next() {
        boolean adExists = false;
        synchronized (this) {
            adExists = !feed.getAds().isEmpty();
            if (adExists) {
                final Ad ad = feed.getAds().remove(0);
                log.finer("REMOVE Ad - " + ad);
            }
        }
        if (adExists) {
            this.worker.wakeup();
            notifyUpdate();
        }
    }

    /**
     * Picks a random backup ad, then walks backwards with wraparound past excluded ones; with 3
     * ads, a start at index 0 tries index 2 next and then 1. After size steps without a hit, every
     * ad is excluded and null is returned.
     */
    public Ad getRandomAd(final List<Ad> excluded) {
        synchronized (this) {
            if (backupFeed.isEmpty()) {
                return null;
            }
            int index = new Random().nextInt(backupFeed.size());
            Ad ad = backupFeed.getAds().get(index);
            if (LangUtils.hasElements(excluded)) {
                // Loop through to find the first not in the excluded list
                int tries = 0;
                while (excluded.contains(ad)) {
                    if (++tries > backupFeed.size()) {
                        // every ad is excluded
                        return null;
                    }
                    index--;
                    if (index < 0) {
                        index = backupFeed.size() - 1;
                    }
                    ad = backupFeed.getAds().get(index);
                }
            }
            return ad;
        }
    }

    private AdFeed getMoreAds() {
        final AdFeed newFeed = new AdFeed();
        synchronized (this) {
            // Compares against the repeat of the emptied current feed; a repeat cycle returns an
            // empty feed without network access, so performCheck replays the backup.
            if (cycleCount < feed.getRepeat()) {
                cycleCount++;
                log.info("Repeat AdFeeds, count=" + cycleCount + ", repeat=" + feed.getRepeat());
                return newFeed;
            }
        }
        // Go get more Ads!
        final Stopwatch stopwatch = new Stopwatch();
        InputStream in = null;
        try {
            log.fine("Start READING ad feeds...");
            final URL feedUrl = new URL(this.url);
            in = feedUrl.openStream();
            final String port = feedUrl.getPort() > 0 ? ":" + feedUrl.getPort() : "";
            final String baseUrlString = feedUrl.getProtocol() + "://" + feedUrl.getHost() + port;
            final IXmlTransformer xmlTransformer = new AdFeedXmlTransformer(baseUrlString);
            XmlTool.fromXml(in, newFeed, xmlTransformer);
            log.info("Finished reading AdFeeds in " + Formatter.getDurationString(stopwatch.getElapsed()) + ", count=" + newFeed.size() + ", repeat="
                    + newFeed.getRepeat());
        } catch (final Throwable e) {
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.WARNING, "Unable to read/parse ad feeds at " + this.url + " (waiting 15 minutes), " + e.getMessage(), e);
            } else {
                log.warning("Unable to read/parse ad feeds at " + this.url + " (waiting 15 minutes), " + e.getMessage());
            }
        } finally {
            IOUtil.close(in);
        }
        return newFeed;
    }

    public synchronized AdFeed getFeed() {
        // The copy is taken while holding the lock.
        return feed.copy(false);
    }

    private class Worker extends AWorker {

        public Worker() {
            super("AdFeeder");
        }

        @Override
        protected void doWork() throws Exception {
            performCheck();
            synchronized (this) {
                // Waits on the worker's own monitor, not the AdFeeder lock, for up to delay
                // milliseconds.
                this.wait(AdFeeder.this.delay);
            }
        }

        @Override
        protected boolean handleException(final Throwable e) {
            // Every exception from an iteration is logged with its stack trace.
            log.log(Level.WARNING, "Exception in AdFeeder, " + e, e);
            return true;
        }

        @Override
        public void start() {
            super.start(true, 1);
        }
    }
}
