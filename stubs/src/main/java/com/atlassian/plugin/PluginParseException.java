// Stand-in for the Jira host API (see README).
package com.atlassian.plugin;
public class PluginParseException extends RuntimeException {
    public PluginParseException() {
    }
    public PluginParseException(String message) {
        super(message);
    }
}
