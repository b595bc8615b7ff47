// Stand-in for Fresco's image-perf notifier, status half (here image.perf.state.PerfSink; Fresco is
// served only as .aar files).
package image.perf.state;

public interface PerfSink {
    void onPrimary(PerfData perfData, int status);
}
