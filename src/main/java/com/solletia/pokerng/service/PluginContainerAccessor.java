/*
 * Looks up Spring beans inside other plugins' containers by plugin key, returning empty when that
 * plugin is not enabled.
 */
package com.solletia.pokerng.service;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.module.ContainerManagedPlugin;

import java.util.Optional;

public class PluginContainerAccessor {
    private PluginContainerAccessor() {
        // Throwing also blocks reflective instantiation of this static-only class.
        throw new IllegalStateException("Utility class");
    }

    /**
     * Looks up a bean of the given type in the GreenHopper plugin container.
     */
    public static <T> Optional<T> getGreenHopperBean(Class<T> type) {
        return getPluginBean("com.pyxis.greenhopper.jira", type);
    }

    /**
     * Similar to greenhopper bean method
     */
    public static <T> Optional<T> getAnalyticClientBean(Class<T> type) {
        return getPluginBean("com.atlassian.analytics.analytics-client", type);
    }

    private static <T> Optional<T> getPluginBean(String pluginKey, Class<T> type) {
        // The cast assumes any enabled plugin with this key is container managed.
        ContainerManagedPlugin plugin = (ContainerManagedPlugin) ComponentAccessor.getPluginAccessor().getEnabledPlugin(pluginKey);

        if (plugin == null) {
            return Optional.empty();
        }

        // When several beans match, the first in the returned collection's iteration order is
        // taken; none gives empty.
        return plugin.getContainerAccessor().getBeansOfType(type).stream().findFirst();
    }

}
