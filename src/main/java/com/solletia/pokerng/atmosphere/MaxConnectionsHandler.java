/*
 * Abstraction over a server's connection and thread limits, read and adjusted by
 * SolletiaAtmosphereFilter.
 */
package com.solletia.pokerng.atmosphere;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MaxConnectionsHandler {

    /**
     * Does nothing: it reports 0 threads and -1 connections and ignores every set call.
     */
    MaxConnectionsHandler NOOP = new MaxConnectionsHandler() {
        private final Logger log = LoggerFactory.getLogger(getClass());

        @Override
        public int getMaxThreads() {
            return 0;
        }

        @Override
        public int getMaxConnections() {
            return -1;
        }

        @Override
        public void setMaxConnections(int maxConnections) {
            // just play dead.
        }
    };

    int getMaxThreads();
    
    int getMaxConnections();

    void setMaxConnections(int maxConnections);

}
