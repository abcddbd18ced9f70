/*
 * Reduces a map entry pairing a participant's user key with a last-activity time to just the key,
 * dropping the time.
 */
package com.solletia.pokerng.transformers;

import com.google.common.base.Function;

import java.util.Map;

import org.joda.time.DateTime;

public class ParticipantLastActivityEntryToUserKeyTransformer
        implements Function<Map.Entry<String, DateTime>, String> {
    @Override
    public String apply(Map.Entry<String, DateTime> participantLastActivity) {
        return participantLastActivity.getKey();
    }
}
