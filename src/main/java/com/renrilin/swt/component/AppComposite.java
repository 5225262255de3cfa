package com.renrilin.swt.component;

import com.renrilin.event.Event;
import com.renrilin.event.IEvent;
import com.renrilin.event.IListener;
import com.renrilin.event.IPublisher;
import com.renrilin.event.Publisher;
import com.renrilin.i18n.Text;
import com.renrilin.swt.layout.GridLayoutBuilder;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.watcher.ISystemCheck;
import com.renrilin.watcher.SystemWatcher;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Root composite for a UI app.
 */
public class AppComposite extends Composite implements IPublisher {

	private final static Logger log = Logger.getLogger(AppComposite.class.getName());

	/**
	 * Prefix for all localized string identifiers
	 */
	private final String id;
	/**
	 * Publisher for this composite
	 */
	private final Publisher publisher = new Publisher();
	protected IListener listener = new UIListener(this);
	private static Display appDisplay;

	public AppComposite(Composite parent) {
		this(parent, null, parent.getStyle());
	}

	/**
	 * A null or empty id falls back to the simple class name. The id is the prefix for localized
	 * string keys.
	 */
	public AppComposite(Composite parent, String id, int style) {
		super(parent, style);
		if (LangUtils.hasValue(id)) {
			this.id = id;
		} else {
			this.id = getClass().getSimpleName();
		}
	}

	/**
	 * Helper for creating a default application shell.
	 */
	public static AppComposite createApp() {
		return createApp("TestApp");
	}

	/**
	 * Helper for creating a default application shell.
	 * 
	 * @param appName
	 */
	public static AppComposite createApp(String appName) {
		return createApp(appName, SWT.CLOSE | SWT.MIN | SWT.RESIZE);
	}

	/**
	 * Helper for creating a default application shell.
	 * 
	 * @param appName
	 * @param flags
	 */
	public static AppComposite createApp(String appName, int flags) {
		// Builds a shell on the default display with black-on-white colours that child widgets
		// inherit. It is 500x500, centred on the primary monitor: a 1920x1080 client area gives
		// x=710, y=290.
		appDisplay = Display.getDefault();
		Shell shell = new Shell(appDisplay, flags);
		shell.setLayout(new FillLayout());

		shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		shell.setForeground(new Color(shell.getDisplay(), 0, 0, 0));
		shell.setBackground(new Color(shell.getDisplay(), 255, 255, 255));

		AppComposite app = new AppComposite(shell, appName, shell.getStyle());
		app.setLayout(new GridLayout());

		// Center
		Rectangle displayArea = shell.getDisplay().getPrimaryMonitor().getClientArea();
		int x = (displayArea.width / 2) - 250;
		int y = (displayArea.height / 2) - 250;

		Rectangle rect = new Rectangle(x, y, 500, 500);
		shell.setSize(rect.width, rect.height);
		shell.setLocation(rect.x, rect.y);
		return app;
	}

	/**
	 * Blocks the calling thread in the event loop until this composite, its shell or the display
	 * is disposed, and then disposes the display. An SWTException is printed rather than rethrown.
	 */
	public void run() {
		try {
			Display display = getShell().getDisplay();
			getShell().layout(true, true);
			getShell().open();

			while (!isDisposed() && !getShell().isDisposed() && !display.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}

			// Only dispose if not disposed already; it could be already disposed in case a parent
			// (for instance the shell) got disposed
			if (!display.isDisposed()) {
				display.dispose();
			}
		} catch (SWTException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.renrilin.event.IPublisher#addListener(com.renrilin.event.IListener, java.lang.Class[])
	 */
	public void addListener(IListener l, Class... eventClassTypes) {
		for (Class cls : eventClassTypes) {
			addListener(l, cls);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrilin.event.IPublisher#addListener(com.renrilin.event.IListener, java.lang.Class)
	 */
	public void addListener(IListener l, Class eventClassType) {
		publisher.addListener(l, eventClassType);
	}

	/* (non-Javadoc)
	 * @see com.renrilin.event.IPublisher#removeListener(com.renrilin.event.IListener)
	 */
	public void removeListener(IListener l) {
		publisher.removeListener(l);
	}

	/* (non-Javadoc)
	 * @see com.renrilin.event.IPublisher#sendEvent(com.renrilin.event.IEvent)
	 */
	public void sendEvent(IEvent event) {
		publisher.send(event);
	}

	public IListener getListener() {
		return listener;
	}

	public String getId() {
		return id;
	}

	/**
	 * @param key
	 */
	public String getStringId(String key) {
		return getId() + "." + key;
	}

	/**
	 * @param key
	 *          Message key, or a literal string value if beginning with "!".
	 * @param objects
	 *          Arguments to the message
	 */
	public String getString(String key, Object... objects) {
		// A null or empty key returns "!key!". A key starting with "!" is returned as literal text
		// without the "!". Otherwise "id.key" is tried first, and "key" is used if the result
		// comes back wrapped in "!". Example: id "Main" and key "title" try "Main.title", then
		// "title".
		if (!LangUtils.hasValue(key)) {
			return "!" + key + "!";
		}
		if (key.startsWith("!")) {
			return key.substring(1);
		}
		Text txt = Text.getInstance();
		// See if already defined with child id appended
		String result = txt.getString(getId() + "." + key, objects);
		if (result.startsWith("!") && result.endsWith("!")) {
			// Try root only
			result = txt.getString(key, objects);
		}
		return result;
	}

	public AppComposite createChildComposite() {
		return createChildComposite(null, 1, getStyle());
	}

	/**
	 * @param columns
	 */
	public AppComposite createChildComposite(int columns) {
		return createChildComposite(null, columns, getStyle());
	}

	/**
	 * @param name
	 * @param columns
	 */
	public AppComposite createChildComposite(String name, int columns) {
		return createChildComposite(name, columns, getStyle());
	}

	/**
	 * @param name
	 * @param columns
	 * @param style
	 */
	public AppComposite createChildComposite(String name, int columns, int style) {
		// The child id is the parent id plus ".name", unless name is empty or equals the parent
		// id. Example: "Main" and "left" give "Main.left". The child gets a grid with the given
		// columns, 5px spacing and no margins.
		String fullname = getId();
		if (LangUtils.hasValue(name) && !name.equals(fullname)) {
			fullname += "." + name;
		}
		AppComposite child = new AppComposite(this, fullname, style);
		GridLayoutBuilder.create(child).columns(columns).spacing(5, 5).margin(0, 0, 0, 0).margin(0, 0);
		return child;
	}

	/**
	 * Overridden by sub-classes for first layout of contents.
	 */
	public void layoutControls() {
		// Override by subclasses
	}

	/**
	 * Walks up to the topmost ancestor and lays out the whole tree from there. This needs a
	 * non-null parent.
	 */
	public void layoutParent() {
		Composite lastValidParent = null;
		Composite parent = getParent();
		while (parent != null) {
			lastValidParent = parent;
			parent = lastValidParent.getParent();
		}
		lastValidParent.layout(true, true);
	}

	/**
	 * @return true if on the display thread
	 */
	public boolean isDisplayThread() {
		return getDisplay().getThread() == Thread.currentThread();
	}

	/**
	 * Logs when layout is called.
	 */
	@Override
	public void layout(boolean changed, boolean all) {
		Logger l = Logger.getLogger(getClass().getName());
		if (l.isLoggable(Level.FINEST)) {
			l.finest(MessageFormat.format("Layout {2} (changed={0}, all={1})", changed, all, getClass().getSimpleName()));
		}
		super.layout(changed, all);
	}

	/**
	 * Schedules a {@link UIRefreshEvent} for this composite in the given {@code interval}
	 * 
	 * @param interval
	 *          Interval in milliseconds
	 */
	public void scheduleRefresh(long interval) {
		// Each call adds another check and registers the listener again.
		SystemWatcher.addSystemCheck(new UIEventCheck(UIRefreshEvent.class, interval));
		addListener(getListener(), UIRefreshEvent.class);
	}

	/**
	 * Schedules a {@code event} in the given {@code interval}. The event class must be an {@link IEvent} with a
	 * constructor taking an {@link AppComposite}.
	 * 
	 * @param event
	 * @param interval
	 */
	public void scheduleEvent(Class<?> event, long interval) {
		// The event class needs a public constructor taking an AppComposite. Without one, each
		// interval logs a warning and no event is sent.
		SystemWatcher.addSystemCheck(new UIEventCheck(event, interval));
		addListener(getListener(), event);
	}

	/**
	 * Helper class for using {@link SystemWatcher} to fire an {@link Event} on the UI thread on a regular schedule.
	 */
	public class UIEventCheck implements ISystemCheck {

		private final Class<?> eventClass;
		private final long interval;

		public UIEventCheck(Class<?> eventClass, long interval) {
			this.eventClass = eventClass;
			this.interval = interval;
		}

		/* (non-Javadoc)
		 * @see com.renrilin.watcher.ISystemCheck#getDelay()
		 */
		public long getDelay() {
			return interval;
		}

		/* (non-Javadoc)
		 * @see com.renrilin.watcher.ISystemCheck#performCheck()
		 */
		public boolean performCheck() {
			// Returns false once the composite or display is disposed, and true after posting the
			// event.
			if (isDisposed() || getDisplay().isDisposed()) return false;

			// Widgets may only be touched on the display thread, so the visibility check and the
			// send run there. Disposal is checked again because it can happen before the runnable
			// runs.
			getDisplay().asyncExec(new Runnable() {

				public void run() {
					// Skip if no longer visible or disposed
					if (!isDisposed() && isVisible()) {
						try {
							@SuppressWarnings("unchecked")
							Constructor contructor = eventClass.getConstructor(AppComposite.class);
							sendEvent((IEvent) contructor.newInstance(AppComposite.this));
						} catch (Throwable e) {
							log.log(Level.WARNING, e.toString(), e);
						}
					}
				}

			});
			return true;
		}

	}

	/**
	 * Refresh event for {@link AppComposite}.
	 */
	public static class UIRefreshEvent extends Event {

		private static final long serialVersionUID = 9157931275600424352L;

		public UIRefreshEvent(AppComposite composite) {
			super(composite);
		}
	}

}
