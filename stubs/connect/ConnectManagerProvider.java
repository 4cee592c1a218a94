/*
 * Stand-in for the provider of the native iPhone link's ConnectManager, which can't be had here:
 * it hands out one ConnectManager (made on first use with the application context). The app
 * reaches it as getInstance().getManager(), provider().connectManager() and get().connectManager().
 */
package connect;

import com.connection.ConnectManager;

import mt.cydalin.baselibrary.utils.UIUtils;

public final class ConnectManagerProvider {

    private static final ConnectManagerProvider INSTANCE = new ConnectManagerProvider();

    private ConnectManager manager;

    private ConnectManagerProvider() {
    }

    public static ConnectManagerProvider getInstance() {
        return INSTANCE;
    }

    public static ConnectManagerProvider provider() {
        return INSTANCE;
    }

    public static ConnectManagerProvider get() {
        return INSTANCE;
    }

    public synchronized ConnectManager getManager() {
        if (manager == null) {
            manager = new ConnectManager(UIUtils.getContext());
        }
        return manager;
    }

    public ConnectManager connectManager() {
        return getManager();
    }
}
