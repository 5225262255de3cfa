/*
 * Keeps the patterns as a model list and rebuilds the SWT list from it on every change, through
 * show. original holds the last list given to update, so isModified tells whether the user's adds
 * and removes differ from it. add and remove fire a modify event; update does not. getValue builds
 * a new PatternList from the model on each call.
 */
package com.ixlatra.desktop.components;

import com.renrilin.utils.IPatternList;
import com.renrilin.utils.PatternList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TypedListener;

/**
 * The list of exclusion patterns, with a button to remove the selected ones. File name endings
 * are kept escaped and shown as typed; regular expressions are shown as they are. Every change
 * sends a modify event whose widget is this list.
 */
public class RegExList extends Composite {

    private final org.eclipse.swt.widgets.List list;
    private final Button remove;
    private final List<String> patterns = new ArrayList<String>();
    /**
     * Order counts: isModified uses List.equals, so the same patterns in another order count as
     * modified.
     */
    private List<String> original = new ArrayList<String>();

    public RegExList(final Composite parent) {
        super(parent, SWT.NONE);
        final GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        setLayout(layout);

        list = new org.eclipse.swt.widgets.List(this, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        list.setLayoutData(new GridData(GridData.FILL_BOTH));
        list.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                // remove can be clicked only while rows are selected.
                remove.setEnabled(list.getSelectionCount() > 0);
            }
        });

        remove = new Button(this, SWT.PUSH);
        remove.setText(com.ixlatra.service.CPText.getString("button.remove"));
        remove.setEnabled(false);
        remove.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(final SelectionEvent e) {
                final int[] selected = list.getSelectionIndices();
                // Row i of the list always matches patterns index i, because show rebuilds it in
                // order. Removing from the highest index down keeps the indices not yet handled
                // pointing at the same rows; selected[i] is an int, so List.remove by index is
                // called.
                for (int i = selected.length - 1; i >= 0; i--) {
                    patterns.remove(selected[i]);
                }
                show();
                modified();
            }
        });
    }

    /**
     * Adds an entry: a regular expression as it is, else a file name ending to match.
     */
    public void add(final String text, final boolean regex) {
        // Duplicates are checked on the stored form, so an ending that is already present adds
        // nothing and sends no event.
        final String pattern = regex ? text : PatternList.escape(text);
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
            show();
            modified();
        }
    }

    /**
     * Shows the patterns of the list. Without force, entries the user changed are kept.
     */
    public void update(final boolean force, final IPatternList patternList) {
        final List<String> incoming = patternList != null ? new ArrayList<String>(patternList.getPatternStrings())
                : new ArrayList<String>();
        // Example: after the user removes one entry, an update without force keeps that edit on
        // screen but moves original to the incoming list, so isModified now compares against the
        // newest patterns.
        if (force || !isModified()) {
            patterns.clear();
            patterns.addAll(incoming);
            show();
        }
        // patterns gets copies of the entries while original keeps the incoming list itself, so
        // the two never share a list object.
        original = incoming;
    }

    public boolean isModified() {
        return !patterns.equals(original);
    }

    /**
     * The patterns shown, as a pattern list.
     */
    public IPatternList getValue() {
        final PatternList result = new PatternList();
        for (final String p : patterns) {
            result.addPattern(p);
        }
        return result;
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
        // Enabling again leaves remove off unless rows are still selected.
        remove.setEnabled(enabled && list.getSelectionCount() > 0);
    }

    public void addModifyListener(final ModifyListener listener) {
        // TypedListener turns the untyped SWT.Modify event into a ModifyEvent for the listener.
        addListener(SWT.Modify, new TypedListener(listener));
    }

    private void show() {
        list.removeAll();
        for (final String p : patterns) {
            list.add(PatternList.isEscaped(p) ? PatternList.unescape(p) : p);
        }
        // removeAll clears the selection, so remove is turned off to match.
        remove.setEnabled(false);
    }

    private void modified() {
        // notifyListeners fills in this list as the event's widget.
        notifyListeners(SWT.Modify, new Event());
    }
}
