/*
 * Persists small named string values as PropertyEntity rows through ActiveObjects, with typed
 * getters and setters for enums, booleans, strings and dates built on top. Names are scoped by
 * prefix: per-user keys become "user.<user key>.<name>", per-board keys become
 * "board.<id>.<name>", and getDate/setDate use the name as given. Every typed read checks exists
 * first and returns the caller's default when no row matches. Every write goes through
 * setPropertyValue, which updates the matching row or creates one. Dates are kept as epoch
 * milliseconds in decimal text.
 */
package com.solletia.pokerng.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;
import com.solletia.pokerng.ao.entity.PropertyEntity;

import net.java.ao.DBParam;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PropertyStore {
    private final ActiveObjects ao;
    private final JiraAuthenticationContext jiraAuthenticationContext;

    @Autowired
    public PropertyStore(ActiveObjects ao, JiraAuthenticationContext jiraAuthenticationContext) {
        this.ao = ao;
        this.jiraAuthenticationContext = jiraAuthenticationContext;
    }

    /**
     * Builds the user-scoped key and returns defaultValue when no row exists; otherwise it maps
     * the stored text to a constant of defaultValue's enum type by name. defaultValue must
     * therefore be non-null, and stored text that names no constant makes Enum.valueOf throw
     * IllegalArgumentException.
     */
    public <T extends Enum<T>> T getEnumForCurrentUser(String propertyName, T defaultValue) {
        String fullPropertyName = getFullPropertyNameForCurrentUser(propertyName);
        if (!exists(fullPropertyName)) {
            return defaultValue;
        }
        return Enum.valueOf(defaultValue.getDeclaringClass(), getPropertyValue(fullPropertyName));
    }

    /**
     * Stores String.valueOf(value), which is the constant's toString text, so
     * getEnumForCurrentUser finds the constant again only when that text equals the constant name.
     */
    public <T extends Enum<T>> void setEnumForCurrentUser(String propertyName, Enum<T> value) {
        String fullPropertyName = getFullPropertyNameForCurrentUser(propertyName);
        setPropertyValue(fullPropertyName, String.valueOf(value));
    }

    /**
     * With no logged-in user there is no key to look up, so the default is returned.
     * Boolean.valueOf yields true only for the text "true" in any case; any other stored text
     * reads as false.
     */
    public boolean getBooleanForCurrentUser(String propertyName, boolean defaultValue) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return defaultValue;
        }
        String fullPropertyName = getFullPropertyNameForUser(propertyName, applicationUser);
        return exists(fullPropertyName) ? Boolean.valueOf(getPropertyValue(fullPropertyName)) : defaultValue;
    }

    /**
     * Without a logged-in user the write is silently skipped; otherwise true or false is stored as
     * text.
     */
    public void setBooleanForCurrentUser(String propertyName, boolean value) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return;
        }
        String fullPropertyName = getFullPropertyNameForUser(propertyName, applicationUser);
        setPropertyValue(fullPropertyName, String.valueOf(value));
    }

    public String getStringForCurrentUser(String propertyName, String defaultValue) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return defaultValue;
        }
        String fullPropertyName = getFullPropertyNameForUser(propertyName, applicationUser);
        return exists(fullPropertyName) ? getPropertyValue(fullPropertyName) : defaultValue;
    }

    /**
     * Stores value unchanged under the user-scoped key; the call does nothing when nobody is
     * logged in.
     */
    public void setStringForCurrentUser(String propertyName, String value) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return;
        }
        String fullPropertyName = getFullPropertyNameForUser(propertyName, applicationUser);
        setPropertyValue(fullPropertyName, value);
    }

    /**
     * Global date under the bare name: the stored text is parsed as epoch milliseconds, so "1000"
     * becomes one second after the epoch, and text that is not a long makes parseLong throw
     * NumberFormatException.
     */
    public DateTime getDate(String propertyName, DateTime defaultValue) {
        return exists(propertyName) ? new DateTime(Long.parseLong(getPropertyValue(propertyName))) : defaultValue;
    }

    public void setDate(String propertyName, DateTime value) {
        // toDate().getTime() gives epoch milliseconds, the form that every date getter here parses
        // back.
        setPropertyValue(propertyName, String.valueOf(value.toDate().getTime()));
    }

    public DateTime getDateForCurrentUser(String propertyName, DateTime defaultValue) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return defaultValue;
        }
        // The user is looked up again inside getFullPropertyNameForCurrentUser, and the null check
        // above keeps that lookup from calling getKey() on null.
        String fullPropertyName = getFullPropertyNameForCurrentUser(propertyName);
        return exists(fullPropertyName) ? new DateTime(Long.parseLong(getPropertyValue(fullPropertyName))) : defaultValue;
    }

    public void setDateForCurrentUser(String propertyName, DateTime value) {
        ApplicationUser applicationUser = jiraAuthenticationContext.getUser();
        if(applicationUser == null) {
            return;
        }
        String fullPropertyName = getFullPropertyNameForCurrentUser(propertyName);
        setPropertyValue(fullPropertyName, String.valueOf(value.toDate().getTime()));
    }

    public DateTime getDateForBoard(long boardId, String propertyName, DateTime defaultValue) {
        String fullPropertyName = getFullPropertyNameForBoard(boardId, propertyName);
        return exists(fullPropertyName) ? new DateTime(Long.parseLong(getPropertyValue(fullPropertyName))) : defaultValue;
    }

    public void setDateForBoard(long boardId, String propertyName, DateTime value) {
        String fullPropertyName = getFullPropertyNameForBoard(boardId, propertyName);
        setPropertyValue(fullPropertyName, String.valueOf(value.toDate().getTime()));
    }

    /**
     * Resolves the user at call time, so the key follows whoever is logged in for the current
     * request.
     */
    private String getFullPropertyNameForCurrentUser(String propertyName) {
        return getFullPropertyNameForUser(propertyName, jiraAuthenticationContext.getUser());
    }
    private String getFullPropertyNameForUser(String propertyName, ApplicationUser applicationUser) {
        // Uses the user's key, so key "abc" with property "x" gives "user.abc.x".
        return "user." + applicationUser.getKey() + "." + propertyName;
    }

    private String getFullPropertyNameForBoard(long boardId, String propertyName) {
        // boardId 42 with property "last" gives "board.42.last".
        return "board." + boardId + "." + propertyName;
    }

    private String getPropertyValue(String name) {
        // Reads by the name passed to ao.get; every caller checks exists first, so a matching row
        // is expected.
        return ao.get(PropertyEntity.class, name).getValue();
    }

    private void setPropertyValue(String name, String value) {
        PropertyEntity propertyEntity;
        // Updates the existing row when one matches the name; otherwise it inserts a new row with
        // NAME and VALUE set. The check and the write are separate database calls.
        if (exists(name)) {
            propertyEntity = ao.get(PropertyEntity.class, name);
            propertyEntity.setValue(value);
            propertyEntity.save();
        } else {
            propertyEntity = ao.create(PropertyEntity.class, new DBParam("NAME", name), new DBParam("VALUE", value));
            propertyEntity.save();
        }
    }

    private boolean exists(String name) {
        // True when at least one row has this NAME; the matching rows are fetched and only their
        // count is used.
        return ao.find(PropertyEntity.class, "NAME = ?", name).length > 0;
    }
}
