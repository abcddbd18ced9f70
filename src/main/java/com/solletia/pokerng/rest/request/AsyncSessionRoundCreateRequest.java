/*
 * JSON body for adding a round to an asynchronous session. It has participants, scrum masters,
 * issue ids and invitation options, but no name.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class AsyncSessionRoundCreateRequest {
    public List<String> participantsUserKeys;
    public List<String> scrumMastersUserKeys;
    public List<Long> issueIds;
    public Boolean sendInvitations;
    public String invitationMessage;
}
