/*
 * Upgrade task that moves each session's single scrum master into the list form. For every stored
 * session entity it loads the full Session through the session manager. For non-asynchronous
 * sessions with a scrum master set, it copies that value into the list, clears the single field
 * and saves. Sessions that are asynchronous or have no scrum master are never saved.
 */
package com.solletia.pokerng.upgrade;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.atlassian.sal.api.message.Message;
import com.atlassian.sal.api.upgrade.PluginUpgradeTask;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.managers.SessionManager;
import com.solletia.pokerng.util.Constants;

import java.util.Collection;
import java.util.Collections;
import org.springframework.stereotype.Component;

@Component
public class Task004ScrumMasters implements PluginUpgradeTask {

    private final SessionManager sessionManager;
    private final ActiveObjects activeObjects;

    public Task004ScrumMasters(ActiveObjects activeObjects, SessionManager sessionManager) {
        this.sessionManager = sessionManager;
        this.activeObjects = activeObjects;
    }

    @Override
    public int getBuildNumber() {
        return 4;
    }

    @Override
    public String getShortDescription() {
        return "Migrates to single Scrum Master to list of Scrum Masters";
    }

    @Override
    public Collection<Message> doUpgrade() throws Exception {
        for (final SessionEntity sessionEntity : activeObjects.find(SessionEntity.class)) {
            Session session = sessionManager.getSession(sessionEntity.getID());
            // Asynchronous sessions are skipped entirely, even when their single scrum master is
            // set.
            if (!(Session.Mode.ASYNCHRONOUS == session.getMode())) {
                if (session.getScrumMaster().isDefined()) {
                    session.setScrumMasters(Lists.newArrayList(session.getScrumMaster()));
                    // Clearing the old field after copying leaves only the list populated, so a
                    // second run finds nothing defined and saves nothing.
                    session.setScrumMaster(Option.none());
                    sessionManager.saveSession(session);
                }
            }
        }
        return Collections.emptySet();
    }

    @Override
    public String getPluginKey() {
        return Constants.PLUGIN_KEY;
    }
}
