// Stand-in for the sign-in service SDK: a connect plugin is missing or not configured.
package co.midalor.sdk;

public class RavePluginConfigurationException extends RaveException {
    public RavePluginConfigurationException(String pluginKey) {
        super("The " + pluginKey + " plugin is not configured");
    }
}
