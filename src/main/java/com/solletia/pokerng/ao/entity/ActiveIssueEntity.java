/*
 * Active Objects mapping for the ActiveIssue table, where each row links an issue id, a session id
 * and a user UUID; the string constants name its columns.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("ActiveIssue")
public interface ActiveIssueEntity extends Entity {
    static final String ID = "ID";
    static final String ISSUE_ID = "ISSUE_ID";
    static final String SESSION_ID = "SESSION_ID";
    static final String USER_UUID = "USER_UUID";

    public Long getIssueId();

    public void setIssueId(Long issueId);

    public Long getSessionId();

    public void setSessionId(Long sessionId);

    public void setUserUuid(String userUuid);

    public String getUserUuid();
}
