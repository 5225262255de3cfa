package com.renrilin.backup.save.delta;

import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.crypto.CryptoException;

import java.io.IOException;

/**
 * Receives the blocks a delta block stream cuts from a file.
 */
public interface IDeltaBlockStreamHandler {

	/**
	 * A block the archive does not hold yet; the handler stores and sends it.
	 *
	 * @return the block number given to the new block
	 */
	long handleNewBlock(IDeltaBlocksContext context, byte[] buffer, int offset, SourceBlock sourceBlock)
			throws IOException, CryptoException;

	/**
	 * A block the archive already holds under blockNumber.
	 */
	void handleExistingBlock(IDeltaBlocksContext context, long blockNumber, long numSourceBytes);
}
