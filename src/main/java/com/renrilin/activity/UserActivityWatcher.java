package com.renrilin.activity;

import com.renrilin.utils.AWorker;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class watches for user activity and generates idle/active events based on that activity. For the purposes of 
 * this class the following definitions are used:
 * 
 * <p>
 * <b>Active</b> : User using the machine...
 * <ul>
 * <li>User actively using machine, in front of computer, moving and doing stuff.
 * <li>Preferred delay between active sampling must be as low as possible to detect any activity.
 * </ul>
 * 
 * <p>
 * <b>Idle</b> : User not using the machine...
 * <ul>
 * <li>User is not using computer but in front of it.
 * <li>User can occasionally move mouse or type, etc. but they aren't necessarily interacting with the computer.
 * <li>User could not be in front of the computer.
 * <li>Sampling rate when idle is not as critical.
 * <li>Defining factor: computer has been dormant for some delay.
 * </ul>
 */
public class UserActivityWatcher extends AWorker {
    /**
     * Shared logger; idle and active transitions log at FINER, wait times at FINEST.
     */
    public static final Logger log = Logger.getLogger( UserActivityWatcher.class.getName() );

    /** 5 minutes */
    private long idleDelayInMillis = 300000;
    /** 1 second */
    private long idleSamplingRateInMillis = 1000;
    /** 1 second */
    private long activeSamplingRateInMillis = 1000;

    private boolean idle;
    private long lastActivityTimeInMillis;
    /**
     * Last value read from the driver. It starts at 0, so the first nonzero reading counts as
     * activity.
     */
    private long lastSampleResult;
    private final List<IUserActivityListener> listeners = new ArrayList<IUserActivityListener>();
    private final IUserActivityDriver driver;

    public UserActivityWatcher( final IUserActivityDriver driver ) {
        super( "UAW" );
        this.driver = driver;
    }

    /**
     * @return the driver
     */
    public IUserActivityDriver getDriver() {
        return driver;
    }

    /**
     * @return Returns the activeSamplingRateInMillis.
     */
    public long getActiveSamplingRateInMillis() {
        return activeSamplingRateInMillis;
    }

    /**
     * @return Returns the idleDelayInMillis.
     */
    public long getIdleDelayInMillis() {
        return idleDelayInMillis;
    }

    /**
     * @param idleDelayInMillis The idleDelayInMillis to set.
     */
    public void setIdleDelayInMillis( final long idleDelayInMillis ) {
        this.idleDelayInMillis = idleDelayInMillis;
    }

    /**
     * @return Returns the idleSamplingRateInMillis.
     */
    public long getIdleSamplingRateInMillis() {
        return idleSamplingRateInMillis;
    }

    public synchronized boolean isIdle() {
        return idle;
    }

    public void addListener( final IUserActivityListener userActivityListener ) {
        synchronized ( listeners ) {
            listeners.add( userActivityListener );
        }
    }

    public void removeListener( final IUserActivityListener userActivityListener ) {
        synchronized ( listeners ) {
            listeners.remove( userActivityListener );
        }
    }

    /**
     * Listeners are called on a snapshot, so a listener may add or remove listeners from inside
     * its callback.
     */
    private List<IUserActivityListener> getCopy() {
        List<IUserActivityListener> list;
        synchronized ( listeners ) {
            list = new ArrayList<IUserActivityListener>( listeners );
        }
        return list;
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Start / stop methods
    // //////////////////////
    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        try {
            super.start();
            log.info( "UserActivityWatcher started, idleDelay=" + idleDelayInMillis + "ms, activeSamplingRate="
                    + activeSamplingRateInMillis + "ms, idleSamplingRate=" + idleSamplingRateInMillis + "ms" );
        } catch ( Exception e ) {
            log.log( Level.WARNING, "Exception starting user activity watcher! " + e, e );
        }
    }

    public void start(
                       final long idleDelayInMillis,
                       final long idleSamplingRateInMillis,
                       final long activeSamplingRateInMillis ) {
        // Set before start() so the startup log and the first samples use them.
        this.idleDelayInMillis = idleDelayInMillis;
        this.idleSamplingRateInMillis = idleSamplingRateInMillis;
        this.activeSamplingRateInMillis = activeSamplingRateInMillis;
        start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        try {
            log.info( "UserActivityWatcher stopped" );
            super.stop();
        } catch ( Exception e ) {
            log.log( Level.WARNING, "Exception stopping user activity watcher! " + e, e );
        }
    }

    // /////////////////////////////////////////////////////////////////////////////////
    // Implementation
    // //////////////////////
    private synchronized void idle() {
        // Measured from when this watcher last saw the driver's value change, not from the
        // driver's own timestamp. Before any activity is seen this is 0, so the first idle check
        // fires idle at once.
        long diff = System.currentTimeMillis() - lastActivityTimeInMillis;
        // Fires only on the active-to-idle transition, so listeners get one idle event per idle
        // period.
        if ( idle == false && diff >= idleDelayInMillis ) {
            log.finer( "UserActivityWatcher idle" );
            idle = true;
            for ( IUserActivityListener l : getCopy() ) {
                l.idle();
            }
        }
    }

    private synchronized void active( final long lastSampleResult ) {
        this.lastActivityTimeInMillis = System.currentTimeMillis();
        this.lastSampleResult = lastSampleResult;
        // The watcher starts as not idle, so the first activity fires no active event.
        if ( idle ) {
            log.finer( "UserActivityWatcher active" );
            idle = false;
            for ( IUserActivityListener l : getCopy() ) {
                l.active();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void doWork() throws Exception {
        // Holding this monitor keeps state changes and listener calls from overlapping; wait()
        // releases it while sleeping.
        synchronized ( this ) {
            final long lastActivityTime = driver.getLastActivityTimeInMs();
            // An unchanged reading means no input since the last sample.
            if ( lastSampleResult == lastActivityTime ) {
                idle();
            } else {
                active( lastActivityTime );
            }
            // Chosen after the state update, so the rate of the new state applies at once.
            final long waitTime = idle ? idleSamplingRateInMillis : activeSamplingRateInMillis;
            if ( log.isLoggable( Level.FINEST ) ) {
                log.finest( "UserActivityWatcher waiting " + waitTime + "ms." );
            }
            wait( waitTime );
        }
    }

    /**
     * @param e
     * @return Returns true for generic handling.
     */
    @Override
    protected boolean handleException( final Throwable e ) {
        log.log( Level.WARNING, "Exception in UserActivityWatcher.IdleWorker! " + e, e );
        return true;
    }
}
