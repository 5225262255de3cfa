/*
 * Converts between byte values in the model and kilobyte values in the control.
 */
package com.renrilin.swt.form.converter;

public class DisplayKilobytesNotBytes implements IConverter<Integer> {

    @Override
    public Integer fromControl(Integer kb) {
        Integer b = kb * 1024;
        return b;
    }

    @Override
    public Integer toControl(Integer b) {
        // Integer division truncates, so 1500 becomes 1; negative results are clamped to 0.
        int kb = b / 1024;
        if (kb < 0)
            kb = 0;
        return kb;
    }

}
