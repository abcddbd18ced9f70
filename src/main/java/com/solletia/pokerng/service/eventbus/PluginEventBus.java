/*
 * Common posting contract with one overload per event type; EventBusProvider hands out either the
 * local-only or the cluster-broadcasting implementation behind it, so callers need not know which
 * one they hold.
 */
package com.solletia.pokerng.service.eventbus;

import com.solletia.pokerng.service.eventbus.events.BoardChanged;
import com.solletia.pokerng.service.eventbus.events.ParticipantDisconnected;
import com.solletia.pokerng.service.eventbus.events.SessionChanged;
import com.solletia.pokerng.service.eventbus.events.SessionConfigurationChanged;

public interface PluginEventBus {
    void post(SessionChanged event);

    void post(SessionConfigurationChanged event);

    void post(BoardChanged event);

    void post(ParticipantDisconnected event);

}
