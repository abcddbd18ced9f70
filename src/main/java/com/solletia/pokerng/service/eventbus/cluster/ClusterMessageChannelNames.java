/*
 * Derives a channel name from a class's simple name through ChannelName's prefixing and
 * truncation.
 */
package com.solletia.pokerng.service.eventbus.cluster;

public class ClusterMessageChannelNames {
    public String toName(Class<?> clusterMessageClass) {
        return new ChannelName(clusterMessageClass.getSimpleName()).getValidName();
    }
}
