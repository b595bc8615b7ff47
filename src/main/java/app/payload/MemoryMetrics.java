package app.payload;

import app.json.JsonConvertible;
import app.tracking.ScreenTimers;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collection;
import java.util.Map;

/**
 * The performance figures of one event: memory, CPU, battery and screen timings.
 */
public class MemoryMetrics implements JsonConvertible {
    /**
     * The three memory figures are always written. The other measures are written only once set.
     */
    public final long level;
    public final int used;
    public final long free;
    public Collection<Float> cpu;
    public Long cpuTime;
    public Float batteryLevel;
    public Long focusTime;
    public Long renderTime;
    public Long dwellTime;
    public Map<String, ScreenTimers> fragmentsMetrics;

    public MemoryMetrics(long level, int used, long free) {
        this.level = level;
        this.used = used;
        this.free = free;
    }

    public void setCpu(Collection<Float> cpu) {
        this.cpu = cpu;
    }

    public void setCpuTime(long cpuTime) {
        this.cpuTime = cpuTime;
    }

    public void setBatteryLevel(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    /**
     * This is the only measure taking a boxed value, so focus time can be reset to null and then
     * left out.
     */
    public void setFocusTime(Long focusTime) {
        this.focusTime = focusTime;
    }

    public void setRenderTime(long renderTime) {
        this.renderTime = renderTime;
    }

    public void setDwellTime(long dwellTime) {
        this.dwellTime = dwellTime;
    }

    public void setFragmentsMetrics(Map<String, ScreenTimers> fragmentsMetrics) {
        this.fragmentsMetrics = fragmentsMetrics;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("memoryLevel", level);
            json.put("memoryUsed", used);
            json.put("memoryFree", free);
            if (cpu != null) {
                json.put("cpu", new JSONArray(cpu));
            }
            json.putOpt("cpuTime", cpuTime);
            json.putOpt("batteryLevel", batteryLevel);
            json.putOpt("focusTime", focusTime);
            json.putOpt("renderTime", renderTime);
            json.putOpt("dwellTime", dwellTime);
            // An empty map is treated like null, so no empty "fragments" object is sent.
            if (fragmentsMetrics != null && !fragmentsMetrics.isEmpty()) {
                JSONObject fragments = new JSONObject();
                for (Map.Entry<String, ScreenTimers> e : fragmentsMetrics.entrySet()) {
                    JSONObject timing = new JSONObject();
                    // Timers are read when the JSON is built, not when the map was set. Each
                    // fragment gets the elapsed values of that moment.
                    timing.put("renderTime", e.getValue().getRenderTimer().getElapsed());
                    timing.put("dwellTime", e.getValue().getDwellTimer().getElapsed());
                    fragments.put(e.getKey(), timing);
                }
                json.put("fragments", fragments);
            }
        } catch (JSONException e) {
            // keys are never null
        }
        return json;
    }
}
