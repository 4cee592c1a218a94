/*
 * Stand-in for the native iPhone link (the JNI bridge to the iPhone over USB: pairing, device
 * info, iTunes-style backup and restore), which can't be had here. It holds the types the app
 * uses (listener interfaces, connect results, device info, app kinds) and one simulated iPhone,
 * ConnectJNI.Device, that ConnectManager drives. The simulated iPhone is plugged in, trusts this
 * phone and has WhatsApp installed; tests may change any of its fields.
 */
package com.connection;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class ConnectJNI {

    /** Connection events of startConnect, sent to the listener of the connecting tag. */
    public interface IOnConnect {
        void onConnectResult(ConnectResult result);

        void onStepChange(int step);

        void onUserInteraction(ConnectUserInteraction interaction);
    }

    /** Progress and results of backups, restores and transfers. */
    public interface onTransferCallBack {
        void transferStep(int step, int result);

        void progress_cb(double percentage);

        void BackupResult_cb(int errorCode, String errorDesc);

        void Backupprogress_cb(double percentage);
    }

    public enum State { Connecting, Success, Fail, Timeout, Cancel, DeviceRemove }

    /** What the user must do on the iPhone: enter its passcode, or tap "Trust". */
    public enum ConnectUserInteraction { NeedPwd, NeedAuth }

    /** The apps whose data is moved, with the id the native calls take. */
    public enum SocialAppKind {
        WhatsApp_Social(0, "group.net.whatsapp.WhatsApp.shared"),
        WABusiness_Social(1, "group.net.whatsapp.WhatsAppSMB.shared");

        public final int id;
        /** The app group container that holds the app's databases on the iPhone. */
        public final String group;

        SocialAppKind(int id, String group) {
            this.id = id;
            this.group = group;
        }

        /** Backup domain of the app group, as in an iOS backup's Manifest.db. */
        public String domain() {
            return "AppDomainGroup-" + group;
        }

        public static SocialAppKind ofId(int id) {
            for (SocialAppKind kind : values()) {
                if (kind.id == id) return kind;
            }
            return null;
        }
    }

    /** Error codes the stand-in reports (the codes the app's tables know). */
    public static final int OK = 0;
    public static final int ERR_UNKNOWN = -1;
    public static final int ERR_DISCONNECTED = -2;
    public static final int ERR_APP_NOT_INSTALLED = -6;
    public static final int ERR_BACKUP_ENCRYPTED = -31;
    public static final int ERR_FIND_MY_IPHONE = -1004;
    public static final int ERR_DEVICE_REMOVED = -1010;
    public static final int ERR_CANCELED = -2000;
    public static final int ERR_CONNECT_FAIL = -20000;

    public static class ErrorInfo {
        public int code;
        public String errorDesc;

        public ErrorInfo(int code, String errorDesc) {
            this.code = code;
            this.errorDesc = errorDesc;
        }

        @Override
        public String toString() {
            return "ErrorInfo{code=" + code + ", errorDesc=" + errorDesc + "}";
        }
    }

    public static class NodeId {
        /** UDID of the device. */
        public String uuid;
        /** Handle of the connection to it. */
        public int id;

        public NodeId(String uuid, int id) {
            this.uuid = uuid;
            this.id = id;
        }

        @Override
        public String toString() {
            return "NodeId{uuid=" + uuid + ", id=" + id + "}";
        }
    }

    public static class Node {
        public NodeId id;

        public Node(NodeId id) {
            this.id = id;
        }

        @Override
        public String toString() {
            return "Node{" + id + "}";
        }
    }

    public static class ConnectResult {
        public State state;
        public ErrorInfo error;
        /** The connected device; null unless state is Success. */
        public Node node;

        public ConnectResult(State state, ErrorInfo error, Node node) {
            this.state = state;
            this.error = error;
            this.node = node;
        }

        @Override
        public String toString() {
            return "ConnectResult{state=" + state + ", error=" + error + ", node=" + node + "}";
        }
    }

    /** The iPhone's lockdown values (sizes in bytes). */
    public static class BaseInfo {
        public String ProductVersion;
        public String UniqueDeviceID;
        public String ProductType;
        public String ProductName;
        public String DeviceName;
        public String HardwareModel;
        public long DiskTotalCapacity;
        public long SystemDiskCapacity;
        public long DataTotalCapacity;
        public long DataAvailableCapacity;
        public long DataUsedCapacity;

        @Override
        public String toString() {
            return "BaseInfo{ProductVersion=" + ProductVersion + ", UniqueDeviceID=" + UniqueDeviceID
                    + ", ProductType=" + ProductType + ", DeviceName=" + DeviceName
                    + ", DataTotalCapacity=" + DataTotalCapacity
                    + ", DataAvailableCapacity=" + DataAvailableCapacity + "}";
        }
    }

    /**
     * The simulated iPhone. Its app files live under dataDir as
     * {@code <dataDir>/<backup domain>/<relative path>}; a WhatsApp without files gets a small
     * chat database on its first backup (see ConnectManager).
     */
    public static final class Device {
        private static final long GB = 1024L * 1024L * 1024L;

        public String udid = "00008101-001A2B3C4D5E6F70";
        public String productVersion = "16.4.1";
        public String productType = "iPhone13,2";
        public String productName = "iPhone OS";
        public String deviceName = "iPhone";
        public String hardwareModel = "D53gAP";
        public long diskTotal = 128 * GB;
        public long systemDisk = 10 * GB;
        public long dataTotal = 118 * GB;
        public long dataAvailable = 60 * GB;

        /** On the USB cable. */
        public volatile boolean plugged = true;
        /** The user tapped "Trust" on the iPhone. */
        public volatile boolean trusted = true;
        /** "Find My iPhone" is on: a settings reset is refused. */
        public volatile boolean findMyPhone = false;
        /** The screen is locked. */
        public volatile boolean locked = false;
        /** Password of encrypted local backups; null when backups are not encrypted. */
        public volatile String backupPassword = null;
        /** Ids (SocialAppKind.id) of the apps installed. */
        public final Set<Integer> installedApps = new HashSet<>();
        /** Root of the app files; null until ConnectManager gives it a default. */
        public volatile File dataDir = null;

        Device() {
            installedApps.add(SocialAppKind.WhatsApp_Social.id);
        }

        public boolean isInstalled(int kindId) {
            return installedApps.contains(kindId);
        }

        /** The app's database file on the iPhone, e.g. ChatStorage.sqlite. */
        public File appFile(SocialAppKind kind, String relativePath) {
            return new File(new File(dataDir, kind.domain()), relativePath);
        }

        public BaseInfo baseInfo() {
            BaseInfo info = new BaseInfo();
            info.ProductVersion = productVersion;
            info.UniqueDeviceID = udid;
            info.ProductType = productType;
            info.ProductName = productName;
            info.DeviceName = deviceName;
            info.HardwareModel = hardwareModel;
            info.DiskTotalCapacity = diskTotal;
            info.SystemDiskCapacity = systemDisk;
            info.DataTotalCapacity = dataTotal;
            info.DataAvailableCapacity = dataAvailable;
            info.DataUsedCapacity = dataTotal - dataAvailable;
            return info;
        }
    }

    private static Device device = new Device();

    /** The simulated iPhone. */
    public static Device device() {
        return device;
    }

    /** A fresh simulated iPhone (plugged, trusted, WhatsApp installed, no backup password), its files kept where they were. */
    public static Device resetDevice() {
        File files = device.dataDir;
        device = new Device();
        device.dataDir = files;
        return device;
    }
}
