/*
 * Names the event types that EventDispatcher tags, stamps and routes through its chains.
 */
package app.event2;

public interface EventTypes {
    enum EventType {Touch, Activity, Fragment, StartScreenName, Key, Tilt, View, Web, Dialog, Crash, Custom, sessionAggregation, PayLoad, PageUnload, AppBackground, Debug, Metrics, NetworkConnected, NetworkLost }
}
