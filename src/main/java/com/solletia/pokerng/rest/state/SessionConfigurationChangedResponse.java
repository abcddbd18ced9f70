/*
 * Jackson-serializable event payload reporting a changed session configuration, carrying the
 * session id, the author's user and display names, an event UUID and the list of timer values.
 * Lombok generates its constructors, builder and accessors.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@JsonAutoDetect
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class SessionConfigurationChangedResponse {
    private long sessionId;
    private String authorUserName;
    private String authorDisplayName;
    private String eventUuid;
    private List<Integer> timers;
    /**
     * Because this final field is initialized here, every instance carries the same event name,
     * and Lombok leaves it out of the generated constructors and setters.
     */
    private final String event = "SessionConfigurationChanged";
}
