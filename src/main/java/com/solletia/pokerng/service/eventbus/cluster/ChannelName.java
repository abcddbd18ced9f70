/*
 * Builds a cluster channel name of at most 20 characters by adding a four-character prefix and
 * keeping only the first 16 characters of the candidate, so SessionConfigurationChanged becomes
 * agl:SessionConfigura while SessionChanged stays whole as agl:SessionChanged.
 */
package com.solletia.pokerng.service.eventbus.cluster;

import lombok.Data;

/**
 * Cluster message channel name cannot be longer than 20 characters
 */
@Data
final class ChannelName {

    private static final String CHANNEL_PREFIX = "agl:";

    private static final int MAX_ALLOWED_LENGTH_WITHOUT_PREFIX = 20 - CHANNEL_PREFIX.length();

    private final String validName;

    public ChannelName(String nameCandidate) {
        validName = limitToMaxClusterMessageChannelNameLength(nameCandidate);
    }

    private String limitToMaxClusterMessageChannelNameLength(String nameCandidate) {
        return CHANNEL_PREFIX + nameCandidate.substring(0, Math.min(nameCandidate.length(), MAX_ALLOWED_LENGTH_WITHOUT_PREFIX));
    }
}
