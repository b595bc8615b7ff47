// Stand-in for Fresco's ImagePerfNotifier (here image.perf.state.PerfListener; Fresco is served only
// as .aar files): image-load status and visibility/sampling status.
package image.perf.state;

public interface PerfListener extends PerfSink {
    void onSecondary(PerfData perfData, int status);
}
