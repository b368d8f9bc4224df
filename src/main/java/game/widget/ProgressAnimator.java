/*
 * Animates a row of items as vertical offsets in three phases. start() begins a reveal in which
 * one more item joins each tick and every joined item grows by step up to target. Once the last
 * item has reached target, a pause of pauseFrames ticks follows. Then comes a fall, in which items
 * again join one per tick and grow without cap until the last one is offset past target, which
 * stops the animator. setWidths() sizes the arrays that start() resets, and tick() advances one
 * frame.
 */
package game.widget;

public class ProgressAnimator {
    private int width;

    private int target;

    // 代表已累积的前缀宽度
    private int[] cumulative;

    private int count;

    // 每帧增长量
    private int step;

    private int[] progress;

    private byte phase;
    private int visibleCount;

    private int pauseFrames;
    private int pauseCounter;

    // 共用的垂直偏移量
    private int offset;

    // 动画是否正在运行
    private boolean running;

    public ProgressAnimator() {
        this.step = 3;
        this.pauseFrames = 15;
    }

    public void setRange(int width, int target) {
        this.width = width;
        this.target = target;
    }

    /**
     * Item 0 sits at 0 and each later item after the previous one's width plus gap, e.g. widths
     * {10, 12, 8} with gap 0 give {0, 10, 22}; the last width is not used. The progress array is
     * also recreated at zero.
     */
    public void setWidths(int[] widths, int offset, int gap) {
        this.count = widths.length;

        this.cumulative = new int[this.count];
        this.progress = new int[this.count];

        // 将宽度的 1D 序列转换为累积
        for (int i = 1; i < this.count; ++i) {
            this.cumulative[i] = cumulative[i - 1] + gap + widths[i - 1];
        }

        this.offset = offset;
    }

    /**
     * Entering the fall leaves progress untouched, at target for every item, and only restarts the
     * one-per-tick join.
     */
    private void setPhase(byte phase) {
        switch (phase) {
            case PHASE_REVEAL:
                this.visibleCount = 0;

                for (int i = 0; i < this.count; ++i) {
                    this.progress[i] = 0;
                }
                break;

            case PHASE_PAUSE:
                this.pauseCounter = 0;
                break;

            case PHASE_FALL:
                this.visibleCount = 0;
                break;
        }

        this.phase = phase;
    }

    public void tick() {
        // 跳过非活动状态下的逻辑
        if (!this.running) {
            return;
        }

        switch (this.phase) {
            case PHASE_REVEAL:
                if (this.visibleCount < this.count) {
                    ++this.visibleCount;
                }

                for (int i = 0; i < this.visibleCount; ++i) {
                    if (this.progress[i] < this.target) {
                        this.progress[i] += this.step;

                        // 超过目标时限制为目标值
                        if (this.progress[i] > this.target) {
                            this.progress[i] = this.target;
                        }
                    }
                }

                // Items join in order and grow at the same rate, so the last one is the last to
                // arrive. A count of 0 ends the reveal at once.
                if (this.visibleCount == this.count && (this.count == 0 ||
                        this.progress[this.visibleCount - 1] >= this.target)) {
                    this.setPhase(PHASE_PAUSE);
                }
                break;

            case PHASE_PAUSE:
                ++this.pauseCounter;

                // With the default 15 pause frames, the pause lasts 15 ticks.
                if (this.pauseCounter >= this.pauseFrames) {
                    this.setPhase(PHASE_FALL);
                }
                break;

            case PHASE_FALL:
                if (this.visibleCount < this.count) {
                    ++this.visibleCount;
                }

                for (int i = 0; i < this.visibleCount; ++i) {
                    this.progress[i] += this.step;
                }

                // With target 16, offset 16 and step 3, the last item starts at 16 and needs 6
                // ticks to reach 34, which is at least 32. A count of 0 stops at once.
                if (this.visibleCount == this.count && (this.count == 0 ||
                        this.progress[this.visibleCount - 1] - this.offset >=
                                this.target)) {
                    this.stop();
                }
                break;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getTarget() {
        return target;
    }

    public int getCount() {
        return count;
    }

    public int getPrefix(int index) {
        return cumulative[index];
    }

    public int getProgress(int index) {
        return progress[index];
    }

    public void start() {
        this.running = true;
        this.setPhase(PHASE_REVEAL);
    }

    public void stop() {
        this.running = false;
    }

    public boolean isRunning() {
        return this.running;
    }

    private static final byte PHASE_REVEAL = 1;
    private static final byte PHASE_PAUSE = 2;
    private static final byte PHASE_FALL = 3;
}
