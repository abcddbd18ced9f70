// Stand-in for the Jira host API (see README).
package com.atlassian.mail;
public class Email {
    private final String to;
    private String subject;
    private boolean excludeSubjectPrefix;
    private String fromName;
    private String replyTo;
    private String body;
    private String encoding;
    private String mimeType;
    public Email(String to) {
        this.to = to;
    }
    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }
    public Email setExcludeSubjectPrefix(boolean excludeSubjectPrefix) {
        this.excludeSubjectPrefix = excludeSubjectPrefix;
        return this;
    }
    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }
    public Email setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }
    public Email setBody(String body) {
        this.body = body;
        return this;
    }
    public Email setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }
    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
    public String getTo() {
        return to;
    }
    public String getSubject() {
        return subject;
    }
    public String getFromName() {
        return fromName;
    }
    public String getReplyTo() {
        return replyTo;
    }
    public String getBody() {
        return body;
    }
    public String getMimeType() {
        return mimeType;
    }
    public String getEncoding() {
        return encoding;
    }
}
