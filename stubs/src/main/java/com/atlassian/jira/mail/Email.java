// Stand-in for the Jira host API (see README).
package com.atlassian.jira.mail;
import java.util.LinkedHashMap;
import java.util.Map;
public class Email extends com.atlassian.mail.Email {
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    public Email(String to) {
        super(to);
        // A fixed fingerprint here; Jira puts the instance's own fingerprint.
        headers.put("X-JIRA-FingerPrint", "standin");
        headers.put("Auto-Submitted", "auto-generated");
        headers.put("Precedence", "bulk");
    }
    public String removeHeader(String name) {
        return headers.remove(name);
    }
}
