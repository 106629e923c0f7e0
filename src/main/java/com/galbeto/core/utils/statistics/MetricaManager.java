/*
 * A lazily created singleton that keeps at most one IStatSendable per STATS_PROVIDER key in a
 * concurrent map. This lets providers be added, removed and used from different threads.
 */
package com.galbeto.core.utils.statistics;

import com.galbeto.core.utils.statistics.providers.IStatSendable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Sends metrics events to the registered providers: to one named provider, or to all of them when
 * none is named. Events for a provider that is not registered are dropped.
 */
public class MetricaManager {
    private static MetricaManager instance;

    /**
     * Adding a second provider under the same key replaces the first.
     */
    private final Map<IStatSendable.STATS_PROVIDER, IStatSendable> mProviders = new ConcurrentHashMap<>();

    private MetricaManager() {
    }

    public static synchronized MetricaManager getInstance() {
        if (instance == null) {
            instance = new MetricaManager();
        }
        return instance;
    }

    public void addProvider(IStatSendable provider, IStatSendable.STATS_PROVIDER key) {
        mProviders.put(key, provider);
    }

    public void removeProvider(IStatSendable.STATS_PROVIDER key) {
        mProviders.remove(key);
    }

    /**
     * Passes no params. The concurrent map's view is weakly consistent, so registering a provider
     * during a send does not throw ConcurrentModificationException.
     */
    public void send(String category, String event) {
        for (IStatSendable provider : mProviders.values()) {
            provider.send(category, event, null);
        }
    }

    public void send(IStatSendable.STATS_PROVIDER provider, String category, String event) {
        send(provider, category, event, null);
    }

    public void send(IStatSendable.STATS_PROVIDER provider, String category, String event, Map<String, Object> params) {
        IStatSendable sendable = mProviders.get(provider);
        // For an unregistered key nothing is sent and no error is raised.
        if (sendable != null) {
            sendable.send(category, event, params);
        }
    }
}
