/*
 * Maps a team's numbered reference slots, keyed by teamId and index, to Jira issue keys stored in
 * ReferenceIssueEntity rows. setReferenceIssue overwrites the slot's key or creates the slot,
 * removeReferenceIssue deletes it, and findReferenceIssuesForTeam returns every slot of a team.
 * Single-slot lookups go through findReferenceIssue, which expects at most one row per team and
 * index. If it finds more, it logs an error and uses the first.
 */
package com.solletia.pokerng.service.managers;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.solletia.pokerng.ao.entity.ReferenceIssueEntity;

import net.java.ao.DBParam;
import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ReferenceIssueManager {
    private static final Logger log = LoggerFactory.getLogger(ReferenceIssueManager.class);

    private final ActiveObjects ao;

    @Autowired
    public ReferenceIssueManager(ActiveObjects ao){
        this.ao = ao;
    }

    /**
     * For example, team 4, index 2 set to a new key replaces the stored key if the slot exists,
     * and creates a row otherwise.
     */
    public void setReferenceIssue(int teamId, int index, String issueKey){
        ReferenceIssueEntity existingReferenceIssue = findReferenceIssue(teamId, index);
        if(existingReferenceIssue != null){
            existingReferenceIssue.setIssueKey(issueKey);
            existingReferenceIssue.save();
        }else{
            ao.create(ReferenceIssueEntity.class,
                    new DBParam("TEAM_ID", teamId),
                    new DBParam("INDEX", index),
                    new DBParam("ISSUE_KEY", issueKey));
        }
    }

    /**
     * Does nothing if the slot is absent. With duplicate rows, only the first returned row is
     * deleted.
     */
    public void removeReferenceIssue(int teamId, int index){
        ReferenceIssueEntity existingReferenceIssue = findReferenceIssue(teamId, index);
        if(existingReferenceIssue != null){
            ao.delete(existingReferenceIssue);
        }
    }

    public ReferenceIssueEntity[] findReferenceIssuesForTeam(int teamId){
        // The query has no order clause, so the rows come back in whatever order the database
        // returns them.
        Query where = Query.select().where("TEAM_ID = ?", teamId);
        return ao.find(ReferenceIssueEntity.class, where);
    }

    private ReferenceIssueEntity findReferenceIssue(int teamId, int index){
        Query where = Query.select().where("TEAM_ID = ? AND INDEX = ?", teamId, index);
        ReferenceIssueEntity[] referenceIssueEntities = ao.find(ReferenceIssueEntity.class, where);
        // Duplicates are only logged, not merged or removed. Because the query sets no order,
        // "first" is not tied to any column.
        if(referenceIssueEntities.length > 1){
            log.error("There are multiple reference issue entries with the same teamId and index, returning first...");
        }
        return referenceIssueEntities.length > 0 ? referenceIssueEntities[0] : null;
    }
}
