/*
 * Mutable Jackson-serializable holder of a session id, user key and event UUID.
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
@JsonAutoDetect
@Builder
public class ParticipantDisconnected {
    /**
     * As a primitive, a sessionId absent from the JSON stays 0, never null.
     */
    private int sessionId;
    private String userKey;
    private String eventUuid;
}
