/*
 * Wraps one Shell with contents built on first use and with placement rules. open builds the
 * contents on the first call, sets the minimum size, picks the bounds, lays out the shell and
 * shows it. Saved bounds are used only while they overlap a monitor; otherwise the window is
 * centred on the primary monitor. Text lookups try the key prefixed with the window id first and
 * then the plain key, and a Publisher carries the window's events to listeners registered by event
 * class.
 */
package com.renrilin.swt.view;

import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.utils.LangUtils;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A top level window: one shell, its contents built on the first open, and a publisher for the
 * window's events. Text keys are looked up under the class's simple name first.
 */
public class AppWindow {

	protected final Shell shell;

	private final Publisher publisher = new Publisher();

	private final String id;

	/**
	 * Set to true before createContents runs, so the contents are built at most once, even when
	 * open is called again or createContents throws.
	 */
	private boolean contentsCreated = false;

	public AppWindow(Display display, int style) {
		this.shell = new Shell(display, style);
		// The simple name is the prefix for text keys: a subclass named MainWindow looks up
		// "MainWindow.title".
		this.id = getClass().getSimpleName();
	}

	/**
	 * Builds the window's controls; runs once, on the first open. Windows that build their
	 * controls in the constructor leave it empty.
	 */
	protected void createContents() {
	}

	/**
	 * The size used when open is given no rectangle; null keeps the shell's packed size.
	 */
	protected Point getSize() {
		return null;
	}

	/**
	 * The smallest size the shell may take; null for no minimum.
	 */
	protected Point getMinSize() {
		return null;
	}

	public Shell getShell() {
		return shell;
	}

	public String getId() {
		return id;
	}

	public boolean isDisposed() {
		return shell.isDisposed();
	}

	public boolean isOpen() {
		return !shell.isDisposed() && shell.isVisible();
	}

	/**
	 * Opens centred on the primary monitor at getSize().
	 */
	public void open() {
		open(null);
	}

	/**
	 * Opens at the given bounds; a null rectangle, or one that lies off every monitor, centres the
	 * window at getSize(). The bounds never go below getMinSize().
	 */
	public void open(Rectangle bounds) {
		// A disposed shell can't be opened again, so the call does nothing.
		if (shell.isDisposed()) {
			return;
		}
		if (!contentsCreated) {
			contentsCreated = true;
			createContents();
		}
		Point min = getMinSize();
		if (min != null) {
			shell.setMinimumSize(min.x, min.y);
		}
		Rectangle rect = bounds;
		if (rect == null || !isOnScreen(rect)) {
			Point size = getSize();
			if (size == null) {
				// SWT.DEFAULT (-1) in both directions makes the shell report its preferred size.
				size = shell.computeSize(-1, -1);
			}
			Rectangle area = shell.getDisplay().getPrimaryMonitor().getClientArea();
			// Centres the window in the primary monitor's client area: an area at 0,0 of 1920x1040
			// and a size of 800x600 give x 560 and y 220.
			rect = new Rectangle(area.x + (area.width - size.x) / 2, area.y + (area.height - size.y) / 2, size.x, size.y);
		}
		if (min != null) {
			// Bounds given by the caller may be smaller than the minimum, so they are raised to it
			// here as well.
			rect.width = Math.max(rect.width, min.x);
			rect.height = Math.max(rect.height, min.y);
		}
		shell.setBounds(rect);
		// Layout runs after setBounds, so the controls fit the final size before the shell
		// appears.
		shell.layout(true, true);
		shell.open();
		show();
	}

	private boolean isOnScreen(Rectangle rect) {
		// A zero or negative width or height counts as off screen.
		if (rect.width <= 0 || rect.height <= 0) {
			return false;
		}
		for (org.eclipse.swt.widgets.Monitor m : shell.getDisplay().getMonitors()) {
			if (m.getClientArea().intersects(rect)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Brings the window to the front, restoring it when minimized.
	 */
	public void show() {
		if (shell.isDisposed()) {
			return;
		}
		shell.setVisible(true);
		// setVisible alone leaves a minimized shell minimized, so the shell is restored before
		// forceActive.
		shell.setMinimized(false);
		shell.forceActive();
	}

	public void close() {
		if (!shell.isDisposed()) {
			shell.close();
		}
	}

	/**
	 * key - a text key looked up as "id.key" and then as "key"; one starting with "!" is literal.
	 */
	public String getString(String key, Object... objects) {
		if (!LangUtils.hasValue(key)) {
			// When LangUtils.hasValue rejects the key, the key comes back wrapped in "!".
			return "!" + key + "!";
		}
		if (key.startsWith("!")) {
			return key.substring(1);
		}
		Text txt = Text.getInstance();
		String result = txt.getString(getId() + "." + key, objects);
		// A result wrapped in "!" is taken as a missing key, so the plain key is tried next, and
		// its result is returned whatever it is.
		if (result.startsWith("!") && result.endsWith("!")) {
			result = txt.getString(key, objects);
		}
		return result;
	}

	public void addListener(IListener l, Class<?>... eventClassTypes) {
		publisher.addListener(l, eventClassTypes);
	}

	public void addListener(IListener l, Class<?> eventClassType) {
		publisher.addListener(l, eventClassType);
	}

	public void sendEvent(IEvent event) {
		publisher.send(event);
	}

	public void send(IEvent event) {
		sendEvent(event);
	}
}
