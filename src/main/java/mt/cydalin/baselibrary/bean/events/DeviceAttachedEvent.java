/*
 * Empty event class with no fields or methods, so an instance carries nothing but its type.
 */
package mt.cydalin.baselibrary.bean.events;

public class DeviceAttachedEvent {
}
