package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Checks that a folder can be created under rootPath, a file created inside it and a byte written
 * to it, then removes both.
 */
public class WriteAccessTest
{
    private static final String DEFAULT_FOLDER_NAME = ".testWriteFolder";
    private static final String DEFAULT_FILE_NAME   = ".testWriteFile";
    private static final byte[] FILE_CONTENTS       = "c".getBytes();
    
    private String rootPath;
    private String parentFolderName;
    private String filename;
    
    /**
     * Construct a write access test on a given root path.
     * 
     * @param rootPath
     * Must not be null.
     */
    public WriteAccessTest(String rootPath)
    {
        if (rootPath == null)
            throw new DebugRuntimeException("The rootPath is required.", new Object[] { rootPath, parentFolderName, filename } );
        this.rootPath = rootPath;
        this.parentFolderName = DEFAULT_FOLDER_NAME;
        // With the defaults the test file ends up at rootPath/.testWriteFolder/.testWriteFile.
        this.filename = DEFAULT_FILE_NAME;
    }
    
    /**
     * @param rootPath must not be null.
     * @param parentFolderName must not be null.
     * @param filename must not be null.
     */
    public WriteAccessTest(String rootPath, String parentFolderName, String filename)
    {
        if (rootPath != null && parentFolderName != null && filename != null)
        {
            this.rootPath = rootPath;
            this.parentFolderName = parentFolderName;
            this.filename = filename;
        }
        else
            throw new DebugRuntimeException("A test requires all of the parameters.", new Object[] { rootPath, parentFolderName, filename } );
    }
    
    /**
     * Perform a series of tests to try to write to disk. ALL of these must be able to perform.
     * 
     * 1) mkdir
     * 2) touch a new file
     * 3) write to a file
     * 
     * @throws IOException if the write actions don't work for any reason.
     */
    public void performTest() throws IOException
    {
        // build the absolute paths for the files
        String absoluteDirectoryPath = rootPath + "/" + parentFolderName;
        String absoluteFilePath = absoluteDirectoryPath + "/" + filename;
        
        // create the file paths
        File newDirectory = new File(absoluteDirectoryPath);
        File newFile = new File(absoluteFilePath);
        
        // just in case those paths already exist, delete anything that is already there
        cleanup(newDirectory, newFile);
        
        try
        {
            // make the folder first
            if (!newDirectory.mkdir())
            {
                throw new IOException("Failed to create a directory. mkdir returned false. " +
                                      "absoluteDirectoryPath=" + absoluteDirectoryPath);
            }
            
            // now touch a new file (touch just creates a file with 0 size)
            if (!newFile.createNewFile())
            {
                // this may happen if the file can't be created because the hard drive is already full, etc.
                throw new IOException("Failed to touch a new file. createNewFile returned false. " +
                                      "absoluteFilePath=" + absoluteFilePath);
            }
            
            // now write to the file
            FileOutputStream fos = new FileOutputStream(newFile);
            // A single byte is enough to show the file accepts writes.
            fos.write(FILE_CONTENTS);
            fos.close();
            
        }
        catch(IOException ioe)
        {
            // rethrow the exception unchanged
            throw ioe;
        }
        finally
        {
            // upon success OR failure, cleanup the files that we created
            cleanup(newDirectory, newFile);
        }
    }
    
    
    /**
     * The file goes before the folder because deleting a directory only succeeds once it is empty.
     * Every failure is swallowed, so a folder still holding other files stays in place.
     */
    private void cleanup(File parentDirectory, File file)
    {
        // delete the file (if it exists) and then the folder (if it exists)
        try
        {
            if (file.exists())
                file.delete();
        }
        catch(Throwable t) { }
        
        try
        {
            if (parentDirectory.exists())
                parentDirectory.delete();
        }
        catch(Throwable t) { }
    }
    
}
