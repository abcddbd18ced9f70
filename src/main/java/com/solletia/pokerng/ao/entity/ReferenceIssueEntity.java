/*
 * Active Objects mapping where each row ties a team id to an issue key, stored as the key string
 * rather than a numeric issue id, plus an integer index; the constants name these columns.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * A class which represents row in ReferenceIssue table
 */
@Preload
@Table("ReferenceIssue")
public interface ReferenceIssueEntity extends Entity {

    static final String TEAM_ID = "TEAM_ID";
    static final String ISSUE_KEY = "ISSUE_KEY";
    static final String INDEX = "INDEX";

    public Integer getTeamId();
    public void setTeamId(Integer teamId);

    public String getIssueKey();
    public void setIssueKey(String issueKey);

    public Integer getIndex();
    public void setIndex(Integer index);
}
