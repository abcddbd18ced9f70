/*
 * Active Objects mapping where each row pairs a team id and a sprint id with a capacity and a
 * projected velocity.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 *	A class which represents row in CalculatorCapacity table
 */
@Preload
@Table("CalculatorCapacity")
public interface CalculatorCapacityEntity extends Entity {

    /**
     * Column names of the mapped properties, for code that refers to columns by name.
     */
    static final String TEAM_ID = "TEAM_ID";
    static final String SPRINT_ID = "SPRINT_ID";
    static final String CAPACITY = "CAPACITY";
    static final String PROJECTED_VELOCITY = "PROJECTED_VELOCITY";

    public Integer getTeamId();
    public void setTeamId(Integer teamId);

    public Integer getSprintId();
    public void setSprintId(Integer sprintId);

    /**
     * Capacity and projected velocity are stored as strings, not numbers, so readers must parse
     * them.
     */
    public String getCapacity();
    public void setCapacity(String capacity);

    public String getProjectedVelocity();
    public void setProjectedVelocity(String projectedVelocity);
}
