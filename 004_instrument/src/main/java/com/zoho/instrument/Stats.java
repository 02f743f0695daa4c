package com.zoho.instrument;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of flushed time-series points, queued as a single metric object on a MetricHolder.
 */
public class Stats {

    /**
     * Scope of a statistic: JVM-wide or for one service. The ordinal goes over the wire.
     */
    public enum Scope {
        JVM, SERVICE
    }

    private List<StatsVO> statsList = new ArrayList<StatsVO>();

    public void add(StatsVO vo) {
        statsList.add(vo);
    }

    public List<StatsVO> getStatsList() {
        return statsList;
    }

    public int size() {
        return statsList.size();
    }
}
