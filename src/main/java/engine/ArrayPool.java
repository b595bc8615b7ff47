package engine;

/**
 * A pool of arrays, given to cache keys.
 */
interface ArrayPool {
}
