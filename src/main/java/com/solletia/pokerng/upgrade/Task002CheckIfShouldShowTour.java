/*
 * Upgrade task that decides once whether the product tour should be offered. It counts the
 * existing sessions through the session manager and writes the answer as a string into global
 * plugin settings under a fixed key.
 */
package com.solletia.pokerng.upgrade;

import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.common.collect.Lists;
import com.solletia.pokerng.service.managers.SessionManager;
import com.solletia.pokerng.util.Constants;

import java.util.Collection;
import org.springframework.stereotype.Component;

@Component
public class Task002CheckIfShouldShowTour implements PluginUpgradeTask {
    final SessionManager sessionManager;
    final PluginSettings pluginSettings;

    public Task002CheckIfShouldShowTour(PluginSettingsFactory pluginSettingsFactory, SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        // Global settings, not per-project ones, are obtained once at construction and reused by
        // doUpgrade.
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    @Override
    public int getBuildNumber() {
        //buildnumber is used for sequential execution of all upgrade tasks
        return 2;
    }

    @Override
    public String getShortDescription() {
        return "Checks if interactive session tour should be shown on this JIRA instance";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // show the tour only when no sessions exist yet
        Boolean shouldShowProductTour = (sessionManager.getSessions().size() == 0);
        // Stored as text. With zero sessions the value is "true"; with, say, three sessions it is
        // "false".
        pluginSettings.put("ap-show-product-tours", shouldShowProductTour.toString());
        return Lists.newArrayList();
    }

    @Override
    public String getPluginKey() {
        return Constants.PLUGIN_KEY;
    }
}
