/*
 * Asks the service to send a chosen notification now through a chosen delivery method, together
 * with a map of named parameters. The constructor sets the notification and the method, and
 * parameters are then added one at a time with addNotificationParam before sending. fromObject
 * copies all three, and toString prints them after the parent's text.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.CPConstant;
import com.renrilin.messaging.message.RequestMessage;

import java.util.HashMap;

/**
 * Asks the service to send the notification now by the delivery method (e.g. a sample backup
 * alert by email), with the given parameters.
 */
public class SendNotificationRequestMessage extends RequestMessage implements IServiceMessage {

    private static final long serialVersionUID = 7622951389963498588L;

    private CPConstant.Notification notification;
    private CPConstant.DeliveryMethod deliveryMethod;
    /**
     * Starts as an empty map, so a newly built message can take parameters at once and prints as
     * {} when none were added.
     */
    private HashMap<CPConstant.NotificationParams, Object> notificationParams = new HashMap<CPConstant.NotificationParams, Object>();

    public SendNotificationRequestMessage() {
    }

    public SendNotificationRequestMessage(CPConstant.Notification notification, CPConstant.DeliveryMethod deliveryMethod) {
        this.notification = notification;
        this.deliveryMethod = deliveryMethod;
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

    /**
     * The value must be Serializable.
     */
    public void addNotificationParam(CPConstant.NotificationParams param, Object value) {
        // Adding the same key twice keeps only the later value, because HashMap.put replaces the
        // earlier one.
        notificationParams.put(param, value);
    }

    @Override
    public void fromObject(Object o) {
        final SendNotificationRequestMessage msg = (SendNotificationRequestMessage) o;
        this.notification = msg.notification;
        this.deliveryMethod = msg.deliveryMethod;
        // Takes the other message's map itself, so a later addition to either message shows in
        // both.
        this.notificationParams = msg.notificationParams;
    }

    @Override
    public long getRemoteId() {
        return serialVersionUID;
    }

    @Override
    public String toString() {
        return super.toString() + "[ notification=" + notification + ", deliveryMethod=" + deliveryMethod
                + ", notificationParams=" + notificationParams + " ]";
    }
}
