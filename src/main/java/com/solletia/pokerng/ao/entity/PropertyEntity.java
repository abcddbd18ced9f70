/*
 * Name is the non-null primary key, so each name has at most one row, and its value string may be
 * null.
 */
package com.solletia.pokerng.ao.entity;

import net.java.ao.Preload;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.Table;

/**
 *	Represents a named property value
 */
@Preload
@Table("Property")
public interface PropertyEntity extends RawEntity<String> {

    static final String NAME = "NAME";
    static final String VALUE = "VALUE";

    @NotNull
    @PrimaryKey(NAME)
	public String getName();
	public void setName(String name);

	public String getValue();
	public void setValue(String value);
}
