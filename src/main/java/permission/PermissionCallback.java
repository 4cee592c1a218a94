package permission;

import java.util.List;

/**
 * Result of a {@link PermissionRequest}: onGranted lists the permissions granted (all is true
 * when every asked permission was granted); onDenied lists the ones refused (never is true when
 * one of them was refused for good, so only the app's settings page can grant it).
 */
public interface PermissionCallback {

    void onGranted(List<String> permissions, boolean all);

    void onDenied(List<String> permissions, boolean never);
}
