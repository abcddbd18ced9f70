/*
 * Dispatches each event type to its one dedicated handler, synchronously on the calling thread,
 * with no queue and no cluster traffic. Spring supplies one handler bean per event type, and each
 * post overload calls exactly that handler, so any exception a handler throws reaches whoever
 * posted. DatacenterPluginEventBus calls this bus after broadcasting, and ClusterMessageHandler
 * calls it for messages from other nodes, so sending to the cluster from here would rebroadcast
 * every received event.
 */
package com.solletia.pokerng.service.eventbus;

import com.solletia.pokerng.service.eventbus.events.BoardChanged;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;
import com.solletia.pokerng.service.eventbus.handlers.BoardChangedHandler;
import com.solletia.pokerng.service.eventbus.handlers.ParticipantDisconnectedHandler;
import com.solletia.pokerng.service.eventbus.handlers.SessionChangedHandler;
import com.solletia.pokerng.service.eventbus.handlers.SessionConfigurationChangedHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Handler for events in the local node.
 * In clustered installations it also receives events from ClusterMessageHandler.
 *
 * expects classes implementing {@link EventHandler} for each type.
 */
@Component
public class NodePluginEventBus implements PluginEventBus {
    private static final Logger log = LoggerFactory.getLogger(NodePluginEventBus.class);

    /**
     * One handler per event type; the overloads below choose among them by the compile-time type
     * of the argument.
     */
    private final SessionChangedHandler sessionChangedHandler;
    private final SessionConfigurationChangedHandler sessionConfigurationChangedHandler;
    private final BoardChangedHandler boardChangedHandler;
    private final ParticipantDisconnectedHandler participantDisconnectedHandler;

    @Autowired
    public NodePluginEventBus(SessionChangedHandler sessionChangedHandler, SessionConfigurationChangedHandler sessionConfigurationChangedHandler, BoardChangedHandler boardChangedHandler, ParticipantDisconnectedHandler participantDisconnectedHandler) {
        this.sessionChangedHandler = sessionChangedHandler;
        this.sessionConfigurationChangedHandler = sessionConfigurationChangedHandler;
        this.boardChangedHandler = boardChangedHandler;
        this.participantDisconnectedHandler = participantDisconnectedHandler;
    }

    public void post(SessionChanged event) {
        log.debug("Posting message internally in local node" + event);
        sessionChangedHandler.handle(event);
    }


    public void post(SessionConfigurationChanged event) {
        log.debug("Posting message internally in local node" + event);
        sessionConfigurationChangedHandler.handle(event);
    }

    public void post(BoardChanged event) {
        log.debug("Posting message internally in local node" + event);
        boardChangedHandler.handle(event);
    }

    /**
     * Like the other overloads, it logs at debug level, hands the event straight to its handler
     * and returns only when the handler does.
     */
    public void post(ParticipantDisconnected event) {
        log.debug("Posting message internally in local node" + event);
        participantDisconnectedHandler.handle(event);
    }
}
