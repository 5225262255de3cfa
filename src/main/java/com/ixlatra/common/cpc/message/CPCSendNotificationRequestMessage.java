/*
 * Bundles four values: the computer's guid, the notification, the delivery method, and a map of
 * parameters keyed by NotificationParams with values of any type. They are set together by the
 * full constructor or copied by fromObject. The no-argument constructor leaves the guid 0 and the
 * other three null.
 */
package com.ixlatra.common.cpc.message;

import com.ixlatra.common.CPConstant;

import java.util.HashMap;

/**
 * Asks the CPC to deliver a notification about the computer now by the delivery method (e.g. a
 * sample backup alert by email), with the given parameters. No answer.
 */
public class CPCSendNotificationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 3225424026532222082L;

    private long guid;
    private CPConstant.Notification notification;
    private CPConstant.DeliveryMethod deliveryMethod;
    /**
     * The map is kept as given, not copied, so changes the caller makes to it after construction
     * show in the message.
     */
    private HashMap<CPConstant.NotificationParams, Object> notificationParams;

    public CPCSendNotificationRequestMessage() {
    }

    public CPCSendNotificationRequestMessage(long guid, CPConstant.Notification notification,
            CPConstant.DeliveryMethod deliveryMethod, HashMap<CPConstant.NotificationParams, Object> notificationParams) {
        this.guid = guid;
        this.notification = notification;
        this.deliveryMethod = deliveryMethod;
        this.notificationParams = notificationParams;
    }

    public long getGuid() {
        return guid;
    }

    public CPConstant.Notification getNotification() {
        return notification;
    }

    public CPConstant.DeliveryMethod getDeliveryMethod() {
        return deliveryMethod;
    }

    public HashMap<CPConstant.NotificationParams, Object> getNotificationParams() {
        return notificationParams;
    }

    @Override
    public void fromObject(Object o) {
        // o must be of this class, or the cast throws ClassCastException. The parameter map is
        // then shared with o, not copied.
        final CPCSendNotificationRequestMessage msg = (CPCSendNotificationRequestMessage) o;
        this.guid = msg.guid;
        this.notification = msg.notification;
        this.deliveryMethod = msg.deliveryMethod;
        this.notificationParams = msg.notificationParams;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        // Prints the map with its values, so every parameter appears in the log text.
        return super.toString() + "[ guid=" + guid + ", notification=" + notification + ", deliveryMethod="
                + deliveryMethod + ", notificationParams=" + notificationParams + " ]";
    }
}
