/*
 * Stand-in for the editor framework's FastStringBuffer (not served by any registry): a reusable
 * string builder.
 */
package org.norretro.liclipsetext.shared_core.string;

/**
 * Wraps a StringBuilder; append returns this for chaining, and clear empties it for reuse.
 */
public final class FastStringBuffer {

    private final StringBuilder builder;

    public FastStringBuffer() {
        this(16);
    }

    public FastStringBuffer(int initialCapacity) {
        builder = new StringBuilder(initialCapacity);
    }

    public FastStringBuffer append(String string) {
        builder.append(string);
        return this;
    }

    public FastStringBuffer append(char c) {
        builder.append(c);
        return this;
    }

    public int length() {
        return builder.length();
    }

    public void clear() {
        builder.setLength(0);
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
