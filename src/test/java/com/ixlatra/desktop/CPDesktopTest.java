/*
 * Drives the real CPDesktop event loop and checks what its windows show, step by step. In one test
 * a ServiceProcess is running: it waits for the splash and the login panel, clicks the sign-in
 * option, presses Enter, and looks for the login in the service's output. In the other test
 * nothing listens: it waits for the connect-failed label, then presses yes. An SWT timer checks
 * the steps every 100 ms and records them in seen. The loop closes when all steps pass or time
 * runs out, and each test then compares seen with the full list.
 */
package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.desktop.view.LoginPanel;
import com.ixlatra.desktop.view.MainWindow;
import com.ixlatra.service.CPText;
import com.ixlatra.service.ServiceProcess;
import com.renrilin.swt.component.PasswordPrompt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The desktop started as its main does, checked by what its windows show: against a service
 * started from conf/ (as its own process, on free ports), the splash shows while it connects and
 * then the main window with the login panel, where Enter in the password field of its sign-in mode
 * signs in; with no service, the splash shows the connect-failed
 * state, and its yes button tries again. CPDesktop.close() ends run(). Needs a display (xvfb-run).
 */
class CPDesktopTest {

    /**
     * JUnit makes a new folder for each test; it holds the service's work folder and the copied
     * ui.properties.
     */
    @TempDir
    Path dir;

    /** What the steps saw, in order. */
    private final List<String> seen = new ArrayList<String>();

    @BeforeAll
    static void needsADisplay() {
        Screen.needsADisplay("the desktop");
    }

    @Test
    void showsTheSplashThenTheLoginPanelOfTheRunningServiceWhereEnterSignsIn() throws Exception {
        final ServiceProcess service = new ServiceProcess(dir.resolve("service"), "guid=4242000000000000046\n", null);
        try {
            // 120 attempts 500 ms apart give the service about a minute to come up.
            final CPDesktop desktop = new CPDesktop(args(service.uiPort, 120));
            run(desktop, 90, step("connecting", () -> showing(text("SplashWindow.connecting", CPText.getAppName()))),
                    step("login panel", () -> loginPanelShowing()),
                    step("sign-in mode", () -> click(Screen.find(c -> c instanceof Button && c.isVisible()
                            && text("option.login").equals(((Button) c).getText())))),
                    step("Enter", () -> enterInThePasswordField()),
                    step("signing in", () -> log(service.work.resolve("out.log")).contains("AUTH: LOGIN")));
        } finally {
            service.stop();
        }
        // The tail of the service's output is the failure message, to show where signing in
        // stopped.
        assertEquals(List.of("connecting", "login panel", "sign-in mode", "Enter", "signing in"), seen,
                log(service.work.resolve("out.log")));
    }

    @Test
    void withNoServiceTheSplashOffersToTryAgain() throws Exception {
        // Nothing listens on a free port, and connectRetryAttempts of 1 brings the failed state
        // after a single attempt.
        final CPDesktop desktop = new CPDesktop(args(ServiceProcess.freePort(), 1));
        final String failed = text("SplashWindow.connectFailed");
        // The yes button must be there as well, as the next step presses it without a null check.
        run(desktop, 30, step("failed", () -> showing(failed) && yes() != null),
                step("yes", () -> {
                    // The button is pressed by a Selection event sent straight to it, not by
                    // posted mouse events, so this step passes on its first check.
                    yes().notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
                    return true;
                }),
                step("connecting again", () -> showing(text("SplashWindow.connecting", CPText.getAppName()))),
                step("failed again", () -> showing(failed)));
        assertEquals(List.of("failed", "yes", "connecting again", "failed again"), seen);
    }

    // ---------- the desktop ----------

    private Properties args(int servicePort, int retries) throws Exception {
        // my.ui.properties (window place etc.) goes beside this copy of conf/ui.properties
        final Path ui = Files.copy(new File("conf/ui.properties").toPath(), dir.resolve("ui.properties"));
        final Properties props = new Properties();
        props.setProperty("config", ui.toString());
        props.setProperty("servicePort", String.valueOf(servicePort));
        props.setProperty("connectRetryDelay", "500");
        props.setProperty("connectRetryAttempts", String.valueOf(retries));
        return props;
    }

    /**
     * Checked on the UI thread from the timer, so it must return without blocking; false means try
     * again on the next tick.
     */
    private interface Check {
        boolean done();
    }

    private Object[] step(String name, Check check) {
        return new Object[] { name, check };
    }

    /**
     * Runs the desktop's event loop; the steps are checked in order, each until it holds, then
     * CPDesktop.close() ends the loop (also when the time is up).
     */
    private void run(CPDesktop desktop, int seconds, Object[]... steps) {
        // The display of the calling thread; the timer goes on it before desktop.run() enters its
        // event loop, which then fires it.
        final Display display = Display.getCurrent();
        final long end = System.currentTimeMillis() + seconds * 1000L;
        display.timerExec(100, new Runnable() {
            public void run() {
                // The index of the next step equals how many have passed, so at most one step
                // passes per tick; e.g. after "connecting", seen has one entry and step 1 is
                // checked.
                final int i = seen.size();
                if (i < steps.length && ((Check) steps[i][1]).done()) {
                    seen.add((String) steps[i][0]);
                }
                // Closing on timeout too lets run return, and the caller's assertEquals on seen
                // then shows the step that never held.
                if (seen.size() == steps.length || System.currentTimeMillis() > end) {
                    CPDesktop.close();
                } else {
                    display.timerExec(100, this);
                }
            }
        });
        desktop.run();
        assertTrue(display.isDisposed(), "close() ends the desktop");
    }

    private static String text(String key, Object... args) {
        return CPText.getString(key, args);
    }

    /** The main window is open, and its panel is the login panel, as the service is not signed in. */
    private static boolean loginPanelShowing() {
        final Control panel = Screen.find(c -> c instanceof LoginPanel && c.isVisible());
        return panel != null && MainWindow.getInstance().getCurrentPanel() == panel;
    }

    /** Whether a visible label of an open window shows the text. */
    private static boolean showing(String text) {
        return Screen.find(c -> c instanceof Label && c.isVisible() && text.equals(((Label) c).getText())) != null;
    }

    /** A click of the mouse, as a person does, in the middle of the control. */
    private static boolean click(Control c) {
        // toDisplay turns the middle of the control into screen coordinates, which posted mouse
        // events use.
        final org.eclipse.swt.graphics.Point p = c.toDisplay(c.getSize().x / 2, c.getSize().y / 2);
        // && stops at the first event the display would not take, and false leaves the step for
        // the next tick.
        return post(SWT.MouseMove, e -> { e.x = p.x; e.y = p.y; }) && post(SWT.MouseDown, e -> e.button = 1)
                && post(SWT.MouseUp, e -> e.button = 1);
    }

    /** An e-mail address and password in the sign-in fields, then the Enter key pressed in the password field. */
    private static boolean enterInThePasswordField() {
        // Password fields inside a PasswordPrompt are skipped.
        final Text password = (Text) Screen.find(c -> c instanceof Text && c.isVisible() && (c.getStyle() & SWT.PASSWORD) != 0
                && !(c.getParent() instanceof PasswordPrompt));
        if (password == null) {
            return false;
        }
        ((Text) Screen.find(c -> c instanceof Text && c.isVisible())).setText("ann@mail.example");
        // The first visible Text in window order, found just above, is taken as the e-mail field;
        // focus on the password field makes the posted Enter go there.
        password.setText("secret12");
        password.setFocus();
        return post(SWT.KeyDown, e -> e.keyCode = SWT.CR) && post(SWT.KeyUp, e -> e.keyCode = SWT.CR);
    }

    private static boolean post(int type, java.util.function.Consumer<org.eclipse.swt.widgets.Event> fill) {
        final org.eclipse.swt.widgets.Event e = new org.eclipse.swt.widgets.Event();
        e.type = type;
        fill.accept(e);
        // Display.post puts the event in the system's input queue and returns false when it
        // cannot.
        return Display.getCurrent().post(e);
    }

    private static Button yes() {
        return (Button) Screen.find(c -> c instanceof Button && c.isVisible()
                && text("button.yes").equals(((Button) c).getText()));
    }

    // ---------- the service ----------

    private static String log(Path serviceLog) {
        try {
            final List<String> lines = Files.readAllLines(serviceLog, StandardCharsets.UTF_8);
            // The last 30 lines at most: with 12 lines, Math.max gives 0 and the whole file is
            // shown.
            return "service output ends:\n" + String.join("\n", lines.subList(Math.max(0, lines.size() - 30), lines.size()));
        } catch (Exception e) {
            // A missing or unreadable file gives a message instead of an exception, so the
            // "signing in" check stays false and the failure message still builds.
            return "no service output: " + e;
        }
    }
}
