package mt.cydalin.baselibrary.utils;

/**
 * Result of a runtime permission request made through IBaseActivity/IBaseFragment.requestPermission.
 */
public interface PermissionListener {
    void permissionSuccess();

    void permissionFail();
}
