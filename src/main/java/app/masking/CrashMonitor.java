package app.masking;

import app.config.Config;
import app.config.ConfigListener;
import app.logging.Logger;
import app.logging.LoggerFactory;

import java.util.Collection;

/**
 * Installs the crash reporter as the default uncaught-exception handler once the configuration is
 * applied, and removes it when the agent stops.
 */
public class CrashMonitor implements StartupHandler, ConfigListener, CrashHandler {
    private static final Logger LOG = LoggerFactory.getLogger(CrashMonitor.class);

    private final CrashReporter crashReporter;

    public CrashMonitor(CrashReporter crashReporter) {
        this.crashReporter = crashReporter;
    }

    public void start() {
        // Installing while already installed changes nothing, so run and handleUncaught may both
        // call this.
        crashReporter.install();
    }

    public void stop() {
        crashReporter.uninstall();
    }

    /**
     * Runs once the configuration is applied and monitoring is on.
     */
    @Override
    public void run() {
        start();
    }

    /**
     * Installs the handler again when another one replaced it.
     */
    @Override
    public void handleUncaught() {
        // The replacing handler is logged before this one takes the default back from it.
        LOG.log('w', "Uncaught exception handler was replaced by %s, installing it again", Thread.getDefaultUncaughtExceptionHandler());
        start();
    }

    @Override
    public Collection<Integer> getRequiredIds() {
        return Config.ALL_SOURCE_IDS;
    }

    /**
     * Empty: applying a configuration changes nothing in this class.
     */
    @Override
    public void configure(Config config) {
    }
}
