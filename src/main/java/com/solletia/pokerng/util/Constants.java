/*
 * Holds the plugin key that each upgrade task returns from getPluginKey.
 */
package com.solletia.pokerng.util;

public class Constants {
    public static final String PLUGIN_KEY = "com.solletia.jira.plugins.jiraplanningpoker";
}
