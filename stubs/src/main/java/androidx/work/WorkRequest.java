// Stand-in for androidx.work.WorkRequest (androidx.work is not served as a plain jar).
package androidx.work;

public abstract class WorkRequest {
}
