/*
 * Links a user key to a session as a participant, with a flag marking the user as an observer; the
 * session lists these rows through getParticipantEntities.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("Participant")
public interface ParticipantEntity extends Entity {
	
	public String getUserKey();
	public void setUserKey(String key);
	
	public SessionEntity getSessionEntity();
	public void setSessionEntity(SessionEntity sessionEntity);

	public Boolean isObserver();
	public void setObserver(Boolean observer);
}
