package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class UtilTest {

    @Test
    public void boundedStackPoolsUpToCapacityAndHandsOutTheLastReleased() {
        // Capacity 2: a third release returns false and drops the item.
        BoundedStack<String> pool = new BoundedStack<>(2);
        assertNull(pool.acquire());
        assertTrue(pool.release("a"));
        assertTrue(pool.release("b"));
        assertFalse(pool.release("c"));
        // Last released, first acquired.
        assertEquals("b", pool.acquire());
        assertEquals("a", pool.acquire());
        assertNull(pool.acquire());

        pool.release("d");
        // clear() empties the pool, so acquire gives null again.
        pool.clear();
        assertNull(pool.acquire());
    }

    @Test
    public void longArrayListGrowsAndBoundsReadsBySize() {
        // An initial capacity of 0 still grows on add.
        LongArrayList list = LongArrayList.create(0);
        for (long i = 0; i < 10; i++) {
            list.add(i * 100);
        }
        list.set(9, -1);
        assertEquals(10, list.size());
        assertEquals(500, list.get(5));
        assertEquals(-1, list.get(9));

        // The size goes from 10 to 7; reads at index 7 or above throw even if the backing array
        // still has room.
        list.drop(3);
        assertEquals(7, list.size());
        try {
            list.get(7);
            fail("read past size");
        } catch (IndexOutOfBoundsException expected) {
        }
        try {
            // Dropping 8 of 7 throws.
            list.drop(8);
            fail("dropped more than held");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void mapBuilderBuildsOnceAndOfGivesMutableMaps() {
        MapBuilder.Builder<String, Integer> builder = MapBuilder.builder();
        Map<String, Integer> built = builder.put("a", 1).put("b", 2).build();
        assertEquals(2, built.size());
        try {
            builder.put("c", 3);
            fail("put after build");
        } catch (IllegalStateException expected) {
        }

        // The later value for a repeated key wins, so three pairs give two keys; the map accepts
        // put, so 2 + 1 = 3.
        Map<String, Integer> of = MapBuilder.of("k", 1, "k", 2, "j", 3);
        assertEquals(Integer.valueOf(2), of.get("k"));
        of.put("x", 4);
        assertEquals(3, of.size());
    }

    @Test
    public void threadCheckerRefusesASecondThread() throws Exception {
        final ThreadChecker checker = new ThreadChecker();
        // The first check binds the checker to the test thread; repeated checks there pass.
        checker.check();
        checker.check();

        final AtomicReference<Throwable> thrown = new AtomicReference<>();
        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    checker.check();
                } catch (Throwable t) {
                    // Caught as Throwable because the failure is an AssertionError, which catch
                    // (Exception) would miss.
                    thrown.set(t);
                }
            }
        });
        other.start();
        other.join();
        assertSame(AssertionError.class, thrown.get().getClass());
    }
}
