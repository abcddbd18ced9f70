/*
 * Sets, reads and deletes the stop time of a session's timer through TimerManager. Changes require
 * edit rights on the session for the current user, while reading requires only visibility.
 */
package com.solletia.pokerng.service;

import com.solletia.pokerng.service.managers.TimerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TimerService {
    private final AgileEstimatesPermissionService estimatesPermissionService;
    private final TimerManager timerManager;

    @Autowired
    public TimerService(AgileEstimatesPermissionService estimatesPermissionService, TimerManager timerManager) {
        this.estimatesPermissionService = estimatesPermissionService;
        this.timerManager = timerManager;
    }

    public void setTimer(int sessionId, Long stopTime) {
        estimatesPermissionService.validateSessionEditableByCurrentUser(sessionId);
        // A null stopTime removes the timer instead of storing one, so setTimer(id, null) acts
        // like deleteTimer(id).
        if (stopTime != null) {
            timerManager.setTimer(sessionId, stopTime);
        } else {
            timerManager.deleteTimer(sessionId);
        }
    }

    public Long getStopTime(int sessionId) {
        estimatesPermissionService.validateSessionVisibleToCurrentUser(sessionId);
        // getOrNull yields null when the session has no timer.
        return timerManager.getTimer(sessionId).getOrNull();
    }

    public void deleteTimer(Integer sessionId) {
        estimatesPermissionService.validateSessionEditableByCurrentUser(sessionId);
        timerManager.deleteTimer(sessionId);
    }
}
