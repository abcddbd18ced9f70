/*
 * Adds the URL flag until the once-per-Jira event service records the "new-instance-counter" event
 * as sent.
 */
package com.solletia.pokerng.conditions.urlreading;

import com.solletia.pokerng.service.EventSentOncePerJiraService;

public class NewInstanceCounterCondition extends SimpleUrlReadingCondition {

    private final EventSentOncePerJiraService eventSentOncePerJiraService;

    /**
     * Is true only while no record exists for that event name.
     */
    @Override
    protected boolean isConditionTrue() {
        return !eventSentOncePerJiraService.hasAlreadySentEvent("new-instance-counter");
    }

    @Override
    protected String queryKey() {
        return "csp_" + this.getClass().getSimpleName();
    }


    public NewInstanceCounterCondition(EventSentOncePerJiraService eventSentOncePerJiraService) {
        this.eventSentOncePerJiraService = eventSentOncePerJiraService;
    }

}
