package com.ixlatra.desktop.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * This interface contains all the standard colors used on the Cp client.
 * User interface designers should follow the standards below.
 */
public interface CPColor {

    /**
     * Shared base palette; most public constants below alias these objects instead of creating
     * their own. Every color here and below is built when the interface is first initialized, and
     * Display.getCurrent() is null on a thread with no display, so that first access must happen
     * on the SWT UI thread after the Display exists.
     */
    static interface _CommonColor {
        /**
         * System colors belong to the display and must not be disposed; the allocated colors are
         * shared by every user of these constants, so disposing one breaks all of them.
         */
        public static final Color WHITE = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
        /**
         * #D4EAEF, shared by MESSAGE_WELCOME_BG and CPC_DESTINATION_COST_PORTLET.
         */
        public static final Color LIGHT_BLUE = new Color(Display.getCurrent(), 212, 234, 239);
        /**
         * #262626, the shade used for nearly all text, including HARD_BLACK_TEXT, TASK and titles.
         */
        public static final Color SOFT_BLACK = new Color(Display.getCurrent(), 38, 38, 38);
        /**
         * The system black, used only for MESSAGE_BODY_TEXT.
         */
        public static final Color BLACK = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
        /**
         * #4D4D4D, used for the add destination link.
         */
        public static final Color DARK_GRAY = new Color(Display.getCurrent(), 77, 77, 77);
        /**
         * #7F7F7F, used for FADED_TEXT.
         */
        public static final Color GRAY = new Color(Display.getCurrent(), 127, 127, 127);
        /**
         * #BEBEBE, used for horizontal rules and portlet borders.
         */
        public static final Color LIGHT_GRAY = new Color(Display.getCurrent(), 190, 190, 190);
        /**
         * #EEEEEE, used for both ALPHA and BORDER of the destination list panel.
         */
        public static final Color LIGHTEST_GRAY = new Color(Display.getCurrent(), 238, 238, 238);
    }
    // COMMON LEVEL //
    /**
     * Background Color;
     */
    public static final Color BACKGROUND = _CommonColor.WHITE;
    /**
     * Hex code #262626. This is a soften version of black used for text.
     */
    public static final Color SOFT_BLACK_TEXT = _CommonColor.SOFT_BLACK;
    /**
     * Application's standard for displaying black text.
     */
    public static final Color HARD_BLACK_TEXT = _CommonColor.SOFT_BLACK; // currently using the soft color

    /**
     * Color to use for faded text.
     */
    public static final Color FADED_TEXT = _CommonColor.GRAY;

    /**
     * Color to use for all error text.
     */
    public static final Color ERROR_TEXT = new Color(Display.getCurrent(), 200, 0, 0);

    /**
     * Color to use for text backgrounds experiencing an error.
     * <p>
     * #FFABAB
     */
    public static final Color ERROR_TEXT_INPUT = new Color(Display.getCurrent(), 255, 171, 171);

    /**
     * Color to use for horizontal rules, providing a visual break in content.
     */
    public static final Color HORIZONTAL_RULE = _CommonColor.LIGHT_GRAY;

    // TASK COLORS //
    /**
     * Color to use for tasks with small progress displays.
     */
    public static final Color TASK = _CommonColor.SOFT_BLACK;

    // MESSAGE COLORS //
    /**
     * Color to use for message (info, alert, error, etc.) headers.
     */
    public static final Color MESSAGE_HEADER_TEXT = _CommonColor.SOFT_BLACK;

    /**
     * Color to use for message (info, alert, error, etc.) body text.
     */
    public static final Color MESSAGE_BODY_TEXT = _CommonColor.BLACK;

    /**
     * Background color for welcome messages.
     */
    public static final Color MESSAGE_WELCOME_BG = _CommonColor.LIGHT_BLUE;

    /**
     * Default background color for messages.
     * <p>
     * Gray: #E3E3E3
     */
    public static final Color MESSAGE_DEFAULT_BG = new Color(Display.getCurrent(), 227, 227, 227);

    /**
     * Background color for error messages. This is a faded yellow.
     */
    public static final Color MESSAGE_ERROR_BG = new Color(Display.getCurrent(), 255, 255, 225);

    /**
     * Border for error messages. This is a faded yellow.
     */
    public static final Color MESSAGE_ERROR_BORDER = new Color(Display.getCurrent(), 246, 241, 179);

    /**
     * Color to use for text headers in license agreement dislogs.
     */
    public static final Color MESSAGE_LICENSE_HEADER_TEXT = new Color(Display.getCurrent(), 30, 133, 159);

    /**
     * Background color of the license agreement dialog box.
     * <p>
     * Light Blue: #D3EEF5
     */
    public static final Color MESSAGE_LICENSE_BG = new Color(Display.getCurrent(), 211, 238, 245);

    // PORTLET COLORS //
    /**
     * Color to use for portlet titles (non the blue bar at the top of a portlet).
     * <p>
     * Black
     */
    public static final Color PORTLET_TITLE = _CommonColor.SOFT_BLACK;
    /**
     * Color to use for portlet borders.
     * <p>
     * Gray C
     */
    public static final Color PORTLET_BORDER = _CommonColor.LIGHT_GRAY;

    // STANDARD LEVEL //
    /**
     * Color used for all login titles. (Not panel headers)
     * <p>
     * Green: #75954A
     */
    public static final Color CP_LOGIN_TITLE_GREEN = new Color(Display.getCurrent(), 117, 149, 74);

    /**
     * Color used for all login titles. (Not panel headers)
     * <p>
     * Blue: #1F3F72
     */
    public static final Color CP_LOGIN_TITLE_BLUE = new Color(Display.getCurrent(), 31, 63, 114);

    /**
     * Color used for the bold part of the login title.
     * <p>
     * Dark Green: #0D491D
     */
    public static final Color CP_DARK_GREEN = new Color(Display.getCurrent(), 13, 73, 29);

    /**
     * Green used in the login title.
     * <p>
     * Green: #789B1A
     */
    public static final Color CP_GREEN = new Color(Display.getCurrent(), 120, 155, 26);

    /**
     * Color to use for warnings (such as when disk space is below own health threshold).
     * <p>
     * Yellow: #F4B401
     */
    public static final Color WARNING_YELLOW = new Color(Display.getCurrent(), 244, 180, 1);

    /**
     * Color to use for warnings (such as when disk space is below own health threshold) in History Module's Graph.
     * <p>
     * Yellow: #CC8C01
     */
    public static final Color HISTORY_WARNING_YELLOW = new Color(Display.getCurrent(), 204, 140, 1);

    /**
     * Color to use for when backup is severly off (such as when disk space is below own health threshold).
     * <p>
     * Red: #E10000
     */
    public static final Color SEVERE_RED = new Color(Display.getCurrent(), 225, 0, 0);

    /**
     * Color to use for the 'used space' in the computer ring graph.
     * <p>
     * Light Green
     */
    public static final Color PIE_GRAPH_USED_SPACE = new Color(Display.getCurrent(), 127, 191, 31);

    /**
     * Color to use for the 'unused space' in the computer ring graph.
     * <p>
     * Light Teal
     */
    public static final Color PIE_GRAPH_UNUSED_SPACE = new Color(Display.getCurrent(), 185, 220, 205);

    /**
     * Destinations Portlet background.
     */
    public static final Color DESTINATIONS_BG = new Color(Display.getCurrent(), 112, 184, 89);

    /**
     * Destinations Portlet title background. Light Green
     */
    public static final Color DESTINATIONS_TITLE_BG = new Color(Display.getCurrent(), 192, 221, 170);

    /**
     * The background of the invite panel.
     * <p>
     * #F3F4EA
     */
    public static final Color INVITE_PANEL_BG = new Color(Display.getCurrent(), 243, 244, 234);

    /**
     * Backup Status Portlet, color to use for the border and background of the Cost Destination Portlet's header.
     */
    public static final Color CPC_DESTINATION_COST_PORTLET = _CommonColor.LIGHT_BLUE;

    /**
     * #F8F8F8, a near-white kept separate from the system white used for BACKGROUND.
     */
    public static final Color MAC_SETTINGS_BACKGROUND = new Color(Display.getCurrent(), 248, 248, 248);

    // COMPONENTS LEVEL //
    public interface BackupDestinationListPanelColor {
        /**
         * Same object as BORDER, so both always show the same color.
         */
        public static final Color ALPHA = _CommonColor.LIGHTEST_GRAY;

        // the overall border of the list panel
        public static final Color BORDER = _CommonColor.LIGHTEST_GRAY;

        /** nested panels **/

        // info panel title
        public static final Color TITLE = _CommonColor.SOFT_BLACK;
        // individual dest name
        public static final Color NAME = _CommonColor.SOFT_BLACK;

        /** fixed items **/

        // "add destination" link
        public static final Color ADD_DESTINATION = _CommonColor.DARK_GRAY;
    }

}
