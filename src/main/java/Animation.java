/**
 * A number counted from one value to another over a few steps, as the result screen counts each
 * stat up. Every step covers a tenth of the whole distance, at least 1.
 */
public final class Animation {
    private static final int STEPS = 10;
    private final int target;
    private final int increment;
    private int value;

    public Animation(int from, int to) {
        this.value = from;
        this.target = to;
        int inc = (to - from) / STEPS;
        if (inc == 0) {
            inc = (to < from) ? -1 : 1;
        }
        this.increment = inc;
    }

    public final void step() {
        if (this.isDone()) {
            return;
        }
        this.value += this.increment;
        // never step past the target
        if ((this.increment > 0 && this.value > this.target) || (this.increment < 0 && this.value < this.target)) {
            this.value = this.target;
        }
    }

    public final boolean isDone() {
        return this.value == this.target;
    }

    public final void finish() {
        this.value = this.target;
    }

    public final int getValue() {
        return this.value;
    }
}
