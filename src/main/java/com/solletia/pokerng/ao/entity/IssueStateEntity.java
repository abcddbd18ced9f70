/*
 * Active Objects row holding per-issue flags within one session round: whether voting on the issue
 * has finished, whether to show a call to estimate, and a sequence number.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 *	Represents the state of issue in particular round
 */
@Preload
@Table("IssueState")
public interface IssueStateEntity extends Entity {

	public Long getIssueId();
	public void setIssueId(Long issueId);

	public Boolean getIsVotingFinished();
	public void setIsVotingFinished(Boolean isVotingFinished);

	public Boolean getShowCallToEstimate();
	public void setShowCallToEstimate(Boolean showCallToEstimate);

	public Long getSequenceNumber();
	public void setSequenceNumber(Long sequenceNumber);

	/**
	 * Many-to-one link; setting it puts this row in that round's getIssueStateEntities array.
	 */
	public SessionRoundEntity getSessionRoundEntity();
	public void setSessionRoundEntity(SessionRoundEntity sessionRoundEntity);
}
