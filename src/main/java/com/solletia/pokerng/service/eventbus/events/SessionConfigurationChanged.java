/*
 * Mutable Jackson-serializable holder of a session id, user key, event UUID and integer timers.
 */
package com.solletia.pokerng.service.eventbus.events;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonAutoDetect
public class SessionConfigurationChanged {
    private int sessionId;
    private String userKey;
    private String eventUuid;
    /**
     * Null when absent from the JSON; elements are boxed, so they may themselves be null.
     */
    private List<Integer> timers;
}
