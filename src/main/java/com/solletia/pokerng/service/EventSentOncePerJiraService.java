/*
 * Records in Active Objects which event keys have already been sent for this Jira instance, so
 * each keyed event is sent once. When the feature flag is enabled, every request is allowed,
 * nothing is recorded, and no event counts as sent.
 */
package com.solletia.pokerng.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.config.FeatureManager;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.EventSentOncePerJiraEntity;

import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class EventSentOncePerJiraService {
    private final ActiveObjects ao;
    private final FeatureManager featureManager;

    @Autowired
    public EventSentOncePerJiraService(ActiveObjects ao, FeatureManager featureManager) {
        this.ao = ao;
        this.featureManager = featureManager;
    }

    /**
     * Returns true only when this call inserted the key. Returns false if the key already exists
     * or any step throws, so the caller sends at most when the insert succeeded.
     */
    public boolean createRequestToSendEvent(String eventKey) {

        if (isDarkFeatureToAlwaysSendOneTimeEventsEnabled()) {
            return true;
        }

        try {
            // Looks up the row by its primary key, which is the event key itself.
            EventSentOncePerJiraEntity eventEntity = ao.get(EventSentOncePerJiraEntity.class, eventKey);
            if (eventEntity != null) {
                return false;
            }

            eventEntity = ao.create(EventSentOncePerJiraEntity.class, new DBParam("KEY", eventKey));
            eventEntity.save();

            return true;
        } catch (Exception err) {
            // This also covers a failure in create or save, so a key that could not be recorded is
            // not sent.
            return false; // on any failure the event is not sent
        }
    }

    public List<String> getAlreadySentEvents() {

        if (isDarkFeatureToAlwaysSendOneTimeEventsEnabled()) {
            return Lists.newArrayList();
        }

        final List<EventSentOncePerJiraEntity> entities = Lists.newArrayList(ao.find(EventSentOncePerJiraEntity.class));
        // Guava's transform returns a view over the entity list, so getKey runs each time an
        // element is read.
        return Lists.transform(entities, new Function<EventSentOncePerJiraEntity, String>() {
            @Override
            public String apply(EventSentOncePerJiraEntity o) {
                return o.getKey();
            }
        });
    }

    public boolean hasAlreadySentEvent(String key){

        // Under the flag, the answer is always false, consistent with createRequestToSendEvent
        // always returning true.
        if (isDarkFeatureToAlwaysSendOneTimeEventsEnabled()) {
            return false;
        }

        final EventSentOncePerJiraEntity[] events = ao.find(EventSentOncePerJiraEntity.class, Query.select().where("KEY = ?", key));
        return events.length > 0;
    }

    /**
     * Flag name checked on every call, so switching it takes effect without a restart.
     */
    private boolean isDarkFeatureToAlwaysSendOneTimeEventsEnabled() {
        return featureManager.isEnabled("com.solletia.poker.alwaysSendOneTimeEvents");
    }
}
