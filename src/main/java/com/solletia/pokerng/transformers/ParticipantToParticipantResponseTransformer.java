/*
 * Turns a session participant into its REST response. Key, name, display name and observer flag
 * come from the participant's Jira user, and the online flag comes from whether the key is among
 * the given active keys. A medium-size avatar URL is added only when an avatar service and a
 * logged-in user were supplied. Transformers builds a fresh instance on each request, either bare
 * or with those three inputs.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.rest.state.ParticipantResponse;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

public class ParticipantToParticipantResponseTransformer implements Function<Participant, ParticipantResponse> {

    /**
     * Empty when constructed without a service, which leaves the avatar URL unset on every
     * response.
     */
    private final Optional<AvatarService> mayAvatarService;
    private final Optional<ApplicationUser> mayLoggedInUser;
    private final Collection<String> activeUserKeys;

    /**
     * With no service, no user and no active keys, every participant comes out offline and without
     * an avatar.
     */
    public ParticipantToParticipantResponseTransformer() {
        this(null, null, Collections.emptyList());
    }

    public ParticipantToParticipantResponseTransformer(AvatarService avatarService, ApplicationUser loggedInUser,
                                                       Collection<String> activeUserKeys) {
        this.mayAvatarService = Optional.ofNullable(avatarService);
        this.mayLoggedInUser = Optional.ofNullable(loggedInUser);
        // Must not be null, since contains is called on it for every participant applied.
        this.activeUserKeys = activeUserKeys;
    }

    @Override
    public ParticipantResponse apply(Participant participant) {
        final String userKey = participant.getApplicationUser().getKey();
        final ParticipantResponse.ParticipantResponseBuilder builder =
                ParticipantResponse.builder()
                        .userKey(userKey)
                        .userName(participant.getApplicationUser().getName())
                        .displayName(participant.getApplicationUser().getDisplayName())
                        .isObserver(participant.isObserver())
                        .online(activeUserKeys.contains(userKey));
        // the avatar is only resolved when both the avatar service and the logged-in user are known
        mayAvatarService.ifPresent(avatarService -> {
            mayLoggedInUser.ifPresent(loggedInUser -> {
                // The avatar is looked up as seen by the logged-in user, for the participant's own
                // user.
                builder.avatarUrl(avatarService.getAvatarURL(loggedInUser,
                        participant.getApplicationUser(),
                        Avatar.Size.MEDIUM).toString());
            });
        });
        return builder.build();

    }
}
