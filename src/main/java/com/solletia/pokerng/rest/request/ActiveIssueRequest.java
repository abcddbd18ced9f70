/*
 * JAXB-annotated body naming the issue to make active by its key, plus the UUID of the client that
 * made the change. The no-argument constructor lets the binder create it before filling the
 * private fields.
 */
package com.solletia.pokerng.rest.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ActiveIssueRequest {
    @XmlElement
    private String issueKey;
    @XmlElement
    private String changingClientUuid;

    public String getIssueKey() {
        return issueKey;
    }

    public String getChangingClientUuid() {
        return changingClientUuid;
    }

    public ActiveIssueRequest() {
    }

    public ActiveIssueRequest(String issueKey, String changingClientUuid) {
        this.issueKey = issueKey;
        this.changingClientUuid = changingClientUuid;
    }
}
