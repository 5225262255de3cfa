/*
 * Command-line tool that opens one block manifest directory and runs a single chosen operation on
 * it: search, repair, diagnose or dump. The constructor picks the manifest type from the target
 * flag and opens it straight away, so each operation method works on an already open manifest.
 * main maps command ids 1 to 4 onto those methods.
 */
package com.renrilin.backup.util;

import com.renrilin.backup.manifest.BlockManifestDiagnostics;
import com.renrilin.backup.manifest.IBlockManifest;
import com.renrilin.backup.manifest.ISourceBlockManifest;
import com.renrilin.backup.manifest.MultiBlockArchive;
import com.renrilin.backup.manifest.MultiSourceBlockManifest;
import com.renrilin.backup.manifest.SourceBlock;
import com.renrilin.logging.Format42;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockManifestReader { 
    private static final Logger log = Logger.getLogger(BlockManifestReader.class.getName());
    private final IBlockManifest bmf;
    
    public BlockManifestReader(String path, boolean isBackupTarget) throws IOException {
        if (isBackupTarget) {
            this.bmf = new MultiSourceBlockManifest(path); 
        } else {
            this.bmf = new MultiBlockArchive(path);
        }
        this.bmf.open();
    }
    
    public void dump() throws IOException {
        log.info("dump: " + bmf);
        bmf.dumpBMF(System.currentTimeMillis());
    }
    
    /**
     * Only source block manifests are searched; for any other type the method logs nothing and
     * returns.
     */
    public void search() throws IOException {
        if (bmf instanceof ISourceBlockManifest) {
            ISourceBlockManifest sbmf = ((ISourceBlockManifest) bmf);
            log.info("search: " + sbmf);
            
            long numRecords = sbmf.getNumRecords();
            // Walks every record from 0 to numRecords-1 and checks that each positive block number
            // it references is present in the same manifest.
            for (long recordNum = 0; recordNum < numRecords; recordNum++) {
                SourceBlock sourceBlock = sbmf.getSourceBlockForRecordNum(recordNum);
                long blockNumber = sourceBlock.getBlockNumber();
                if (blockNumber > 0) {
                    // Progress is tracked by block number, not by record count: a line appears
                    // when the block number is a multiple of 10000, such as 20000.
                    if (blockNumber % 10000 == 0) {
                        log.info("Search for " + blockNumber);
                    }
                    final boolean contains = bmf.containsBlock(blockNumber);
                    if (!contains) {
                        log.info("DOESN'T CONTAIN blockNumber=" + blockNumber);
                    }
                } else {
                    // A block number of zero or less draws a warning only when the record is not
                    // marked removed.
                    if (!sourceBlock.isRemoved()) {
                        log.warning("Negative block number! " + sourceBlock);
                    }
                }
            }
        }
    }
    
    public void repair() throws Exception {
        log.info("repair: " + bmf);
        bmf.verify(true, null);
    }
    
    public void diagnose() throws Exception {
        // Uses guid 0 and always turns checksum verification on, whereas in the batch runner it is
        // optional.
        BlockManifestDiagnostics d = new BlockManifestDiagnostics(0l, bmf);
        d.setVerifyChecksums(true);
        log.info("diagnose: " + bmf);
        d.diagnose();
    }
    
    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);
            final boolean isBackupTarget = Boolean.valueOf(args[0]);
            final String parentDir = args[1];
            final File f = new File(parentDir); 
            // The directory is checked before the manifest is opened, so a bad path prints a
            // message and never reaches the constructor.
            if (!f.exists() || !f.isDirectory()) {
                System.out.println("parentDir must be a directory that exist! " + parentDir);
            } else {
                final int cmd = Integer.valueOf(args[2]);
                final BlockManifestReader reader = new BlockManifestReader(parentDir, isBackupTarget);
                switch (cmd) {
                case 1:
                    reader.search();
                    break;
                case 2:
                    reader.repair();
                    break;
                case 3:
                    reader.diagnose();
                    break;
                case 4:
                    reader.dump();
                    break;
                default:
                    System.out.println("Unknown command: " + cmd);
                }
            }
        } 
        catch (Throwable e) {
            System.out.println("Usage: <isTarget [true|false]> <parentDir> <command id>");
            System.out.println("Commands: 1-search, 2-repair, 3-diagnose, 4-dump");
            e.printStackTrace();
        }
    }
}
