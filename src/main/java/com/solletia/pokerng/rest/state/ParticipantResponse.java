/*
 * Participant view of a session's state, built through Lombok's builder; Jackson writes the public
 * fields by name, in declaration order.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Builder;

@JsonAutoDetect
@Builder
public class ParticipantResponse {
    public final String userKey;
    public final String userName;
    public final String displayName;
    public final boolean isObserver;
    public final boolean online;
    public final String avatarUrl;
}
