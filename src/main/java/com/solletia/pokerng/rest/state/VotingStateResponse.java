/*
 * Immutable JSON payload holding two flags: whether voting is open and whether a call to estimate
 * is active.
 */
package com.solletia.pokerng.rest.state;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class VotingStateResponse {
    public final boolean votingOpened;
    public final boolean callToEstimate;

    public VotingStateResponse(boolean votingOpened, boolean callToEstimate, long version) {
        this.votingOpened = votingOpened;
        this.callToEstimate = callToEstimate;
    }
}
