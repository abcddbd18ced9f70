/*
 * Writes every message of a Jira ErrorCollection to the caller's logger at error level. General
 * messages come first, each on its own line, then each field error with its field name and
 * message.
 */
package com.solletia.pokerng.util;

import com.atlassian.jira.util.ErrorCollection;

import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class ErrorLogUtil {
    public void logErrorsFromErrorCollection(ErrorCollection errorCollection, Logger log) {
        Collection<String> errorMessages = errorCollection.getErrorMessages();
        for (String errorMessage : errorMessages) {
            log.error(errorMessage);
        }

        Map<String, String> fieldErrors = errorCollection.getErrors();
        for (Map.Entry<String, String> fieldError : fieldErrors.entrySet()) {
            log.error("Error in field: " + fieldError.getKey() + " message: " + fieldError.getValue());
        }
    }
}
