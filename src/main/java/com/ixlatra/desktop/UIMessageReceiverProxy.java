/*
 * Wraps MessageReceiverProxy so that messages sent to a UI object are delivered on the SWT display
 * thread. Delivery is direct when the caller is already on the display thread; from any other
 * thread the message is queued with asyncExec.
 */
package com.ixlatra.desktop;

import com.renrilin.messaging.IMessage;
import com.renrilin.messaging.MessageReceiverProxy;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Hands messages from the service to the target's receive methods on the display thread. Messages
 * arriving after the display or the target widget is disposed are dropped.
 */
public class UIMessageReceiverProxy extends MessageReceiverProxy {

    private final Object target;
    private final Display display;

    public UIMessageReceiverProxy(final Object target, final Display display) {
        super(target);
        this.target = target;
        this.display = display;
    }

    @Override
    public void receiveMessage(final IMessage message) {
        // A null display counts as unusable, so the message is dropped rather than delivered off
        // the UI thread.
        if (display == null || display.isDisposed() || isTargetDisposed()) {
            return;
        }
        if (display.getThread() == Thread.currentThread()) {
            super.receiveMessage(message);
            return;
        }
        // Queued without waiting, so the sending thread never blocks on the UI.
        display.asyncExec(new Runnable() {
            public void run() {
                // Tested again because the widget can be disposed between queueing and running.
                if (!isTargetDisposed()) {
                    UIMessageReceiverProxy.super.receiveMessage(message);
                }
            }
        });
    }

    private boolean isTargetDisposed() {
        // A target that is not a widget is never treated as disposed.
        return target instanceof Widget && ((Widget) target).isDisposed();
    }
}
