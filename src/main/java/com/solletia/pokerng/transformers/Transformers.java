/*
 * Static factory for the conversion functions in this package. Converters that hold no state are
 * single instances created when the class loads. The user lookups are created lazily on first
 * request and then reused by every later caller, whatever user manager it passes. Converters that
 * depend on a user or on avatar inputs are built fresh on each call, and small adapters such as
 * participant to key are lambdas composed from the other factories.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.mobile.MobileSessionResponse;
import com.solletia.pokerng.rest.request.ParticipantRequest;

import java.util.Collection;

public class Transformers {
    private static UserVoteToUserTransformer userVoteToUserTransformer = new UserVoteToUserTransformer();
    private static ApplicationUserToUserResponseTransformer applicationUserToUserResponseTransformer = new ApplicationUserToUserResponseTransformer();
    private static ApplicationUserToUserKeyTransformer applicationUserToUserKeyTransformer = new ApplicationUserToUserKeyTransformer();
    private static ParticipantLastActivityEntryToUserKeyTransformer participantLastActivityEntryToUserKeyTransformer = new ParticipantLastActivityEntryToUserKeyTransformer();
    /**
     * Null until the first call to its factory method; the user name lookup below follows the same
     * pattern.
     */
    private static UserKeyToApplicationUserTransformer userKeyToApplicationUserTransformer;
    private static UserNameToApplicationUserTransformer userNameToApplicationUserTransformer;

    private Transformers() {
    }

    public static UserVoteToUserTransformer userVoteToUser() {
        return userVoteToUserTransformer;
    }

    public static ApplicationUserToUserResponseTransformer applicationUserToUserResponse() {
        return applicationUserToUserResponseTransformer;
    }

    public static ApplicationUserToUserKeyTransformer applicationUserToUserKey() {
        return applicationUserToUserKeyTransformer;
    }

    /**
     * Goes through the shared key transformer, so the participant's user must not be null.
     */
    public static Function<Participant, String> participantToUserKey() {
        return participant -> applicationUserToUserKey().apply(participant.getApplicationUser());
    }

    public static ParticipantLastActivityEntryToUserKeyTransformer participantLastActivityEntryToUserKey() {
        return participantLastActivityEntryToUserKeyTransformer;
    }

    // lazily created once, bound to the first user manager passed in
    public static UserKeyToApplicationUserTransformer userKeyToApplicationUser(UserManager userManager) {
        if (userKeyToApplicationUserTransformer == null) {
            userKeyToApplicationUserTransformer = new UserKeyToApplicationUserTransformer(userManager);
        }
        return userKeyToApplicationUserTransformer;
    }

    /**
     * A key that resolves to no user still yields a Participant, one holding a null user.
     */
    public static Function<String, Participant> userKeyToParticipant(UserManager userManager, boolean observer) {
        return userKey -> new Participant(userKeyToApplicationUser(userManager).apply(userKey), observer);
    }

    /**
     * Once an instance exists, any user manager passed in later is ignored.
     */
    public static UserNameToApplicationUserTransformer userNameToApplicationUser(UserManager userManager) {
        if (userNameToApplicationUserTransformer == null) {
            userNameToApplicationUserTransformer = new UserNameToApplicationUserTransformer(userManager);
        }
        return userNameToApplicationUserTransformer;
    }

    /**
     * The request's ref goes to whichever lookup is supplied, so it is read as a key with
     * userKeyToApplicationUser or as a name with userNameToApplicationUser.
     */
    public static Function<ParticipantRequest, Participant> toParticipant(Function<String, ApplicationUser> applicationUserFunction) {
        return p -> new Participant(applicationUserFunction.apply(p.ref), p.isObserver);
    }

    /**
     * Bare converter: every participant comes out offline with no avatar URL.
     */
    public static ParticipantToParticipantResponseTransformer toParticipantResponse() {
        return new ParticipantToParticipantResponseTransformer();
    }

    public static ParticipantToParticipantResponseTransformer toParticipantResponse(AvatarService avatarService,
                                                                                    ApplicationUser loggedInUser,
                                                                                    Collection<String> activeUserKeys) {
        return new ParticipantToParticipantResponseTransformer(avatarService, loggedInUser, activeUserKeys);
    }

    public static SessionToSessionResponseTransformer sessionToSessionResponse(ApplicationUser user) {
        return new SessionToSessionResponseTransformer(user);
    }

    public static Function<Session, MobileSessionResponse> sessionToMobileSessionResponse() {
        return input -> {
            // Collections2.transform gives a live view over the participants, so the keys follow
            // the session's participants at the time they are read; the session id is sent as a
            // string.
            Collection<String> userKeys = Collections2.transform(input.getParticipants(), participantToUserKey());
            return new MobileSessionResponse(String.valueOf(input.getSessionId()), input.getName(), userKeys);
        };
    }
}
