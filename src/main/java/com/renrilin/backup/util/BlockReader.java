/*
 * Command-line tool that reads a byte range from the block data file under a given directory and
 * logs its MD5 checksum. The constructor opens the file, and md5Block then reads len bytes
 * starting at pos.
 */
package com.renrilin.backup.util;

import com.renrilin.crypto.MD5;
import com.renrilin.crypto.MD5Value;
import com.renrilin.io.DataFile;
import com.renrilin.logging.Format42;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockReader { 
    private static final Logger log = Logger.getLogger(BlockReader.class.getName());
    private final DataFile blockDataFile;
    
    public BlockReader(String path) throws IOException {
        this.blockDataFile = new DataFile(path + "/" + "cpbdf");
        this.blockDataFile.open();
    }
    
    public void md5Block(long pos, int len) throws Exception {
        log.info("md5: pos=" + pos + ", len=" + len);
        // getBytes takes the length first and the position second, the reverse of md5Block's own
        // parameter order.
        byte[] bytes = blockDataFile.getBytes(len, pos);
        MD5Value checksum = new MD5Value(MD5.generateChecksum(bytes));
        log.info("checksum: " + checksum);
    }
    
    public static void main(String[] args) {
        try {
            Format42.start(Level.FINE);
            final String parentDir = args[0];
            final File f = new File(parentDir); 
            if (!f.exists() || !f.isDirectory()) {
                System.out.println("parentDir must be a directory that exist! " + parentDir);
            } else {
                final long pos = Long.valueOf(args[1]);
                final int len = Integer.valueOf(args[2]);
                
                final BlockReader reader = new BlockReader(parentDir);
                reader.md5Block(pos, len);
            }
        } 
        catch (Throwable e) {
            System.out.println("Usage: <parentDir> <position> <length>");
            e.printStackTrace();
        }
    }
}
