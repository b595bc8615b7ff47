package agent;

/**
 * Implemented by an activity that gives its own screen name.
 */
public interface ScreenNameProvider {
    String getScreenName();
}
