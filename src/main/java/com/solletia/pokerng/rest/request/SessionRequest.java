/*
 * JSON body describing a live session: name, mode, scrum masters, participants, estimation
 * options, issue ids, timers and invitations. An isEditable property in incoming JSON is ignored
 * rather than rejected.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.session.Session;

import java.util.List;

@JsonAutoDetect
@JsonIgnoreProperties("isEditable")
public class SessionRequest {
    public String name;
    public String mode;
    public String scrumMaster;
    public List<ParticipantRequest> participants;
    public List<String> scrumMasters;
    public String estimationFieldId;
    public Boolean allowCustomValues;
    public String resultSuggestion;
    public Boolean displayAverage;

    public List<Long> issuesIds;
    public List<Integer> timers;
    public Boolean sendInvitations;

    public SessionRequest() {
    }

    /**
     * Builds a minimal request in PUBLIC mode. Every list starts empty rather than null, while
     * scrumMaster, estimationFieldId, resultSuggestion and the Boolean flags stay null.
     */
    public SessionRequest(String name) {
        this.name = name;
        this.mode = Session.Mode.PUBLIC.name();
        this.participants = Lists.newArrayList();
        this.scrumMasters = Lists.newArrayList();
        this.issuesIds = Lists.newArrayList();
        this.timers = Lists.newArrayList();
    }
}
