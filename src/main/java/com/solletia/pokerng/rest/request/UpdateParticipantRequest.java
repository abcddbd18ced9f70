/*
 * JSON body that only changes whether a participant is an observer.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Data;

@JsonAutoDetect
@Data
public class UpdateParticipantRequest {
    public boolean isObserver;
}
