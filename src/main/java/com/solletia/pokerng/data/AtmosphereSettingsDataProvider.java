/*
 * Sends the configured Atmosphere transport to the front end as a one-entry JSON object under
 * "transport". The value is read from the settings on each call.
 */
package com.solletia.pokerng.data;

import com.google.common.collect.ImmutableMap;
import com.solletia.pokerng.util.AgileEstimatesSettings;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtmosphereSettingsDataProvider extends SafeDataProvider {
    private static final Logger log = LoggerFactory.getLogger(AtmosphereSettingsDataProvider.class);

    final AgileEstimatesSettings agileEstimatesSettings;

    /**
     * A null transport makes ImmutableMap.of throw, and the base then logs the error and writes
     * nothing.
     */
    @Override
    ImmutableMap<String, ? extends Serializable> provideData() {
        return ImmutableMap.of("transport", agileEstimatesSettings.getAtmosphereTransport());
    }

    public AtmosphereSettingsDataProvider(AgileEstimatesSettings agileEstimatesSettings) {
        this.agileEstimatesSettings = agileEstimatesSettings;
    }
}
