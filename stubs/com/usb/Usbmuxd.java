/*
 * Stand-in for the native usbmuxd of the iPhone link (the USB multiplexer that keeps the iPhones
 * opened over USB, by UDID), which can't be had here. It keeps that list: ConnectManager adds a
 * device when it opens it (getUUid) and the app removes it again with removeDevice.
 */
package com.usb;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Usbmuxd {

    private static final Set<String> devices = new LinkedHashSet<>();

    private Usbmuxd() {
    }

    /** Registers an opened device; empty ids are ignored. */
    public static synchronized void addDevice(String udid) {
        if (udid != null && !udid.trim().isEmpty()) {
            devices.add(udid.trim());
        }
    }

    /** Forgets a device; returns whether it was registered. */
    public static synchronized boolean removeDevice(String udid) {
        return udid != null && devices.remove(udid.trim());
    }

    public static synchronized boolean hasDevice(String udid) {
        return udid != null && devices.contains(udid.trim());
    }

    public static synchronized void clear() {
        devices.clear();
    }
}
