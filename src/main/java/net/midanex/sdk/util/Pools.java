package net.midanex.sdk.util;

/**
 * Object pools, to reuse short-lived objects instead of allocating new ones.
 */
public final class Pools {

    private Pools() {
    }

    /**
     * A thread-safe pool holding at most {@code maxPoolSize} idle objects: {@code acquire()} returns
     * null when it is empty, and {@code release(T)} returns false when it is full.
     */
    public static class SynchronizedPool<T> extends androidx.core.util.Pools.SynchronizedPool<T> {

        public SynchronizedPool(int maxPoolSize) {
            // androidx rejects a maxPoolSize of zero or less with IllegalArgumentException.
            // Releasing an object already pooled throws IllegalStateException.
            super(maxPoolSize);
        }
    }
}
