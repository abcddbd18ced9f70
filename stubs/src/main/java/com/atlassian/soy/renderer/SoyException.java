// Stand-in for the Jira host API (see README).
package com.atlassian.soy.renderer;
public class SoyException extends Exception {
    public SoyException() {
    }
    public SoyException(String message) {
        super(message);
    }
}
