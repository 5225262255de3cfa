package com.ixlatra.service.peer;

import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkRequestMessage;
import com.ixlatra.common.cpc.message.CPCEstablishNetworkResponseMessage;
import com.ixlatra.common.cpc.message.CPCRequestMessage;
import com.ixlatra.common.cpc.message.CPCResponseMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerMessage;
import com.ixlatra.common.cpc.message.CPCSaveChildComputerResponseMessage;
import com.ixlatra.common.cpc.message.CPCWebLoginKeyResponseMessage;
import com.ixlatra.common.peer.PeerAppController;
import com.ixlatra.service.CPService;
import com.ixlatra.service.ui.UIController;
import com.ixlatra.service.ui.message.AbstractServiceResponseMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.exception.DebugException;
import com.renrilin.lang.ThreadUtils;
import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.peer.RemotePeer;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class holds the UI request, response received, and a handle to the app so we can send a response back to
 * the UI. It is itself a message receiver target so the CPC response is delivered to one of the receiveMessage()
 * handlers below.
 */
public class UIRequestToCPCThread extends Thread implements IMessageReceiverProxyTarget {
    private static final Logger log = Logger.getLogger(UIRequestToCPCThread.class.getName());

    /**
     * Limit in milliseconds (30 s) on waiting for the CPC reply once the request is sent. It is
     * separate from cpcWaitToConnect, which covers connecting and login.
     */
    private static final long WAIT_FOR_CPC = 30000;

    private final CPService app;
    private final CPCRequestMessage cpcRequest;
    private final RequestMessage uiRequest;
    private final AbstractServiceResponseMessage uiResponse;
    /**
     * Default budget of 60 s for connecting and login together. Both are measured from the same
     * start time in run().
     */
    private long cpcWaitToConnect = 60000;
    private boolean evenIfDeauthorized = true;

    private final transient ReentrantLock waitForCpcLock = new ReentrantLock();
    final transient Condition waitCondition = waitForCpcLock.newCondition();

    public UIRequestToCPCThread(CPService app, CPCRequestMessage cpcRequest, RequestMessage uiRequest, AbstractServiceResponseMessage uiResponse) {
        this.app = app;
        this.cpcRequest = cpcRequest;
        this.uiRequest = uiRequest;
        this.uiResponse = uiResponse;
    }

    /**
     * Setters return this so they can be chained before start().
     */
    public UIRequestToCPCThread setCpcWaitToConnectAndLogin(long cpcWaitToConnect) {
        this.cpcWaitToConnect = cpcWaitToConnect;
        return this;
    }

    public UIRequestToCPCThread setCpcConnectEvenIfDeauthorized(boolean evenIfDeauthorized) {
        this.evenIfDeauthorized = evenIfDeauthorized;
        return this;
    }

    @Override
    public void run() {
        try {
            log.finer("CONNECT to CPC");
            final long start = System.currentTimeMillis();
            // Checked before connectCPC so we know whether the connection already existed. Only an
            // existing connection triggers an immediate reauthorize.
            final boolean alreadyConnected = app.getPeer().isConnected(app.getCPC().getGuid());
            final RemotePeer cpc = app.getPeer().connectCPC(evenIfDeauthorized, cpcWaitToConnect);
            if (cpc == null) {
                if (app.isUpgrading()) {
                    log.fine("Upgrading.");
                    uiResponse.addError(3004);
                    return;
                }
                log.finer("Unable to connect to CPC.");
                uiResponse.addError(3001, app.getCPC().getFullAddress());
                return;
            }
            if (!isLoggedIn(cpc)) {
                if (alreadyConnected) {
                    // if we are already connected to the CPC then try to reauthorize right away, but don't
                    // bother for new connections since they should already be attempting this.
                    Authorizer.reauthorize();
                }
                // The login poll shares the cpcWaitToConnect budget with connectCPC because start
                // was taken before connecting. For example, if connecting used 45 s of 60 s, only
                // 15 s remain for login, polled every 100 ms.
                while (!isLoggedIn(cpc) && (System.currentTimeMillis() - start < cpcWaitToConnect)) {
                    ThreadUtils.delay(100);
                }
                if (!isLoggedIn(cpc)) {
                    // Thrown so the outer catch reports error 3002 rather than 3001.
                    throw new DebugException("Unable to send request to CPC, connected but not authorized. " + cpcRequest);
                }
            }

            boolean signaled = false;
            try {
                // The lock is held before sending so an immediate reply cannot signal before await
                // is reached. receiveMessage blocks on this lock until await releases it, so the
                // signal is not lost.
                waitForCpcLock.lockInterruptibly();
                log.finer("SEND " + cpcRequest);
                boolean sent = app.getPeer().sendRequest(cpc, cpcRequest, this);
                if (!sent) {
                    log.finer("Unable to send, probably not connected to CPC.");
                    uiResponse.addError(3001, app.getCPC().getFullAddress());
                    // A return inside the try still runs the outer finally, so the UI gets its
                    // response.
                    return;
                }
                log.finer("WAIT for CPC response.");
                // await returns false when WAIT_FOR_CPC elapses without a signal.
                signaled = waitCondition.await(WAIT_FOR_CPC, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // interrupted while waiting, treated the same as no response
            } finally {
                waitForCpcLock.unlock();
            }
            if (!signaled) {
                log.finer("No CPC response, done waiting for response.");
                uiResponse.addError(3001, app.getCPC().getFullAddress());
                return;
            }
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
            // Any failure in the exchange, including the not-authorized DebugException above,
            // becomes error 3002.
            uiResponse.addError(3002);
        } finally {
            log.finer("SEND UI response - " + uiResponse);
            // Runs on every path, including early returns and errors, so exactly one UI response
            // is sent per request.
            app.getUI().sendResponse(uiRequest, uiResponse);
            UIController.logUserActionResponse(uiResponse);
        }
    }

    /**
     * Logged in only when a session exists and its LOGGED_IN value is Boolean true. A missing
     * session or key counts as not logged in.
     */
    private boolean isLoggedIn(RemotePeer cpc) {
        if (cpc.getSession() != null) {
            Boolean connected = (Boolean) cpc.getSession().get(PeerAppController.SessionKeys.LOGGED_IN);
            if (connected != null) {
                return connected.booleanValue();
            }
        }
        return false;
    }

    /**
     * Generic handler. The typed handlers below end by calling it so the waiting thread is
     * released. Errors are copied into uiResponse before signalling, so they are present when
     * run() sends it.
     */
    @SuppressWarnings("boxing")
    public void receiveMessage(CPCResponseMessage cpcResponse) {
        log.finer("RECEIVE - " + cpcResponse);
        if (!cpcResponse.isSuccess()) {
            // add all the CPC errors to the UI response
            final Set errors = cpcResponse.errorSet();
            // The error set holds Integer codes, copied one by one.
            for (final Iterator iter = errors.iterator(); iter.hasNext();) {
                final Integer e = (Integer) iter.next();
                uiResponse.addError(e);
            }
        }
        try {
            waitForCpcLock.lockInterruptibly();
            waitCondition.signalAll();
        } catch (InterruptedException e) {
            return;
        } finally {
            waitForCpcLock.unlock();
        }
    }

    public void receiveMessage(CPCWebLoginKeyResponseMessage msg) {
        if (msg.isSuccess()) {
            // The cast expects uiResponse to be a WebLoginKeyResponseMessage whenever this
            // response type arrives. The key is set only on success.
            final WebLoginKeyResponseMessage myResponse = (WebLoginKeyResponseMessage) uiResponse;
            myResponse.setKey(msg.getKey());
        }
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * If uiRequest is neither type below, the generic handler is not called. run() then waits out
     * WAIT_FOR_CPC and reports 3001.
     */
    public void receiveMessage(CPCSaveChildComputerResponseMessage msg) {
        //
        // IF uiRequest is a create folder archive request then just finish and return
        //
        if (uiRequest instanceof CreateFolderArchiveRequestMessage) {
            handleCreateDrive(msg);
        }
        //
        // otherwise, if it is an attach request, then we are doing the 'Import' archive from CPC
        //
        else if (uiRequest instanceof AttachArchiveRequestMessage) {
            assert cpcRequest instanceof CPCSaveChildComputerMessage;
            final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;

            // we handle both online Import request and local Import request
            finishImport(msg, lCpcRequest.getChildGuid());

            // finish generic processing (waiting thread)
            receiveMessage((CPCResponseMessage) msg);
        }
    }

    /**
     * Code to run when the CPC answered the request to create a backup archive; on success the config is stored on
     * the CPC, otherwise the child ComputerConfig is removed.
     * @param msg CPC response message
     */
    private void handleCreateDrive(CPCSaveChildComputerResponseMessage msg) {
        assert uiRequest instanceof CreateFolderArchiveRequestMessage;
        final CreateFolderArchiveResponseMessage uiDriveResponse = (CreateFolderArchiveResponseMessage) uiResponse;
        final CPCSaveChildComputerMessage lCpcRequest = (CPCSaveChildComputerMessage) cpcRequest;
        if (msg.isSuccess()) {
            // Success order: notify the UI of the config, push the config to the CPC, then return
            // the new child guid.
            app.getUI().sendConfigResponse(null);
            // store it on the CPC
            app.getPeer().sendCPCStoreConfig();
            // everything actually worked fine, now we have a new child ComputerConfig
            uiDriveResponse.setGuid(lCpcRequest.getChildGuid());
        } else {
            // On failure the child ComputerConfig created for this request is dropped from the
            // local config.
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(lCpcRequest.getChildGuid());
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
        // finish generic processing (waiting thread)
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * Import via network establishment. Here the config is keyed by the request's source guid
     * rather than a child guid.
     */
    public void receiveMessage(CPCEstablishNetworkResponseMessage msg) {
        assert uiRequest instanceof AttachArchiveRequestMessage;
        assert cpcRequest instanceof CPCEstablishNetworkRequestMessage;
        final CPCEstablishNetworkRequestMessage lCpcRequest = (CPCEstablishNetworkRequestMessage) cpcRequest;
        // we handle both online Import request and local Import request
        finishImport(msg, lCpcRequest.getSrcGuid());
        receiveMessage((CPCResponseMessage) msg);
    }

    /**
     * @param msg CPC response message
     * @param guid Child computer guid
     */
    private void finishImport(CPCResponseMessage msg, long guid) {
        // Shared by both import paths: on success the config is published, otherwise the child's
        // ComputerConfig is removed.
        if (msg.isSuccess()) {
            app.getUI().sendConfigResponse(null);
            // store it on the CPC
            app.getPeer().sendCPCStoreConfig();
        } else {
            final ComputerConfig cc = app.getConfig().socialNetwork.computerConfigs.get(guid);
            if (log.isLoggable(Level.FINER)) {
                log.finer("Remove ComputerConfig for child computer since the request failed. " + cc);
            }
            app.getConfig().socialNetwork.computerConfigs.remove(cc);
        }
    }
}
