package com.zoho.instrument;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts metrics dropped on full holder queues. Called on application threads, so it only
 * increments a counter; TSHandler's timer reports the counts once a minute on the PACKETLOSS
 * socket as "MI_Packet_Loss_<TYPE>" sums.
 */
public class PacketLossIdentifier {

    private static final AtomicLong[] lostCounts = new AtomicLong[MetricHolder.MetricHolderType.values().length];

    static {
        for (int i = 0; i < lostCounts.length; i++) {
            lostCounts[i] = new AtomicLong();
        }
    }

    public static void sendPacketLoss(MetricHolder.MetricHolderType lostType) {
        lostCounts[lostType.ordinal()].incrementAndGet();
    }

    static void reportPacketLoss(long now) {
        for (MetricHolder.MetricHolderType type : MetricHolder.MetricHolderType.values()) {
            long lost = lostCounts[type.ordinal()].getAndSet(0);
            if (lost > 0) {
                TimeSeries.sum(new ParamVO("Jvm-Parameters", "MI_Packet_Loss_" + type.name(), "jvm", "PacketLoss", now, lost), MetricHolder.MetricHolderType.PACKETLOSS);
            }
        }
    }
}
