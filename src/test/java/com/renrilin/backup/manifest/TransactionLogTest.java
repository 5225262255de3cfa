/*
 * Checks the archive's transaction log and its properties file. Transactions are written as
 * fixed-size records, each with a checksum built from itself and the previous checksum, so the
 * last checksum stands for the whole log. Reopening reads them back in commit order, a checksum
 * can be looked up to find its transaction, and a rollback from a checksum hands every later
 * transaction to a handler. The properties test stores a timestamp, reads it back through a fresh
 * object, and checks the manifest version rules that decide migration.
 */
package com.renrilin.backup.manifest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.backup.manifest.transaction.FileRemoved;
import com.renrilin.backup.manifest.transaction.ITransaction;
import com.renrilin.backup.manifest.transaction.Transaction;
import com.renrilin.backup.manifest.transaction.VersionAdded;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.path.FileId;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The archive's record files: the transaction log (a RecordFile of chained transactions) that
 * source and archive compare when they sync, and the archive properties (a PropertiesDataFile).
 */
class TransactionLogTest {

	@TempDir
	File tmp;

	@Test
	void transactionsAreChainedKeptAndRolledBackInOrder() throws Exception {
		String path = new File(tmp, "cptl").getPath();
		TransactionLog tl = new TransactionLog(path);
		tl.open();
		// Checksum of the log with no transactions, kept to show that commits change it and that
		// no stored transaction matches it.
		MD5Value emptyChecksum = tl.getChecksum();
		tl.commitTransaction(new VersionAdded(1000L, FileId.getFileId("/a")));
		tl.commitTransaction(new FileRemoved(2000L, FileId.getFileId("/b")));
		tl.commitTransaction(new VersionAdded(3000L, FileId.getFileId("/c")));
		tl.close();
		// Three commits give exactly three records of TX_RECORD_SIZE bytes, so the file has no
		// header.
		assertEquals(3 * TransactionLog.TX_RECORD_SIZE, new File(path).length());

		tl = new TransactionLog(path);
		tl.open();
		try {
			List<Transaction> txs = tl.getTransactions();
			assertEquals(3, txs.size());
			assertTrue(txs.get(1) instanceof FileRemoved);
			assertEquals(FileId.getFileId("/c"), txs.get(2).getFileId());
			assertEquals(2000L, txs.get(1).getTimestamp());
			// Each checksum covers the one before it.
			assertEquals(TransactionLog.generateTxChecksum(txs.get(0), null), txs.get(0).getTxChecksum());
			assertEquals(TransactionLog.generateTxChecksum(txs.get(2), txs.get(1).getTxChecksum()),
					txs.get(2).getTxChecksum());
			// The log's checksum is that of its last transaction.
			assertEquals(txs.get(2).getTxChecksum(), tl.getChecksum());
			assertFalse(emptyChecksum.equals(tl.getChecksum()));
			// Looking up a transaction's own checksum returns that transaction; the empty-log
			// checksum belongs to none.
			assertEquals(2000L, tl.getMatchingTransaction(txs.get(1).getTxChecksum()).getTimestamp());
			assertNull(tl.getMatchingTransaction(emptyChecksum));

			List<Long> rolledBack = new ArrayList<Long>();
			long[] count = new long[1];
			// Everything after the first transaction is rolled back; init receives how many, and
			// rollback receives the transactions in batches.
			tl.rollbackTransactionsAfterTxChecksum(txs.get(0).getTxChecksum(), new TransactionLog.IRollbackHandler() {
				public void init(long numToRollback) {
					count[0] = numToRollback;
				}

				public void rollback(List<ITransaction> batch, boolean finalRollback) {
					for (ITransaction tx : batch) {
						rolledBack.add(tx.getTimestamp());
					}
				}
			}, 1);
			assertEquals(2, count[0]);
			// The transactions after the given checksum come back oldest first.
			assertEquals(List.of(2000L, 3000L), rolledBack);

			// Cutting the file to two records leaves the second transaction as the last one.
			tl.truncate(2L * TransactionLog.TX_RECORD_SIZE);
			assertEquals(txs.get(1).getTxChecksum(), tl.getLastTransaction().getTxChecksum());
		}
		finally {
			tl.close();
		}
	}

	@Test
	void archivePropertiesAreStoredAndReadBack() throws Exception {
		File file = new File(tmp, "cp.properties");
		// reset sets default values before one value is changed and stored.
		BackupServerProperties props = new BackupServerProperties(file);
		props.reset();
		props.setLastBackupTimestamp(1_600_000_000_123L);
		props.store();

		BackupServerProperties read = new BackupServerProperties(file);
		assertEquals(1_600_000_000_123L, read.getLastBackupTimestamp());
		assertEquals(BackupArchiveProperties.MANIFEST_VERSION, read.getManifestVersion());
		assertFalse(read.isMigrationNeeded());
		// Never set, so it reads back as -1.
		assertEquals(-1L, read.getBackupPathsLastModified());
		Properties raw = new Properties();
		try (FileInputStream in = new FileInputStream(file)) {
			raw.load(in);
		}
		// Times are kept as readable dates.
		assertTrue(raw.getProperty("lastBackupTimestamp").startsWith("20"), raw.toString());

		read.setManifestVersion(5);
		// 5 is below the current manifest version, so the archive now needs migrating.
		assertTrue(read.isMigrationNeeded());
		// 8 is above the current version 7, and setting it throws.
		assertThrows(RuntimeException.class, () -> read.setManifestVersion(8));
	}
}
