// Stand-in for the sign-in service SDK: logs in or connects through the registered connect plugins.
package co.midalor.sdk.core;

import co.midalor.sdk.MidaLor;
import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RavePluginConfigurationException;
import co.midalor.sdk.connect.RaveConnectPlugin;

import java.util.HashMap;
import java.util.Map;

public class RaveAuthenticationManager {
    private final Map<String, RaveConnectPlugin> mPlugins = new HashMap<>();

    public void registerConnectPlugin(RaveConnectPlugin plugin) {
        mPlugins.put(plugin.getKeyName(), plugin);
    }

    public RaveConnectPlugin getConnectPlugin(String key) {
        return mPlugins.get(key);
    }

    public void loginWith(String pluginKey, RaveCompletionListener listener) {
        authenticate(pluginKey, false, listener);
    }

    public void connectTo(String pluginKey, RaveCompletionListener listener) {
        authenticate(pluginKey, true, listener);
    }

    public void logOut() {
        for (RaveConnectPlugin plugin : mPlugins.values()) {
            plugin.logOut();
        }
    }

    private void authenticate(String pluginKey, final boolean connect, final RaveCompletionListener listener) {
        RaveConnectPlugin plugin = mPlugins.get(pluginKey);
        if (plugin == null) {
            MidaLor.usersManager.complete(listener, new RavePluginConfigurationException(pluginKey));
            return;
        }
        plugin.connect(new RaveConnectPlugin.ConnectListener() {
            @Override
            public void onConnected(String token, String email, String userName) {
                MidaLor.usersManager.authenticated(email, userName, connect);
                MidaLor.usersManager.complete(listener, null);
            }

            @Override
            public void onFailed(RaveException exception) {
                MidaLor.usersManager.complete(listener, exception);
            }
        });
    }
}
