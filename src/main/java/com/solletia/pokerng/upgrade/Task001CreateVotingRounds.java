/*
 * Upgrade task for this plugin that walks every stored session entity and asks the round manager
 * to create one round entity for each, so each existing session gets a round. It reports no
 * messages back.
 */
package com.solletia.pokerng.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.service.managers.SessionRoundManager;
import com.solletia.pokerng.util.Constants;

import java.util.Collection;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class Task001CreateVotingRounds implements PluginUpgradeTask {
    final SessionRoundManager sessionRoundManager;

    private final ActiveObjects ao;

    public Task001CreateVotingRounds(ActiveObjects ao, SessionRoundManager sessionRoundManager) {
        this.ao = ao;
        this.sessionRoundManager = sessionRoundManager;
    }

    @Override
    public int getBuildNumber() {
        //buildnumber is used for sequential execution of all upgrade tasks
        return 1;
    }

    @Override
    public String getShortDescription() {
        return "Creates one estimation round database entry for each poker session";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        // ao.find with no query loads all session entities at once. Only each entity's ID is
        // passed to the manager, which builds the round itself.
        for (SessionEntity sessionEntity : ao.find(SessionEntity.class)) {
            sessionRoundManager.createSessionRoundEntity(sessionEntity.getID());
        }

        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return Constants.PLUGIN_KEY;
    }
}
