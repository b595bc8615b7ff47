package app.payload;

import app.capture.CrashEventProcessor;
import app.json.JsonConvertible;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of a crash or ANR: the error, the crashing thread, the other threads' stacks
 * and build fields.
 */
public class CrashReport implements JsonConvertible {
    /**
     * The error type, message, stack trace and thread name are optional. Each is left out of the
     * JSON when it is null.
     */
    public final String errorType;
    public final String message;
    public final String stackTrace;
    public final String threadName;
    /**
     * This may be null, which gives an empty "threads" array.
     */
    public final Collection<CrashEventProcessor.ThreadSnapshot> threads;
    public final Long crashTime;
    public final int anrSequence;
    public final boolean fatal;
    /**
     * Extra keys are written after the fixed ones, in insertion order. Adding a key again replaces
     * its value but keeps its place.
     */
    public final Map<String, String> fields = new LinkedHashMap<>();

    public CrashReport(String errorType, String message, String stackTrace, String threadName,
                       Collection<CrashEventProcessor.ThreadSnapshot> threads, Long crashTime, int anrSequence, boolean fatal) {
        this.errorType = errorType;
        this.message = message;
        this.stackTrace = stackTrace;
        this.threadName = threadName;
        this.threads = threads;
        this.crashTime = crashTime;
        this.anrSequence = anrSequence;
        this.fatal = fatal;
    }

    public void addField(String key, String value) {
        fields.put(key, value);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("errorType", errorType);
            json.putOpt("message", message);
            json.putOpt("stackTrace", stackTrace);
            json.putOpt("threadName", threadName);
            // The crash time goes out under the key "crashDuration".
            json.putOpt("crashDuration", crashTime);
            json.put("anrSequence", anrSequence);
            json.put("fatal", fatal);
            JSONArray list = new JSONArray();
            // "threads" is always present, even when empty, so readers never need to check for it.
            if (threads != null) {
                for (CrashEventProcessor.ThreadSnapshot t : threads) {
                    JSONObject thread = new JSONObject();
                    // A snapshot getter that returns null just leaves that key out of the thread's
                    // object.
                    thread.putOpt("name", t.getThreadName());
                    thread.putOpt("state", t.getState());
                    thread.putOpt("stackTrace", t.getStackTrace());
                    list.put(thread);
                }
            }
            json.put("threads", list);
            // These come last, so a field named like a fixed key such as "message" overwrites it.
            // A field with a null value writes nothing and leaves the earlier value in place.
            for (Map.Entry<String, String> e : fields.entrySet()) {
                json.putOpt(e.getKey(), e.getValue());
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }

    @Override
    public String toString() {
        return "CrashReport{" + errorType + ": " + message + " on " + threadName + ", fatal=" + fatal + "}";
    }
}
