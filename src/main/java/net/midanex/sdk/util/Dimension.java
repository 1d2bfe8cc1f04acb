package net.midanex.sdk.util;

/**
 * A mutable width and height, reused by views when measuring.
 */
public class Dimension {
    /**
     * Public and mutable so measuring can overwrite one instance instead of allocating.
     */
    public int width;
    public int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        set(width, height);
    }

    public void set(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
