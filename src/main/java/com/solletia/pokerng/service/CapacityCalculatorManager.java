/*
 * Stores per-team, per-sprint capacity and projected velocity in Active Objects, and keeps the
 * current user's onboarding state in the user property store. setCapacityInfo updates the team's
 * existing row for a sprint or creates one, and getCapacityInfo returns all of a team's rows keyed
 * by sprint id. Edit rights are delegated to the team's session.
 */
package com.solletia.pokerng.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.collect.Maps;
import com.solletia.pokerng.ao.entity.CalculatorCapacityEntity;
import com.solletia.pokerng.bm.session.Session;
import com.solletia.pokerng.rest.CapacityCalculatorResource.SessionCapacityInfoResponse;
import com.solletia.pokerng.service.managers.SessionManager;

import java.util.Map;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CapacityCalculatorManager {
    private static final Logger log = LoggerFactory.getLogger(CapacityCalculatorManager.class);
    /**
     * Key under which the onboarding enum is saved in the current user's properties.
     */
    private static final String ON_BOARDING_STATE_PROPERTY = "onBoardingState";

    private final ActiveObjects ao;
    private final SessionManager sessionManager;
    private final JiraAuthenticationContext context;
    private final PropertyStore propertyStore;

    /**
     * A stored HAS_SEEN_INTRODUCTION is read back as NEW_USER.
     * Use {@link #getCurrentUserOnBoardingState()} to retrieve user's onboarding state taking that into account.
     */
    public enum UserOnBoardingState {
        NEW_USER, HAS_SEEN_INTRODUCTION, HAS_PASSED_INTRODUCTION
    }

    @Autowired
    public CapacityCalculatorManager(ActiveObjects ao, SessionManager sessionManager, JiraAuthenticationContext context, PropertyStore propertyStore) {
        this.ao = ao;
        this.sessionManager = sessionManager;
        this.context = context;
        this.propertyStore = propertyStore;
    }

    /**
     * Anonymous users and users with no stored value are NEW_USER. A stored HAS_SEEN_INTRODUCTION
     * is also returned as NEW_USER, so only HAS_PASSED_INTRODUCTION moves a user past the first
     * state.
     */
    public UserOnBoardingState getCurrentUserOnBoardingState() {
        if (context.getUser() == null) {
            return UserOnBoardingState.NEW_USER;
        }
        final UserOnBoardingState storedState = propertyStore.getEnumForCurrentUser(ON_BOARDING_STATE_PROPERTY, UserOnBoardingState.NEW_USER);
        if (storedState == UserOnBoardingState.HAS_SEEN_INTRODUCTION) {
            return UserOnBoardingState.NEW_USER;
        }
        return storedState;
    }

    public void setCurrentUserOnBoardingState(final UserOnBoardingState userOnBoardingState) {
        // Does nothing for an anonymous user, matching the NEW_USER answer the getter gives in
        // that case.
        if (context.getUser() != null) {
            propertyStore.setEnumForCurrentUser(ON_BOARDING_STATE_PROPERTY, userOnBoardingState);
        }
    }

    /**
     * Anyone who can control the team's session may edit its capacity.
     */
    public boolean canEditCapacity(@Nonnull final ApplicationUser user, final int teamId) {
        final Session session = sessionManager.getSession(teamId);
        return session.canControl(user);
    }

    /**
     * On update, a null capacity or velocity leaves the stored value as it is. On create, both are
     * written as given, so nulls are stored.
     */
    public void setCapacityInfo(int teamId, SessionCapacityInfoResponse sessionInfo) {

        // update the existing row if there is one
        CalculatorCapacityEntity capacity = findCapacity(teamId, sessionInfo.sprintId);
        if (capacity != null) {
            if (sessionInfo.sprintCapacity != null) {
                capacity.setCapacity(sessionInfo.sprintCapacity);
            }
            if (sessionInfo.projectedVelocity != null) {
                capacity.setProjectedVelocity(sessionInfo.projectedVelocity);
            }
            capacity.save();
        } else {
            //create new row
            ao.create(CalculatorCapacityEntity.class, new DBParam("TEAM_ID", teamId), new DBParam("SPRINT_ID", sessionInfo.sprintId), new DBParam("CAPACITY", sessionInfo.sprintCapacity), new DBParam("PROJECTED_VELOCITY", sessionInfo.projectedVelocity));
        }
    }

    /**
     * Keyed by sprint id. If a team has two rows for the same sprint, the one found later replaces
     * the earlier one in the map.
     */
    public Map<Integer, SessionCapacityInfoResponse> getCapacityInfo(Integer teamId) {
        final Map<Integer, SessionCapacityInfoResponse> sprintCapacities = Maps.newHashMap();
        final CalculatorCapacityEntity[] capacity = findCapacitiesForTeam(teamId);
        for (CalculatorCapacityEntity calculatorCapacityEntity : capacity) {
            final SessionCapacityInfoResponse response = new SessionCapacityInfoResponse(calculatorCapacityEntity.getSprintId(),
                    calculatorCapacityEntity.getCapacity(),
                    calculatorCapacityEntity.getProjectedVelocity());
            sprintCapacities.put(calculatorCapacityEntity.getSprintId(), response);
        }
        return sprintCapacities;
    }

    private CalculatorCapacityEntity[] findCapacitiesForTeam(int teamId) {
        final Query where = Query.select().where("TEAM_ID = ?", teamId);
        return ao.find(CalculatorCapacityEntity.class, where);
    }

    /**
     * Resolves duplicate rows by logging an error and taking the first one found, so
     * setCapacityInfo updates only that row. No row gives null, which makes setCapacityInfo insert
     * one.
     */
    private CalculatorCapacityEntity findCapacity(int teamId, int sprintId) {
        final Query where = Query.select().where("TEAM_ID = ? AND SPRINT_ID = ?", teamId, sprintId);

        final CalculatorCapacityEntity[] calculatorCapacityEntities = ao.find(CalculatorCapacityEntity.class, where);

        if(calculatorCapacityEntities.length > 1) {
            log.error("There are multiple capacity entried with the same teamId and sprintId, taking first...");
            return calculatorCapacityEntities[0];
        } else if(calculatorCapacityEntities.length == 1) {
            return calculatorCapacityEntities[0];
        } else {
            return null;
        }
    }
}
