/*
 * Mutable JSON holder for a user's key, name and display name.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

@JsonAutoDetect
public class UserResponse {
    public String userKey;
    public String userName;
    public String displayName;

    /**
     * The no-argument constructor lets Jackson create an instance before filling its public
     * fields.
     */
    public UserResponse() {
    }

    /**
     * Arguments come as name, key, display name, unlike the field order.
     */
    public UserResponse(String userName, String userKey, String displayName) {
        this.userName = userName;
        this.displayName = displayName;
        this.userKey = userKey;
    }
}
