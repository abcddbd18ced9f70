/*
 * Stores a Long timer value against a session id held as a plain Long column, not as an entity
 * link like the other session-owned tables.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("TimerEntity")
public interface TimerEntity extends Entity {
    static final String ID = "ID";
    static final String TIMER = "TIMER";
    static final String SESSION_ID = "SESSION_ID";

    public Long getTimer();

    public void setTimer(Long timer);

    public Long getSessionId();

    public void setSessionId(Long sessionId);
}
