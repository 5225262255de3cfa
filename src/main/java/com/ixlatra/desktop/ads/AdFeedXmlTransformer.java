/*
 * Turns a parsed ad feed document into an AdFeed. The public fromXml reads the feed-wide repeat
 * count, default duration and redirect from the first child element. It then hands each ad element
 * to the private fromXml, which filters ads by OS and locale, downloads each ad's image with the
 * base URL and website host filled into the image URL pattern, and returns null for any ad it
 * rejects. The kept ads are shuffled into random order, and toXml writes nothing.
 */
package com.ixlatra.desktop.ads;

import com.ixlatra.desktop.model.ConfigModel;
import com.renrilin.i18n.LocaleUtil;
import com.renrilin.io.IOUtil;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;
import com.renrilin.xml.IXmlTransformer;
import com.renrilin.xml.XmlTool;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.logging.Level;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AdFeedXmlTransformer implements IXmlTransformer {
    /**
     * Base URL filled in as argument {0} of each image URL pattern.
     */
    private final String url;

    public AdFeedXmlTransformer(final String url) {
        this.url = url;
    }

    @Override
    public void toXml(final Object source, final Document doc, final Node parent) throws Exception {
    }

    @Override
    public Object fromXml(final Object object, final org.w3c.dom.Node node) throws Exception {
        // The target object must be an AdFeed, otherwise the cast throws ClassCastException.
        final AdFeed feed = (AdFeed) object;
        final NodeList rootNodeList = node.getChildNodes();
        // Only the first child node is read as the feed element; with no children item returns
        // null, no ads are added and only the shuffle runs.
        final Element e = (Element) rootNodeList.item(0);
        if (e != null) {
            final int repeat = XmlTool.getInt(e, Xml.REPEAT_ATTR);
            // Any repeat of 1 or less becomes 1, so 0 or -3 gives 1 and 4 stays 4.
            if (repeat > 1) {
                feed.setRepeat(repeat);
            } else {
                feed.setRepeat(1);
            }
            // Default display time in milliseconds (30000 is 30 seconds), replaced when the feed
            // gives a duration in seconds, e.g. 45 becomes 45000.
            long duration = 30000;
            final Long durationSeconds = XmlTool.getLongOptional(e, Xml.DURATION);
            if (durationSeconds != null) {
                duration = durationSeconds.longValue() * 1000;
            }
            final String redirect = XmlTool.get(e, Xml.REDIRECT);
            feed.setRedirectUrl(redirect);
            // Every ad inherits the feed default duration, and ads that come back null are
            // skipped.
            for (final Element adElement : XmlTool.getElements(e, Xml.AD)) {
                final Ad ad = fromXml(adElement, duration);
                if (ad != null) {
                    feed.add(ad);
                }
            }
        }
        // Runs even when no feed element was found, so display order is randomized again on every
        // parse.
        Collections.shuffle(feed.getAds());
        return object;
    }

    /**
     * Builds one Ad or returns null; catching every Throwable means one malformed ad is logged and
     * skipped instead of aborting the whole feed.
     */
    private Ad fromXml(final Element adElement, final long defaultDuration) {
        try {
            ImageData[] img = null;
            String txt = null;
            String url = null;
            // Website host from the global config, filled in as argument {1} of image URL
            // patterns.
            final String host = ConfigModel.getInstance().getConfig().servicePeer.centralConfig.websiteHost.getValue();

            // A duration on the ad element overrides the feed default, again converted from
            // seconds to milliseconds.
            long duration = defaultDuration;
            final Long durationSeconds = XmlTool.getLongOptional(adElement, Xml.DURATION);
            if (durationSeconds != null) {
                duration = durationSeconds.longValue() * 1000;
            }

            final String os = XmlTool.get(adElement, Xml.OS);
            // A missing or empty os value shows the ad everywhere; otherwise it must exactly match
            // the string form of the current OS.
            if (LangUtils.hasValue(os) && !os.equals(SystemProperties.getOs().toString())) {
                if (AdFeeder.log.isLoggable(Level.FINE)) {
                    AdFeeder.log.fine("Ignoring ad which is targeted for " + os);
                }
                return null;
            }

            final String localeName = XmlTool.get(adElement, Xml.LOCALE);
            // A locale value restricts the ad to users whose JVM default locale matches it
            // according to LocaleUtil.equals.
            if (LangUtils.hasValue(localeName)) {
                final Locale feedLocale = LocaleUtil.getLocale(localeName);
                final Locale userLocale = Locale.getDefault();
                if (!LocaleUtil.equals(feedLocale, userLocale)) {
                    if (AdFeeder.log.isLoggable(Level.FINE)) {
                        AdFeeder.log.fine("Ignoring ad which is targeted for " + localeName);
                    }
                    return null;
                }
            }

            final NodeList children = adElement.getChildNodes();
            // Only element children count, and unknown names are ignored; a repeated image, text
            // or url element overwrites the earlier value.
            for (int i = 0; i < children.getLength(); i++) {
                final Node child = children.item(i);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    try {
                        final String key = child.getNodeName();
                        if (Xml.IMAGE.equals(key)) {
                            String imageUrl = child.getTextContent();
                            imageUrl = MessageFormat.format(imageUrl, this.url, host);
                            img = loadImage(imageUrl);
                        } else if (Xml.TEXT.equals(key)) {
                            txt = child.getTextContent();
                        } else if (Xml.URL.equals(key)) {
                            url = child.getTextContent();
                        }
                    } catch (final IOException e) {
                        if (AdFeeder.log.isLoggable(Level.FINER)) {
                            AdFeeder.log.log(Level.WARNING, "Unable to read Ad image, " + e.toString(), e);
                        } else {
                            AdFeeder.log.log(Level.WARNING, "Unable to read Ad image, " + e.toString());
                        }
                    } catch (final Throwable e) {
                        if (AdFeeder.log.isLoggable(Level.FINER)) {
                            AdFeeder.log.log(Level.WARNING, "Unable to parse Ad xml, " + e.toString(), e);
                        } else {
                            AdFeeder.log.log(Level.WARNING, "Unable to parse Ad xml, " + e.toString());
                        }
                    }
                }
            }

            // A link, a loaded image and a positive duration are required and text is optional, so
            // an explicit duration of 0 drops the ad.
            if (LangUtils.hasValue(url) && img != null && duration > 0) {
                final Ad ad = new Ad(img, txt, url, duration);
                AdFeeder.log.fine("  " + ad);
                return ad;
            }

            return null;

        } catch (final Throwable e) {
            if (AdFeeder.log.isLoggable(Level.FINER)) {
                AdFeeder.log.log(Level.WARNING, "Unable to parse Ad Feed Xml, " + e.toString(), e);
            } else {
                AdFeeder.log.log(Level.WARNING, "Unable to parse Ad Feed Xml, " + e.toString());
            }
            return null;
        }

    }

    /**
     * ImageLoader returns every frame in the stream, e.g. several for an animated image; the
     * stream is closed in finally, and IOException goes to the caller's per-child catch.
     */
    private ImageData[] loadImage(final String imageUrl) throws IOException {
        final Stopwatch stopwatch = new Stopwatch();
        InputStream in = null;
        try {
            final URL u = new URL(imageUrl);
            in = u.openStream();
            final ImageLoader loader = new ImageLoader();
            final ImageData[] imageDataArray = loader.load(in);
            AdFeeder.log.finer(String.format("  Loaded image from %s in %s.", imageUrl, Formatter.getDurationString(stopwatch.getElapsed())));
            return imageDataArray;
        } finally {
            IOUtil.close(in);
        }
    }

    /**
     * Names looked up in the feed XML by the two fromXml methods.
     */
    private interface Xml {
        String REPEAT_ATTR = "repeat"; //$NON-NLS-1$
        String AD = "ad"; //$NON-NLS-1$
        String IMAGE = "image"; //$NON-NLS-1$
        String TEXT = "text"; //$NON-NLS-1$
        String DURATION = "duration"; //$NON-NLS-1$
        String OS = "os"; //$NON-NLS-1$
        String LOCALE = "locale"; //$NON-NLS-1$
        String URL = "url"; //$NON-NLS-1$
        String REDIRECT = "redirect"; //$NON-NLS-1$
    }
}
