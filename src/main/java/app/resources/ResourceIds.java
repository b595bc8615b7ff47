/*
 * Declares three fixed integer identifiers as public constants for use by name.
 */
package app.resources;

public final class ResourceIds {

    public static final int resIdOne = 2130968622;

    public static final int resIdTwo = 2130969162;

    public static final int resIdThree = 2130969379;
}
