/*
 * Mutable data holder with a session id, user key and event UUID; Lombok generates accessors,
 * equals, hashCode, toString and a builder.
 */
package com.solletia.pokerng.service.eventbus.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonAutoDetect
public class SessionChanged {
    private int sessionId;
    private String userKey;
    private String eventUuid;
}
