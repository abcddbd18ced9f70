/*
 * Active Objects row for one user's vote on one issue within a session round, holding the vote
 * string, a sequence number, a flag for whether the user can see the issue, and a comment.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("IssueVote")
public interface IssueVoteEntity extends Entity {
	
	public Long getIssueId();
	public void setIssueId(Long issueId);
	
	public String getUserKey();
	public void setUserKey(String key);
	
	public String getVote();
	public void setVote(String vote);

	public Boolean getCanSeeIssue();
	public void setCanSeeIssue(Boolean canSeeIssue);

	/**
	 * Unlimited length maps the comment to a large text column, so long comments are not cut at
	 * the default string length.
	 */
	@StringLength(StringLength.UNLIMITED)
	public String getComment();
	public void setComment(String comment);

    public Long getSequenceNumber();
    public void setSequenceNumber(Long sequenceNumber);

    /**
     * Back-reference that SessionRoundEntity.getIssueVoteEntities reads to collect a round's
     * votes.
     */
    public SessionRoundEntity getSessionRoundEntity();
    public void setSessionRoundEntity(SessionRoundEntity sessionRoundEntity);
}
