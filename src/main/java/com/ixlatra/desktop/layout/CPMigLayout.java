/*
 * Provides MigLayout presets for client forms. The constructor sets 15px margins on all sides,
 * text spacing, wrapping after two cells, and row and column constraints. The static factories
 * return this preset unchanged, with tab margins, or with the row and column constraints cleared.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.MigLayout;

public class CPMigLayout extends MigLayout {

    // spacing
    public final static String MARGIN = CPLayout.MARGIN + "px";
    public final static String MARGIN_TOP_TABS = CPLayout.MARGIN_TOP_TABS + "px";

    public final static String SPACING_LABELS = CPLayout.SPACING_LABELS + "px";
    public final static String SPACING_TEXT = CPLayout.SPACING_TEXT + "px";
    public final static String SPACING_BUTTONS = CPLayout.SPACING_BUTTONS + "px";
    public final static String SPACING_SMALL = CPLayout.SPACING_SMALL + "px";
    public final static String SPACING_STANDARD = CPLayout.SPACING_STANDARD + "px";
    /**
     * Integer division: 137 / 3 gives "45px!".
     */
    public static final String TEXT_WIDTH_3DIGIT = "" + (CPLayout.NAME_WIDTH_IN_PIXELS / 3) + "px!";
    /**
     * Twice the text spacing: "12px" elsewhere and "4px" on Macintosh.
     */
    public final static String SPACING_DOUBLE_WIDE = (CPLayout.SPACING_TEXT * 2) + "px";

    public CPMigLayout() {
        // %1$d reuses the single argument four times, producing "15px 15px 15px 15px".
        final String margins = String.format("%1$dpx %1$dpx %1$dpx %1$dpx", CPLayout.MARGIN);
        margins(margins);
        spacing(SPACING_TEXT);
        wrap("2");
        hidemode("3");
        rowContraints("sizegroup");
        columnContraints("[shp 50][shp 100]");
    }

    public static MigLayout createForm() {
        final CPMigLayout layout = new CPMigLayout();
        return layout;
    }

    public static MigLayout createFormInTabs() {
        final CPMigLayout layout = new CPMigLayout();
        // Only the first value changes: "5px 15px 15px 15px" on Macintosh, and all four values are
        // 15px elsewhere.
        return layout.margins(String.format("%1$s %2$s %2$s %2$s", MARGIN_TOP_TABS, MARGIN));
    }

    public static MigLayout createFreeForm() {
        final CPMigLayout layout = new CPMigLayout();
        layout.columnContraints("").rowContraints("");
        return layout;
    }
}
