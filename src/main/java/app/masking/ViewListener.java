package app.masking;

/**
 * A view validator registered as one facet of a combined listener.
 */
public interface ViewListener extends ViewValidator {
}
