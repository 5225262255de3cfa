/*
 * Holds the images or colours that custom-drawn widgets paint with. A button gets a three-slice
 * set per state, and a progress bar gets either images or colours. All holders are plain data that
 * callers fill in; nothing here draws or disposes anything.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Image sets for skinned widgets.
 */
public interface ImageSkin {

	/**
	 * A left, middle and right slice; a state is available when its middle slice exists.
	 */
	public static class Slices {
		/**
		 * Public and mutable, so callers assign the slices directly; left and right may stay null
		 * without making the state unavailable.
		 */
		public Image left;
		public Image middle;
		public Image right;

		public boolean isAvailable() {
			return middle != null;
		}
	}

	/**
	 * The slices of a button for each state.
	 */
	public static class ButtonSkin {
		/**
		 * The Slices objects are fixed per skin, but their images are filled in afterwards; a
		 * state without a middle image counts as absent through isAvailable.
		 */
		public final Slices enabled = new Slices();
		public final Slices disabled = new Slices();
		public final Slices hover = new Slices();
		public final Slices down = new Slices();
	}

	/**
	 * A progress bar look: either three images (done part, remaining part, indeterminate) or,
	 * with the no-argument constructor, three colours.
	 */
	public static class ProgressSkin {
		/**
		 * Tells which group of getters holds values: the image getters when true, the colour
		 * getters when false; the other group stays null.
		 */
		private final boolean image;
		private final boolean tiled;
		private Image foregroundImage;
		private Image backgroundImage;
		private Image indeterminateImage;
		private Color foregroundColor;
		private Color backgroundColor;
		private Color indeterminateColor;

		/**
		 * A colour skin: green done part on a light gray remainder, gray when indeterminate.
		 */
		public ProgressSkin() {
			Display display = Display.getDefault();
			this.image = false;
			this.tiled = false;
			this.foregroundColor = new Color(display, 112, 164, 33);
			this.backgroundColor = new Color(display, 230, 230, 230);
			this.indeterminateColor = new Color(display, 180, 180, 180);
		}

		public ProgressSkin(Image foreground, Image background, Image indeterminate, boolean tiled) {
			this.image = true;
			this.tiled = tiled;
			this.foregroundImage = foreground;
			this.backgroundImage = background;
			this.indeterminateImage = indeterminate;
		}

		public boolean isImage() {
			return image;
		}

		public Image getForegroundImage() {
			return foregroundImage;
		}

		public Image getBackgroundImage() {
			return backgroundImage;
		}

		public Image getIndeterminateImage() {
			return indeterminateImage;
		}

		public Color getForegroundColor() {
			return foregroundColor;
		}

		public Color getBackgroundColor() {
			return backgroundColor;
		}

		public Color getIndeterminateColor() {
			return indeterminateColor;
		}
	}
}
