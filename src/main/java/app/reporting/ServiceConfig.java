/*
 * Declares the settings storage, transport factory and process checks that ReportService relies
 * on.
 */
package app.reporting;

public interface ServiceConfig {
    ReportService.Transport<?> getTransportFactory();
    <T> void put(String key, T object);
    <T> T get(String key);
    <T> T getOrDefault(String key, T defaultValue);
    String getProcessName();
    boolean isExternalProcess();
}
