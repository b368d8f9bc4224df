/*
 * Animates one coordinate back to a fixed limit. step() puts the current position on the limit and
 * the target stepX away from it, on the side opposite to travel. Each move() then shifts both by
 * speed toward the limit until the target reaches it; the target is then set exactly to the limit
 * and arrival is flagged. The current position moves by the same amounts but is never clamped, so
 * it ends past the limit by the distance travelled. Start coordinates are only stored for callers,
 * and all coordinates are kept as shorts, so values outside -32768 to 32767 wrap.
 */
package game.widget;

public class Motion {
    // 起始位置
    private short startX;
    private short startY;

    // 组件的当前位置
    private short curX;
    private short curY;

    // 组件的目标位置
    private short targetX;
    private short targetY;

    // 该组件应停止的轴（x轴或y轴）上的目标坐标
    private short limitX;
    private short limitY;

    // 下一个坐标的偏移量
    private short stepX;

    // 组件的移动速度。默认为 1，不能为负。
    private short speed;

    // 物体所沿的轴。默认为x轴。
    private byte direction;

    // 是否已到达限制位置
    private boolean arrived;

    public Motion() {
        this.stepX = 1;
        this.speed = 1;
        this.direction = DIR_X;
    }

    public void setStart(int x, int y) {
        this.startX = (short) x;
        this.startY = (short) y;
    }

    public int getStartX() {
        return this.startX;
    }

    public int getStartY() {
        return this.startY;
    }

    public void setLimit(int x, int y) {
        this.limitX = (short) x;
        this.limitY = (short) y;
    }

    public int getLimitX() {
        return this.limitX;
    }

    public int getLimitY() {
        return this.limitY;
    }

    /**
     * Only 1 to 4 (x, reversed x, y, reversed y) have an effect; any other value gives step() a
     * zero offset and makes move() do nothing.
     */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /**
     * The check runs on the short value, so an int above 32767 that wraps negative also throws.
     * With speed 0, arrival only happens when stepX is 0.
     */
    public void setSpeed(int speed) {
        this.speed = (short) speed;

        if (this.speed < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Sets the offset to the next frame.
     */
    public void setStepX(int stepX) {
        this.stepX = (short) stepX;

        if (this.stepX < 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Picks the signed offset for the direction, placing the target on the far side of the limit
     * from where move() heads so that move() walks it back.
     */
    private void updatePosition() {
        int stepX = 0;
        int stepY = 0;

        switch (this.direction) {
            case DIR_X:
                stepX = this.stepX;
                break;

            case DIR_REVERSED_X:
                stepX = -this.stepX;
                break;

            case DIR_Y:
                stepY = this.stepX;
                break;

            case DIR_REVERSED_Y:
                stepY = -this.stepX;
                break;
        }

        // The limit is both where each leg begins and where move() ends it, so every step()
        // restarts from the limit rather than from the last position.
        this.setCurX(this.limitX);
        this.setCurY(this.limitY);

        this.setTargetX(this.curX + stepX);
        this.setTargetY(this.curY + stepY);
    }

    private void setCurX(int x) {
        this.curX = (short) x;
    }

    private void setCurY(int y) {
        this.curY = (short) y;
    }

    private void setTargetX(int x) {
        this.targetX = (short) x;
    }

    private void setTargetY(int y) {
        this.targetY = (short) y;
    }

    public int getCurX() {
        return this.curX;
    }

    public int getCurY() {
        return this.curY;
    }

    public int getTargetX() {
        return this.targetX;
    }

    public int getTargetY() {
        return this.targetY;
    }

    /**
     * Clearing arrived makes isArrived() report false until move() brings the target back to the
     * limit.
     */
    public void step() {
        this.updatePosition();

        this.arrived = false;
    }

    /**
     * DIR_X and DIR_Y decrease coordinates, and the reversed ones increase them. E.g. DIR_X, limit
     * 100, stepX 10, speed 3: targets go 107, 104, 101, then 98, which is clamped to 100 with
     * arrival on the fourth call, while curX ends at 88.
     */
    public void move() {
        switch (this.direction) {
            case DIR_X:
                this.moveBackward();
                break;

            case DIR_REVERSED_X:
                this.moveForward();
                break;

            case DIR_Y:
                this.moveUp();
                break;

            case DIR_REVERSED_Y:
                this.moveDown();
                break;
        }
    }

    private void moveBackward() {
        this.setCurX(this.curX - this.speed);
        this.setTargetX(this.targetX - this.speed);

        // Using <= rather than == catches a speed that overshoots the limit.
        if (this.targetX <= this.limitX) {
            this.setTargetX(this.limitX);
            this.arrived = true;
        }
    }

    private void moveForward() {
        this.setCurX(this.curX + this.speed);
        this.setTargetX(this.targetX + this.speed);

        if (this.targetX >= this.limitX) {
            this.setTargetX(this.limitX);
            this.arrived = true;
        }
    }

    private void moveUp() {
        this.setCurY(this.curY - this.speed);
        this.setTargetY(this.targetY - this.speed);

        if (this.targetY <= this.limitY) {
            this.setTargetY(this.limitY);
            this.arrived = true;
        }
    }

    private void moveDown() {
        this.setCurY(this.curY + this.speed);
        this.setTargetY(this.targetY + this.speed);

        if (this.targetY >= this.limitY) {
            this.setTargetY(this.limitY);
            this.arrived = true;
        }
    }

    public boolean isArrived() {
        return this.arrived;
    }

    private static final byte DIR_X = 1;
    private static final byte DIR_REVERSED_X = 2;
    private static final byte DIR_Y = 3;
    private static final byte DIR_REVERSED_Y = 4;
}
