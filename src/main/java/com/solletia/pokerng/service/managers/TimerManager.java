/*
 * Stores one timer value per session in TimerEntity rows keyed by SESSION_ID. Lookups are ordered
 * by ID, so when a session has several rows the lowest ID is the one read and updated. setTimer
 * updates that row or creates one, and deleteTimer removes every row of the session.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.fugue.Option;
import com.solletia.pokerng.ao.entity.TimerEntity;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TimerManager {

  private static final String WHERE_SESSION_ID = "SESSION_ID = ? ";
  private final ActiveObjects ao;

  @Autowired
  public TimerManager(ActiveObjects ao) {
    this.ao = ao;
  }

  public Option<Long> getTimer(Integer sessionId) {
    TimerEntity[] timers = findTimer(sessionId);
    if (timerExists(timers)) {
      TimerEntity timer = timers[0];
      // Option.option turns a null column value into none.
      return Option.option(timer.getTimer());
    }
    return Option.none();
  }

  public void setTimer(Integer sessionId, Long time) {
    TimerEntity[] timers = findTimer(sessionId);
    if (timerExists(timers)) {
      TimerEntity timer = timers[0];
      timer.setTimer(time);
      timer.save();
      ao.flush(timer);
    }
    else {
      // The session ID is stored as a long in SESSION_ID.
      ao.create(TimerEntity.class,
        new DBParam("TIMER", time),
        new DBParam("SESSION_ID", sessionId.longValue()));
    }
  }

  public void deleteTimer(Integer sessionId) {
    TimerEntity[] timers = findTimer(sessionId);
    // Deletes every row found for the session, not just the first.
    ao.delete(timers);
  }

  private boolean timerExists(TimerEntity[] timers) {
    return timers.length > 0;
  }

  private TimerEntity[] findTimer(Integer sessionId) {
    return ao.find(TimerEntity.class, Query.select().where(WHERE_SESSION_ID, sessionId).order("ID"));
  }
}
