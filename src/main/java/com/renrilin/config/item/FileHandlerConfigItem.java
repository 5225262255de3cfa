/*
 * Wraps a FileHandlerParams value in a ConfigItem and exposes its pattern, limit, count and append
 * settings as flat properties. Every setter flags the item as overwritten and then changes the
 * wrapped params in place, so the item's value reference stays the same while its contents change.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.logging.FileHandlerParams;

public class FileHandlerConfigItem extends ConfigItem<FileHandlerParams> {

	private static final long serialVersionUID = 1L;

	public FileHandlerConfigItem() {
		super(new FileHandlerParams());
	}

	public FileHandlerConfigItem(String pattern, int limit, int count, boolean append) {
		super(new FileHandlerParams(pattern, limit, count, append));
	}

	public String getPattern() {
		return super.getValue().getPattern();
	}

	public void setPattern(String pattern) {
		// Flagged first because the change goes into the existing params object rather than
		// through a new value given to the item.
		this.setOverwritten(true);
		super.getValue().setPattern(pattern);
	}

	public int getLimit() {
		return super.getValue().getLimit();
	}

	public void setLimit(int limit) {
		this.setOverwritten(true);
		super.getValue().setLimit(limit);
	}

	public int getCount() {
		return super.getValue().getCount();
	}

	public void setCount(int count) {
		this.setOverwritten(true);
		super.getValue().setCount(count);
	}

	public boolean isAppend() {
		return super.getValue().isAppend();
	}

	public void setAppend(boolean append) {
		this.setOverwritten(true);
		super.getValue().setAppend(append);
	}
}
