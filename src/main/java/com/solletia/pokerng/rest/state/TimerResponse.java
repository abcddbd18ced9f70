/*
 * Immutable JSON payload holding a timer's stop time and the user name and display name of the
 * user who changed it.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class TimerResponse {
    /**
     * Boxed, so it can be null and then serializes as JSON null.
     */
    public final Long stopTime;
    public final String changingUserName;
    public final String changingUserDisplayName;

    public TimerResponse(Long stopTime, String changingUserName, String changingUserDisplayName) {
        this.stopTime = stopTime;
        this.changingUserName = changingUserName;
        this.changingUserDisplayName = changingUserDisplayName;
    }
}
