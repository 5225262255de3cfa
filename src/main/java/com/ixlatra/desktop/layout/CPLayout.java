/*
 * Holds the pixel and character sizes that the client's layouts share; CPMigLayout turns several
 * of them into MigLayout size strings.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.graphics.Point;

public interface CPLayout {

    public final static int MARGIN = 15;
    /**
     * The OS test runs once, when the interface is initialized, so on Macintosh this margin stays
     * 5 instead of 15 for the life of the process; the spacing choices below follow the same
     * pattern.
     */
    public final static int MARGIN_TOP_TABS = SystemProperties.isOs(Os.Macintosh) ? 5 : 15;
    public final static int MAC_LABEL_INDENT = 4;

    public final static int SPACING_LABELS = 15;
    public final static int SPACING_TEXT = SystemProperties.isOs(Os.Macintosh) ? 2 : 6;
    public final static int SPACING_BUTTONS = SystemProperties.isOs(Os.Macintosh) ? 0 : 4;
    public final static int SPACING_STANDARD = 8;
    public final static int SPACING_SMALL = 2;

    public final static int NAME_WIDTH_IN_CHARACTERS = 20;
    public final static int NAME_WIDTH_IN_CHARACTERS_WIDER = 40;
    public final static int NAME_WIDTH_IN_PIXELS = 137;
    public final static int NAME_WIDTH_IN_PIXELS_WIDER = 180;

    public final static Point WINDOW_SIZE = new Point(800, 610);
    public static final int LEFT_COLUMN_WIDTH = 200;
    public static final int LEFT_COLUMN_WIDTH_SMALL = 55;
}
