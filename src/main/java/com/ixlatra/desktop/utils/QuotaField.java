/*
 * Binds a UserModel's offered storage to a text field and a pair of buttons, one for an automatic
 * amount and one for an entered amount. Model values in bytes are shown as whole gigabytes; a
 * value under one gigabyte selects the automatic button and clears and disables the text. Reading
 * back converts the typed gigabytes to bytes and returns -1 for the automatic choice or for empty
 * or non-numeric text. The selection listener keeps the text field enabled only while the other
 * button is chosen.
 */
package com.ixlatra.desktop.utils;

import com.ixlatra.desktop.model.UserModel;
import com.renrilin.swt.form.ModelFormFieldTextLong;
import com.renrilin.swt.util.ButtonGroup;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;

public class QuotaField extends ModelFormFieldTextLong<UserModel> {

    /**
     * The two values the button group reports for its buttons.
     */
    private static enum SpaceOfferedButton {AUTOMATIC, OTHER};

    private final ButtonGroup<Button, SpaceOfferedButton> spaceOfferedButtonGroup = new ButtonGroup<Button, SpaceOfferedButton>();

    public QuotaField(Text control, Button automatic, Button other) {
        // Builds the field with no model.
        this(control, automatic, other, null);
    }

    public QuotaField(Text control, Button automatic, Button other, UserModel model) {
        super(model, control);
        
        spaceOfferedButtonGroup.add(automatic, SpaceOfferedButton.AUTOMATIC);
        spaceOfferedButtonGroup.add(other, SpaceOfferedButton.OTHER);

        // The constructor ends by calling setValueInControl(-1L), which selects the automatic
        // button and disables the text until a model value is loaded.
        spaceOfferedButtonGroup.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                final boolean otherSelected = spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.OTHER;
                
                // Selecting all text and taking focus lets the user type over the old amount
                // straight away.
                getControl().setEnabled(otherSelected);
                
                if (otherSelected) {
                    getControl().selectAll();
                    getControl().setFocus();
                }
            }
        });

        // Set the selected button
        setValueInControl(-1L);
    }

    @Override
    protected Long getValueFromModel(UserModel model) {
        return model.getOfferedBytes();
    }

    @Override
    protected void setValueInControl(Long value) {
        Text control = getControl();
        
        // Integer division by 1073741824 (2^30): 5368709120 gives 5, while 536870912 or -1 gives 0
        // and selects the automatic button.
        final long gb = value / 1073741824L;
        
        if (gb > 0) {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.OTHER);
            
            control.setText("" + gb);
        } else {
            spaceOfferedButtonGroup.setSelection(SpaceOfferedButton.AUTOMATIC);
            
            control.setText("");
        }
        
        control.setEnabled(gb > 0);
    }

    @Override
    public Long getValueFromControl() {
        if (spaceOfferedButtonGroup.getSelection() == SpaceOfferedButton.AUTOMATIC) {
            return -1L;
        }

        long offeredBytes = -1L;

        final String offerGigaBytesValue = getControl().getText();

        // Empty text with the other button selected returns -1, the same as the automatic choice;
        // "3" gives 3221225472.
        if (LangUtils.hasValue(offerGigaBytesValue)) {
            try {
                offeredBytes = Long.parseLong(offerGigaBytesValue) * 1073741824L;
            } catch (NumberFormatException e) {
                // Not a number, fall back to the default of -1
                return -1L;
            }
        }

        return offeredBytes;
    }
}
