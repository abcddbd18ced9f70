/*
 * Outcome of recording a participant's activity, as returned by
 * SessionParticipantsLastActivity.updateParticipantActivityTime.
 */
package com.solletia.pokerng.bm;

public enum UpdateActivityResult {
    NO_CHANGE,
    HEARTBEAT,
    ACTIVATED;
}
