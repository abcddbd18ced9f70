/*
 * Holds one session's id, name and participant strings for the mobile session list. The fields are
 * public and final, with matching getters, and MobileViewResource passes these objects to a Soy
 * template.
 */
package com.solletia.pokerng.rest.mobile;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.Collection;

@JsonAutoDetect
public class MobileSessionResponse {
    public final String sessionId;
    public final String name;
    public final Collection<String> participants;

    public MobileSessionResponse(String sessionId, String name, Collection<String> participants) {
        this.sessionId = sessionId;
        this.name = name;
        this.participants = participants;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getParticipants() {
        return participants;
    }
}
