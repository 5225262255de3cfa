/*
 * Three shared styles for message items, built once when the interface is first initialised. They
 * differ only in their first two colours and their close button; the header and body text colours
 * and both fonts are the same.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.utils.CPColor;
import com.ixlatra.desktop.utils.CPFont;
import com.ixlatra.desktop.utils.CPImage;
import com.ixlatra.desktop.utils.MessageItemStyle;

/**
 * The styles of the message items. The colours need the display, so this is first used on the UI
 * thread.
 */
public interface IMessageStyle {

    /**
     * Default and welcome pass their background colour as both of the first two colours; only the
     * error style has a distinct second one.
     */
    MessageItemStyle DEFAULT_STYLE = new MessageItemStyle(CPColor.MESSAGE_DEFAULT_BG, CPColor.MESSAGE_DEFAULT_BG,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT, CPFont.FONT_DEFAULT, CPFont.FONT_DEFAULT,
            CPImage.ButtonStyle.CLOSE_GRAY);

    MessageItemStyle WELCOME_STYLE = new MessageItemStyle(CPColor.MESSAGE_WELCOME_BG, CPColor.MESSAGE_WELCOME_BG,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT, CPFont.FONT_DEFAULT, CPFont.FONT_DEFAULT,
            CPImage.ButtonStyle.CLOSE_BLUE);

    MessageItemStyle ERROR_STYLE = new MessageItemStyle(CPColor.MESSAGE_ERROR_BG, CPColor.MESSAGE_ERROR_BORDER,
            CPColor.MESSAGE_HEADER_TEXT, CPColor.MESSAGE_BODY_TEXT, CPFont.FONT_DEFAULT, CPFont.FONT_DEFAULT,
            CPImage.ButtonStyle.CLOSE_BEIGE);
}
