/*
 * Holds a stamina value that starts at 16 and drops by 3 per drain, only while it is at least max
 * minus 20.
 */
package unnamed;

public final class Stamina {

    public int value;
    private int step = 3;
    private int startValue = 16;
    public int max = 100;

    public Stamina() {
        reset();
    }

    public final void drain() {
        if (value < max - 20) {
            return;
        }
        value -= step;
    }

    private void reset() {
        value = startValue;
    }
}
