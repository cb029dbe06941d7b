/*
 * Enemy sprite that patrols around its spawn point, chases the lead party member once that unit
 * overlaps it, and walks back home when the unit gets too far away. update runs a four-state
 * machine held in state: 0 patrols by bouncing dx and dy between step limits, 1 moves chaseSpeed
 * pixels per axis toward World.units[World.party[0]], 2 walks one pixel per axis back to homeX and
 * homeY, and 3 keeps the sprite hidden and counts down before it respawns. setFlags records the
 * current posX and posY as home, so the position must already be set when it is called. Contact in
 * state 1 either seeks a script entry by rewardId or calls release on ActiveList.
 */
import javax.microedition.lcdui.Image;

public final class ChaserSprite extends Sprite {
    public int homeX;
    public int homeY;
    /**
     * Number of 25-tick wait cycles the sprite stays hidden in state 3; setFlags sets it to 15, so
     * a hidden sprite reappears after 375 updates.
     */
    public byte cycleLimit;
    public byte initialDx;
    public byte initialDy;
    public byte dx;
    public byte dy;
    public byte limitX;
    public byte limitY;
    /**
     * Static, so every ChaserSprite shares the value last read from flags[2] by any instance.
     */
    public static byte enemyGroup;
    public byte waitTicks;
    public byte waitCycles;
    /**
     * Per-axis patrol step counters; when one reaches its limit the matching delta flips sign and
     * the counter restarts.
     */
    public byte stepCountX;
    public byte stepCountY;
    /** 人物所处的索敌状态 */
    public byte state;
    public byte rewardId;
    /** 是否禁用精灵 */
    public boolean disabled = false;
    /**
     * Pixels moved on each axis per update while chasing.
     */
    public byte chaseSpeed = 2;

    public ChaserSprite(Image image, byte[][] regionData, byte[][][] partData, byte[][] animData) {
        super(image, regionData, partData, animData);
        super.kind = 4;
        frameLimit = 2;
    }

    @Override
    public final void setFlags(byte[] flags) {
        // Flag bytes read here: 2 is the group, 3 and 4 are the initial patrol deltas, and 5 and 6
        // are the patrol step limits.
        homeX = posX;
        homeY = posY;
        enemyGroup = flags[2];
        initialDx = dx = flags[3];
        initialDy = dy = flags[4];
        limitX = flags[5];
        limitY = flags[6];
        cycleLimit = 15;
        moveStep = 2;
        hitBottom = 32;
        super.hitLeft = -32;
        super.hitRight = 32;
        super.hitTop = -32;
        super.attackTop = 0;
        super.attackRight = -8;
        super.attackLeft = 8;
        super.attackBottom = -16;
        super.boundBottom = 0;
        super.boundRight = -15;
        super.boundLeft = 15;
        super.boundTop = -30;
    }

    @Override
    public final void update() {
        if (disabled) return;
        switch (state) {
            // 巡逻状态
            case 0 -> {
                // A zero limit only skips the flip check, so dx is never reversed on that axis.
                // Example with limitX 10 and dx 2: ten moves of +2 (20 pixels), then the counter
                // hits 10, dx becomes -2, and ten moves bring the sprite back.
                if (limitX != 0) { // x方向有巡逻范围
                    // 若已经达到x轴方向的最大步数
                    if (stepCountX >= limitX) {
                        // 反转x轴移动方向
                        dx = (byte) -dx;
                        stepCountX = 0;
                        setPose(1);
                    }
                    ++stepCountX;
                }
                if (limitY != 0) {
                    if (stepCountY >= limitY) {
                        dy = (byte) -dy;
                        stepCountY = 0;
                        setPose(1);
                    }
                    ++stepCountY;
                }
                translate(dx, dy);
                // 检测玩家是否进入视野
                if (!World.flying && !World.inTransition &&
                        overlapsAttack(posX, posY, World.units[World.party[0]])) {
                    // 若为true, 则开始追寻玩家并朝其靠拢
                    state = 1;
                }
            }
            // 追寻主角状态
            case 1 -> {
                // Each axis always moves a full chaseSpeed toward the leader; an equal coordinate
                // falls to the else branch and moves by +chaseSpeed.
                if (posX > World.units[World.party[0]].posX) {
                    setPose(1);
                    posX -= chaseSpeed;
                } else {
                    setPose(1);
                    posX += chaseSpeed;
                }

                if (posY > World.units[World.party[0]].posY) {
                    setPose(1);
                    posY -= chaseSpeed;
                } else {
                    setPose(1);
                    posY += chaseSpeed;
                }
                // 与玩家距离过远时放弃追逐
                if ((PngUtil.square(posX - World.units[World.party[0]].posX)
                        + PngUtil.square(posY - World.units[World.party[0]].posY)) > 1600) {
                    state = 2;
                }
                // 与玩家接触时触发事件
                else if (PngUtil.square(posX - World.units[World.party[0]].posX)
                        + PngUtil.square(posY - World.units[World.party[0]].posY) < 225) {
                    // A nonzero rewardId jumps the script to that flag entry, otherwise
                    // ActiveList.release is called; in both cases the active list is then marked
                    // inactive.
                    if (rewardId != 0) {
                        ScriptRunner.getInstance().seekFlagEntry(rewardId);
                    } else {
                        ActiveList.getInstance().release();
                    }
                    ActiveList.getInstance().active = false;
                    // 隐藏精灵并进入等待状态
                    state = 3;
                    setVisible(false);
                    // Both counters restart so state 3 waits a full cycleLimit × 25 updates.
                    waitTicks = 0;
                    waitCycles = 0;
                }
            }
            // 返回原位
            case 2 -> {
                // Returns home one pixel per axis; as in the chase, an equal coordinate steps +1.
                if (posX > homeX) {
                    --posX;
                } else {
                    ++posX;
                }
                if (posY > homeY) {
                    --posY;
                } else {
                    ++posY;
                }
                // 接近起始位置时恢复巡逻
                if ((PngUtil.square(posX - homeX) + PngUtil.square(posY - homeY)) < 100) {
                    // 返回初始位置
                    posX = homeX;
                    posY = homeY;
                    // 重新开始巡逻活动
                    state = 0;
                    stepCountX = 0;
                    stepCountY = 0;
                    dx = initialDx;
                    dy = initialDy;
                }

                // Checked after the snap, so a leader near home sends it straight back to chasing;
                // unlike state 0 this check ignores the flying and transition flags.
                if (overlapsAttack(posX, posY, World.units[World.party[0]])) {
                    state = 1;
                }
            }
            case 3 -> {
                // waitTicks counts to 25 and then adds one waitCycle; when waitCycles reaches
                // cycleLimit the sprite reappears at home with its patrol reset.
                ++waitTicks;
                if (waitTicks == 25) {
                    // 重置计数器
                    waitTicks = 0;
                    // 累计等待周期
                    ++waitCycles;
                    if (waitCycles == cycleLimit) {
                        state = 0;
                        setPosition(homeX, homeY);
                        stepCountX = 0;
                        stepCountY = 0;
                        dx = initialDx;
                        dy = initialDy;
                        setVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public final void onHit() {
        // A disabled sprite skips tick when hit, just as update returns early for it.
        if (disabled) return;
        tick();
    }
}
