/*
 * Lists switchable agent features, each given a fixed integer rate in its constant (0, 20 or 100)
 * and read through getRate.
 */
package app.masking;

public enum Feature {
    rawCapture(0), contentCapture(0), okhttpCapture(0), cpuProfiling(100), persistence(100),
    anrDetection(0), locationReporting(100), uploadByIds(0), batchReporting(100), clickmap(20),
    performanceThresholds(100), threadExecutor(0), maskingInfo(0);

    public final int rate;

    Feature(int rate) {
        this.rate = rate;
    }

    public int getRate() {
        return rate;
    }
}
