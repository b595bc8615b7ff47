/*
 * Supplies the concrete agent with sdk version 2 as a lazily created process-wide instance, with
 * no-op configuration, resources, setup and event hooks.
 */
package agent;

import app.event.EventQueue;
import app.event.EventQueueImpl;
import app.event2.EventInfo;
import app.event2.MemoryEventStore;
import app.reporting.AppDetails;
import app.selector.ChainProvider;
import app.selector.ChainProviderFactory;

import device.DeviceInfo;

public class DefaultAgent extends BaseAgent {
    public static BaseAgent instance;

    public DefaultAgent() {
        super(2);
    }

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized BaseAgent getInstance() {
        if (instance == null) {
            instance = new DefaultAgent();
        }
        return instance;
    }

    @Override
    public void applyConfiguration(StartConfig startConfig) {}

    @Override
    public void onEvent(EventInfo event) {}

    @Override
    public void onTick(EventInfo event, long timestamp) {}

    @Override
    public ChainProvider createChainProvider() {
        return ChainProviderFactory.create(serviceLocator);
    }

    @Override
    public void releaseResources() {}

    @Override
    public void setupComponents() {}

    @Override
    public EventQueue createEventQueue() {
        MemoryEventStore eventCache = new MemoryEventStore<>();
        // The snapshot task lets the queue switch off snapshot capture through the shared remote
        // config.
        BaseAgent.SnapshotTask snapshotTask = new BaseAgent.SnapshotTask(DeviceInfo.getInfo(getApplication()), getRemoteConfig());
        // Runs inside startSession after every argument it reads is assigned; events are held in
        // memory only.
        return new EventQueueImpl(getApplication(), deviceIdentity, sessionState, eventCache, sessionAnalyzer, eventSynchronizer, new AppDetails(application),
                taskScheduler, reportPayload, taskFactory, performanceMonitor, snapshotTask);
    }
}
