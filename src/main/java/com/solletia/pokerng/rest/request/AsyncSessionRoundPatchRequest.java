/*
 * JSON body for updating an asynchronous round: which issues have or lack a saved estimate, and
 * whether to close the round and send notifications.
 */
package com.solletia.pokerng.rest.request;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.List;

@JsonAutoDetect
public class AsyncSessionRoundPatchRequest {

    public List<Long> idsOfIssuesWithEstimationSaved;
    public List<Long> idsOfIssuesWithoutEstimationSaved;

    public Boolean closeRound;
    public Boolean sendCloseNotifications;
}
