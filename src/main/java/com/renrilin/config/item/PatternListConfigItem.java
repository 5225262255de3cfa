/*
 * Wraps an OsPatternList as a config value; each mutator marks the item overwritten and then edits
 * the list in place. The mutators synchronize on this item, so concurrent adds and clears made
 * through it run one at a time.
 */
package com.renrilin.config.item;

import com.renrilin.config.ConfigItem;
import com.renrilin.utils.IPatternList;
import com.renrilin.utils.OsPatternList;

/**
 * PatternListConfigItem is a ConfigItem wrapper around an OsPatternList.
 * 
 */
public class PatternListConfigItem extends ConfigItem<OsPatternList> {

	private static final long serialVersionUID = -1351890166859743386L;

	public PatternListConfigItem() {
		super(new OsPatternList());
	}

	public synchronized void addPattern(String regex) {
		this.setOverwritten(true);
		super.getValue().addPattern(regex);
	}

	public synchronized void addPatterns(IPatternList another) {
		this.setOverwritten(true);
		super.getValue().addPatterns(another);
	}

	/**
	 * Removes all patterns from the PatternList
	 */
	public synchronized void clear() {
		this.setOverwritten(true);
		super.getValue().clear();
	}
}
