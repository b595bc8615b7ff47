/*
 * Keeps running sums and counts of network throughput samples, screenshot durations and screenshot
 * frames, and turns them into averages that return 0 instead of dividing by zero.
 */
package app.tracking;

public class PerformanceAggregator {
    public int networkSampleCount = 0;
    public int sumOfBitsPerMs = 0;
    public int screenshotCount = 0;
    public int screenshotDurationSum = 0;
    /**
     * Frames have no count of their own; their average is divided by screenshotCount, the number
     * of recorded durations.
     */
    public float screenshotFrameSum = 0;

    public final float safeAverage(final float totalSum, final int counter) {
        if (counter == 0) {
            return 0;
        }
        return totalSum / counter;
    }

    public int getAverageBitsPerMs() {
        return safeDivide(sumOfBitsPerMs, networkSampleCount);
    }

    public final int safeDivide(final int dividend, final int divisor) {
        if (divisor == 0) {
            return 0;
        }
        // Integer division truncates: a sum of 7 over 2 samples gives 3.
        return dividend / divisor;
    }

    public void addNetworkSample(final int bitsPerMs) {
        // Zero and negative samples are ignored and are not counted.
        if (bitsPerMs > 0) {
            sumOfBitsPerMs += bitsPerMs;
            networkSampleCount++;
        }
    }

    public void addScreenshotDuration(final long duration) {
        screenshotDurationSum += duration;
        screenshotCount++;
    }


    public int getAverageScreenshotDuration() {
        return safeDivide(screenshotDurationSum, screenshotCount);
    }

    public int getNetworkSampleCount() {
        return networkSampleCount;
    }

    public float getAverageScreenshotFrames() {
        return safeAverage(screenshotFrameSum, screenshotCount);
    }

    public void addScreenshotFrame() {
        screenshotFrameSum += 1;
    }


    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]", networkSampleCount, sumOfBitsPerMs, screenshotCount, screenshotDurationSum);
    }


}
