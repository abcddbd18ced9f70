/*
 * Supplies the front end with the app's version, the current user's triangulation side-panel
 * flags, and whether info logging is enabled. The shared base turns this data into JSON. The
 * version lookup runs once and is cached for the life of the instance, while the user flags are
 * read on every call.
 */
package com.solletia.pokerng.data;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.service.PropertyStore;

import io.atlassian.util.concurrent.LazyReference;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgilePokerDataProvider extends SafeDataProvider {
    private static final Logger log = LoggerFactory.getLogger(AgilePokerDataProvider.class);
    private final PluginAccessor pluginAccessor;
    private final PropertyStore propertyStore;

    /**
     * Defaults apply when the user has no stored value: the side panel counts as enabled and
     * onboarding counts as not done.
     */
    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {

        return ImmutableMap.of("pluginVersion", pluginVersion.get(),
                "triangulationSidePanelState", ImmutableMap.of("isTriangulationSidePanelEnabled", propertyStore.getBooleanForCurrentUser("isTriangulationSidePanelEnabled", true),
                        "isTriangulationOnBoardingDone", propertyStore.getBooleanForCurrentUser("isTriangulationOnBoardingDone", false)),
                "isInfoLoggingEnabled", log.isInfoEnabled());
    }

    /**
     * Looks up the version on the first get and reuses the result afterwards. This includes
     * "unknown" when no plugin with this key is installed. The lookup runs after construction, so
     * pluginAccessor is already set.
     */
    private LazyReference<String> pluginVersion = new LazyReference<String>() {
        @Override
        protected String create() throws Exception {
            Plugin plugin = pluginAccessor.getPlugin("com.solletia.jira.plugins.jiraplanningpoker");
            return plugin == null ? "unknown" : plugin.getPluginInformation().getVersion();
        }
    };

    public AgilePokerDataProvider(PluginAccessor pluginAccessor, PropertyStore propertyStore) {
        this.pluginAccessor = pluginAccessor;
        this.propertyStore = propertyStore;
    }
}
