package com.renrilin.backup.manifest.transaction;

/**
 * Marks the transactions of an archive version reduction (started, point, completed).
 */
public interface IVersionReductionTransaction extends ITransaction {

	/**
	 * @return the keep mark (1 or 2) the reduction uses for blocks still in use
	 */
	byte getKeepBlockState();

	/**
	 * @return the reduction's execute date in whole hours since the epoch
	 */
	int getExecuteTimestampInHours();
}
