/*
 * Adds form-layout support to the widget factory. A shared FormLayoutBuilder handles the
 * composite's layout, and a FormLayoutDataBuilder template is cloned for each control passed to
 * layout(Control). Nested forms built by createForm reuse the same layout builder and the current
 * font. createInstance lets LangUtils supply a replacement subclass and falls back to a plain
 * FormBuilder. main builds a small demo form with label, input and checkbox rows.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;
import com.renrilin.utils.LangUtils;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FormBuilder extends AbstractFormBuilder {
	private static final Logger log = Logger.getLogger(FormBuilder.class.getName());

	private final FormLayoutBuilder layout;

	private FormLayoutDataBuilder layoutData;

	public static FormBuilder createInstance(AppComposite composite) {
		// When getImplClass returns null, no replacement class is configured and the plain builder
		// is used.
		Class<?> implClass = LangUtils.getImplClass(FormBuilder.class, FormBuilder.class);
		if (implClass == null) {
			return new FormBuilder(composite);
		}

		try {
			// The replacement must have a public constructor taking an AppComposite. Any Throwable
			// from lookup, construction or the cast is logged as a warning, and a plain
			// FormBuilder is returned instead.
			Constructor constructor = implClass.getConstructor(new Class[] { AppComposite.class });
			Object impl = constructor.newInstance(new Object[] { composite });
			return (FormBuilder) impl;
		} catch (Throwable e) {
			log.log(Level.WARNING, "Unable to create " + FormBuilder.class.getName() + ", " + e.toString(), e);
			return new FormBuilder(composite);
		}
	}

	public FormBuilder(AppComposite composite) {
		this(composite, new FormLayoutBuilder(composite), null);
	}

	public FormBuilder(AppComposite composite, FormLayoutBuilder layout, Font font) {
		super(composite, font);
		this.layout = layout;
		// A fresh default template. It stays in use until setFormLayoutDataBuilder replaces it.
		layoutData = new FormLayoutDataBuilder();
	}

	public void setFormLayoutDataBuilder(FormLayoutDataBuilder layoutData) {
		this.layoutData = layoutData;
	}

	public FormLayoutBuilder layout() {
		return layout;
	}

	/**
	 * Returns a builder obtained by cloning the current template for c. Settings made through
	 * setFormLayoutDataBuilder therefore apply to each control laid out afterwards.
	 */
	public FormLayoutDataBuilder layout(Control c) {
		return layoutData.clone(c);
	}

	public FormBuilder createForm() {
		return createForm(null, getDefaultStyle());
	}

	public FormBuilder createForm(int style) {
		return createForm(null, style);
	}

	public FormBuilder createForm(String id) {
		return createForm(id, getDefaultStyle());
	}

	public FormBuilder createForm(String id, int style) {
		AppComposite c = createChild(id, style);
		// The child form shares this builder's layout builder and current font. It starts with a
		// fresh default layout-data template, not this builder's template.
		FormBuilder form = new FormBuilder(c, layout, getFont());
		return form;
	}

	public Text createTextInput(int width) {
		Text textInput = createTextInput();
		// The width is fixed, and -1, the value of SWT.DEFAULT, is passed as the height.
		layout(textInput).size(width, -1);
		return textInput;
	}

	public CustomText createCustomText(int width) {
		CustomText textInput = createCustomText();
		layout(textInput).size(width, -1);
		return textInput;
	}

	public Text createPasswordInput(int width) {
		Text textInput = createPasswordInput();
		layout(textInput).size(width, -1);
		return textInput;
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		FormBuilder form = new FormBuilder(app, new FormLayoutBuilder(app), app.getFont());
		Label titleLabel = form.createLabel("!Title");
		Label oneLabel = form.createLabel("!One:");
		Text oneInput = form.createTextInput();
		Label twoLabel = form.createLabel("!Two:");
		Label twoValueLabel = form.createLabel("!2");
		Label threeLabel = form.createLabel("!Three Three:");
		Button checkbox = form.createCheckbox();
		Label fourLabel = form.createLabel("!Four:");
		Label fourValueLabel = form.createLabel("!4");
		Label fiveLabel = form.createLabel("!Five:");
		Label fiveValueLabel = form.createLabel("!5");

		// Value controls are aligned against the checkbox through next(columnAnchor, ...). The
		// checkbox itself sits after the third label, so all values share one column.
		Control columnAnchor = checkbox;
		new FormLayoutDataBuilder(oneLabel).below(titleLabel);
		new FormLayoutDataBuilder(oneInput).next(columnAnchor, oneLabel);
		new FormLayoutDataBuilder(twoLabel).below(oneLabel);
		new FormLayoutDataBuilder(twoValueLabel).next(columnAnchor, twoLabel);
		new FormLayoutDataBuilder(threeLabel).below(twoLabel);
		new FormLayoutDataBuilder(checkbox).after(threeLabel);

		new FormLayoutDataBuilder(fourLabel).below(threeLabel);
		new FormLayoutDataBuilder(fourValueLabel).next(columnAnchor, fourLabel);
		new FormLayoutDataBuilder(fiveLabel).below(fourLabel);
		new FormLayoutDataBuilder(fiveValueLabel).next(columnAnchor, fiveLabel);

		// Hides the fourth row and re-anchors the fifth label below the third, so no gap is left.
		// The fifth value follows because it is placed next to the fifth label.
		fourLabel.setVisible(false);
		form.layout(fiveLabel).below(threeLabel);
		fourValueLabel.setVisible(false);

		app.run();
	}
}
