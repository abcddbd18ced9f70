/*
 * An immutable snapshot of an issue's open or closed state, a call-to-estimate flag and a version
 * number. Its State enum is separate from Session.State even though the constants match.
 */
package com.solletia.pokerng.bm.state;

public class IssueState {

    public enum State {
        OPEN,
        CLOSED
    }

    private final State state;

    private final boolean callToEstimate;

    private final long version;

    public IssueState(State state, boolean callToEstimate, long version) {
        this.state = state;
        this.callToEstimate = callToEstimate;
        this.version = version;
    }

    public State getState() {
        return state;
    }

    public boolean isCallToEstimate() {
        return callToEstimate;
    }

    public long getVersion() {
        return version;
    }
}
