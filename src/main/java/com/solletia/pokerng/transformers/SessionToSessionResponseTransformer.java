/*
 * Converts a domain Session into the REST response seen by one user. It copies the session's
 * settings, maps participants and scrum masters through the shared Transformers functions, and
 * asks the session whether that user may edit it.
 */
package com.solletia.pokerng.transformers;

import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.state.SessionResponse;

public class SessionToSessionResponseTransformer implements Function<Session, SessionResponse> {

    ApplicationUser user;

    public SessionToSessionResponseTransformer(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public SessionResponse apply(Session session) {
        return SessionResponse.builder()
                .sessionId(session.getSessionId())
                .boardId(session.getBoardId())
                .name(session.getName())
                .mode(session.getMode().toString())
                .allowCustomValues(session.getAllowCustomValues())
                .resultSuggestion(session.getResultSuggestion())
                .displayAverage(session.getDisplayAverage())
                .participants(Lists.transform(Lists.newArrayList(session.getParticipants()), Transformers.toParticipantResponse()))
                .scrumMasters(Lists.transform(session.getScrumMasters(), Transformers.applicationUserToUserResponse()))
                .isEditable(session.isEditableBy(user))
                .state(session.getState().name())
                .scrumMaster(session.getScrumMaster().map(Transformers.applicationUserToUserResponse()).getOrNull())
                .estimationFieldId(session.getEstimationFieldId().getOrNull())
                .timers(session.getTimers())
                .build();
    }
}
