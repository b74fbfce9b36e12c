/*
 * Implements a FIFO queue over a circular array. head is the next item to remove, tail the next
 * free slot and count the number held. The array doubles when full, and removeItem deletes by
 * identity, shifting later items back.
 */
package unnamed;

public final class RingBuffer
{
    private Object[] items;
    private int      capacity;
    private int      tail;
    private int      head;
    protected int    count;
    
    public RingBuffer(final int initialCapacity) {
        count = 0;
        items = new Object[initialCapacity];
        capacity = initialCapacity;
        tail = 0;
        head = 0;
    }
    
    public final void add(final Object o) {
        // When full, head equals tail, so the contents are unrolled in order. For example,
        // capacity 4 with head 2 copies items 2 and 3, then 0 and 1, into an array of 8 with head
        // 0 and tail 4.
        if (count == capacity) {
            final Object[] items = new Object[capacity <<= 1];
            System.arraycopy(this.items, head, items, 0, count - head);
            System.arraycopy(this.items, 0, items, count - head, head);
            this.items = items;
            head = 0;
            tail = count;
        }
        items[tail] = o;
        tail = (tail + 1) % capacity;
        ++count;
    }
    
    public final Object remove() {
        if (count == 0) {
            return null;
        }
        --count;
        final Object o = items[head];
        items[head] = null;
        head = (head + 1) % capacity;
        return o;
    }
    
    public final Object get(final int index) {
        // index is relative to head and is not checked against count.
        return items[(head + index) % capacity];
    }
    
    public final void set(final int index, final Object o) {
        items[(head + index) % capacity] = o;
    }
    
    public final void removeItem(final Object o) {
        if (count == 0) {
            return;
        }
        int prev = 0;
        boolean found = false;
        int current = head;
        // A do-while visits every slot even when full, where tail equals head; items after the
        // first match move back one and tail steps back to the last slot.
        do {
            if (found) {
                items[prev] = items[current];
            }
            else if (items[current] == o) {
                found = true;
            }
            prev = current;
        } while ((current = (current + 1) % capacity) != tail);
        if (found) {
            --count;
            items[(tail = prev)] = null;
        }
    }
    
    public final void clear() {
        while (count > 0) {
            --count;
            items[head] = null;
            head = (head + 1) % capacity;
        }
        // Indices restart at 0 once emptied.
        tail = 0;
        head = 0;
    }
}
