/*
 * Rebuilds a Session domain object from its stored entity. Null columns get defaults, and stored
 * user keys are resolved to Jira users through the user manager. Participants and scrum masters
 * whose keys no longer resolve are logged at debug level and left out, so the session still loads.
 * The open or closed state comes from the last round fetched from the round manager for
 * asynchronous sessions, and from the session's own closed flag otherwise.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.solletia.pokerng.ao.entity.ParticipantEntity;
import com.solletia.pokerng.ao.entity.ScrumMasterEntity;
import com.solletia.pokerng.ao.entity.SessionEntity;
import com.solletia.pokerng.ao.entity.SessionRoundEntity;
import com.solletia.pokerng.bm.session.Participant;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.service.managers.SessionRoundManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionEntityToSessionTransformer implements Function<SessionEntity, Session> {
    /**
     * Used when the stored timer list is null or empty or yields no numbers, giving two timers, 10
     * and 60.
     */
    private static final List<Integer> DEFAULT_TIMERS = ImmutableList.of(10,60);
    public static final Logger log = LoggerFactory.getLogger(SessionEntityToSessionTransformer.class);

    private final UserManager userManager;
    private final SessionRoundManager sessionRoundManager;

    public SessionEntityToSessionTransformer(UserManager userManager, SessionRoundManager sessionRoundManager) {
        this.userManager = userManager;
        this.sessionRoundManager = sessionRoundManager;
    }

    @Override
    public Session apply(SessionEntity sessionEntity) {
        final Session session = new Session(sessionEntity.getID(), sessionEntity.getName());
        // Any of these columns may be null; the defaults are board 0, public mode, custom values
        // allowed, the session's default result suggestion and no average.
        session.setBoardId(ObjectUtils.defaultIfNull(sessionEntity.getBoardId(), 0L));
        // A non-null mode string must match a Session.Mode constant name exactly, otherwise
        // valueOf throws IllegalArgumentException.
        session.setMode(Session.Mode.valueOf(ObjectUtils.defaultIfNull(sessionEntity.getMode(), Session.Mode.PUBLIC.toString())));
        session.setAllowCustomValues(ObjectUtils.defaultIfNull(sessionEntity.getAllowCustomValues(), true));
        session.setResultSuggestion(ObjectUtils.defaultIfNull(sessionEntity.getResultSuggestion(), Session.DEFAULT_RESULT_SUGGESTION));
        session.setDisplayAverage(ObjectUtils.defaultIfNull(sessionEntity.getDisplayAverage(), false));
        // The single scrum master key; a key that resolves to no user gives an empty option rather
        // than null.
        session.setScrumMaster(Option.option(userManager.getUserByKey(sessionEntity.getScrumMasterUserKey())));
        session.setEstimationFieldId(Option.option(sessionEntity.getEstimationFieldId()));
        session.setTimers(handleTimers(sessionEntity));

        for (ParticipantEntity participantEntity : sessionEntity.getParticipantEntities()) {
            final String participantUserKey = participantEntity.getUserKey();
            // Uses the shared key lookup from Transformers, which stays bound to the first user
            // manager it was ever given, not necessarily this one.
            final ApplicationUser user = Transformers.userKeyToApplicationUser(userManager).apply(participantUserKey);
            if (user == null) {
                log.debug("Couldn't find user with userKey {} for session {}", participantUserKey, session.getName());
            } else {
                // The participant is an observer only when the stored flag is Boolean.TRUE; a null
                // flag counts as a voter.
                session.addParticipant(new Participant(user, Boolean.TRUE.equals(participantEntity.isObserver())));
            }
        }

        // Scrum masters are resolved the same way as participants, and the list is set even when
        // it ends up empty.
        List<ApplicationUser> scrumMastersToSet = Lists.newArrayList();
        for (ScrumMasterEntity scrumMasterEntity : sessionEntity.getScrumMasterEntities()) {
            final String scrumMasterUserKey = scrumMasterEntity.getUserKey();
            final ApplicationUser scrumMaster = Transformers.userKeyToApplicationUser(userManager).apply(scrumMasterUserKey);
            if (scrumMaster == null) {
                log.debug("Couldn't find scrumMaster with userKey {} for session {}", scrumMasterUserKey, session.getName());
            } else {
                scrumMastersToSet.add(scrumMaster);
            }
        }
        session.setScrumMasters(scrumMastersToSet);

        // Fetched in every mode, although only asynchronous sessions use it below; an end date on
        // the round marks it closed.
        SessionRoundEntity lastRound = sessionRoundManager.getLastSessionRoundEntityOrCreateOne(sessionEntity.getID());
        boolean isLastRoundClosed = lastRound.getEndDate() != null;

        // asynchronous sessions take their state from the last round, others from the session itself
        if (session.getMode() == Session.Mode.ASYNCHRONOUS) {
            session.setState(isLastRoundClosed ? Session.State.CLOSED : Session.State.OPEN);
        } else {
            session.setState(sessionEntity.isClosed() ? Session.State.CLOSED : Session.State.OPEN);
        }

        return session;
    }

    private List<Integer> handleTimers(SessionEntity sessionEntity) {
        List<Integer> timers = new ArrayList<>();
        // Comma separated, so "30,120" gives [30, 120]; spaces are not trimmed, so "30, 120" makes
        // parseInt throw NumberFormatException.
        List<String> timerStrings = Strings.isNullOrEmpty(sessionEntity.getTimers()) ? Lists.newArrayList() : Lists.newArrayList(sessionEntity.getTimers().split(","));

        for (String timerString : timerStrings) {
            timers.add(Integer.parseInt(timerString));
        }

        // Nothing parsed, for example from ",", so a mutable copy of the defaults is returned,
        // never the immutable default list itself.
        if (timers.size() == 0) {
            timers.addAll(DEFAULT_TIMERS);
        }
        return timers;
    }
}
