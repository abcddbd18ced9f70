/*
 * A mutable in-memory model of a planning session. It holds its settings, a participant map keyed
 * by Jira user, and two places to record scrum masters: a single Option and a set. isVisibleTo
 * builds on isEditableBy and isParticipant. Both isEditableBy and canControl read the single scrum
 * master and the set together, and both treat a session with neither set as open to more users.
 * Setters for collections replace the whole collection rather than merging into it.
 */
package com.solletia.pokerng.bm.session;

import com.atlassian.fugue.Option;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Session {

    private static final Logger log = LoggerFactory.getLogger(Session.class);


    public static final String DEFAULT_RESULT_SUGGESTION = "consensus";
    private final int sessionId;
    /**
     * Stays 0 until setBoardId is called.
     */
    private long boardId = 0;
    private Option<ApplicationUser> scrumMaster = Option.none();
    private String name;
    private Mode mode = Mode.PUBLIC;
    private boolean allowCustomValues;
    private String resultSuggestion;
    private boolean displayAverage;
    private Map<ApplicationUser, Participant> participants = Maps.newConcurrentMap();
    private Set<ApplicationUser> scrumMasters = Sets.newSetFromMap(Maps.newConcurrentMap());
    private State state = State.OPEN;
    /**
     * Starts as null rather than Option.none(), so the getter returns null until the setter is
     * called.
     */
    private Option<String> estimationFieldId;
    /**
     * Starts as null; the getter returns whatever list was last set, without copying it.
     */
    private List<Integer> timers;


    public enum Mode {
        PUBLIC,
        PRIVATE,
        ASYNCHRONOUS
    }

    public enum State {
        OPEN,
        CLOSED
    }

    public Session(int sessionId, String name) {
        this.sessionId = sessionId;
        this.name = name;
    }

    public int getSessionId() {
        return sessionId;
    }

    public long getBoardId() {
        return boardId;
    }

    public void setBoardId(long boardId) {
        this.boardId = boardId;
    }

    public Option<ApplicationUser> getScrumMaster() {
        return scrumMaster;
    }

    public void setScrumMaster(Option<ApplicationUser> scrumMaster) {
        this.scrumMaster = scrumMaster;
    }

    /**
     * Returns a snapshot copy, so later changes to the set are not reflected in it, and the caller
     * cannot modify the set through it.
     */
    public List<ApplicationUser> getScrumMasters() {
        return ImmutableList.copyOf(scrumMasters);
    }

    /**
     * Builds a new hash set from the list, so duplicate users collapse into one entry.
     */
    public void setScrumMasters(List<? extends ApplicationUser> scrumMasters) { this.scrumMasters = Collections.synchronizedSet(Sets.newHashSet(scrumMasters)); }

    /**
     * Only PUBLIC counts; PRIVATE and ASYNCHRONOUS sessions both return false.
     */
    public boolean isFreeToJoin() {
        return mode.equals(Mode.PUBLIC);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public boolean getAllowCustomValues() {
        return allowCustomValues;
    }

    public void setAllowCustomValues(boolean value) {
        this.allowCustomValues = value;
    }

    public String getResultSuggestion() {
        return resultSuggestion;
    }

    public void setResultSuggestion(String resultSuggestion) {
        this.resultSuggestion = resultSuggestion;
    }

    public boolean getDisplayAverage() {
        return displayAverage;
    }

    public void setDisplayAverage(boolean displayAverage) {
        this.displayAverage = displayAverage;
    }

    /**
     * Returns a live view of the map's values, so later adds and removes show through it.
     */
    public Collection<Participant> getParticipants() {
        return participants.values();
    }

    public boolean addParticipant(ApplicationUser user) {
        return addParticipant(new Participant(user, false));
    }

    public boolean addParticipant(Participant participant) {
        // putIfAbsent is atomic and returns true only for a new user. If the user is already
        // present, the existing Participant and its observer flag are kept; for example, re-adding
        // them as an observer changes nothing.
        return participants.putIfAbsent(participant.getApplicationUser(), participant) == null;
    }

    public void removeParticipant(ApplicationUser user) {
        participants.remove(user);
    }

    public void setParticipants(Collection<Participant> participants) {
        // Maps.uniqueIndex throws on two participants with the same user. The result is copied
        // into a ConcurrentHashMap so that later adds and removes stay concurrent.
        this.participants = new ConcurrentHashMap<>(Maps.uniqueIndex(participants, Participant::getApplicationUser));
    }

    public void setState(State state) {
        this.state = state;
    }

    public State getState() {
        return state;
    }

    public List<Integer> getTimers() {
        return timers;
    }

    public void setTimers(List<Integer> timers) {
        this.timers = timers;
    }

    public Option<String> getEstimationFieldId() {
        return estimationFieldId;
    }

    public void setEstimationFieldId(Option<String> estimationFieldId) {
        this.estimationFieldId = estimationFieldId;
    }

    /**
     * Because PUBLIC mode makes isEditableBy true, a public session is visible to every user.
     */
    public boolean isVisibleTo(ApplicationUser user) {
        return isEditableBy(user) || isParticipant(user);
    }

    public boolean isEditableBy(ApplicationUser user) {
        // Public sessions are editable by anyone; otherwise scrum masters can edit, or every participant when no scrum master is set
        final boolean amIParticipantWithoutScrumMaster = scrumMaster.isEmpty() && scrumMasters.isEmpty() && isParticipant(user);
        final boolean amIScrumMaster = (scrumMaster.isDefined() && user.equals(scrumMaster.get())) || scrumMasters.contains(user);

        if (log.isDebugEnabled()) {
            log.debug("isEditableBy(sessionId: " + sessionId + "): " + user);
            log.debug("scrumMaster: " + scrumMaster.toString());
            log.debug("participants: " + participants.toString());
            log.debug("mode: " + mode);
            log.debug("state: " + state.name());
            log.debug("amIParticipantWithoutScrumMaster: " + amIParticipantWithoutScrumMaster);
            log.debug("amIScrumMaster: " + amIScrumMaster);
        }

        // For example, in a PRIVATE session with no scrum master set, a participant gets true and
        // a non-participant gets false. Once any scrum master is set, only the scrum masters get
        // true.
        return (mode == Mode.PUBLIC) || amIParticipantWithoutScrumMaster || amIScrumMaster;
    }

    public boolean canControl(@Nonnull ApplicationUser user) {
        // Only the session's scrum masters (the legacy single one or the list) may control it. Any
        // user can control the session when none is set.
        return (scrumMaster.isEmpty() && scrumMasters.isEmpty()) || user.equals(scrumMaster.getOrNull()) || scrumMasters.contains(user);
    }

    public boolean isParticipant(ApplicationUser user) {
        return participants.containsKey(user);
    }

    public boolean isObserver(ApplicationUser user) {
        // A user who is not a participant is reported as not an observer.
        return participants.containsKey(user) && participants.get(user).isObserver();
    }
}
