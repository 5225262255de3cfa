/*
 * Wraps an SWT Link that fills the composite. setFile stores the path and shows it as a single
 * anchor, with the path as tooltip. A click reads the stored path at that moment, switches to its
 * parent folder if asked, and runs LaunchFileBrowserAction through ActionManager on the display. A
 * null or empty path shows nothing and makes clicks do nothing.
 */
package com.ixlatra.desktop.components;

import com.ixlatra.desktop.actions.LaunchFileBrowserAction;
import com.renrilin.swt.util.ActionManager;
import com.renrilin.utils.LangUtils;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Link;

/**
 * A file path shown as a link; clicking it opens the file browser at the file, or at its parent
 * folder when launchParent is set.
 */
public class FileLink extends Composite {

    private final Link link;
    private final boolean launchParent;
    private String file;

    public FileLink(final Composite parent) {
        this(parent, false);
    }

    public FileLink(final Composite parent, final boolean launchParent) {
        super(parent, SWT.NONE);
        this.launchParent = launchParent;
        setLayout(new FillLayout());
        link = new Link(this, SWT.NONE);
        link.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                if (!LangUtils.hasValue(file)) {
                    return;
                }
                String target = file;
                if (FileLink.this.launchParent) {
                    // A path without a parent, such as a bare file name, falls back to the path
                    // itself.
                    final File p = new File(file).getParentFile();
                    if (p != null) {
                        target = p.getPath();
                    }
                }
                ActionManager.run(getDisplay(), new LaunchFileBrowserAction(target));
            }
        });
    }

    public String getFile() {
        return file;
    }

    public void setFile(final String file) {
        this.file = file;
        if (LangUtils.hasValue(file)) {
            // Ampersands are doubled because Link treats a single & as a mnemonic marker.
            link.setText("<a>" + file.replace("&", "&&") + "</a>");
        } else {
            link.setText("");
        }
        link.setToolTipText(file);
    }

    @Override
    public void setFont(final Font font) {
        super.setFont(font);
        // The font is passed on to the inner link, which is where the text is drawn.
        link.setFont(font);
    }
}
