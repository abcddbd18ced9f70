/*
 * JSON body read by VotingStateResource, saying whether voting is open and whether estimation is
 * called for. Each flag is false if omitted.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class VotingStateRequest {
    public boolean votingOpened;
    public boolean callToEstimate;

    public boolean isVotingOpened() {
        return votingOpened;
    }

    public boolean isCallToEstimate() {
        return callToEstimate;
    }
}
