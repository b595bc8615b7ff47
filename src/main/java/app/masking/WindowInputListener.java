package app.masking;

import app.touch.TouchDetector;

/**
 * Receives all input of the hooked windows: touches, keys and the detector connection.
 */
public interface WindowInputListener extends DetectorListener, TouchDetector.TouchListener {
}
