/*
 * Pairs the ordered block numbers produced for a file with the MD5 checksum of all its bytes, as
 * returned by the delta stream's finish step.
 */
package com.renrilin.backup.save.delta;

import com.renrilin.crypto.MD5Value;

import gnu.trove.TLongArrayList;

public class DeltaBlockResult {
	private final TLongArrayList blockNumbers;
	private final MD5Value sourceFileChecksum;
	
	public DeltaBlockResult(TLongArrayList blockNumbers, MD5Value sourceFileChecksum) {
		// Keeps the caller's list itself, so later changes to that list show through this result.
		this.blockNumbers = blockNumbers;
		this.sourceFileChecksum = sourceFileChecksum;
	}
	
	public TLongArrayList getBlockNumbers() {
		return blockNumbers;
	}
	
	public MD5Value getSourceFileChecksum() {
		return sourceFileChecksum;
	}

}
