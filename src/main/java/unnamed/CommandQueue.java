/*
 * Keeps up to ten commands as a stack over a preallocated Slot array, with count as its depth.
 * push copies the data array into the next free slot and returns false when all ten are used. pop
 * puts a fresh Slot in the top position. peek returns the top slot, or null when the stack is
 * empty.
 */
package unnamed;

// Fixed-size stack of ten command slots; the top slot is the active command.
class CommandQueue {

    public Slot slots[];
    public int count;

    CommandQueue() {
        slots = new Slot[10];
        count = 0;
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot();
        }

    }

    public final boolean push(byte type, int[] data, Rect bounds) {
        if (count >= 10) {
            return false;
        }
        slots[count].type = type;
        if (data != null) {
            slots[count].data = new int[data.length];
            System.arraycopy(data, 0, slots[count].data, 0, data.length);
        } else {
            slots[count].data = null;
        }
        slots[count].bounds = bounds;
        count++;
        return true;
    }

    public final void pop() {
        if (count > 0) {
            slots[count - 1] = null;
            slots[count - 1] = new Slot();
            count--;
        }
    }

    public final Slot peek() {
        if (count < 1) {
            return null;
        } else {
            return slots[count - 1];
        }
    }
}
