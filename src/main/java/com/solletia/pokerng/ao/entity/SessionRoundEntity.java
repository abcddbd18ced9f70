/*
 * One round of a session, with start and end dates and its issue ids held in one string; the votes
 * and issue states of the round point back to it and are read through the one-to-many getters.
 */
package com.solletia.pokerng.ao.entity;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("SessionRound")
public interface SessionRoundEntity extends Entity {
    static final String ISSUE_IDS = "ISSUE_IDS";

    public Date getStartDate();

    public void setStartDate(Date startDate);

    public Date getEndDate();

    public void setEndDate(Date endDate);

    @OneToMany
    public IssueVoteEntity[] getIssueVoteEntities();

    @OneToMany
    public IssueStateEntity[] getIssueStateEntities();

    /**
     * Unlimited length keeps a long list of ids from being cut at the default string column size.
     */
    @StringLength(net.java.ao.schema.StringLength.UNLIMITED)
    public String getIssueIds();

    public void setIssueIds(String issueIds);

    public SessionEntity getSessionEntity();

    public void setSessionEntity(SessionEntity sessionEntity);
}
