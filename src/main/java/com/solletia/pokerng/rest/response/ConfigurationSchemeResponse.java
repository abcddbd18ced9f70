/*
 * Mutable JSON result: the three flags start false and projectNames stays null until a caller sets
 * them.
 */
package com.solletia.pokerng.rest.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class ConfigurationSchemeResponse {

    public String schemeName;
    public boolean forbidden = false;
    public boolean ambiguous = false;
    public boolean success = false;
    public boolean isGlobalContext = false;
    public List<String> projectNames;
}
