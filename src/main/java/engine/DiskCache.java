package engine;

import java.io.File;
import load.Key;

/**
 * A cache of files on disk.
 */
interface DiskCache {
  /**
   * Returns the cached file for the key, or null if there is none.
   */
  File get(Key key);
}
