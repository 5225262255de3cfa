/*
 * Builds SWT widgets as children of one AppComposite and turns their input into FormEvent
 * notifications on a single Publisher, to which callers subscribe through addListeners. Editable
 * widgets share the change listener, which reports edits and selections as ModifyEvent. Text
 * inputs also share the key listener, which handles select-all and turns a bare Enter into a
 * SubmitEvent. Submit and cancel buttons send SubmitEvent and CancelEvent. Text arguments are keys
 * resolved through the composite's getString. Many factories also copy the builder's font, and
 * labels its color, onto the new widget.
 */
package com.renrilin.swt.layout;

import com.renrilin.event.Publisher;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.swt.component.HorizontalRule;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageSkin;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.LabeledText;
import com.renrilin.swt.component.PasswordPrompt;
import com.renrilin.swt.component.PieChart;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.StyleableGroup;
import com.renrilin.swt.component.TextComposite;
import com.renrilin.swt.util.ControlChangeAdapter;
import com.renrilin.swt.util.ControlChangeListener;
import com.renrilin.swt.util.SWTUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TypedEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Slider;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public abstract class AbstractFormBuilder {
	/**
	 * Every widget is created directly inside this composite. The one exception is an independent
	 * radio button. The builder also uses this composite for font, foreground color, id and string
	 * lookup.
	 */
	private final AppComposite parent;

	/**
	 * Single event channel for this builder. All change, submit and cancel notifications from its
	 * widgets are sent here.
	 */
	private final Publisher publisher = new Publisher();

	/**
	 * One shared instance, attached as a modify listener to text widgets and as a selection
	 * listener to buttons, combos, lists, date pickers and spinners. handleModify is its only
	 * override, so whatever ControlChangeAdapter routes there becomes a ModifyEvent.
	 */
	protected final ControlChangeListener changeListener;

	/**
	 * One shared instance, added to every text-like input so that select-all and Enter-to-submit
	 * behave the same across the form.
	 */
	protected final KeyListener keyListener;

	/**
	 * Attached by createSubmitButton and createSubmitImageButton. It sends a SubmitEvent carrying
	 * the clicked widget.
	 */
	private final SelectionListener submitSelectionListener;

	/**
	 * Attached by createCancelButton. It sends a CancelEvent carrying the clicked widget.
	 */
	private final SelectionListener cancelSelectionListener;

	/**
	 * The constructor replaces this initial value with the composite's own style. Child composites
	 * and groups created with an id therefore inherit the parent's style unless setDefaultStyle
	 * changes it.
	 */
	private int defaultStyle = SWT.NONE;

	/**
	 * Passes a null font, so the composite keeps the font it already has.
	 */
	public AbstractFormBuilder(AppComposite composite) {
		this(composite, null);
	}

	/**
	 * Creates the shared listeners before any factory method can run, because every factory
	 * attaches these final fields. The font is applied last and only when non-null, and it goes
	 * onto the composite itself through setFont.
	 */
	public AbstractFormBuilder(AppComposite composite, Font font) {
		parent = composite;
		this.defaultStyle = composite.getStyle();
		changeListener = new ControlChangeAdapter() {
			public void handleModify(TypedEvent e) {
				sendModifyEvent(e);
			}
		};
		keyListener = new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Select-all uses Command on macOS and Control elsewhere.
				int selectAllMask = SystemProperties.isOs(Os.Macintosh) ? SWT.COMMAND : SWT.CONTROL;
				// The mask test passes when the modifier is held, even together with other
				// modifiers. Only plain Text widgets are selected; other widgets that carry this
				// listener ignore the shortcut.
				if ((e.stateMask & selectAllMask) > 0 && e.keyCode == 'a') {
					if (e.widget instanceof Text) {
						Text t = (Text) e.widget;
						t.selectAll();
					}
				} else if (e.stateMask == SWT.NONE && e.character == SWT.CR) {
					publisher.send(new FormEvent.SubmitEvent(e.widget));
				}
			}
		};
		this.submitSelectionListener = new SelectionListener() {
			// Default selection is ignored, so only an ordinary click or activation submits.
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				publisher.send(new FormEvent.SubmitEvent(e.widget));
			}
		};
		this.cancelSelectionListener = new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {}

			public void widgetSelected(SelectionEvent e) {
				publisher.send(new FormEvent.CancelEvent(e.widget));
			}
		};

		if (font != null) {
			setFont(font);
		}
	}

	public Publisher getPublisher() {
		return publisher;
	}

	public ControlChangeListener getChangeListener() {
		return changeListener;
	}

	/**
	 * Public so that other code can report a change for a widget the builder did not wire. The
	 * event carries only the source widget.
	 */
	public void sendModifyEvent(TypedEvent e) {
		publisher.send(new FormEvent.ModifyEvent(e.widget));
	}

	public AppComposite getComposite() {
		return parent;
	}

	public boolean isVisible() {
		return getComposite().isVisible();
	}

	public void setVisible(boolean visible) {
		getComposite().setVisible(visible);
	}

	public Font getFont() {
		return parent.getFont();
	}

	public void setFont(Font font) {
		parent.setFont(font);
	}

	public Color getColor() {
		return parent.getForeground();
	}

	public void setColor(Color color) {
		parent.setForeground(color);
	}

	public int getDefaultStyle() {
		return defaultStyle;
	}

	public void setDefaultStyle(int style) {
		this.defaultStyle = style;
	}

	/**
	 * Resolves the key with its format arguments, then hands the text to SWTUtil.setText for the
	 * given control.
	 */
	public void setControlString(Control control, String key, Object... objects) {
		String txt = getString(key, objects);
		SWTUtil.setText(control, txt);
	}

	/**
	 * Every text key in the builder is resolved here. The objects are passed to the composite as
	 * format arguments.
	 */
	public String getString(String key, Object... objects) {
		return parent.getString(key, objects);
	}

	/**
	 * Each listener's inner listener is subscribed under FormEvent.class on the shared publisher.
	 */
	public void addListeners(FormEvent.Listener... listeners) {
		for (FormEvent.Listener listener : listeners) {
			publisher.addListener(listener.getListener(), FormEvent.class);
		}
	}

	/**
	 * Unlike createChild(id), this overload uses SWT.NONE rather than the default style.
	 */
	public AppComposite createChild() {
		return createChild(null, SWT.NONE);
	}

	public AppComposite createChild(String id) {
		return createChild(id, getDefaultStyle());
	}

	/**
	 * id - May be null; when given it is appended to the parent's id.
	 */
	public AppComposite createChild(String id, int style) {
		return createChild(getComposite(), id, style);
	}

	public static AppComposite createChild(AppComposite parent) {
		return createChild(parent, null, SWT.NONE);
	}

	public static AppComposite createChild(AppComposite parent, String id) {
		return createChild(parent, id, SWT.NONE);
	}

	/**
	 * The id is appended with a dot to the parent's id. For example, parent "main" with id
	 * "address" gives "main.address". When id has no value, the child reuses the parent's id
	 * unchanged.
	 */
	public static AppComposite createChild(AppComposite parent, String id, int style) {
		String cid = parent.getId();
		if (LangUtils.hasValue(id)) {
			cid += "." + id;
		}
		AppComposite c = new AppComposite(parent, cid, style);
		return c;
	}

	/**
	 * Uses the same id rule as createChild, but builds a StyleableGroup with the builder's default
	 * style.
	 */
	public StyleableGroup createStyleableGroup(String id) {
		String cid = getComposite().getId();
		if (LangUtils.hasValue(id)) {
			cid += "." + id;
		}
		StyleableGroup group = new StyleableGroup(getComposite(), cid, getDefaultStyle());
		return group;
	}

	public Label createLabel() {
		return createLabel(null);
	}

	/**
	 * Passes an explicit empty parameter array so the call resolves to the style-taking overload
	 * with SWT.WRAP.
	 */
	public Label createLabel(String text) {
		Label lbl = createLabel(text, SWT.WRAP, new Object[0]);
		return lbl;
	}

	public Label createLabel(String text, Object... textParams) {
		Label lbl = createLabel(text, SWT.WRAP, textParams);
		return lbl;
	}

	/**
	 * The text is a key, skipped when it has no value. The label gets the builder's font and color
	 * but no listeners, since it takes no input.
	 */
	public Label createLabel(String text, int style, Object... textParams) {
		Label lbl = new Label(parent, style);
		if (LangUtils.hasValue(text)) {
			lbl.setText(getString(text, textParams));
		}
		lbl.setFont(getFont());
		lbl.setForeground(getColor());

		return lbl;
	}

	public CustomText createCustomText() {
		return createCustomText(null);
	}

	public CustomText createCustomText(String text) {
		return createCustomText(text, SWT.WRAP);
	}

	/**
	 * Unlike a label, CustomText is wired to the change and key listeners, so edits and Enter are
	 * reported.
	 */
	public CustomText createCustomText(String text, int style) {
		CustomText lbl = new CustomText(parent, style);
		if (LangUtils.hasValue(text)) {
			lbl.setText(getString(text));
		}
		lbl.setFont(getFont());
		lbl.setForeground(getColor());
		lbl.addModifyListener(changeListener);
		lbl.addKeyListener(keyListener);
		return lbl;
	}

	public TextComposite createTextComposite(String text, Object... textParams) {
		return createTextComposite(text, null, null, null, null, textParams);
	}

	/**
	 * Fonts may be null and are handed to TextComposite as given. No listeners are attached and
	 * the builder's font is not applied.
	 */
	public TextComposite createTextComposite(String text, Font font, Font boldFont, Font italicFont, Font boldItalicFont, Object... textParams) {
		TextComposite lbl = new TextComposite(parent, font, boldFont, italicFont, boldItalicFont);
		if (LangUtils.hasValue(text)) {
			lbl.setText(getString(text, textParams));
		}
		return lbl;
	}

	public Text createTextInput() {
		// Single-line with a border. The focus handler below selects the current text whenever
		// focus arrives.
		final Text textInput = new Text(parent, SWT.SINGLE | SWT.BORDER);
		textInput.addModifyListener(changeListener);
		textInput.addKeyListener(keyListener);
		textInput.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Select the existing text on focus so it can be replaced quickly;
				// nothing to select when the value is empty.
				if (LangUtils.hasValue(textInput.getText())) {
					textInput.selectAll();
				}
			}
		});
		return textInput;
	}

	public Text createTextArea() {
		return createTextArea(SWT.V_SCROLL);
	}

	/**
	 * The flags are OR'ed onto BORDER and WRAP. The no-argument overload adds V_SCROLL.
	 */
	public Text createTextArea(int flags) {
		final Text textInput = new Text(parent, SWT.BORDER | SWT.WRAP | flags);
		textInput.addModifyListener(changeListener);
		textInput.addKeyListener(keyListener);
		textInput.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Select the existing text on focus so it can be replaced quickly;
				// nothing to select when the value is empty.
				if (LangUtils.hasValue(textInput.getText())) {
					textInput.selectAll();
				}
			}
		});
		return textInput;
	}

	public Text createTextInputReadOnly() {
		return createTextInputReadOnly(null);
	}

	public Text createTextInputReadOnly(String text) {
		// No listeners are attached, so this field never sends ModifyEvent or SubmitEvent. The
		// parent's background is copied onto it.
		Text textInput = new Text(parent, SWT.READ_ONLY);
		if (LangUtils.hasValue(text)) {
			textInput.setText(getString(text));
		}
		textInput.setBackground(parent.getBackground());
		textInput.setFont(getFont());
		return textInput;
	}

	public LabeledText createLabeledText(String labelText) {
		final LabeledText textInput = new LabeledText(parent);
		if (LangUtils.hasValue(labelText)) {
			textInput.setLabel(getString(labelText));
		}
		textInput.addModifyListener(changeListener);
		textInput.addKeyListener(keyListener);
		textInput.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Selects the current text on focus when there is any, matching plain text inputs.
				if (LangUtils.hasValue(textInput.getText())) {
					textInput.selectAll();
				}
			}
		});
		return textInput;
	}

	/**
	 * Wired for change and Enter like other inputs, but it has no focus handler, so focus does not
	 * select its text.
	 */
	public Text createPasswordInput() {
		Text textInput = new Text(parent, SWT.BORDER | SWT.PASSWORD);
		textInput.addModifyListener(changeListener);
		textInput.addKeyListener(keyListener);
		return textInput;
	}

	/**
	 * PasswordPrompt gets the change and key listeners but no focus handler.
	 */
	public PasswordPrompt createPasswordPrompt() {
		PasswordPrompt pp = new PasswordPrompt(parent);
		pp.addModifyListener(changeListener);
		pp.addKeyListener(keyListener);
		return pp;
	}

	/**
	 * SWT makes radio buttons that share a parent mutually exclusive. An independent button is
	 * therefore wrapped in its own FillLayout composite so it is not grouped with others. The
	 * wrapper is what the outer layout positions, so outer layout data belongs on
	 * button.getParent().
	 */
	public Button createRadioButton(boolean independant) {
		Composite p = parent;
		if (independant) {
			p = new Composite(p, SWT.NONE);
			p.setLayout(new FillLayout());
		}
		Button button = new Button(p, SWT.RADIO);
		button.addSelectionListener(changeListener);
		button.setFont(getFont());
		return button;
	}

	public Button createRadioButton() {
		return createRadioButton(false);
	}

	public Button createCheckbox() {
		Button button = new Button(parent, SWT.CHECK);
		button.addSelectionListener(changeListener);
		button.setFont(getFont());
		return button;
	}

	public Button createCheckbox(String text) {
		Button b = createCheckbox();
		if (LangUtils.hasValue(text)) {
			b.setText(getString(text));
		}
		return b;
	}

	/**
	 * No listeners are attached. Use createSubmitImageButton to get submit behavior.
	 */
	public ImageButton createImageButton(ImageSkin.ButtonSkin skin) {
		return new ImageButton(parent, skin);
	}

	public ImageButton createSubmitImageButton(ImageSkin.ButtonSkin skin) {
		ImageButton button = new ImageButton(parent, skin);
		button.addSelectionListener(submitSelectionListener);
		return button;
	}

	/**
	 * No listeners are attached, so toggling sends no FormEvent.
	 */
	public Button createToggleButton(String buttonName) {
		Button b = new Button(parent, SWT.TOGGLE);
		b.setText(parent.getString(buttonName));
		return b;
	}

	/**
	 * A plain push button sends no FormEvent. Submit and cancel variants add their listener on top
	 * of this.
	 */
	public Button createButton(String buttonName) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText(parent.getString(buttonName));
		return b;
	}

	public Button createSubmitButton(String buttonName) {
		Button button = createButton(buttonName);
		button.addSelectionListener(submitSelectionListener);
		return button;
	}

	public Button createCancelButton(String buttonName) {
		Button button = createButton(buttonName);
		button.addSelectionListener(cancelSelectionListener);
		return button;
	}

	public Combo createCombo() {
		return createCombo(null);
	}

	/**
	 * values is a key that resolves to comma-separated items, and blank items are skipped. For
	 * "a,,b", items a and b are added, but the visible count is 3 because it counts all split
	 * pieces. String.split drops trailing empty pieces, so "a,b," yields 2 rows.
	 */
	public Combo createCombo(String values) {
		Combo combo = new Combo(parent, SWT.READ_ONLY);
		combo.addModifyListener(changeListener);

		if (LangUtils.hasValue(values)) {
			String actualValues = getString(values);
			if (LangUtils.hasValue(actualValues)) {
				String[] rows = actualValues.split("[,]");
				for (String row : rows) {
					if (LangUtils.hasValue(row)) {
						combo.add(row);
					}
				}
				if (rows.length > 0) {
					combo.setVisibleItemCount(rows.length);
				}
			}
		}

		return combo;
	}

	/**
	 * BORDER is always added to the caller's styles.
	 */
	public DateTime createDateTime(int styles) {
		DateTime dateTime = new DateTime(parent, styles | SWT.BORDER);
		dateTime.addSelectionListener(changeListener);
		return dateTime;
	}

	public List createList() {
		// Single-selection list with a border and a vertical scrollbar. Selection changes are
		// reported as ModifyEvent.
		List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
		list.addSelectionListener(changeListener);
		list.setFont(getFont());
		return list;
	}

	public HorizontalRule createHorizontalRule() {
		return new HorizontalRule(parent);
	}

	/**
	 * The colors are handed to the chart exactly as given.
	 */
	public PieChart createPieChart(int diameter, Color... colors) {
		PieChart graph = new PieChart(parent, diameter);
		graph.setColors(colors);
		return graph;
	}

	public Link createLink() {
		return createLink(null);
	}

	/**
	 * The text is a key with format arguments. The builder's font is applied, but, unlike labels,
	 * its color is not.
	 */
	public Link createLink(String text, Object... objects) {
		Link lbl = new Link(parent, SWT.WRAP);
		if (LangUtils.hasValue(text)) {
			lbl.setText(getString(text, objects));
		}
		lbl.setFont(getFont());

		return lbl;
	}

	public ProgressBar createProgress() {
		// Uses no skin and style 0.
		return createProgress(null, 0);
	}

	public ProgressBar createProgress(ImageSkin.ProgressSkin skin) {
		return createProgress(skin, 0);
	}

	public ProgressBar createProgress(ImageSkin.ProgressSkin skin, int style) {
		ProgressBar indicator = new ProgressBar(parent, skin, style);

		return indicator;
	}

	public Slider createSlider(int minimum, int maximum, int thumb, int increment, int pageIncrement) {
		Slider slider = new Slider(parent, SWT.HORIZONTAL);
		// The first argument of setValues is the selection, so the slider starts at minimum. For
		// example, createSlider(0, 100, 10, 1, 10) starts at 0. No change listener is attached.
		slider.setValues(minimum, minimum, maximum, thumb, increment, pageIncrement);
		return slider;
	}

	public Spinner createSpinner(int selection, int minimum, int maximum, int digits, int increment, int pageIncrement) {
		Spinner spinner = new Spinner(parent, SWT.BORDER);
		spinner.setValues(selection, minimum, maximum, digits, increment, pageIncrement);
		// Registered for both selection and modify, so arrow clicks and typed edits both reach
		// handleModify.
		spinner.addSelectionListener(changeListener);
		spinner.addModifyListener(changeListener);
		return spinner;
	}

	public ImageWidget createImage(Image image) {
		return createImage(image, 0);
	}

	public ImageWidget createImage(Image image, int styles) {
		return new ImageWidget(parent, image, styles);
	}

	public Browser createBrowser() {
		// The browser is created with no listeners and without the builder's font.
		Browser b = new Browser(parent, SWT.NONE);
		return b;
	}

}
