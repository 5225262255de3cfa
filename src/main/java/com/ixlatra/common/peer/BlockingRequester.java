/*
 * Turns the asynchronous request and response exchange of PeerAgentController into a blocking
 * call. sendAndBlock() sends the request with this object as response target, then waits on a
 * condition until receiveMessage() stores the response and signals, or until waitTime milliseconds
 * pass. run() lets it execute on another thread and hands the result to the finishRun hook.
 */
package com.ixlatra.common.peer;

import com.renrilin.messaging.IMessageReceiverProxyTarget;
import com.renrilin.messaging.message.RequestMessage;
import com.renrilin.messaging.message.ResponseMessage;
import com.renrilin.peer.RemotePeer;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockingRequester<Request extends RequestMessage, Response extends ResponseMessage> implements
        IMessageReceiverProxyTarget, Runnable {
    private static final Logger log = Logger.getLogger(BlockingRequester.class.getName());

    private static final long DEFAULT_WAIT_TIME = 60000L;
    private final PeerAgentController peer;
    private final RemotePeer recipient;
    private final Request requestMessage;
    /**
     * Written by the receiving thread and read by the waiting thread after the lock handoff.
     */
    private Response responseMessage;

    /**
     * Time in milliseconds that sendAndBlock waits for a response.
     */
    private long waitTime = DEFAULT_WAIT_TIME;

    private final ReentrantLock waitLock = new ReentrantLock();
    private final Condition waitCondition = waitLock.newCondition();

    public BlockingRequester(final PeerAgentController peer, final RemotePeer recipient, final Request request) {
        this(peer, recipient, request, DEFAULT_WAIT_TIME);
    }

    public BlockingRequester(final PeerAgentController peer, final RemotePeer recipient, final Request request,
            final long waitTime) {
        this.peer = peer;
        this.recipient = recipient;
        requestMessage = request;
        this.waitTime = waitTime;
    }

    /**
     * Returns this so calls can be chained; it must be set before sendAndBlock, which reads it
     * once.
     */
    public BlockingRequester setWaitTime(final long delay) {
        waitTime = delay;
        return this;
    }

    @Override
    public void run() {
        final Response response = sendAndBlock();
        // finishRun receives null when sending failed, the wait timed out or the thread was
        // interrupted.
        finishRun(response);
    }

    /**
     * Hook for subclasses that run this as a Runnable; by default it does nothing.
     */
    public void finishRun(final Response response) {
        // NOP
    }

    public Response sendAndBlock() {
        assert (waitTime > 0);

        boolean signaled = false;
        try {
            // The lock is taken before sending so a fast response cannot signal before await
            // starts: receiveMessage has to wait for this lock, and await releases it.
            waitLock.lockInterruptibly();

            if (log.isLoggable(Level.FINER)) {
                log.finer("BLOCKING REQUEST:: SEND & WAIT " + requestMessage + " to " + recipient + ", waitTime=" + waitTime);
            }

            final boolean sent = peer.sendRequest(recipient, requestMessage, this);
            if (!sent) {
                log.fine("BLOCKING REQUEST:: Unable to send, probably not connected to recipient=" + recipient);
                return null;
            }

            // Returns false on timeout. On interrupt, signaled stays false, so both cases make
            // sendAndBlock return null.
            signaled = waitCondition.await(waitTime, TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) { //NOPMD
            // ignore
        } finally {
            // The check covers an interrupt during lockInterruptibly, when the lock was never
            // taken.
            if (waitLock.isHeldByCurrentThread()) {
                waitLock.unlock();
            }
        }

        if (!signaled) {
            log.fine("BLOCKING REQUEST:: No response, done waiting for response.");
            return null;
        }

        return responseMessage;
    }

    public void receiveMessage(final Response responseMessage) {
        // Stored before taking the lock, so the value is in place when the waiter wakes and reads
        // it after reacquiring the lock.
        this.responseMessage = responseMessage;

        if (log.isLoggable(Level.FINER)) {
            log.finer("BLOCKING REQUEST:: RECEIVE " + responseMessage + " for " + requestMessage + " to " + recipient);
        }

        try {
            waitLock.lockInterruptibly();
            // signalAll wakes every thread blocked in sendAndBlock on this instance.
            waitCondition.signalAll();
        } catch (final InterruptedException e) { //NOPMD
            // ignore
        } finally {
            if (waitLock.isHeldByCurrentThread()) {
                waitLock.unlock();
            }
        }
    }

    public Response getResponseMessage() {
        return responseMessage;
    }

}
