package app.logging;

/**
 * Creates the SDK's loggers.
 */
public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> cls) {
        // The tag is the simple class name, cut to 23 characters by Logger.
        return new Logger(cls.getSimpleName());
    }

    public static Logger create(Class<?> cls) {
        return getLogger(cls);
    }

    /**
     * The agent's own logger: it also follows config updates and the agent's lifecycle.
     */
    public static Logger createDefault() {
        // Each call builds a new instance, so every one must be registered as a listener on its
        // own.
        return new DefaultLogger();
    }
}
