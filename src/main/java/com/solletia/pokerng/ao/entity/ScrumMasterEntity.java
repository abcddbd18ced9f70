/*
 * Links a user key to a session; the session lists these rows through getScrumMasterEntities.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ScrumMaster")
public interface ScrumMasterEntity extends Entity {

	public String getUserKey();
	public void setUserKey(String key);

	public SessionEntity getSessionEntity();
	public void setSessionEntity(SessionEntity sessionEntity);
}
