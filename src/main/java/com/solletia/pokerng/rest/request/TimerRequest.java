/*
 * JSON body holding a timer's stop time as a Long, which is null when not supplied.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class TimerRequest {
    public Long stopTime;

    public TimerRequest() {
    }

    public TimerRequest(Long stopTime) {
        this.stopTime = stopTime;
    }
}
