/*
 * Creates SWT fonts and caches them per display, keyed by font name and style. loadFonts fills the
 * public static fields from the system font's face and height, each offset per role, unless a
 * property or text-bundle spec overrides them. getFont returns the normal-style entry, and
 * getBold, getItalic and getBoldItalic derive styled fonts from it. A change of display empties
 * the cache, so the fonts are then built on the new display.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.service.CPText;
import com.renrilin.utils.LangUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

/**
 * The desktop's fonts, made once by loadFonts on the UI thread. Each font has a name such as
 * "font.default"; its spec "face,height[,bold]" (for example "Arial,9") comes from the properties
 * given to loadFonts, else from the text bundle, else the system font face with the default
 * height.
 */
public class CPFont {
    private static final Logger log = Logger.getLogger(CPFont.class.getName());

    public static final String FONT_DEFAULT = "font.default";
    public static final String FONT_SMALL = "font.small";
    public static final String FONT_DEFAULT_TITLE = "font.defaultTitle";
    public static final String FONT_PORTLET_TITLE = "font.portletTitle";
    public static final String FONT_TASK = "font.task";
    public static final String FONT_LOGIN_TITLE = "font.login.title";
    public static final String FONT_LOGIN_SAFE_HEADER = "font.login.safeHeader";

    public static Font DEFAULT;
    public static Font SMALL;
    public static Font DEFAULT_TITLE;
    public static Font PORTLET_TITLE;
    public static Font TASK_TAB;
    public static Font LOGIN_TITLE;
    public static Font LOGIN_SAFE_HEADER;

    /**
     * The display passed to the latest loadFonts; every new Font is created on it, and null means
     * loadFonts has not run yet.
     */
    private static Display display;

    /**
     * Fonts by name and style (SWT.NORMAL, BOLD, ITALIC or both).
     */
    private static final Map<String, Font> fonts = new HashMap<String, Font>();

    private CPFont() {
    }

    /**
     * Makes the named fonts for the display. Calling it again for the same display keeps the fonts
     * already made.
     */
    public static synchronized void loadFonts(final Display d, final Properties props) {
        // A different display drops all cached fonts, since SWT fonts are bound to their device;
        // the same display keeps them, so a second call with other properties still returns the
        // fonts built first.
        if (display != d) {
            display = d;
            fonts.clear();
        }
        // Defaults come from the first FontData of the system font: with a system height of 9,
        // DEFAULT is 9, SMALL 8, PORTLET_TITLE, TASK_TAB and LOGIN_SAFE_HEADER 10, DEFAULT_TITLE
        // 11 and LOGIN_TITLE 13.
        final FontData system = d.getSystemFont().getFontData()[0];
        final int base = system.getHeight();
        DEFAULT = load(props, FONT_DEFAULT, system.getName(), base, SWT.NORMAL);
        // The floor keeps the small font at 6 points or more, so a system height of 6 also gives
        // 6.
        SMALL = load(props, FONT_SMALL, system.getName(), Math.max(base - 1, 6), SWT.NORMAL);
        DEFAULT_TITLE = load(props, FONT_DEFAULT_TITLE, system.getName(), base + 2, SWT.BOLD);
        PORTLET_TITLE = load(props, FONT_PORTLET_TITLE, system.getName(), base + 1, SWT.BOLD);
        TASK_TAB = load(props, FONT_TASK, system.getName(), base + 1, SWT.NORMAL);
        LOGIN_TITLE = load(props, FONT_LOGIN_TITLE, system.getName(), base + 4, SWT.BOLD);
        LOGIN_SAFE_HEADER = load(props, FONT_LOGIN_SAFE_HEADER, system.getName(), base + 1, SWT.NORMAL);
    }

    private static Font load(final Properties props, final String name, final String face, final int height, final int style) {
        // Entries made here always use the normal-style key, even for bold defaults, so getFont
        // finds them by name alone; the styled variants from getStyled use other keys.
        final String key = name + "." + SWT.NORMAL;
        Font font = fonts.get(key);
        if (font != null) {
            return font;
        }
        // The spec is taken from the properties first; a missing or empty value falls back to the
        // text bundle, where a result beginning with "!" counts as missing.
        String spec = props == null ? null : props.getProperty(name);
        if (!LangUtils.hasValue(spec)) {
            final String txt = CPText.getString(name);
            if (LangUtils.hasValue(txt) && !txt.startsWith("!")) {
                spec = txt;
            }
        }
        String f = face;
        int h = height;
        int s = style;
        // A spec overrides only the parts it gives: "Arial" changes the face, "Arial,11" also the
        // height, and "Arial,11,bold" also the style. A third part other than "bold" forces the
        // normal style. An unparsable height is logged and the default height kept.
        if (LangUtils.hasValue(spec)) {
            final String[] parts = spec.split(",");
            if (LangUtils.hasValue(parts[0].trim())) {
                f = parts[0].trim();
            }
            if (parts.length > 1) {
                try {
                    h = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    log.log(Level.WARNING, "Bad font height for " + name + ": " + spec);
                }
            }
            if (parts.length > 2) {
                s = "bold".equalsIgnoreCase(parts[2].trim()) ? SWT.BOLD : SWT.NORMAL;
            }
        }
        // Uses the display field, which loadFonts sets before it calls here.
        font = new Font(display, f, h, s);
        fonts.put(key, font);
        return font;
    }

    /**
     * The named font; an unknown name gives DEFAULT. Before loadFonts, the fonts are loaded with
     * their defaults first.
     */
    public static synchronized Font getFont(final String name) {
        // A later loadFonts with this same display keeps the fonts made here, even if it passes
        // properties.
        if (display == null) {
            // no loadFonts yet (a panel's own main): the defaults for the display in use
            loadFonts(Display.getDefault(), null);
        }
        // An unknown name yields DEFAULT.
        final Font font = fonts.get(name + "." + SWT.NORMAL);
        return font != null ? font : DEFAULT;
    }

    public static Font getBold(final String name) {
        return getStyled(name, SWT.BOLD);
    }

    public static Font getItalic(final String name) {
        return getStyled(name, SWT.ITALIC);
    }

    public static Font getBoldItalic(final String name) {
        return getStyled(name, SWT.BOLD | SWT.ITALIC);
    }

    /**
     * The named font in the given style, made once and then reused.
     */
    private static synchronized Font getStyled(final String name, final int style) {
        // The key joins the name with the SWT style bits, so "font.task" in bold ("font.task.1")
        // is cached apart from the normal "font.task.0".
        final String key = name + "." + style;
        Font font = fonts.get(key);
        if (font == null) {
            // getFont supplies the base font, falls back to DEFAULT for unknown names and may
            // itself run loadFonts. Both methods lock the same class monitor, which is reentrant,
            // so the nested call does not block. The new font keeps the face and height but takes
            // only the requested style.
            final FontData data = getFont(name).getFontData()[0];
            font = new Font(display, data.getName(), data.getHeight(), style);
            fonts.put(key, font);
        }
        return font;
    }
}
