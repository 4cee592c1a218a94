/*
 * Fieldless event that ConnectReceiver posts on the RxBus when a USB device attaches.
 */
package com.ws.wutsandroid.bean.events;

public class DeviceAttachedEvent {

}
