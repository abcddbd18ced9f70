/*
 * JSON body for creating an asynchronous session. It carries the name, participant and
 * scrum-master user keys, issue ids, invitation options, an estimation field and a result
 * suggestion.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class AsyncSessionCreateRequest {
    public String name;
    public List<String> participantsUserKeys;
    public List<String> scrumMastersUserKeys;
    public List<Long> issueIds;
    public Boolean sendInvitations;
    public String invitationMessage;
    public String estimationFieldId;
    public String resultSuggestion;
}
