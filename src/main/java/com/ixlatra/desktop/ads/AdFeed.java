/*
 * Holds an ordered list of Ad objects plus a repeat count and a redirect URL, and can copy itself.
 * copy(true) rebuilds each ad so that a feed can be replayed from the start.
 */
package com.ixlatra.desktop.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of one feed, in showing order, with the feed's redirect URL and how many times the
 * feed is shown again before a new one is fetched.
 */
public class AdFeed {

    private final List<Ad> ads = new ArrayList<Ad>();
    /**
     * Stays 1 unless setRepeat is called.
     */
    private int repeat = 1;
    private String redirectUrl;

    /**
     * The live list; changes to it change the feed.
     */
    public List<Ad> getAds() {
        return ads;
    }

    public void add(final Ad ad) {
        ads.add(ad);
    }

    public boolean isEmpty() {
        return ads.isEmpty();
    }

    public int size() {
        return ads.size();
    }

    public int getRepeat() {
        return repeat;
    }

    public void setRepeat(final int repeat) {
        this.repeat = repeat;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public void setRedirectUrl(final String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    /**
     * A copy with its own list. With freshAds the ads are new, not started ones with the same
     * content and duration, so the copy can be shown again from the start; otherwise the copy
     * holds the same ads.
     */
    public AdFeed copy(final boolean freshAds) {
        final AdFeed copy = new AdFeed();
        copy.repeat = repeat;
        copy.redirectUrl = redirectUrl;
        for (final Ad ad : ads) {
            if (freshAds) {
                // Example: an ad started at 1,000 that expires at 31,000 gets a duration of
                // 30,000; for an ad not yet started, its expire time itself is taken as the
                // duration.
                final long duration = ad.isStarted() ? ad.getExpireTime() - ad.getStartTime() : ad.getExpireTime();
                copy.ads.add(new Ad(ad.getImageData(), ad.getText(), ad.getUrl(), duration));
            } else {
                // Same Ad objects, so their started state is shared with the original feed.
                copy.ads.add(ad);
            }
        }
        return copy;
    }
}
