/*
 * Turns a markup string into a styled TextLayout plus one Link control per anchor. stripTags
 * builds the plain layout text, in which every anchor shrinks to a single U+FFFC placeholder.
 * setStyles then walks the markup again, counting plain-text characters so each run between style
 * tags and each placeholder gets a TextStyle at the right offsets. The paint listener draws the
 * layout and moves each Link onto its placeholder, and the resize listener sets the wrap width.
 * Foreground, descent and the html flag are read only when setText runs, so they must be set
 * before it.
 */
package com.renrilin.swt.component;

import com.renrilin.event.IListener;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Link;

/**
 * Renders text with simple html-like markup (b, i, u, strike, a and br tags) in a TextLayout. Anchors are shown as
 * embedded Link controls.
 */
public class TextComposite extends AppComposite {

	public static interface Event {

		public static class TextComponentLinkClickEvent extends com.renrilin.event.Event {
			private static final long serialVersionUID = -4625745836446891866L;
			/**
			 * Holds the Link selection event's text, which SWT fills with the anchor's href, or
			 * with the link's text when it has none.
			 */
			private final String href;

			public TextComponentLinkClickEvent(Object source, String href) {
				super(source);
				this.href = href;
			}

			public String getHref() {
				return href;
			}
		}

		public interface Listener {
			public void handleEvent(TextComponentLinkClickEvent event);
		}
	}

	/**
	 * Descent forced on every new layout; null keeps the layout's own descent.
	 */
	private Integer textDecent = null;
	private TextLayout textLayout;
	private Color foreground;
	private boolean htmlFormatting = true;

	private final Font font;
	private final Font boldFont;
	private final Font italicFont;
	/**
	 * Each missing font falls back to the control's font, so without explicit fonts bold and
	 * italic runs look like plain text.
	 */
	private final Font boldItalicFont;
	/**
	 * Links for the current text; each one's data is its placeholder offset, and all are disposed
	 * when the layout is rebuilt.
	 */
	private final List<Link> links = new ArrayList<Link>();

	// TAGS
	private static String BOLD_OPEN = "<b>";
	private static String BOLD_CLOSE = "</b>";
	private static String UNDERLINE_OPEN = "<u>";
	private static String UNDERLINE_CLOSE = "</u>";
	private static String ITALIC_OPEN = "<i>";
	private static String ITALIC_CLOSE = "</i>";
	private static String STRIKE_OPEN = "<strike>";
	private static String STRIKE_CLOSE = "</strike>";
	private static String LINK_OPEN = "<a";
	private static String LINK_CLOSE = "</a>";
	private static String LINE_BREAK = "<br>";

	public TextComposite(AppComposite parent) {
		this(parent, null, null, null, null);
	}

	public TextComposite(AppComposite parent, Font font, Font boldFont, Font italicFont, Font boldItalicFont) {
		super(parent, parent.getId(), SWT.NONE);
		this.font = font != null ? font : getFont();
		this.boldFont = boldFont != null ? boldFont : getFont();
		this.italicFont = italicFont != null ? italicFont : getFont();
		this.boldItalicFont = boldItalicFont != null ? boldItalicFont : getFont();

		createTextLayout();

		// set location of controls in draw to handle scrolling
		addListener(SWT.Paint, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				int verticalAdjustment = 6;
				if (SystemProperties.isOs(Os.Macintosh)) {
					verticalAdjustment = 3;
				} else if (SystemProperties.isOs(Os.Linux)) {
					verticalAdjustment = 4;
				}
				textLayout.draw(event.gc, 0, 0);
				int i = 0;
				for (Link link : links) {
					// Puts the link's bottom on the line's baseline plus the platform shift: e.g.
					// a line ascent of 13 and a link 17 high give y + 13 - 17 + 6 = y + 2 with the
					// default shift.
					int linkOffset = (Integer) link.getData();
					int lineIndex = textLayout.getLineIndex(linkOffset);
					FontMetrics lineMetrics = textLayout.getLineMetrics(lineIndex);
					Point point = textLayout.getLocation(linkOffset, false);

					GlyphMetrics glyphMetrics = getLinkMetrics(linkOffset);
					if (glyphMetrics != null) {
						link.setLocation(point.x, point.y + lineMetrics.getAscent() - glyphMetrics.ascent
								+ verticalAdjustment);
					} else {
						// no link metrics at this offset, use a fixed value.
						link.setLocation(point.x, point.y + lineMetrics.getAscent() - 10 + verticalAdjustment);
					}
					i++;
				}
			}
		});

		// handle resizing
		addListener(SWT.Resize, new org.eclipse.swt.widgets.Listener() {
			public void handleEvent(org.eclipse.swt.widgets.Event event) {
				setWidth();
			}
		});
	}

	private void createTextLayout() {
		// Rebuilding the layout invalidates every placeholder offset, so the old text's links are
		// disposed with it.
		if (textLayout != null && !textLayout.isDisposed()) {
			textLayout.dispose();
			while (links.isEmpty() == false) {
				Link link = links.remove(0);
				link.dispose();
			}
		}

		// new up a text layout.
		textLayout = new TextLayout(getDisplay());
		textLayout.setFont(font);
		if (textDecent != null) {
			textLayout.setDescent(textDecent);
		}

	}

	/**
	 * Only placeholder characters carry metrics, so other offsets give null.
	 */
	private GlyphMetrics getLinkMetrics(int linkOffset) {
		TextStyle style = textLayout.getStyle(linkOffset);
		return style != null ? style.metrics : null;
	}

	private void setWidth() {
		// lowest widths so it can continually call setSize() on shrinking and doesn't end up
		// at zero (for linux).
		int x = getSize().x;
		textLayout.setWidth(x < 20 ? 20 : x);
	}

	/**
	 * Set html formatted text into this control.
	 * 
	 * @param text
	 *            the text to show
	 */
	public void setText(String text) {
		// Both paths rebuild the layout, so styles and links from an earlier html text are
		// dropped.
		if (htmlFormatting) {
			createTextLayout();
			// Text is set before styles because setStyles addresses offsets in this plain text.
			textLayout.setText(stripTags(text));
			setStyles(text);
		} else {
			createTextLayout();
			textLayout.setText(text);
		}
		// Re-applies the current width so the new text wraps before its height is measured.
		setWidth();
	}

	/**
	 * Must be called before setting text, as the foreground is applied to the text styles when the text is set.
	 */
	@Override
	public void setForeground(Color foreground) {
		// Only stored for text styles; super is not called, so the control's own foreground and
		// the links keep their colors.
		this.foreground = foreground;
	}

	private String stripTags(String styledText) {
		// each link is replaced by a single object replacement character
		String removedLinks = styledText.replaceAll("<a[^<]*</a>", "\uFFFC");
		// Anchors go first so their inner text goes with them; then each <br> becomes a newline
		// and other tags of letters, slashes and spaces are dropped, e.g. Go <b>now</b> <a
		// href='x'>here</a>. becomes Go now, a space, the placeholder and a full stop.
		removedLinks = removedLinks.replaceAll(LINE_BREAK, "\n");
		removedLinks = removedLinks.replaceAll("<[a-zA-Z/ ]*>", "");
		return removedLinks;
	}

	private void setStyles(String styledText) {
		boolean bold = false;
		boolean italic = false;
		boolean underline = false;
		boolean strike = false;
		// Each <br> becomes one character, matching the newline stripTags puts in, so i walks the
		// markup while strippedIndex counts characters of the layout text.
		styledText = styledText.replaceAll(LINE_BREAK, "\n"); // for substitution replace for every <br>
		TextStyle currentStyle = createTextStyle(false, false, false, false);
		String textLowerCase = styledText.toLowerCase().replaceAll(LINE_BREAK, " "); // substitute space for line break.
		// strippedIndex is the next offset in the layout text, styleStart the first offset of the
		// run still waiting for its style.
		int strippedIndex = 0;
		int styleStart = 0;
		// Trace for a<b>bc</b>d: 'a' moves strippedIndex to 1; <b> gives plain to 0..0 and starts
		// bold at 1; b and c move it to 3; </b> gives bold to 1..2; 'd' moves it to 4; after the
		// loop the run 3..3 gets plain.
		for (int i = 0; i < textLowerCase.length(); i++) {
			boolean setStyle = true;
			if (textLowerCase.substring(i).startsWith(BOLD_OPEN)) {
				bold = true;
				i += BOLD_OPEN.length() - 1;
			} else if (textLowerCase.substring(i).startsWith(BOLD_CLOSE)
					&& (bold == true)) {
				i += BOLD_CLOSE.length() - 1;
				bold = false;
			} else if (textLowerCase.substring(i).startsWith(ITALIC_OPEN)) {
				italic = true;
				i += ITALIC_OPEN.length() - 1;
			} else if (textLowerCase.substring(i).startsWith(ITALIC_CLOSE)
					&& (italic == true)) {
				i += ITALIC_CLOSE.length() - 1;
				italic = false;
			} else if (textLowerCase.substring(i).startsWith(UNDERLINE_OPEN)) {
				underline = true;
				i += UNDERLINE_OPEN.length() - 1;
			} else if (textLowerCase.substring(i).startsWith(UNDERLINE_CLOSE)
					&& (underline == true)) {
				i += UNDERLINE_CLOSE.length() - 1;
				underline = false;
			} else if (textLowerCase.substring(i).startsWith(STRIKE_OPEN)) {
				strike = true;
				i += STRIKE_OPEN.length() - 1;
			} else if (textLowerCase.substring(i).startsWith(STRIKE_CLOSE)
					&& (strike == true)) {
				i += STRIKE_CLOSE.length() - 1;
				strike = false;
			} else if (textLowerCase.substring(i).startsWith(LINK_OPEN)) {

				// change the style
				textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);

				int endOfLink = textLowerCase.substring(i).indexOf(LINK_CLOSE);
				// The Link gets the anchor markup from the original-case text, so href and label
				// keep their case.
				String linkText = styledText.substring(i, i + endOfLink + LINK_CLOSE.length());

				final Link link = new Link(this, SWT.DOUBLE_BUFFERED);
				link.setFont(font);
				link.setText(linkText);
				link.pack();
				link.setSize(link.getSize().x + 1, link.getSize().y);
				link.addListener(SWT.Selection, new org.eclipse.swt.widgets.Listener() {
					public void handleEvent(org.eclipse.swt.widgets.Event event) {
						sendEvent(new Event.TextComponentLinkClickEvent(link, event.text));
					}
				});
				Rectangle bounds = link.getBounds(); // after pack()

				// put in a magic object
				TextStyle linkStyle = new TextStyle(null, null, null);
				// The placeholder reserves the Link's packed size: ascent is its full height and
				// advance its width, so text flows around the spot where paint later puts the
				// control.
				linkStyle.metrics = new GlyphMetrics(bounds.height, 0, bounds.width);
				linkStyle.rise = -3; // offset vertically

				// set the style for replacement characters
				textLayout.setStyle(linkStyle, strippedIndex, strippedIndex);

				link.setData(new Integer(strippedIndex)); // link offset for drawing
				links.add(link);

				// The placeholder takes one character of layout text; i then jumps to the last
				// character of </a>.
				strippedIndex++;
				styleStart = strippedIndex;
				i += endOfLink + LINK_CLOSE.length() - 1;
			} else if (textLowerCase.startsWith("<", i) && textLowerCase.indexOf('>', i) > i
					&& textLowerCase.substring(i, textLowerCase.indexOf('>', i) + 1).matches("<[a-z/ ]*>")) {
				// any other tag is removed by stripTags, so it takes no characters here
				i = textLowerCase.indexOf('>', i);
				setStyle = false;
			} else {
				strippedIndex++;
				setStyle = false;
			}

			// A style tag ends the pending run with the style in force before it, and the flags
			// now build the style for the next run.
			if (setStyle) {
				textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);
				currentStyle = createTextStyle(bold, italic, underline, strike);
				setStyle = false;
				styleStart = strippedIndex;
			}
		}
		// the run after the last tag
		textLayout.setStyle(currentStyle, styleStart, strippedIndex - 1);
	}

	private TextStyle createTextStyle(boolean bold, boolean italics, boolean underline, boolean strike) {
		Font styleFont = null;
		// Bold and italic together need the combined font; the foreground is read now, so later
		// setForeground calls affect only later text.
		if (bold && italics) {
			styleFont = boldItalicFont;
		} else if (bold) {
			styleFont = boldFont;
		} else if (italics) {
			styleFont = italicFont;
		} else {
			styleFont = font;
		}

		TextStyle style = new TextStyle(styleFont, foreground, null);
		style.underline = underline;
		style.strikeout = strike;
		return style;
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Height follows the wrapped text at the current width plus 10 pixels; the width hint is
		// returned unchanged.
		int textLayoutHeight = textLayout.getBounds().height + 10;
		int height = hHint == SWT.DEFAULT ? textLayoutHeight : hHint;
		return new Point(wHint, height);
	}

	public boolean isHtmlFormatting() {
		return htmlFormatting;
	}

	public void setHtmlFormatting(boolean htmlFormatting) {
		// Takes effect on the next setText.
		this.htmlFormatting = htmlFormatting;
	}

	public void addListener(IListener l) {
		// Registers l for the link click events that links raise through sendEvent.
		addListener(l, Event.TextComponentLinkClickEvent.class);
	}

	public static void main(String[] args) {
		AppComposite app = AppComposite.createApp();
		TextComposite tc = new TextComposite(app);
		tc.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		tc.setText("Press <b>the</b> \"start backup\" button to begin <b>backing up to <i>Crash Plan</i> Central</b>. "
				+ "Crash Plan Central is our secure <i>offsite server</i>, we're always <a href=\"user:jsample\">available</a> for you to back up to. "
				+ "Try us free for 30 days, if you like us, continue to use Crash Plan Central $1 a gig per month. "
				+ "Don't want <b>to try <u>Crash</b> Plan Central?</u> That's ok, you can <b>disable</b> it at any time."
				+ " <a>test link</a> is here.");

		new Button(app, SWT.NONE).setText("Test");

		app.getShell().setSize(400, 300);
		app.run();
	}

	public void setTextDecent(Integer textDecent) {
		// Read only when a layout is created, so it applies from the next setText.
		this.textDecent = textDecent;
	}

	public Integer getTextDecent() {
		return textDecent;
	}

}
