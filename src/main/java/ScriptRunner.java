/*
 * Interprets a per-scene byte script in which each row is one command and the row's first byte is
 * its opcode. Commands drive the camera, dialogs, entities, the party, shops, puzzles and stage
 * changes through the game's singletons. Each call to run executes rows while running stays true.
 * An instant command ends with advance, which steps pc and keeps the loop going; a multi-tick
 * command stores its state in params and calls suspend; halt stops the script. After the loop,
 * replayQueued ticks the commands saved by an opcode 51–52 block, and stepCommand ticks the
 * suspended command, calling advance when it finishes so the next run continues. The public seek
 * methods jump pc to a marker row that matches the current game state, and loadScene must fill
 * textTable and code before run is called.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ScriptRunner {
    /**
     * Speaker names read by loadStringTables; showMessage prefixes a positive speaker id with
     * entry speaker-1, so speaker 1 reads index 0.
     */
    public static String[] scriptStrings;
    /**
     * Jagged table with one array per group; loadStringTables reads each group's length from the
     * file, so groups can differ in size.
     */
    public static String[][] groupedStrings = null;
    public static String[] strings;
    /**
     * Per-scene lines read by loadTextTable. Opcodes index it either with one byte masked by & 255
     * or with a two-byte index from PngUtil.combineBytes.
     */
    private String[] textTable;
    /**
     * Ten scratch registers for the command being stepped. Setup methods fill them before calling
     * suspend, and stepCommand reads and updates them each tick. Most commands keep their
     * remaining tick count in params[0], which replayQueued also tests to tell whether a queued
     * command is still running.
     */
    private int[] params = new int[10];
    /**
     * Created with 20 slots of 10 ints by the first opcode 51. A slot whose first value is 0
     * counts as free; queuedOps holds the opcode for the slot with the same index.
     */
    private int[][] queuedParams;
    private byte[] queuedOps;
    /**
     * One past the highest used queue slot, so replayQueued scans only that prefix; free slots
     * inside it are passed over by the params[0] > 0 test.
     */
    private int queuedCount;
    /**
     * Script rows from loadScript, each up to 255 bytes, with the opcode at index 0 and operands
     * after it.
     */
    public byte[][] code;
    /**
     * Index of the current row; loadScript sets it to -1 so that the first advance lands on row 0.
     */
    public int pc;
    private static ScriptRunner instance;
    /**
     * True while a suspended command waits for stepCommand to tick it; advance and halt clear it,
     * and suspend sets it.
     */
    private boolean commandActive = false;
    /**
     * Set by applyMode when a 51–52 block has queued commands; replayQueued clears it once every
     * queued command has counted down.
     */
    private boolean hasQueued = false;
    /**
     * Keeps the loop in run executing rows; advance sets it, while suspend and halt clear it.
     */
    private boolean running = true;
    /**
     * While true, advance, halt and suspend return at once, so a queued command finishing during
     * replay cannot move pc or stop the main script.
     */
    private boolean replaying = false;
    /**
     * Set from the 52 row: 0 makes the script wait until the queue drains, and 1 lets following
     * rows run while queued commands tick.
     */
    private byte mode = 0;
    /**
     * GameData singleton captured once when the runner is built; placeEntity fetches
     * GameData.getInstance() on each access instead.
     */
    private GameData stage = GameData.getInstance();
    /**
     * Set by opcodes 2 and 71 while a message or choice is up. Opcode 40, seekGuardEntry and
     * seekSignalEntry clear it, and abortStep skips initFollowers while it is set.
     */
    public boolean waiting;
    /**
     * Scene id recorded by seekSceneEntry; changeStage compares it with byte 1 of opcode 30 rows.
     */
    private byte scriptId;
    /**
     * Task id last written by setTaskState; changeStage and opcode 65 read it.
     */
    public static byte lastTaskId;
    /**
     * Per-member tables of {used, value} pairs, indexed by the member id taken from World.party.
     * addSlotEntry grows a table by one row when it is full.
     */
    public static byte[][][] slotTables;
    /**
     * Index of the last used row that addSlotEntry passed; equal to length-1 after a scan over a
     * full table, which triggers growth.
     */
    public int lastFreeSlot;

    private ScriptRunner() {
    }

    /**
     * Creates the single runner on first use; the private constructor leaves every other caller to
     * go through here.
     */
    public static ScriptRunner getInstance() {
        if (instance == null) {
            instance = new ScriptRunner();
        }
        return instance;
    }

    /**
     * Drops the scene text and rows; loadScene must run again before the next run, because run
     * reads code[pc].
     */
    public final void clearScript() {
        textTable = null;
        code = null;
    }

    /**
     * Finishes the current command: sets ActiveList state 6, stops the tick and moves to the next
     * row so the run loop continues. It does nothing during replay.
     */
    public final void advance() {
        if (replaying) {
            return;
        }
        ActiveList.getInstance().setState(6);
        commandActive = false;
        running = true;
        pc++;
    }

    /**
     * Stops the script without leaving a command to tick; only outside code or a seek method can
     * restart it.
     */
    private void halt() {
        if (replaying) {
            return;
        }
        running = false;
        commandActive = false;
    }

    /**
     * Parks the current row as a multi-tick command: run leaves its loop, and stepCommand ticks
     * the row on this and later calls.
     */
    private void suspend() {
        if (replaying) {
            return;
        }
        commandActive = true;
        running = false;
    }

    /**
     * Handles the 52 row. It increments pc directly instead of calling advance, so ActiveList
     * state is not touched and commandActive is kept. Mode 0 ends the loop until replayQueued sees
     * the queue drained, and mode 1 keeps executing the rows after the block in the same loop.
     */
    private void applyMode() {
        hasQueued = true;
        pc++;
        switch (mode) {
            case 0:
                running = false;
                return;
            case 1:
                running = true;
                break;
            default:
                break;
        }
    }

    /**
     * Each call executes rows until one suspends or halts, then ticks queued commands and finally
     * the current suspended command once.
     */
    public final void run() {
        while (running) {
            executeOpcode();
        }
        replayQueued();
        stepCommand();
    }

    // Steps every queued command once, each with its own saved params.
    private void replayQueued() {
        if (!hasQueued) {
            return;
        }
        // stepCommand dispatches on code[pc][0] and params, so both are swapped per queued entry
        // and restored afterwards.
        replaying = true;
        int ran = 1;
        boolean savedCommandActive = this.commandActive;
        // Each queued opcode is written into the current row only while it is being stepped; the
        // original opcode is put back below.
        byte savedOp = code[pc][0];
        int[] savedParams = this.params;
        for (int i = 0; i < queuedCount; i++) {
            // An entry counts as running while its params[0] is above 0. Counters reach 0 by
            // decrementing, and opcode 13 zeroes it on its last frame.
            if (queuedParams[i][0] > 0) {
                code[pc][0] = queuedOps[i];
                params = queuedParams[i];
                commandActive = true;
                stepCommand();
                ran = 0;
            }
        }
        code[pc][0] = savedOp;
        params = savedParams;
        commandActive = false;
        replaying = false;
        // ran stays 1 only when no entry was stepped in this call, so the queue is dropped only
        // after every queued command has finished; in mode 0 the main script then resumes.
        if (ran != 0) {
            queuedParams = null;
            queuedOps = null;
            hasQueued = false;
            switch (mode) {
                case 0:
                    running = true;
                    break;
                default:
                    break;
            }
        }
        // In mode 1 the main-line command suspended after the block must keep ticking, so its
        // commandActive survives the replay.
        if (mode == 1) {
            commandActive = savedCommandActive;
        }
    }

    /**
     * Ticks the command parked at pc once per call. Each case counts down or polls a condition,
     * and calls advance when the command is done so the next run executes the following row.
     */
    private void stepCommand() {
        if (!commandActive) {
            return;
        }
        switch (code[pc][0]) {
            case 1:
            case 41:
                // Moves the camera a 1/n share of the remaining distance, with n being the
                // remaining ticks, so it arrives on the last tick. For example, from 0 to 10 over
                // 3 ticks the steps are 3, 3 and 4, reaching 3, 6 and 10 while the clamps allow.
                params[3] = (params[1] - ActiveList.cameraX) / params[0];
                params[4] = (params[2] - ActiveList.cameraY) / params[0];
                ActiveList.cameraX += params[3];
                ActiveList.cameraY += params[4];
                // Keeps cameraX within 0..mapPixelWidth-240 and uses 0 as the upper bound when
                // that value is negative; for example, a 400-pixel map allows 0..160.
                ActiveList.cameraX = ActiveList.cameraX < 0 ? 0 : ActiveList.cameraX > TileMap.getInstance().mapPixelWidth - 240 ? TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0 : ActiveList.cameraX;
                ActiveList.cameraY = ActiveList.cameraY < 0 ? 0 : ActiveList.cameraY > TileMap.getInstance().mapPixelHeight - 320 ? TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0 : ActiveList.cameraY;
                params[0]--;
                if (params[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 2:
                // Waits for the message from opcode 2 to close, then clears the face flag set by
                // openWindow.
                if (!ActiveList.getInstance().dialogShown) {
                    ActiveList.getInstance().shown = false;
                    advance();
                    return;
                }
                break;
            case 5:
            case 46:
            case 98:
                // Opcodes 5, 46 and 98 show a two-line notice and wait only for it to close.
                if (!ActiveList.getInstance().dialogShown) {
                    advance();
                    return;
                }
                break;
            case 10:
                // Walk easing for spawnEntity: each tick moves the entity by (target - position) /
                // remaining ticks, so it stands on (params[2], params[3]) at the last tick.
                params[6] = -(stage.entries[params[1]].posX - params[2]) / params[0];
                params[7] = -(stage.entries[params[1]].posY - params[3]) / params[0];
                stage.entries[params[1]].translate(params[6], params[7]);
                if (params[5] == 0) {
                    ActiveList.getInstance();
                    ActiveList.focusOn(stage.entries[params[1]].posX, stage.entries[params[1]].posY);
                }
                params[0]--;
                if (params[0] <= 0) {
                    // A pose of -1 leaves the entity's action unchanged after the walk.
                    if (params[4] != -1) {
                        stage.entries[params[1]].setAction(4);
                    }
                    advance();
                    return;
                }
                break;
            case 13:
                // Animates the face sprite until its last frame, then hides it and zeroes
                // params[0] so a queued copy also reads as finished.
                if (GameData.faceSprite.isLastFrame()) {
                    ActiveList.getInstance().shown = false;
                    advance();
                    params[0] = 0;
                }
                GameData.faceSprite.tick();
                return;
            case 30:
                // After the wipe started by changeStage ends, the script restarts at row 0 and
                // halts; the new stage data was stored before the wipe.
                if (!GameCanvas.getInstance().wipeActive) {
                    ActiveList.getInstance().setState(0);
                    pc = 0;
                    halt();
                    return;
                }
                break;
            case 31:
                // Fixed per-tick pan by (params[1], params[2]) for params[0] ticks, using the same
                // clamping as camera easing.
                ActiveList.cameraX += params[1];
                ActiveList.cameraY += params[2];
                ActiveList.cameraX = ActiveList.cameraX < 0 ? 0 : ActiveList.cameraX;
                ActiveList.cameraX = ActiveList.cameraX > TileMap.getInstance().mapPixelWidth - 240 ? TileMap.getInstance().mapPixelWidth - 240 > 0 ? TileMap.getInstance().mapPixelWidth - 240 : 0 : ActiveList.cameraX;
                ActiveList.cameraY = ActiveList.cameraY < 0 ? 0 : ActiveList.cameraY;
                ActiveList.cameraY = ActiveList.cameraY > TileMap.getInstance().mapPixelHeight - 320 ? TileMap.getInstance().mapPixelHeight - 320 > 0 ? TileMap.getInstance().mapPixelHeight - 320 : 0 : ActiveList.cameraY;
                params[0]--;
                if (params[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 32:
                // Fixed per-tick entity move set up by playEntityAnim; when the count runs out,
                // the same pose rule as the walk applies.
                stage.entries[params[1]].translate(params[2], params[3]);
                if (params[5] == 0) {
                    ActiveList.getInstance();
                    ActiveList.focusOn(stage.entries[params[1]].posX, stage.entries[params[1]].posY);
                }
                params[0]--;
                if (params[0] <= 0) {
                    if (params[4] != -1) {
                        stage.entries[params[1]].setAction(4);
                    }
                    advance();
                    return;
                }
                break;
            case 33:
                // Polls until no wipe is running, then marks one active and continues without
                // waiting for it.
                if (!GameCanvas.getInstance().wipeActive) {
                    GameCanvas.getInstance().wipeActive = true;
                    advance();
                    return;
                }
                break;
            case 39:
                // Plain delay of params[0] ticks set up by setWaitTicks.
                params[0]--;
                if (params[0] <= 0) {
                    advance();
                    return;
                }
                break;
            case 60:
                // Shakes the camera around the saved base by -2..2 on each axis per tick. When the
                // bound mapPixelWidth-240 is negative, only the lower clamp applies here.
                ActiveList.cameraX = params[1] + PngUtil.randomInRange(-2, 2);
                ActiveList.cameraY = params[2] + PngUtil.randomInRange(-2, 2);
                ActiveList.cameraX = ActiveList.cameraX < 0 ? 0 : ActiveList.cameraX > TileMap.getInstance().mapPixelWidth - 240 && TileMap.getInstance().mapPixelWidth - 240 >= 0 ? TileMap.getInstance().mapPixelWidth - 240 : ActiveList.cameraX;
                ActiveList.cameraY = ActiveList.cameraY < 0 ? 0 : ActiveList.cameraY > TileMap.getInstance().mapPixelHeight - 320 && TileMap.getInstance().mapPixelHeight - 320 >= 0 ? TileMap.getInstance().mapPixelHeight - 320 : ActiveList.cameraY;
                // On the last tick the exact base position is restored before moving on.
                if (params[0] <= 0) {
                    ActiveList.cameraX = params[1];
                    ActiveList.cameraY = params[2];
                    advance();
                    return;
                }
                params[0]--;
                return;
            case 62:
                // Calls stopScroll on each tick while the scroll runs. Once the scroll has ended,
                // it advances and executes the following rows in the same call.
                if (ActiveList.getInstance().scrolling) {
                    ActiveList.getInstance().stopScroll();
                    return;
                }
                advance();
                run();
                return;
            case 71:
                // Feeds keys to the choice dialog and animates the face while it is shown; leaving
                // this row is handled outside this method.
                DialogPanel.getInstance().handleKeys();
                if (ActiveList.getInstance().shown) {
                    GameData.faceSprite.tick();
                    return;
                }
                break;
            case 79:
                // The save command stays on this row, polling trySave each tick.
                trySave();
                return;
            case 85:
                // params[0] picks the direction: 0 adds params[1] to y, 1 subtracts it, 2
                // subtracts from x and 3 adds to x. Both the background sprite and the current
                // unit move together.
                switch (params[0]) {
                    case 0:
                        GameData.bgSprite.translate(0, params[1]);
                        World.units[World.currentUnit].translate(0, params[1]);
                        break;
                    case 1:
                        GameData.bgSprite.translate(0, -params[1]);
                        World.units[World.currentUnit].translate(0, -params[1]);
                        break;
                    case 2:
                        GameData.bgSprite.translate(-params[1], 0);
                        World.units[World.currentUnit].translate(-params[1], 0);
                        break;
                    case 3:
                        GameData.bgSprite.translate(params[1], 0);
                        World.units[World.currentUnit].translate(params[1], 0);
                        break;
                    default:
                        break;
                }
                if (params[3] == 0) {
                    ActiveList.getInstance();
                    ActiveList.focusOn(GameData.bgSprite.posX, GameData.bgSprite.posY);
                }
                // This command counts down in params[2]; params[0] holds the direction.
                params[2]--;
                if (params[2] <= 0) {
                    advance();
                    return;
                }
                break;
            case 92:
                // Keeps the insert image up for 80 ticks of ActiveList.timer, then clears it and
                // resets the timer for the next use.
                ActiveList.timer++;
                if (ActiveList.timer > 80) {
                    ActiveList.showInsert = false;
                    ActiveList.timer = 0;
                    ActiveList.insertImage = null;
                    ActiveList.getInstance().setState(-1);
                    advance();
                    return;
                }
                break;
            case 95:
                // Key code 1280 sets pageOffset to pageBase+2; this case does not advance by
                // itself.
                if (GameCanvas.consumeKey(1280)) {
                    ActiveList.pageOffset = (byte) (ActiveList.pageBase + 2);
                }
                break;
            default:
                break;
        }
    }

    public final void loadScene(int sceneId) {
        // Scene 12, for example, reads text table d12 and script e12.
        loadTextTable(new StringBuffer().append("d").append(sceneId).toString());
        loadScript(new StringBuffer().append("e").append(sceneId).toString());
    }

    /**
     * Reads /s/n.hy as three sections: a byte count of names, a byte count of groups each with its
     * own byte count, and a byte count of strings. Each section therefore holds at most 255
     * entries of modified UTF-8.
     */
    public static void loadStringTables() {
        try {
            DataInputStream stream;
            int count;
            scriptStrings = new String[count = (stream = new DataInputStream(ScriptRunner.class
                    .getResourceAsStream("/s/n.hy"))).readUnsignedByte()];
            for (int i = 0; i < count; i++) {
                scriptStrings[i] = stream.readUTF();
            }
            groupedStrings = new String[stream.readUnsignedByte()][];
            for (short g = 0; g < groupedStrings.length; g++) {
                int stringCount = stream.readUnsignedByte();
                groupedStrings[g] = new String[stringCount];
                for (int i = 0; i < stringCount; i++) {
                    groupedStrings[g][i] = stream.readUTF();
                }
            }
            int stringCount;
            strings = new String[stringCount = stream.readUnsignedByte()];
            for (int i = 0; i < stringCount; i++) {
                strings[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    /**
     * Format: an int line count followed by that many readUTF strings; a read error leaves
     * textTable as filled so far.
     */
    private void loadTextTable(String name) {
        try {
            DataInputStream stream;
            int count = (stream = new DataInputStream(getClass()
                   .getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString())))
                    .readInt();
            textTable = new String[count];
            for (int i = 0; i < count; i++) {
                textTable[i] = stream.readUTF();
            }
            stream.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    private void loadScript(String name) {
        // Set before reading, so even a failed load leaves the first advance pointing at row 0.
        pc = -1;
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/s/").append(name).append(".hy").toString()));
            code = new byte[stream.readInt()][];
            for (int i = 0; i < code.length; i++) {
                // Row length is an unsigned byte, so a row holds 0..255 bytes; each row is
                // allocated at its exact size.
                int length = stream.readUnsignedByte();
                code[i] = new byte[length];
                for (int j = 0; j < length; j++) {
                    code[i][j] = stream.readByte();
                }
            }
            stream.close();
            System.gc();
        } catch (IOException ex) {
        }
    }

    /**
     * Finds the first opcode 35 row whose byte 1 equals choice and whose flag conditions all hold.
     * The script then resumes on the row after it; with no match, nothing changes.
     */
    public final void seekChoiceEntry(byte choice) {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 35 && code[i][1] == choice) {
                int matched = 1;
                for (int j = 0; j < code[i][2]; j++) {
                    // Byte 2 gives the condition count and each condition is a (flag index, value)
                    // pair. For example, {35, 4, 2, 10, 1, 11, 0} requires unlockFlags[10] == 1
                    // and unlockFlags[11] == 0.
                    if (GameData.unlockFlags[code[i][(j << 1) + 3]] != code[i][(j << 1) + 4]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    if (World.flying) {
                        World.getInstance().stopFlying();
                    }
                    // Flying is stopped first so the chosen branch starts on the ground.
                    pc = i;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * Same lookup as seekChoiceEntry but over opcode 37 rows, and it does not touch flying.
     */
    public final void seekGuardEntry(byte guard) {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 37 && code[i][1] == guard) {
                int matched = 1;
                for (int j = 0; j < code[i][2]; j++) {
                    if (GameData.unlockFlags[code[i][(j << 1) + 3]] != code[i][(j << 1) + 4]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    pc = i;
                    advance();
                    return;
                }
            }
        }
        // With no matching guard the script ends through abortStep and the wait flag is cleared.
        abortStep();
        waiting = false;
    }

    /**
     * Executes the row at pc. Each case decodes operands from fixed byte offsets and ends in
     * advance, suspend or halt, directly or through a helper, which decides whether run keeps
     * looping.
     */
    private void executeOpcode() {
        switch (code[pc][0]) {
            case 1:
                // Bytes 1–2 and 3–4 each form one coordinate through PngUtil.combineBytes, and
                // byte 5 is the easing tick count, where 0 means jump at once.
                setCamera(PngUtil.combineBytes(code[pc][1], code[pc][2]), PngUtil.combineBytes(code[pc][3], code[pc][4]), code[pc][5]);
                return;
                
            case 2:
                showMessage(code[pc][1], textTable[code[pc][2] & 255], code[pc][3], code[pc][4]);
                waiting = true;
                return;
                
            case 4:
                abortStep();
                return;
                
            case 5:
                grantItem(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 9:
                moveEntity(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 10:
                // Target coordinates come from two byte pairs; bytes 6–8 are pose, step count and
                // the focus flag.
                spawnEntity(code[pc][1], PngUtil.combineBytes(code[pc][2], code[pc][3]), PngUtil.combineBytes(code[pc][4], code[pc][5]), code[pc][6], code[pc][7], code[pc][8]);
                return;
                
            case 11:
                // The offset is a signed byte, so jumps reach -128..127 rows relative to this one.
                jumpBy(code[pc][1]);
                return;
                
            case 13:
                openWindow(code[pc][1], code[pc][2]);
                return;
                
            case 15:
                hideEntity(code[pc][1]);
                return;
                
            case 17:
                recruitEntity(code[pc][1]);
                return;
                
            case 18:
                dismissEntity(code[pc][1], code[pc][2]);
                return;
                
            case 30:
                // Row layout: byte 3 is the pair count n and the pairs start at byte 4, followed
                // by x at 4+2n, y at 6+2n and facing at 8+2n. With n = 1, x is bytes 6–7, y is
                // bytes 8–9 and facing is byte 10.
                byte[][] pairs = new byte[code[pc][3]][2];
                for (int i = 0; i < code[pc][3]; i++) {
                    pairs[i][0] = code[pc][4 + (i << 1)];
                    pairs[i][1] = code[pc][5 + (i << 1)];
                }
                changeStage(
                    code[pc][2], 
                    PngUtil.combineBytes(code[pc][(code[pc][3] << 1) + 4], code[pc][(code[pc][3] << 1) + 5]), 
                    PngUtil.combineBytes(code[pc][(code[pc][3] << 1) + 6], code[pc][(code[pc][3] << 1) + 7]), 
                    code[pc][(code[pc][3] << 1) + 8]
                );
                return;
                
            case 31:
                panCamera(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 32:
                playEntityAnim(code[pc][1], code[pc][2], code[pc][3], code[pc][4], code[pc][5], code[pc][6]);
                return;
                
            case 33:
                startWipe(code[pc][1]);
                return;
                
            case 36:
                setTaskState(code[pc][1], code[pc][2]);
                return;
                
            case 39:
                setWaitTicks(code[pc][1]);
                return;
                
            case 40:
                waiting = false;
                // Byte 1 is the member count and the member ids follow from byte 2.
                byte[] bytes = new byte[code[pc][1]];
                for (byte k = 0; k < bytes.length; k++) {
                    bytes[k] = code[pc][2 + k];
                }
                World.getInstance();
                World.setParty(bytes);
                advance();
                return;
                
            case 41:
                // An id with no entity resolves to index 0 through findEntityIndex.
                int index = findEntityIndex(code[pc][1]);
                setCamera(
                    stage.entries[index].posX - 120, 
                    stage.entries[index].posY - 160, 
                    code[pc][2]
                );
                return;
                
            case 42:
                placeEntity(code[pc][1], PngUtil.combineBytes(code[pc][2], code[pc][3]), PngUtil.combineBytes(code[pc][4], code[pc][5]), code[pc][6], code[pc][7]);
                return;
                
            case 45:
                incrementCounter(code[pc][1]);
                return;
                
            case 46:
                changeGold(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 49:
                for (byte k = 0; k < World.party.length; k++) {
                    // Every party member is placed at the same point with the same sequence.
                    World.units[World.party[k]].setPosition(PngUtil.combineBytes(code[pc][1], code[pc][2]), PngUtil.combineBytes(code[pc][3], code[pc][4]));
                    World.units[World.party[k]].setSequence(code[pc][5]);
                }
                advance();
                return;
                
            case 50:
                GameCanvas.getInstance().nextScene = MainMenu.getInstance();
                halt();
                return;
                
            case 51:
                // Runs the block up to opcode 52, queueing each command that stays active.
                if (queuedParams == null) {
                    // The queue is built once and reused; replayQueued nulls it after all entries
                    // finish, so the next block builds a new one.
                    queuedParams = new int[20][10];
                    queuedOps = new byte[20];
                }
                int end = pc + 1;
                while (code[end][0] != 52) {
                    pc = end;
                    executeOpcode();
                    // A row that stayed active suspended itself, so its params are copied into the
                    // first free slot; with all 20 slots used it is not copied.
                    if (commandActive) {
                        for (byte slot = 0; slot < queuedParams.length; slot++) {
                            if (queuedParams[slot][0] == 0) {
                                queuedOps[slot] = code[pc][0];
                                for (byte p = 0; p < 10; p++) {
                                    queuedParams[slot][p] = params[p];
                                }
                                break;
                            }
                        }
                    }
                    end++;
                }
                // Takes the highest used slot so replayQueued can skip the unused tail.
                for (byte slot = (byte) (queuedParams.length - 1); slot >= 0; slot--) {
                    if (queuedParams[slot][0] != 0) {
                        queuedCount = slot + 1;
                        break;
                    }
                }
                // advance lands pc on the 52 row, which the run loop executes next.
                pc = end - 1;
                advance();
                return;
                
            case 52:
                // Mode byte read before applyMode moves pc past this row.
                mode = code[pc][1];
                applyMode();
                return;
                
            case 58:
                ActiveList.getInstance().setState(code[pc][1]);
                advance();
                return;
                
            case 60:
                // Shake lasts byte-1 ticks around the current camera position, which is saved as
                // the base.
                params[0] = code[pc][1];
                params[1] = ActiveList.cameraX;
                params[2] = ActiveList.cameraY;
                suspend();
                return;
                
            case 62:
                ActiveList.getInstance().startScroll();
                suspend();
                return;
                
            case 63:
                for (short k = 0; k < stage.entries.length; k++) {
                    // Every collidable entry must be a ChaserSprite or the cast throws. Byte 1 ==
                    // 0 disables and hides them; any other value shows them again with state 0.
                    if (stage.entries[k].collidable) {
                        if (code[pc][1] == 0) {
                            ((ChaserSprite) stage.entries[k]).disabled = true;
                            stage.entries[k].hidden = true;
                        } else {
                            ((ChaserSprite) stage.entries[k]).disabled = false;
                            stage.entries[k].hidden = false;
                            ((ChaserSprite) stage.entries[k]).state = 0;
                        }
                    }
                }
                advance();
                return;
                
            case 65:
                int skip = 0;
                // Skips ahead when lastTaskId is above the task in byte 2, or when that task's
                // flag has already reached byte 3 or is negative. For example, {65, 3, 12, 2} with
                // unlockFlags[12] == 2 skips to just after the next {66, 3} row.
                if (lastTaskId > code[pc][2]) {
                    skip = 1;
                }
                if (GameData.unlockFlags[code[pc][2]] >= code[pc][3] || GameData.unlockFlags[code[pc][2]] <= -1) {
                    if (GameData.unlockFlags[code[pc][2]] == -1) {
                    }
                    skip = 1;
                }
                if (skip != 0) {
                    int scan = pc;
                    while (scan < code.length) {
                        // The scan starts at this row and moves forward only; without a matching
                        // 66 row, pc stays put and only the next row is reached.
                        if (code[scan][0] == 66 && code[scan][1] == code[pc][1]) {
                            pc = scan;
                            break;
                        }
                        scan++;
                    }
                }
                advance();
                return;
                
            case 70:
                // Byte 1 == 0 locks input and 1 unlocks it; other values only advance.
                switch (code[pc][1]) {
                    case 0:
                        ActiveList.inputLocked = true;
                        break;
                    case 1:
                        ActiveList.inputLocked = false;
                    default:
                        break;
                }
                advance();
                return;
                
            case 71:
                DialogPanel.getInstance().selectedOption = 1;
                // Byte 3 is saved for seekSignalEntry, which later matches it against byte 1 of
                // opcode 72 rows.
                DialogPanel.pendingMode = code[pc][3];
                waiting = true;
                byte id = code[pc][1];
                String[] texts = new String[code[pc][2]];
                for (short k = 0; k < texts.length; k++) {
                    // Option texts use two-byte indexes from byte 4 on, so option k reads bytes
                    // 4+2k and 5+2k.
                    int textIndex = PngUtil.combineBytes(code[pc][4 + (k << 1)], code[pc][5 + (k << 1)]);
                    texts[k] = textTable[textIndex];
                }
                int speaker;
                // Speaker -5 gets speaker kind 2 and no face window; any other id opens a face
                // window and uses kind 1.
                if (id == -5) {
                    speaker = 2;
                } else {
                    speaker = 1;
                    openWindow(id, (byte) 0);
                }
                DialogPanel.getInstance().showDialog((byte) speaker, id, texts);
                suspend();
                return;
                
            case 73:
                GameScreen.getInstance().clearState();
                openShop(code[pc][1]);
                return;
                
            case 74:
                startPuzzle(code[pc][1], code[pc][2]);
                return;
                
            case 76:
                startBattle(code[pc][1], code[pc][2], code[pc][3], code[pc][4]);
                return;
                
            case 77:
                byte track;
                // Track -1 means stop playback; any other value switches to that track.
                if ((track = code[pc][1]) != -1) {
                    MusicPlayer.switchTrack(track);
                } else {
                    MusicPlayer.requestStop();
                }
                advance();
                return;
                
            case 78:
                setEntityActive(code[pc][1], code[pc][2]);
                return;
                
            case 79:
                suspend();
                return;
                
            case 80:
                openItemOffer();
                return;
                
            case 81:
                restoreParty();
                return;
                
            case 82:
                seekGoldEntry(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 83:
                seekOwnedEntry(code[pc][1]);
                return;
                
            case 84:
                if (code[pc][1] == 0) {
                    World.getInstance();
                    World.startFlying();
                } else {
                    World.getInstance().stopFlying();
                }
                advance();
                return;
                
            case 85:
                moveCamera(code[pc][1], code[pc][2], code[pc][3], code[pc][4]);
                return;
                
            case 86:
                seekPartySizeEntry();
                return;
                
            case 87:
                seekDisplayEntry();
                return;
                
            case 88:
                ActiveList.titleVisible = true;
                // Title text uses the unsigned byte 5 index; the position comes from two byte
                // pairs.
                ActiveList.titleText = textTable[code[pc][5] & 255];
                ActiveList.titleX = PngUtil.combineBytes(code[pc][1], code[pc][2]);
                ActiveList.titleY = PngUtil.combineBytes(code[pc][3], code[pc][4]);
                advance();
                return;
                
            case 89:
                ActiveList.titleVisible = false;
                ActiveList.titleStyle = 0;
                advance();
                return;
                
            case 90:
                BattleScene.stage = code[pc][1];
                advance();
                return;
                
            case 91:
                switch (code[pc][1]) {
                    case 1:
                        // A negative item counter means the purchase is skipped and the script
                        // continues; otherwise the purchase screen opens and the script waits in
                        // state 7.
                        if (PurchaseScreen.itemCounters[0] < 0) {
                            advance();
                            return;
                        }
                        PurchaseScreen.getInstance().start(PurchaseScreen.codeZero, 2);
                        ActiveList.getInstance().setState(7);
                        suspend();
                        return;
                    case 2:
                        if (PurchaseScreen.itemCounters[16] < 0) {
                            advance();
                            return;
                        }
                        PurchaseScreen.getInstance().start(PurchaseScreen.codeSixteen, 2);
                        ActiveList.getInstance().setState(7);
                        suspend();
                    default:
                        break;
                }
                return;
                
            case 92:
                ActiveList.showInsert = true;
                // The image path is built from byte 1, for example insert3 for byte 3.
                ActiveList.insertImage = PngUtil.loadPng(new StringBuffer().append("/u/insert").append(code[pc][1]).toString());
                suspend();
                return;
                
            case 93:
                switch (code[pc][1]) {
                    case 0:
                        GameCanvas.getInstance().nextScene = MainMenu.getInstance();
                        break;
                    default:
                        break;
                }
                suspend();
                return;
                
            case 94:
                seekSlotEntry(code[pc][1]);
                return;
                
            case 95:
                MusicPlayer.requestStop();
                MusicPlayer.switchTrack(0);
                // Stops the current music, switches to track 0, and then shows the insert
                // identified by byte 1 in state 1.
                ActiveList.insertId = code[pc][1];
                ActiveList.insertImage = PngUtil.loadPng(new StringBuffer().append("/u/insert").append(code[pc][1]).toString());
                ActiveList.getInstance().setState(1);
                ActiveList.getInstance().inputReady = false;
                ActiveList.insertPending = true;
                suspend();
                return;
                
            case 96:
                addSlotEntry(code[pc][1], code[pc][2]);
                advance();
                return;
                
            case 97:
                for (int i = 0; i < World.party.length; i++) {
                    byte member = World.party[i];
                    // Only members below level 50 are raised, and the result is capped at 50; for
                    // example 48 + 5 becomes 50. Raised members get stats recomputed and HP and MP
                    // refilled from charStats slots 4 and 3.
                    if (World.levels[member] < 50) {
                        World.levels[member] += code[pc][1];
                        if (World.levels[member] >= 50) {
                            World.levels[member] = 50;
                        }
                        World.getInstance();
                        World.computeStats(member);
                        World.hp[member] = World.charStats[member][4];
                        World.mp[member] = World.charStats[member][3];
                    }
                }
                advance();
                return;
                
            case 98:
                removeItem(code[pc][1], code[pc][2], code[pc][3]);
                return;
                
            case 99:
                PurchaseScreen.getInstance().start(PurchaseScreen.codeSeventeen, 2);
                ActiveList.getInstance().setState(7);
                suspend();
                break;
            default:
                break;
        }
    }

    /**
     * Finds the first solid entry whose eventId equals entityType and updates its sequence, flags
     * and position.
     */
    private void placeEntity(int entityType, int posX, int posY, int sequence, byte flag) {
        Sprite found = null;
        for (byte j = 0; j < GameData.getInstance().entries.length; j++) {
            if (GameData.getInstance().entries[j].solid && GameData.getInstance().entries[j].eventId == entityType) {
                found = GameData.getInstance().entries[j];
                break;
            }
            // When the last entry does not match, the method returns without advancing.
            if (j == GameData.getInstance().entries.length - 1) {
                return;
            }
        }
        found.setSequence(sequence);
        found.setFlags(new byte[] { 0, 0, flag, (byte) entityType });
        // A position of (0, 0) means keep the current position.
        if (posX != 0 || posY != 0) {
            found.setPosition(posX, posY);
        }
        advance();
    }

    /**
     * Stores the delay in params[0] for stepCommand case 39.
     */
    private void setWaitTicks(byte ticks) {
        params[0] = ticks;
        suspend();
    }

    /**
     * Prepares the dialog text for opcode 2. Every path reaches suspend, either directly or
     * through openWindow, so the row waits until stepCommand sees the dialog closed.
     */
    private void showMessage(byte speaker, String text, byte selectIndex, byte face) {
        if (face != -1) {
            openWindow(speaker, face);
        } else {
            suspend();
        }
        byte kind;
        // Maps speaker ids to dialog kinds: -6 becomes 1, -5 becomes 2, -4..-1, 3 and 7 keep their
        // value, and all others become 0.
        switch (speaker) {
            case -6:
                kind = 1;
                break;
            case -5:
                kind = 2;
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case 3:
            case 7:
                kind = speaker;
                break;
            default:
                kind = 0;
                break;
        }
        // Positive speakers are prefixed with their name from scriptStrings; speaker 7 can also
        // select a list entry.
        if (speaker > 0) {
            DialogPanel.getInstance().setMode(kind, new StringBuffer().append(scriptStrings[speaker - 1]).append(":").append(text).toString().toCharArray());
            if (speaker == 7 && selectIndex != -1) {
                DialogPanel.listPanel.setSequence(selectIndex);
            }
        } else if (speaker < 0 && speaker > -4) {
            DialogPanel.getInstance().setMode(kind, new StringBuffer().append(GameData.roleNames[-speaker - 1]).append(":").append(text).toString().toCharArray());
            if (selectIndex != -1) {
                // For speakers -1..-3 kind equals the speaker, so -kind-1 selects battle sprite
                // 0..2, matching the roleNames index.
                DialogPanel.menuPanel = GameScreen.battleSprites[-kind - 1];
                DialogPanel.menuPanel.setSequence(selectIndex);
            }
        } else if (speaker == -5) {
            DialogPanel.getInstance().setMode(kind, new StringBuffer().append("任务提示：").append(text).toString().toCharArray());
        } else {
            DialogPanel.getInstance().setMode(kind, text.toCharArray());
        }
        // Non-zero kinds suspend once more; the state is the same as after the earlier suspend.
        if (kind != 0) {
            suspend();
        }
    }

    /**
     * Fallback used by most seek methods when no row matches. It rebuilds followers unless flying
     * or a dialog wait is in progress, sets ActiveList state 1 and stops the script.
     */
    private void abortStep() {
        if (!World.flying && !waiting) {
            World.getInstance().initFollowers();
        }
        ActiveList.getInstance().setState(1);
        halt();
    }

    /**
     * Window ids up to 89, plus 116, get an animated face placed 10 pixels left of and 27 pixels
     * above the entity. params[0] is twice the length of the face sequence.
     */
    private void openWindow(byte windowId, byte face) {
        if (windowId <= 89 || windowId == 116) {
            GameData.loadFaceImage();
            params[0] = GameData.faceSprite.sequences[face].length << 1;
            params[1] = findEntityIndex(windowId);
            GameData.faceSprite.frameLimit = 2;
            GameData.faceSprite.setSequence(face);
            // The entity index is stored in params[1] and used for the offset placement here.
            GameData.faceSprite.setPosition(stage.entries[params[1]].posX - 10, stage.entries[params[1]].posY - 27);
            ActiveList.getInstance().shown = true;
        }
        suspend();
    }

    /**
     * Sets pose and sequence to the same value, shows the entity and optionally focuses on it;
     * params[0] is only scratch here.
     */
    private void moveEntity(byte id, byte pose, byte focus) {
        params[0] = findEntityIndex(id);
        stage.entries[params[0]].setPose(pose);
        stage.entries[params[0]].setSequence(pose);
        if (focus == 0) {
            ActiveList.getInstance();
            ActiveList.focusOn(stage.entries[params[0]].posX, stage.entries[params[0]].posY);
        }
        stage.entries[params[0]].setVisible(true);
        advance();
    }

    /**
     * Hides the first entity with this id, or entry 0 when none matches.
     */
    private void hideEntity(byte id) {
        params[0] = findEntityIndex(id);
        stage.entries[params[0]].hidden = true;
        advance();
    }

    // With steps == 0 the entity is placed at once, otherwise it walks there over that many ticks.
    private void spawnEntity(byte id, int x, int y, byte pose, byte steps, byte focus) {
        // The entity index is kept in params[1] because stepCommand case 10 moves that entry.
        int index = params[1] = findEntityIndex(id);
        stage.entries[params[1]].setVisible(true);
        if (steps == 0) {
            stage.entries[index].setPosition(x, y);
            if (pose != -1) {
                stage.entries[index].selectPose(4, pose);
            }
            stage.entries[index].frameIndex = 0;
            if (focus == 0) {
                ActiveList.getInstance();
                ActiveList.focusOn(x, y);
            }
            advance();
            return;
        }
        // Walk state for stepCommand case 10: target in params[2..3], pose in 4, remaining ticks
        // in 0 and the focus flag in 5.
        params[2] = x;
        params[3] = y;
        params[4] = pose;
        params[0] = steps;
        params[5] = focus;
        if (pose != -1) {
            stage.entries[params[1]].selectPose(5, pose);
        }
        stage.entries[index].frameIndex = 0;
        suspend();
    }

    /**
     * Sets up a fixed per-tick move: (x, y) is added every tick for count ticks by stepCommand
     * case 32.
     */
    private void playEntityAnim(byte id, byte x, byte y, byte seq, byte count, byte flag) {
        params[1] = findEntityIndex(id);
        params[2] = x;
        params[3] = y;
        params[4] = seq;
        params[0] = count;
        params[5] = flag;
        stage.entries[params[1]].setVisible(true);
        if (seq != -1) {
            stage.entries[params[1]].selectPose(5, seq);
        }
        suspend();
    }

    /**
     * pc lands on the row after pc+offset; for example, offset 3 at row 10 continues at row 14.
     */
    private void jumpBy(byte offset) {
        pc += offset;
        advance();
    }

    /**
     * The target is the requested point minus 120 and 160, half of the 240 and 320 margins used by
     * the clamps. With ticks 0 it is applied and clamped at once; otherwise stepCommand case 1
     * eases toward it.
     */
    private void setCamera(int x, int y, byte ticks) {
        if (ticks == 0) {
            ActiveList.cameraX = x - 120;
            ActiveList.cameraY = y - 160;
            ActiveList.cameraX = ActiveList.cameraX < 0 ? 0 : ActiveList.cameraX > TileMap.getInstance().mapPixelWidth - 240 && TileMap.getInstance().mapPixelWidth - 240 >= 0 ? TileMap.getInstance().mapPixelWidth - 240 : ActiveList.cameraX;
            ActiveList.cameraY = ActiveList.cameraY < 0 ? 0 : ActiveList.cameraY > TileMap.getInstance().mapPixelHeight - 320 && TileMap.getInstance().mapPixelHeight - 320 >= 0 ? TileMap.getInstance().mapPixelHeight - 320 : ActiveList.cameraY;
            advance();
            return;
        }
        params[1] = x - 120;
        params[2] = y - 160;
        params[0] = ticks;
        suspend();
    }

    /**
     * Removes the member from the party; the entity stays visible only when state is 0, and
     * followers are rebuilt after the change.
     */
    private void dismissEntity(byte id, byte state) {
        World.getInstance();
        World.removeFromParty(id);
        stage.entries[findEntityIndex(id)].setVisible(state == 0);
        World.getInstance().initFollowers();
        advance();
    }

    /**
     * Adds the member to the party, resets its battle stats and shows its entity.
     */
    private void recruitEntity(byte id) {
        World.getInstance();
        World.addToParty(id);
        BattleScene.getBattleScene();
        BattleScene.resetStats(id);
        stage.entries[findEntityIndex(id)].setVisible(true);
        advance();
    }

    /**
     * Unlike the other seeks, this sets pc to i-1, so advance executes the opcode 30 marker row
     * itself. With no match, pc is left unchanged.
     */
    public final void seekSceneEntry(byte scene) {
        scriptId = scene;
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 30 && code[i][1] == scene) {
                pc = i - 1;
                advance();
                return;
            }
        }
    }

    /**
     * First looks for an opcode 30 row of the current scene whose task pair at bytes 4–5 equals
     * lastTaskId and its flag. If one exists, the script jumps past it, or aborts when stageId is
     * -1. Otherwise a real stageId stores the entry point and starts the wipe.
     */
    private void changeStage(byte stageId, int x, int y, byte facing) {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 30 && code[i][1] == scriptId && GameData.unlockFlags[lastTaskId] == code[i][5] && code[i][4] == lastTaskId) {
                if (stageId != -1) {
                    pc = i;
                    advance();
                    return;
                }
                abortStep();
                return;
            }
        }
        // Stage id -1 with no matching row just continues.
        if (stageId == -1) {
            advance();
            return;
        }
        // The entry point is stored before the wipe; stepCommand case 30 then resets pc and halts
        // once the wipe ends.
        stage.entryX = x;
        stage.entryY = y;
        stage.entryFacing = facing;
        stage.currentStage = stageId;
        ActiveList.getInstance().setState(-1);
        startWipe(-1);
        suspend();
    }

    /**
     * Per-tick deltas and count for stepCommand case 31.
     */
    private void panCamera(byte dx, byte dy, byte ticks) {
        params[1] = dx;
        params[2] = dy;
        params[0] = ticks;
        suspend();
    }

    /**
     * Every wipe parks the script on the current row until stepCommand sees the wipe state change.
     */
    private void startWipe(int direction) {
        GameCanvas.getInstance().startWipe(direction);
        suspend();
    }

    /**
     * Returns the first entry with this eventId, or 0 when none matches, so an unknown id silently
     * targets entry 0.
     */
    private int findEntityIndex(int id) {
        for (int i = 0; i < stage.entries.length; i++) {
            if (stage.entries[i].eventId == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Matches opcode 34 rows, where byte 1 is the condition count and the pairs start at byte 2.
     * On a match it continues after the row like advance but without setting ActiveList state 6.
     */
    public final void seekRestEntry() {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 34) {
                int matched = 1;
                for (int j = 0; j < code[i][1]; j++) {
                    if (GameData.unlockFlags[code[i][(j << 1) + 2]] != code[i][(j << 1) + 3]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    pc = i;
                    commandActive = false;
                    running = true;
                    pc++;
                    return;
                }
            }
        }
        abortStep();
    }

    /**
     * Same flag-condition lookup over opcode 61 rows keyed by byte 1; with no match, the script
     * state is left unchanged.
     */
    public final void seekFlagEntry(byte flag) {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 61 && code[i][1] == flag) {
                int matched = 1;
                for (int j = 0; j < code[i][2]; j++) {
                    if (GameData.unlockFlags[code[i][3 + (j << 1)]] != code[i][4 + (j << 1)]) {
                        matched = 0;
                        break;
                    }
                }
                if (matched != 0) {
                    pc = i;
                    advance();
                    return;
                }
            }
        }
    }

    /**
     * lastTaskId is updated together with the flag so changeStage and opcode 65 can check the
     * newest task.
     */
    private void setTaskState(byte taskId, byte state) {
        System.out.println(new StringBuffer().append("Script类中taskId  ").append(taskId).toString());
        System.out.println(new StringBuffer().append("Script类中taskState  ").append(state).toString());
        lastTaskId = taskId;
        GameData.unlockFlags[taskId] = state;
        advance();
    }

    /**
     * Raises the flag by one and moves on.
     */
    private void incrementCounter(byte flag) {
        GameData.unlockFlags[flag]++;
        advance();
    }

    /**
     * Resets the list position before loading the shop for the current stage, then waits in
     * ActiveList state 5.
     */
    private void openShop(byte shopId) {
        GameScreen.selectedIndex = 0;
        GameScreen.scrollOffset = 0;
        GameScreen.getInstance().setShopKind(GameData.loadedStage);
        GameScreen.getInstance().openShop(shopId);
        GameScreen.getInstance().loadShopList();
        ActiveList.getInstance().setState(5);
        suspend();
    }

    /**
     * Stages 1 and 2 pass value to initRound or initBoard. Ids outside 0..2 skip setStage but
     * still load images and enter state 8.
     */
    private void startPuzzle(byte stageId, byte value) {
        switch (stageId) {
            case 0:
                PuzzleScreen.getInstance().setStage(stageId);
                break;
            case 1:
                PuzzleScreen.getInstance().setStage(stageId);
                PuzzleScreen.getInstance().initRound(value);
                break;
            case 2:
                PuzzleScreen.getInstance().setStage(stageId);
                PuzzleScreen.getInstance().initBoard(value);
                break;
            default:
                break;
        }
        PuzzleScreen.getInstance().loadImages();
        ActiveList.getInstance().setState(8);
        suspend();
    }

    /**
     * The battle halts the script instead of suspending, so no command is left for stepCommand to
     * tick.
     */
    private void startBattle(byte enemyGroup, byte track, byte slot, byte extra) {
        BattleScene.getBattleScene().setupBattle(enemyGroup, track, slot, extra);
        ActiveList.getInstance().setState(3);
        halt();
    }

    /**
     * Matches opcode 72 rows on the choice mode saved by opcode 71 and on the signal value. With
     * no match, the script aborts and the dialog wait ends.
     */
    public final void seekSignalEntry(byte signal) {
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 72 && code[i][1] == DialogPanel.pendingMode && code[i][2] == signal) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
        waiting = false;
    }

    /**
     * Matches opcode 75 rows on the puzzle stage and the level returned by getStageLevel, and
     * aborts when none matches.
     */
    public final void seekTimedEntry() {
        byte stageId = PuzzleScreen.stage;
        byte level = (byte) PuzzleScreen.getInstance().getStageLevel();
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 75 && code[i][1] == stageId && code[i][2] == level) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * Looks the actor up among kind-2 entries only and shows it unless state is 0.
     */
    private void setEntityActive(byte actorId, byte state) {
        params[0] = findPartyIndex(actorId);
        if (state == 0) {
            stage.entries[params[0]].hidden = true;
        } else {
            stage.entries[params[0]].hidden = false;
        }
        advance();
    }

    /**
     * Like findEntityIndex but limited to entries of kind 2; also returns 0 when nothing matches.
     */
    private int findPartyIndex(int id) {
        for (int i = 0; i < stage.entries.length; i++) {
            if (stage.entries[i].kind == 2 && stage.entries[i].eventId == id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * While no dialog is shown, the save is tried again on each tick; after a successful save, key
     * code 16 closes the dialog and continues the script.
     */
    private void trySave() {
        if (!ActiveList.getInstance().dialogShown) {
            if (GameData.getInstance().saveSlot("mn2_l1")) {
                DialogPanel.getInstance().setMode(5, "存档成功!".toCharArray());
                return;
            }
        } else if (GameCanvas.consumeKey(16)) {
            ActiveList.getInstance().dialogShown = false;
            advance();
        }
    }

    /**
     * Prepares the offer data, opens the purchase screen in phase 1 and waits in state 7.
     */
    private void openItemOffer() {
        PurchaseScreen.prepareItemOffer();
        PurchaseScreen.setPhase(1);
        PurchaseScreen.getInstance().start(PurchaseScreen.sendPayload, 0);
        ActiveList.getInstance().setState(7);
        suspend();
    }

    /**
     * Recomputes stats for each party member and refills HP and MP from charStats slots 4 and 3.
     */
    private void restoreParty() {
        for (int i = 0; i < World.party.length; i++) {
            byte member = World.party[i];
            World.getInstance();
            World.computeStats(member);
            World.hp[World.party[i]] = World.charStats[member][4];
            World.mp[World.party[i]] = World.charStats[member][3];
        }
        advance();
    }

    /**
     * Matched is 1 when gold reaches the two-byte amount. The first opcode 82 row with this
     * checkId and byte 4 equal to matched is the branch taken.
     */
    private void seekGoldEntry(byte checkId, byte low, byte high) {
        int matched = 0;
        int amount = PngUtil.combineBytes(low, high);
        if (World.gold >= amount) {
            matched = 1;
        }
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 82 && code[i][1] == checkId && code[i][4] == matched) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * Kind 0 removes the amount and kind 1 adds it, each with a two-line notice; any kind still
     * suspends for stepCommand case 46.
     */
    private void changeGold(byte kind, byte low, byte high) {
        int amount = PngUtil.combineBytes(low, high);
        switch (kind) {
            case 0:
                World.getInstance();
                World.addGold(-amount);
                DialogPanel.getInstance().setTwoLines("失去金钱:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                break;
            case 1:
                World.getInstance();
                World.addGold(amount);
                DialogPanel.getInstance().setTwoLines("获得金钱:".toCharArray(), new StringBuffer().append("").append(amount).toString().toCharArray());
                break;
        }
        suspend();
    }

    /**
     * Kind 0 adds a storage item named through ResourceLoader.keys, and kind 1 adds equipment
     * named through GameData.equipNames.
     */
    private void grantItem(byte kind, byte id, byte count) {
        switch (kind) {
            case 0:
                World.getInstance().addStorageItem(id, count);
                DialogPanel.getInstance().setTwoLines("获得物品:".toCharArray(), new StringBuffer().append(ResourceLoader.keys[id]).append("×").append(count).toString().toCharArray());
                break;
            case 1:
                World.getInstance().addItem(id, count);
                DialogPanel.getInstance().setTwoLines("获得装备:".toCharArray(), new StringBuffer().append(GameData.equipNames[id]).append("×").append(count).toString().toCharArray());
                break;
        }
        suspend();
    }

    /**
     * Mirror of grantItem; stepCommand case 98 waits for the notice to close.
     */
    private void removeItem(byte kind, byte id, byte count) {
        switch (kind) {
            case 0:
                World.getInstance().removeStorageItem(id, count);
                DialogPanel.getInstance().setTwoLines("失去物品:".toCharArray(), new StringBuffer().append(ResourceLoader.keys[id]).append("×").append(count).toString().toCharArray());
                break;
            case 1:
                World.getInstance().removeItem(id, count);
                DialogPanel.getInstance().setTwoLines("失去装备:".toCharArray(), new StringBuffer().append(GameData.equipNames[id]).append("×").append(count).toString().toCharArray());
                break;
        }
        suspend();
    }

    /**
     * Branches on whether the storage item is held. On a match one unit is removed from storage
     * before the jump.
     */
    private void seekOwnedEntry(byte id) {
        World.getInstance();
        boolean owned = World.hasStorageItem(id);
        int matched = 0;
        if (owned) {
            matched = 1;
        }
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 83 && code[i][1] == id && code[i][2] == matched) {
                World.getInstance().removeStorageItem(id, 1);
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * Matched is 1 when item counter 7 is negative; the script takes the opcode 87 row with that
     * value.
     */
    private void seekDisplayEntry() {
        int matched = 0;
        if (PurchaseScreen.itemCounters[7] < 0) {
            matched = 1;
        }
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 87 && code[i][1] == matched) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * params[0] holds the direction and, unless it is -1, also the background pose; params[1]
     * holds the step, params[2] the tick count and params[3] the focus flag for stepCommand case
     * 85.
     */
    private void moveCamera(byte a, byte b, byte c, byte d) {
        params[0] = a;
        params[1] = b;
        params[2] = c;
        params[3] = d;
        if (params[0] != -1) {
            GameData.bgSprite.setPose(a);
        }
        suspend();
    }

    /**
     * Branches on the current party size; for example, a three-member party takes the first {86,
     * 3} row.
     */
    private void seekPartySizeEntry() {
        byte count = (byte) World.party.length;
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 86 && code[i][1] == count) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * Slot 1 checks item counter 0 and any other slot checks counter 16; a negative counter
     * selects the rows whose byte 2 is 1.
     */
    private void seekSlotEntry(byte which) {
        byte value;
        if (which == 1) {
            value = PurchaseScreen.itemCounters[0];
        } else {
            value = PurchaseScreen.itemCounters[16];
        }
        int flag = 0;
        if (value < 0) {
            flag = 1;
        }
        for (int i = 0; i < code.length; i++) {
            if (code[i][0] == 94 && code[i][1] == which && code[i][2] == flag) {
                pc = i;
                advance();
                return;
            }
        }
        abortStep();
    }

    /**
     * slot is a party position, so the table belongs to World.party[slot]. The value goes into the
     * first unused row.
     */
    private void addSlotEntry(byte slot, byte value) {
        byte member = World.party[slot];
        for (int i = 0; i < slotTables[member].length; i++) {
            if (slotTables[member][i][0] == 0) {
                slotTables[member][i][0] = 1;
                slotTables[member][i][1] = value;
                return;
            }
            // Records each used row passed, so a full table leaves lastFreeSlot at length-1.
            lastFreeSlot = i;
        }
        // Table full: grow it by one entry.
        if (lastFreeSlot == slotTables[member].length - 1) {
            byte[][] grown = new byte[slotTables[member].length + 1][2];
            for (int i = 0; i < grown.length - 1; i++) {
                for (byte k = 0; k < 2; k++) {
                    grown[i][k] = slotTables[member][i][k];
                }
            }
            // The grown table copies the old rows and appends {1, value}; for example, three used
            // rows become four, with the new one at index 3.
            grown[slotTables[member].length] = new byte[] { 1, value };
            slotTables[member] = grown;
            return;
        }
        return;
    }

    /**
     * True when any row of the member's table is marked used.
     */
    public static boolean hasSlotEntries(int slot) {
        for (int i = 0; i < slotTables[slot].length; i++) {
            if (slotTables[slot][i][0] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value column of every row, used or not, in table order.
     */
    public static byte[] getSlotValues(int slot) {
        byte[] values = new byte[slotTables[slot].length];
        for (int i = 0; i < slotTables[slot].length; i++) {
            values[i] = slotTables[slot][i][1];
        }
        return values;
    }

}
