/*
 * Keeps a cursor index from 0 to capacity - 1 and a visible range [start, end] of size indices
 * that follows it. Moving past either edge of the range slides it so the cursor sits on that edge.
 * Moving past either end of the whole span wraps the cursor and snaps the range to the wrapped
 * side.
 */
package game.widget;

/**
 * 在固定数量的索引上维护一个可见窗口，索引越界时循环回绕。
 */
public class CircularWindow {
    private int start;

    private int end;

    private int index;

    /**
     * 窗口大小，不超过容量。
     */
    private int size;

    private int capacity;

    private boolean[] flags;

    /**
     * 初始化一个新的指定数量的索引的游标对象。
     */
    public CircularWindow(int capacity, int size) {
        this.capacity = capacity;

        this.size = Math.min(this.capacity, size);
        this.flags = new boolean[this.capacity];

        for (int i = 0; i < this.flags.length; ++i) {
            this.flags[i] = true;
        }

        this.reset();
    }

    public void reset() {
        this.setStart(0);
        this.index = 0;
    }

    /**
     * Advances the pointer by the given number of steps.
     */
    public void advance(int steps) {
        if (steps < 0) {
            throw new IllegalArgumentException();
        }

        this.index += steps;

        // Wrapping forward puts the cursor at the range's start, e.g. with capacity 10 and size 4,
        // index 9 plus 3 gives 2 and range [2, 5].
        if (this.index >= this.capacity) {
            this.index %= this.capacity;
            this.setStart(this.index);
        } else if (this.index > this.end) {
            this.setEnd(this.index);
        }
    }

    public void retreat(int steps) {
        if (steps < 0) {
            throw new IllegalArgumentException();
        }

        this.index -= steps;

        // Java's % keeps the sign, so the second line maps a negative remainder into range, e.g.
        // -2 becomes 8 for capacity 10. The range then ends there: [5, 8] for size 4.
        if (this.index < 0) {
            this.index %= this.capacity;
            this.index = (this.index + this.capacity) % this.capacity;

            this.setEnd(this.index);
        } else if (this.index < this.start) {
            this.setStart(this.index);
        }
    }

    /**
     * Near the top the range is pushed back to end at capacity - 1, e.g. setStart(8) with capacity
     * 10 and size 4 gives [6, 9].
     */
    private void setStart(int start) {
        this.start = start;
        this.end = this.start + this.size - 1;

        if (this.end > this.capacity - 1) {
            this.end = this.capacity - 1;
            this.start = this.end - this.size + 1;
        }
    }

    public int getStart() {
        return this.start;
    }

    /**
     * Mirror of setStart(): near 0 the range is pushed up to start at 0.
     */
    private void setEnd(int end) {
        this.end = end;
        this.start = this.end - this.size + 1;

        if (this.start < 0) {
            this.start = 0;
            this.end = this.start + this.size - 1;
        }
    }

    public int getEnd() {
        return this.end;
    }

    public int getIndex() {
        return this.index;
    }

    public int getCapacity() {
        return this.capacity;
    }
}
