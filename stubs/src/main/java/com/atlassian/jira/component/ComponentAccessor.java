// Stand-in for the Jira host API (see README).
package com.atlassian.jira.component;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.plugin.PluginAccessor;
import standin.Host;
public final class ComponentAccessor {
    private ComponentAccessor() {
    }
    public static PluginAccessor getPluginAccessor() {
        return Host.component(PluginAccessor.class);
    }
    public static OfBizDelegator getOfBizDelegator() {
        return Host.component(OfBizDelegator.class);
    }
    public static ApplicationProperties getApplicationProperties() {
        return Host.component(ApplicationProperties.class);
    }
    /**
     * Same Host lookup as getComponent here; Jira resolves OSGi services separately from container
     * components.
     */
    public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
        return Host.component(type);
    }
    public static <T> T getComponent(Class<T> type) {
        return Host.component(type);
    }
}
