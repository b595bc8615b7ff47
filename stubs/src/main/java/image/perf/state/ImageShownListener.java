// Stand-in for Fresco's ImageOriginListener (here image.perf.state.ImageShownListener; Fresco is
// served only as .aar files).
package image.perf.state;

public interface ImageShownListener {
    void onImageShown(String controllerId, int imageOrigin, boolean successful, String ultimateProducerName);
}
