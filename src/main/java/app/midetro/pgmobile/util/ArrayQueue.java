package app.midetro.pgmobile.util;

import java.util.ArrayDeque;

/** A first-in, first-out queue. */
public final class ArrayQueue {
    private final ArrayDeque<Object> items = new ArrayDeque<>();

    public void addLast(Object item) {
        items.addLast(item);
    }

    public Object removeFirst() {
        return items.removeFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
