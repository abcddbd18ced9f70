/*
 * JAXB-annotated body carrying the selected vote value and a vote comment as strings. The
 * no-argument constructor lets the binder create it before setting the private fields.
 */
package com.solletia.pokerng.rest.request;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VoteRequest {

    @XmlElement
    private String selectedVote;

    @XmlElement
    private String voteComment;

    public VoteRequest() {
    }

    public VoteRequest(String selectedVote, String voteComment) {
        this.selectedVote = selectedVote;
        this.voteComment = voteComment;
    }

    public String getSelectedVote() {
        return selectedVote;
    }

    public String getVoteComment() {
        return voteComment;
    }
}
