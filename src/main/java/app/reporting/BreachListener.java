/*
 * Callback that ReportService invokes when a service result reports a security breach.
 */
package app.reporting;

public interface BreachListener {
    void onSecurityBreach();
}
