/*
 * Active Objects row for a poker session on a board, with its name, mode, display settings, closed
 * flag and estimation field. Rounds, participants and scrum masters live in their own tables, and
 * the one-to-many getters return the rows whose session link points at this one.
 */
package com.solletia.pokerng.ao.entity;

import javax.annotation.Nullable;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("Session")
public interface SessionEntity extends Entity {

	public Long getBoardId();

	public void setBoardId(Long boardId);

	public String getName();

	public void setName(String name);

	public String getMode();

	public void setMode(String mode);
	
	/**
	 * The wrapper getter returns null for rows where the value was never set, though the primitive
	 * setter cannot store null.
	 */
	@Nullable
	public Boolean getAllowCustomValues();
	
	public void setAllowCustomValues(boolean allowCustomValues);
	
	@Nullable
	public String getResultSuggestion();
	
	public void setResultSuggestion(@Nullable String resultSuggestion);
	
	@Nullable
	public Boolean getDisplayAverage();
	
	public void setDisplayAverage(boolean displayAverage);

	/**
	 * A single scrum master key is stored here alongside the ScrumMasterEntity rows from
	 * getScrumMasterEntities.
	 */
	@Nullable
	public String getScrumMasterUserKey();

	public void setScrumMasterUserKey(@Nullable String userKey);

	public void setClosed(boolean closed);

	public boolean isClosed();

	@Nullable
	public String getEstimationFieldId();

	public void setEstimationFieldId(@Nullable String fieldId);

	@OneToMany
	public SessionRoundEntity[] getSessionRoundEntities();
	
	@OneToMany
	public ParticipantEntity[] getParticipantEntities();
	
	@Nullable
	public String getTimers();

    public void setTimers(String timers);

    @OneToMany
	public ScrumMasterEntity[] getScrumMasterEntities();
}
