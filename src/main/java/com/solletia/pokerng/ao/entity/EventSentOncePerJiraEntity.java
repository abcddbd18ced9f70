package com.solletia.pokerng.ao.entity;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 * An entity used to make sure that a given event was sent only once per Jira instance
 */
@Preload
@Table("OneTimeEvent")
public interface EventSentOncePerJiraEntity extends RawEntity<String> {

    static final String KEY = "KEY";

    /**
     * The key is the primary key, so inserting an event key that already exists fails. That
     * enforces once-only sending.
     */
    @NotNull
    @PrimaryKey(KEY)
    public String getKey();

    public void setKey(String key);

}
