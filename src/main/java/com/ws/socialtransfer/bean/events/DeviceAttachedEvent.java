/*
 * Empty class with no fields or methods, so only its type can carry meaning.
 */
package com.ws.socialtransfer.bean.events;

public class DeviceAttachedEvent {

}
