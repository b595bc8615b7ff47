// Stand-in for Glide's com.bumptech.glide.Priority (Glide is served only as an .aar): the priority a
// DataFetcher loads with.
package com.bumptech.glide;

public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW
}
