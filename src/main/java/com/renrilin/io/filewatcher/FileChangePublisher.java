package com.renrilin.io.filewatcher;

import com.renrilin.event.Event;
import com.renrilin.event.IListener;
import com.renrilin.event.Listener;
import com.renrilin.event.Publisher;
import com.renrilin.io.filewatcher.drivers.CacheFileWatcherDriver;
import com.renrilin.io.filewatcher.events.FileCreatedEvent;
import com.renrilin.io.filewatcher.events.FileDeletedEvent;
import com.renrilin.io.filewatcher.events.FileEvent;
import com.renrilin.io.filewatcher.events.FileModifiedEvent;
import com.renrilin.io.filewatcher.events.FinishedEvent;
import com.renrilin.logging.Format42;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Watch for changes made to files and publish them as events to registered listeners.
 */
public class FileChangePublisher extends FileWatcher
{	
	/**
	 * Listener registrations live only here; every watcher callback below is forwarded through
	 * this publisher as an event.
	 */
	private final transient Publisher pub = new Publisher();
    
	/**
	 * Initializes a FileChangePublisher using the default CacheFileWatcherDriver.
	 */
    public FileChangePublisher()
    {
        super();
    }
    
    /**
     * Initializes a FileChangePublisher using the specified FileWatcherDriver.
     */
    public FileChangePublisher(IFileWatcherDriver p_driver)
    {
        super(p_driver);
    }

    /**
     * Add a listener to the event queue, all events of the type specified will get send to the listener.
     * @param listener
     * @param eventClassType Class the type of event to listen for (FileEvent,Event, etc)
     */
	public void addListener(IListener listener, Class eventClassType)
	{
		pub.addListener(listener, eventClassType);
	}
	
	/**
	 * Removes the given listener from the event queue.  The listener will be removed for
	 * all event types.
	 * @param listener
	 */
	public void removeListener(IListener listener)
	{
		pub.removeListener(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.io.filewatcher.FileWatcher#fileModified(java.io.File)
	 */
	public void fileModified(File p_file)
	{
		pub.send(new FileModifiedEvent(p_file));
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.io.filewatcher.FileWatcher#fileDeleted(java.io.File)
	 */
	public void fileDeleted(File p_file)
	{
		pub.send(new FileDeletedEvent(p_file));
	}
	
	/* (non-Javadoc)
	 * @see com.renrilin.io.filewatcher.FileWatcher#fileCreated(java.io.File)
	 */
	public void fileCreated(File p_file)
	{
		pub.send(new FileCreatedEvent(p_file));
	}

	/* (non-Javadoc)
	 * @see com.renrilin.io.filewatcher.FileWatcher#finished()
	 */
	public void finished()
	{
		pub.send(new FinishedEvent(this));
	}
	
	

	/**
	 * Interactive demo: each step waits for a line on standard input before moving on.
	 */
	public static void main(String[] argv) throws Exception
	{
		Format42.start(Level.FINER);
		Logger log = Logger.getLogger(FileChangePublisher.class.getName());
		File rootPath = new File("c:/temp");
		FileChangePublisher fw = new FileChangePublisher();

		IListener listener = new Listener(new DemoListener());
		fw.addListener(listener, Event.class);

		log.info("start watching " + rootPath);
		fw.startWatching(rootPath);
		
		waitForInput();
		
		File path2 = new File("c:/temp2");
		log.info("start watching " + path2);
		fw.startWatching(path2);
		
		waitForInput();
		
		// The cast holds only because the no-argument constructor installs a
		// CacheFileWatcherDriver. The cache is copied while both paths are still watched, so the
		// later stop calls leave the copy untouched.
		HashMap fileCache = (HashMap)((CacheFileWatcherDriver)fw.getDriver()).getFileCache().clone();
		
		log.info("stop watching " + rootPath);
		fw.stopWatching(rootPath);
		
		waitForInput();
		
		log.info("stop watching all");
		fw.stop();
		
		waitForInput();
		// Round-trips the copied cache through Java serialization to show it can be saved and read
		// back.
		FileOutputStream bo=new FileOutputStream("c:/test.out");
		ObjectOutputStream p = new ObjectOutputStream(bo);
		p.writeObject(fileCache);
		p.close();
		
		FileInputStream bin=new FileInputStream("c:/test.out");
		ObjectInputStream ois = new ObjectInputStream(bin);
		fileCache = (HashMap) ois.readObject();
		ois.close();		
		
		// The new publisher starts from the restored cache, so files already recorded there should
		// not be reported as new.
		fw = new FileChangePublisher();
		((CacheFileWatcherDriver)fw.getDriver()).setFileCache(fileCache);
		
		fw.addListener(listener, FileEvent.class);
		log.info("start watching " + rootPath + "; there should be no new files.");
		fw.startWatching(rootPath);
		
		waitForInput();
	}
	
	private static void waitForInput() throws IOException
	{
	    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	    in.readLine();
	}
	
	public static class DemoListener
	{
		public void handleFileEvent(FileEvent fe)
		{
			System.out.println("Heard event=" + fe);
		}
		
		public void handleEvent(Event fe)
		{
			System.out.println("Heard event=" + fe);
		}
	}

	

}
