/*
 * Mutable Jackson-serializable holder of a session id, issue id, user key and event UUID, filled
 * by the Lombok builder, constructors or setters.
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
public class BoardChanged {
    private int sessionId;
    private long issueId;
    private String userKey;
    private String eventUuid;
}
