// Stand-in for the Jira host API (see README).
package com.atlassian.jira.bc.issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.util.ErrorCollection;
public interface IssueService {
    class IssueResult {
        private final MutableIssue issue;
        private final ErrorCollection errorCollection;
        public IssueResult(MutableIssue issue, ErrorCollection errorCollection) {
            this.issue = issue;
            this.errorCollection = errorCollection;
        }
        public boolean isValid() {
            return errorCollection == null || (isEmpty(errorCollection.getErrorMessages()) && (errorCollection.getErrors() == null || errorCollection.getErrors().isEmpty()));
        }
        public MutableIssue getIssue() {
            return issue;
        }
        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }
        private static boolean isEmpty(java.util.Collection<String> messages) {
            return messages == null || messages.isEmpty();
        }
    }
}
