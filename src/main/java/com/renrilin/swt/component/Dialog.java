/*
 * Base for modal dialogs. open() builds the dialog shell and, outside Linux and Solaris, first
 * builds a translucent black overlay shell over the parent's client area to act as the dialog's
 * parent. It fills the shell with an AppComposite, lets the subclass add controls through
 * createControls, sizes the shell to the content and centers it on the parent. It then runs a
 * nested event loop until the shell is disposed. Subclasses change size, location, font and
 * background by overriding getters that return null or white by default. getString looks up a key
 * qualified with the dialog id first and falls back to the bare key.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.i18n.Text;
import com.renrilin.swt.layout.GridFormBuilder;
import com.renrilin.swt.util.UIListener;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public abstract class Dialog extends org.eclipse.swt.widgets.Dialog {

	public static final int DEFAULT_STYLES = SWT.APPLICATION_MODAL | SWT.BORDER | SWT.TITLE;
	private final String id;
	private Shell shell;
	private Shell backgroundShell;
	private AppComposite app;
	private IListener listener;

	public Dialog(Shell parent) {
		this(parent, null, DEFAULT_STYLES);
	}

	public Dialog(Shell parent, String id) {
		this(parent, id, DEFAULT_STYLES);
	}

	/**
	 * The id must be assigned before the title is read, because getString prefixes lookups with
	 * getId(). A null or empty id falls back to the simple class name, so MessageBox resolves
	 * "MessageBox.title".
	 */
	public Dialog(Shell parent, String id, int style) {
		super(parent, style);
		if (LangUtils.hasValue(id)) {
			this.id = id;
		} else {
			this.id = getClass().getSimpleName();
		}

		this.setText(getString("title"));
	}

	public String getId() {
		return id;
	}

	public Shell getShell() {
		return shell;
	}

	public IListener getListener() {
		return listener;
	}

	public Point getDefaultSize() {
		return null;
	}

	public Point getDefaultLocation() {
		return null;
	}

	public Font getFont() {
		return null;
	}

	public Color getBackgroundColor() {
		return Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
	}

	public abstract void createControls(AppComposite app);

	public void open() {
		Shell parent = this.getParent();
		Shell dialogShellParent = parent;
		// Converts the parent's client-area origin to display coordinates, because the overlay is
		// a separate shell placed in display space.
		Point loc = parent.toDisplay(parent.getClientArea().x, parent.getClientArea().y);
		int w = parent.getClientArea().width;
		int h = parent.getClientArea().height;
		// Dimmed overlay over the parent, except on Linux and Solaris
		if (!SystemProperties.isOs(Os.Linux) && !SystemProperties.isOs(Os.Solaris)) {
			this.backgroundShell = new Shell(parent, SWT.APPLICATION_MODAL);
			this.backgroundShell.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_BLACK));
			// Alpha ranges from 0 to 255, so 50 gives a light dimming over the parent.
			this.backgroundShell.setAlpha(50);
			this.backgroundShell.setLocation(loc);
			this.backgroundShell.setSize(w, h);
			// Parenting the dialog to the overlay keeps the dialog stacked above the dimmed layer.
			dialogShellParent = this.backgroundShell;
		} else {
			this.backgroundShell = null;
		}

		this.shell = new Shell(dialogShellParent, this.getStyle());
		Font font = this.getFont();
		if (font != null) {
			this.shell.setFont(font);
		}

		this.listener = new UIListener(this, this.shell);
		// The overlay has no other owner, so it is disposed together with the dialog shell.
		this.shell.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				if (Dialog.this.backgroundShell != null) {
					Dialog.this.backgroundShell.dispose();
				}

			}
		});
		FillLayout layout = new FillLayout();
		this.shell.setLayout(layout);
		this.shell.setBackground(this.getBackgroundColor());
		// Children inherit the shell background by default. The AppComposite below switches back
		// to INHERIT_NONE for its own subtree.
		this.shell.setBackgroundMode(SWT.INHERIT_DEFAULT);
		if (parent.getImages() != null) {
			this.shell.setImages(parent.getImages());
		}

		this.shell.setText(this.getText());
		this.app = new AppComposite(this.shell, this.getId(), SWT.NONE);
		this.app.setBackground(this.getBackgroundColor());
		this.app.setBackgroundMode(SWT.INHERIT_NONE);
		AppComposite controls = this.app;
		Point defaultSize = this.getDefaultSize();
		// A positive width or height wraps the content in a one-column nested form of that size.
		// For example, MessageBox's 500x150 gives the message and buttons a fixed-size area.
		if (defaultSize != null && (defaultSize.x > 0 || defaultSize.y > 0)) {
			GridFormBuilder parentForm = new GridFormBuilder(this.app);
			parentForm.layout().compact();
			GridFormBuilder form = parentForm.createForm(1);
			form.layout().compact();
			parentForm.layout(form).size(defaultSize.x, defaultSize.y).fill(true, true);
			controls = form.getComposite();
		}

		this.createControls(controls);
		// Laying out first gives the AppComposite its packed size, which resize() then reads.
		this.pack();
		Point newSize = this.resize();
		Point loc1 = this.getDefaultLocation();
		if (loc1 == null) {
			Rectangle displayArea = parent.getClientArea();
			// Centering example: a parent client area of 800x600 and a new size of 400x200 give an
			// offset of (200, 200), which is added to the parent's location.
			int x = displayArea.width / 2 - newSize.x / 2;
			int y = displayArea.height / 2 - newSize.y / 2;
			loc1 = new Point(parent.getLocation().x + x, parent.getLocation().y + y);
		}

		this.shell.setLocation(loc1);
		if (this.backgroundShell != null) {
			this.backgroundShell.open();
		}

		this.shell.open();
		Display display = parent.getDisplay();

		// Blocks the caller until the shell is disposed, so results set by button handlers can be
		// read as soon as open() returns.
		while (!this.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}

		// pack() and resize() dereference app, so they only work while the dialog is open.
		this.app = null;
	}

	public void pack() {
		this.getShell().layout(true, true);
		this.app.pack(true);
	}

	public Point resize() {
		Point contentSize = this.app.getSize();
		Point oldSize = this.shell.getSize();
		Rectangle clientArea = this.shell.getClientArea();
		// Trim example: a 420x260 shell with a 400x230 client area has a trim of 20x30. Content of
		// 300x150 then yields 320x180.
		Point trimSize = new Point(oldSize.x - clientArea.width, oldSize.y - clientArea.height);
		Point newSize = new Point(contentSize.x + trimSize.x, contentSize.y + trimSize.y);
		this.shell.setSize(newSize);
		// Pinning the minimum size stops the user from shrinking the shell below its content.
		this.shell.setMinimumSize(newSize);
		return newSize;
	}

	public void grow(Point diff) {
		Point oldSize = this.shell.getSize();
		// Negative components are ignored, so grow never shrinks the shell. For example, a diff of
		// (-10, 40) only adds 40 to the height.
		int diffx = diff.x > 0 ? diff.x : 0;
		int diffy = diff.y > 0 ? diff.y : 0;
		Point newSize = new Point(oldSize.x + diffx, oldSize.y + diffy);
		this.shell.setSize(newSize);
		this.shell.setMinimumSize(newSize);
	}

	/**
	 * An empty key yields a bang-wrapped marker. A key starting with '!' is returned as literal
	 * text without the bang. Any other key is looked up as "<id>.<key>", and a result wrapped in
	 * '!' counts as a miss, which triggers a second lookup of the bare key.
	 */
	public String getString(String key, Object... objects) {
		if (!LangUtils.hasValue(key)) {
			return '!' + key + '!';
		} else if (key.startsWith("!")) {
			return key.substring(1);
		} else {
			Text txt = Text.getInstance();
			String result = txt.getString(this.getId() + "." + key, objects);
			if (result.startsWith("!") && result.endsWith("!")) {
				result = txt.getString(key, objects);
			}

			return result;
		}
	}

	public void close() {
		// Does nothing before open() or after the shell is disposed.
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.close();
		}

	}

	public void layout(boolean changed, boolean all) {
		if (this.shell != null && !this.shell.isDisposed()) {
			this.shell.layout(changed, all);
		}
	}
}
