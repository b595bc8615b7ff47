// Stand-in for androidx.work.WorkerParameters (androidx.work is not served as a plain jar).
package androidx.work;

public final class WorkerParameters {
}
