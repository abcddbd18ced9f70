// Stand-in for the Jira host API (see README).
package org.ofbiz.core.entity;
public class GenericEntityException extends Exception {
    public GenericEntityException() {
    }
    public GenericEntityException(String message) {
        super(message);
    }
    public GenericEntityException(String message, Throwable cause) {
        super(message, cause);
    }
}
