/*
 * Holds an arbitrary payload with a start position, an end position and an integer flags field,
 * all public and mutable. The shorter constructors set both positions to -1 and flags to 0.
 */
package app.payload;

/**
 * ElementInfo is a wrapper around payload with start, end and flags.
 */
public class ElementInfo {
  public Object payload;
  public int start, end;
  public int flags;

  public ElementInfo() {
    this(null, -1, -1, 0);
  }

  public ElementInfo(Object payload) {
    this(payload, -1, -1, 0);
  }

  public ElementInfo(Object payload, int start, int end, int flags) {
    this.payload = payload;
    this.start = start;
    this.end = end;
    this.flags = flags;
  }

  public int getEnd() {
    return end;
  }

  public void setEnd(int end) {
    this.end = end;
  }

  public int getStart() {
    return start;
  }

  public void setStart(int start) {
    this.start = start;
  }

  public Object getPayload() {
    return payload;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  public int getFlags() {
    return flags;
  }
}
