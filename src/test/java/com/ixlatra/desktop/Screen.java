/*
 * Test helpers over SWT: needsADisplay uses a JUnit assumption to turn a display that cannot be
 * opened into a skipped test. find walks the windows of the current thread's display depth first
 * and returns the first control the predicate accepts, or null.
 */
package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.util.function.Predicate;

import org.eclipse.swt.SWTError;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/** What the desktop's tests look at: the display (without one they are skipped) and the controls of its windows. */
public class Screen {

    public static void needsADisplay(String what) {
        boolean display;
        try {
            display = Display.getDefault() != null;
        } catch (SWTError | UnsatisfiedLinkError e) {
            display = false;
        }
        assumeTrue(display, "no display to show " + what + " on");
    }

    /** The first control of an open window that is the one asked for. */
    public static Control find(Predicate<Control> which) {
        // Display.getCurrent() is null off the UI thread, so find must be called on it.
        for (Shell shell : Display.getCurrent().getShells()) {
            final Control found = find(shell, which);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The control itself or the first one under it that is the one asked for. */
    public static Control find(Control control, Predicate<Control> which) {
        // A control is tested before its children, so a matching Composite hides any matches
        // inside it.
        if (which.test(control)) {
            return control;
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                final Control found = find(child, which);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
