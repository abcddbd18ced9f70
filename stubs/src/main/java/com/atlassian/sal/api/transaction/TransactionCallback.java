// Stand-in for the Jira host API (see README).
package com.atlassian.sal.api.transaction;
public interface TransactionCallback<T> {
    T doInTransaction();
}
