/*
 * Holds the fixed look of one message item, set once in the constructor. The four colours are
 * handed back exactly as given. The two font names and the close button style are kept as strings
 * and only turned into a Font or a button skin when a getter is called.
 */
package com.ixlatra.desktop.utils;

import com.renrilin.swt.component.ImageSkin;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;

/**
 * The look of a message item: its colours, the fonts of its title and text (by font name, made
 * when asked for, after the fonts are loaded) and the skin of its close button.
 */
public class MessageItemStyle {

    private final Color fillColor;
    private final Color borderColor;
    private final Color headerColor;
    private final Color textColor;
    private final String headerFontName;
    private final String textFontName;
    private final String closeButtonStyle;

    public MessageItemStyle(final Color fillColor, final Color borderColor, final Color headerColor, final Color textColor,
            final String headerFontName, final String textFontName, final String closeButtonStyle) {
        this.fillColor = fillColor;
        this.borderColor = borderColor;
        this.headerColor = headerColor;
        this.textColor = textColor;
        this.headerFontName = headerFontName;
        this.textFontName = textFontName;
        this.closeButtonStyle = closeButtonStyle;
    }

    public Color getFillColor() {
        return fillColor;
    }

    public Color getBorderColor() {
        return borderColor;
    }

    public Color getHeaderColor() {
        return headerColor;
    }

    public Color getTextColor() {
        return textColor;
    }

    /**
     * The title font: the bold of the header font.
     */
    public Font getHeaderFont() {
        // Nothing is cached here, so every call asks CPFont again for the bold font of that name.
        return CPFont.getBold(headerFontName);
    }

    /**
     * Unlike the header, the text font is handed out only by name, so the caller chooses the Font
     * and its weight.
     */
    public String getTextFontName() {
        return textFontName;
    }

    public ImageSkin.ButtonSkin getCloseButtonSkin() {
        // The style string is resolved through CPImage on every call, not once at construction.
        return CPImage.getButtonSkin(closeButtonStyle);
    }
}
