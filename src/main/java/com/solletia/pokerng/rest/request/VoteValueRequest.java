/*
 * One allowed vote value paired with its name.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class VoteValueRequest {
    public String value;
    public String name;
}
