package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Times a series of flushed writes to one file under rootPath and reports throughput.
 */
public class WriteSpeedTest
{
    private static final String DEFAULT_FILE_NAME   = ".testWriteSpeedFile";
    
    private String rootPath;
    private String filename;
    
    /**
     * Construct a write speed test on a given root path.
     * 
     * @param rootPath
     * Must not be null.
     */
    public WriteSpeedTest(String rootPath)
    {
        if (rootPath == null)
            throw new DebugRuntimeException("The rootPath is required.", new Object[] { rootPath, filename } );
        this.rootPath = rootPath;
        this.filename = DEFAULT_FILE_NAME;
    }
    
    /**
     * @param rootPath must not be null.
     * @param filename must not be null.
     */
    public WriteSpeedTest(String rootPath, String filename)
    {
        if (rootPath != null && filename != null)
        {
            this.rootPath = rootPath;
            this.filename = filename;
        }
        else
        {
            throw new DebugRuntimeException("A test requires all of the parameters.", new Object[] { rootPath, filename } );
        }
    }
    
    /**
     * Performs a test that writes bytes to disk and measures the speed.
     * 
     * @param numBytesPerWrite number of bytes in each write
     * @param numWrites number of writes
     * @return the measured results
     * @throws IOException if the test file can't be created or written
     */
    public WriteSpeedTestResults performTest(int numBytesPerWrite, long numWrites) throws IOException
    {
        WriteSpeedTestResults results = new WriteSpeedTestResults();
        
        // build the absolute paths for the files
        String absoluteFilePath = rootPath + "/" + filename;
            
        // create the file paths
        File testFile = new File(absoluteFilePath);
        
        // just in case those paths already exist, delete anything that is already there
        this.cleanup(testFile);
        
        try
        {
            // now touch a new file (touch just creates a file with 0 size)
            if (!testFile.createNewFile())
            {
                // this may happen if the file can't be created because the hard drive is already full, etc.
                throw new IOException("Failed to touch a new file. createNewFile returned false. " +
                                      "absoluteFilePath=" + absoluteFilePath);
            }
            
            // write and generate results
            results = writeData(testFile, numBytesPerWrite, numWrites, results);
        }
        catch(IOException ioe)
        {
            // rethrow the exception unchanged
            throw ioe;
        }
        finally
        {
            // upon success OR failure, cleanup the file that we created
            this.cleanup(testFile);
        }
        
        return results;
    }
    
    private WriteSpeedTestResults writeData(File file, int numBytesPerWrite, long numWrites, 
                                            WriteSpeedTestResults results) throws IOException
    {
        // setup write list
        byte[] bytes = new byte[numBytesPerWrite];
        // Random content is generated once and the same buffer is reused for every write.
        Random rn = new Random();
        rn.nextBytes(bytes);
        
        // start writing
        FileOutputStream fos = new FileOutputStream(file);
        // Timing starts after the file is opened and stops after close, so closing is measured but
        // opening is not.
        Stopwatch sw = new Stopwatch();
        for (int i = 0; i < numWrites; i++)
        {
            fos.write(bytes);
            fos.flush();
        }
        fos.close();
        results.elapsedTime = sw.stop();
        // numWrites is a long, so the product is computed in long arithmetic: 4096 bytes times
        // 1,000,000 writes gives 4,096,000,000 without int overflow.
        results.bytesWritten = numBytesPerWrite * numWrites;
        
        // calculate bits per second
        results.bps = Math.round(results.bytesWritten * 8 / ((double)results.elapsedTime / 1000 ));         
        // Compares the count written with the file's length on disk, before cleanup deletes the
        // file.
        results.fileSizeCorrect = (results.bytesWritten == file.length());
        
        return results;
    }

    // deletes the test file if it exists
    private void cleanup(File file)
    {
        try
        {
            if (file.exists())
                file.delete();
        }
        catch(Throwable t) { }
    }

    /**
     * Inner class, so each instance belongs to a WriteSpeedTest; its fields stay null until
     * writeData fills them.
     */
    public class WriteSpeedTestResults
    {
        private Long bytesWritten;
        private Long elapsedTime;
        private Long bps;
        private boolean fileSizeCorrect = false;
        
        public Long getBytesWritten() {
            return bytesWritten;
        }

        public Long getElapsedTime() {
            return elapsedTime;
        }

        public Long getBps() {
            return bps;
        }

        public Double getMBps() 
        {
            // bps is not set until a test has been written
            if (bps == null)
                return null;
            
            // 1048576 bytes per megabyte, 8 bits in a byte, and bits calculated per second
            Double MBps = ((double)bps / 8) / 1048576;
            return RoundSafe.round(MBps, 10.0);
        }

        public boolean getFileSizeCorrect() {
            return fileSizeCorrect;
        }

        public String toString()
        {
            String str = "WriteSpeedTestResults: {MB=" + Formatter.getFileSizeString(bytesWritten) +
                                               ", ms=" + elapsedTime + 
                                               ", correct=" + fileSizeCorrect  +
                                               ", bps=" + bps +
                                               ", MBps=" + getMBps() + "}";
            return str;
        }
    }
}
