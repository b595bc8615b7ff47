package app.event;

/**
 * In-process bus between the trackers and hooks that observe the app and the event dispatcher:
 * each topic has its own listeners, and dispatching a topic reaches only those.
 */
public interface EventBus {

    /**
     * What an event on the bus is about; each topic carries its own properties in the EventData.
     */
    enum Topic {Error, ViewFocusedChanged, WebViewEvent, DialogPopup, StartScreenName, Custom, PayLoad, PageUnload, Debug, Background, DomBlob, Stats}

    /**
     * Receives the EventData of each event dispatched on a topic it was registered for.
     */
    interface EventListener {
        void onEvent(EventData data);
    }

    /**
     * Registration is per topic, so one listener may be registered under several topics.
     */
    void register(Topic topic, EventListener listener);

    void dispatch(Topic topic, EventData data);
}
