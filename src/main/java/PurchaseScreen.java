/*
 * Runs a shop screen that sells game items by text message. `start` is given a list of product
 * codes. `handleInput` then moves through numbered states: 0 the list, 1 the price and help page,
 * 2 an already-owned notice, 3 success, 4 failure, 5 sending, and 6 the equipment price page.
 * `draw` renders whichever state is current. Entering state 5 makes the next `handleInput` call
 * send one message built by `prepareSms`; on success, `sendPurchase` raises that product's
 * counter, grants the reward through `World` or `BattleScene`, and saves. Product codes index
 * `productNames`, `maxCounts` and `itemCounters` alike, and nearly all of this data is static and
 * shared with other screens.
 */
import java.io.DataInputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseScreen {
    /**
     * Purchase counters indexed by product code 0 to 17. `sendPurchase` increments one on each
     * successful send, then resets repeatable products to 0 or sets one-time products to -100;
     * checks in this class read a negative value as already bought.
     */
    public static byte[] itemCounters = new byte[18];
    /**
     * One-element product-code arrays, each shaped like the commands argument that `start` takes.
     */
    public static final byte[] codeOne = new byte[] { 1 };
    public static final byte[] codeZero = new byte[] { 0 };
    public static final byte[] codeSixteen = new byte[] { 16 };
    /**
     * Product-code list built by `prepareOffer` or `prepareItemOffer`; state 3 passes it back to
     * `start` when rebuilding the list.
     */
    public static byte[] sendPayload;
    
    public static final byte[] codeThirteen = new byte[] { 13 };
    
    public static final byte[] codeFourteen = new byte[] { 14 };
    public static final byte[] codeSeven = new byte[] { 7 };
    public static final byte[] codeSeventeen = new byte[] { 17 };
    /**
     * Display names indexed by product code; the list page draws `productNames[commands[i]]` for
     * each row.
     */
    private static final String[] productNames = new String[] { "正版开通", "5000银两", "等级提升", "神功秘诀", "双倍经验+2000金", "三倍经验+3000金", "四倍经验+4000金", "御剑飞行", "凤火神丹", "凤尾草和灵芝丹", "极天神器", "开通15-30级", "开通31-45级", "全体复活", "弑神丸", "及时存档", "正版开通", "机关收费" };
    /**
     * The two lines shown on the state-2 page for any product other than 10.
     */
    private static final String[] statusTexts;
    static {
        final byte[] array = new byte[1];
        final int n = 0;
        array[n] = 15;
        statusTexts = new String[] { "该服务已开启", "无需重复购买" };
    }
    /**
     * Set through `setPendingAction` and read when product 1 finishes outside mode 0. Value 1
     * switches `ActiveList` to state 5, value 2 resumes battle phase 2 with animation state 7, and
     * any other value adds nothing.
     */
    private static byte pendingAction;
    /**
     * Read only on the success page in mode 0, where phase 0 makes confirming rebuild the list
     * with the next experience tier.
     */
    public static byte phase;
    /**
     * The literal string "null" marks a value as not configured; `loadConfig` may overwrite both
     * this and `serverCode` from a resource, and the menu order depends on which of the two are
     * set.
     */
    public static String serverNumber = "null";
    public static String serverCode = "null";
    /**
     * Number of successful messages each product needs before it is granted. Every entry is 1, so
     * one successful send completes any purchase, and the help page shows a price of 1 × 2.
     */
    public static final byte[] maxCounts = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
    private static PurchaseScreen instance;
    /**
     * Destination number chosen by `prepareSms` and read by `sendPurchase`; `loadConfig` empties
     * it.
     */
    private static String destAddress;
    /**
     * Full message body built by `prepareSms`; `loadConfig` empties it, so a send before
     * `prepareSms` runs carries empty text.
     */
    private static String smsText;
    /**
     * Price lines from `buildHelpLines`, drawn under the description by `drawHelp`.
     */
    private static String[] helpLines;
    /**
     * Description lines for the product under the cursor, replaced by `loadLines` whenever state 1
     * or 2 is entered.
     */
    public static String[] lines;
    /**
     * Gates message building in `prepareSms`; it starts true, `loadConfig` sets it true, and
     * nothing in this class clears it.
     */
    private static boolean smsReady = true;
    /**
     * Inserted into every message body; replaced by the third string read in `loadConfig`.
     */
    public static String smsKeyword = "test";
    /**
     * Product codes offered by the current screen, stored by `start`; `cursor` indexes into it and
     * most branches switch on `commands[cursor]`.
     */
    private static byte[] commands;
    /**
     * Current page number 0 to 6. It changes only through `enterState`, which runs that state's
     * setup first.
     */
    public byte state;
    public static byte cursor;
    /**
     * Length of `commands`, captured in `start`; it bounds cursor wrapping and picks the 5-row or
     * 3-row list layout.
     */
    public byte count;
    /**
     * Mode 0 means the screen was opened as a list and cancel keys go back to it. Any other mode
     * opens one product directly, and cancelling hands control back to the game or returns false
     * from `handleInput`.
     */
    public byte mode;
    /**
     * The list page repaints only while this is set; `handleInput` sets it on every call, and
     * `draw` clears it after painting.
     */
    private boolean redraw = true;
    /**
     * Index into `World.party` choosing which member receives product 10's equipment; it wraps at
     * both ends of the party.
     */
    public static byte shopCursor;
    /**
     * Product code last passed to `loadLines`; the success page picks its wording from it.
     */
    private byte pageKind;
    
    /**
     * Builds a five-code list with fixed products 1, 2, 3 and 7 around the given experience tier,
     * which appears fourth.
     */
    private static void prepareOffer(final int expItem) {
        PurchaseScreen.sendPayload = new byte[] { 1, 2, 3, (byte)expItem, 7 };
    }
    
    // Offers the next experience tier that has not been bought yet
    public static void prepareExpOffer() {
        // Tier 4 is offered while its counter and tier 5's are both non-negative. Once tier 4 is
        // bought its counter is -100, so the next test offers tier 5.
        if (PurchaseScreen.itemCounters[4] >= 0 && PurchaseScreen.itemCounters[5] >= 0) {
            prepareOffer(4);
            return;
        }
        if (PurchaseScreen.itemCounters[4] < 0 && PurchaseScreen.itemCounters[5] >= 0) {
            prepareOffer(5);
            return;
        }
        if (PurchaseScreen.itemCounters[5] < 0 && PurchaseScreen.itemCounters[6] >= 0) {}
        // Every combination not matched above ends by offering tier 6.
        prepareOffer(6);
    }
    
    /**
     * Stores the follow-up action that product 1 triggers when it finishes outside mode 0.
     */
    public static void setPendingAction(final int action) {
        PurchaseScreen.pendingAction = (byte)action;
    }
    
    /**
     * Offers products 8, 9 and 10 as a three-row list.
     */
    public static void prepareItemOffer() {
        PurchaseScreen.sendPayload = new byte[] { 8, 9, 10 };
    }
    
    public static void setPhase(final int newPhase) {
        PurchaseScreen.phase = (byte)newPhase;
    }
    
    private PurchaseScreen() {
    }
    
    /**
     * Creates the single instance on first call; the constructor is private, so this is the only
     * way to get one.
     */
    public static PurchaseScreen getInstance() {
        if (PurchaseScreen.instance == null) {
            PurchaseScreen.instance = new PurchaseScreen();
        }
        return PurchaseScreen.instance;
    }
    
    public static boolean isSmsSupported() {
        try {
            final MessageConnection client = (MessageConnection)null;
            client.send((Message)null);
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private synchronized boolean sendSms(final String address, final String text) {
        String string = "sms://" + address;
        try {
            final MessageConnection messageConnection = (MessageConnection)Connector.open(string);
            final TextMessage textMessage = (TextMessage)messageConnection.newMessage("text");
            textMessage.setAddress(string);
            textMessage.setPayloadText(text);
            messageConnection.send((Message)textMessage);
            ((Connection)messageConnection).close();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    private static void buildHelpLines() {
        // Derives the price lines from `maxCounts` of the product under the cursor: the total is
        // messages × 2, followed by the message count. With `maxCounts` of 1 the lines read 2 and
        // 1, so `commands` and `cursor` must be set before this runs.
        PurchaseScreen.helpLines = new String[] { "只需信息费" + PurchaseScreen.maxCounts[PurchaseScreen.commands[PurchaseScreen.cursor]] * 2 + "元", "需发送" + PurchaseScreen.maxCounts[PurchaseScreen.commands[PurchaseScreen.cursor]] + "条短信", "2元/条(不含通信费)", "客服电话:", "010-00000000-000" };
    }
    
    private static void prepareSms(final byte b) {
        buildHelpLines();
        if (smsReady) {
            // Reads the messaging system property holding the SMS centre address; it may be null
            // or empty when the platform does not supply it.
            final String property = System.getProperty("wireless.messaging.sms.smsc");
            String smsc = null;
            // The destination and command prefix depend on the SMS centre in use
            if ("".equals(property) || property == null) {
                destAddress = "106610985";
                smsc = "J 232";
            }
            else if (property.indexOf("1380023") < 0 && property.indexOf("1380073") < 0 && property.indexOf("1380074") < 0) {
                destAddress = "106610985";
                smsc = "J 232";
            }
            else {
                destAddress = "10667766";
                smsc = "XLBB 0";
            }
            String s2 = null;
            // Maps the product code to the two-digit field of the message. Codes without a case,
            // namely 0, 11, 12 and 15, get the default "02", and codes 3 and 9 share "11".
            switch (b) {
            default: {
                s2 = "02";
                break;
            }
            case 1: {
                s2 = "05";
                break;
            }
            case 2: {
                s2 = "06";
                break;
            }
            case 3: {
                s2 = "11";
                break;
            }
            case 4: {
                s2 = "07";
                break;
            }
            case 5: {
                s2 = "16";
                break;
            }
            case 6: {
                s2 = "17";
                break;
            }
            case 7: {
                s2 = "12";
                break;
            }
            case 8: {
                s2 = "09";
                break;
            }
            case 9: {
                s2 = "11";
                break;
            }
            case 10: {
                s2 = "10";
                break;
            }
            case 13: {
                s2 = "13";
                break;
            }
            case 14: {
                s2 = "14";
                break;
            }
            case 16: {
                s2 = "03";
                break;
            }
            case 17: {
                s2 = "15";
                break;
            }
            }
            // Body layout is prefix, space, keyword, " 01 22 ", the product field, then " 5". For
            // example, product 4 with an unmatched centre and keyword "test" gives "J 232 test 01
            // 22 07 5".
            smsText = new StringBuffer().append(smsc).append(" ").append(smsKeyword).append(" 01 22 ").append(s2).append(" ").append("5").toString();
        }
    }
    
    /**
     * Re-enables message building and clears any earlier destination and text, so `prepareSms`
     * must run again before a send.
     */
    public static void loadConfig() {
        smsReady = true;
        destAddress = "";
        smsText = "";
        try {
            // Reads three UTF strings in a fixed order: number, code, then keyword. Any exception
            // is swallowed, leaving strings already read in place and the rest at their previous
            // values, "null" at first.
            final DataInputStream dataInputStream = new DataInputStream(Midlet.instance.getClass().getResourceAsStream("c.hy"));
            serverNumber = dataInputStream.readUTF();
            serverCode = dataInputStream.readUTF();
            smsKeyword = dataInputStream.readUTF();
            dataInputStream.close();
            System.gc();
        }
        catch (Exception ex) {}
        // Menu entry 2 is included only when the code is set, and entry 8 only when the number is
        // set; for example, number only gives 0, 1, 8, 3, 4, 5, 7.
        if (!PurchaseScreen.serverNumber.equals("null") && !PurchaseScreen.serverCode.equals("null")) {
            MainMenu.menuOrder = new byte[] { 0, 1, 2, 8, 3, 4, 5, 7 };
        }
        else if (!PurchaseScreen.serverNumber.equals("null")) {
            MainMenu.menuOrder = new byte[] { 0, 1, 8, 3, 4, 5, 7 };
        }
        else if (!PurchaseScreen.serverCode.equals("null")) {
            MainMenu.menuOrder = new byte[] { 0, 1, 2, 3, 4, 5, 7 };
        }
        else {
            MainMenu.menuOrder = new byte[] { 0, 1, 3, 4, 5, 7 };
        }
    }
    
    /**
     * Resets the cursor and captures the list and its length. Mode 0 opens the list page; any
     * other mode goes straight to the help page for `commands[0]`, so the array must not be empty.
     */
    public final void start(final byte[] commands, final int mode) {
        this.mode = (byte)mode;
        PurchaseScreen.cursor = 0;
        PurchaseScreen.commands = commands;
        this.count = (byte)PurchaseScreen.commands.length;
        this.redraw = true;
        switch (mode) {
        default: {
            this.enterState(1);
            break;
        }
        case 0: {
            this.enterState(0);
            break;
        }
        }
    }
    
    /**
     * True while any party member is below level 50, the same cap `sendPurchase` applies when
     * adding levels, so the level product is sellable only while someone can still gain.
     */
    private static boolean partyNeedsLevels() {
        for (int i = 0; i < World.party.length; ++i) {
            if (World.levels[World.party[i]] < 50) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Handles one frame of input for the current state. It returns false only when a screen opened
     * in a non-zero mode is dismissed from state 1 with product 10, from state 2, or from state 6,
     * so the caller can close it; otherwise it returns true.
     */
    public final boolean handleInput() {
        this.redraw = true;
        switch (this.state) {
        case 0: {
            // Keys 8 and 4 step the cursor back and forward with wrap-around; with 5 items,
            // stepping back from 0 lands on 4.
            if (GameCanvas.consumeKey(8)) {
                --PurchaseScreen.cursor;
                PurchaseScreen.cursor = ((PurchaseScreen.cursor < 0) ? ((byte)(this.count - 1)) : PurchaseScreen.cursor);
            }
            else if (GameCanvas.consumeKey(4)) {
                ++PurchaseScreen.cursor;
                PurchaseScreen.cursor = ((PurchaseScreen.cursor >= this.count) ? 0 : PurchaseScreen.cursor);
            }
            else if (GameCanvas.consumeKey(144)) {
                switch (PurchaseScreen.commands[PurchaseScreen.cursor]) {
                case 1:
                case 3:
                case 4:
                case 5:
                case 8:
                case 9:
                    this.enterState(1);
                    break;
                case 2: {
                    if (partyNeedsLevels()) {
                        this.enterState(1);
                        break;
                    }
                    this.enterState(2);
                    break;
                }
                case 6: {
                    if (PurchaseScreen.itemCounters[6] >= 0) {
                        this.enterState(1);
                        break;
                    }
                    this.enterState(2);
                    break;
                }
                case 7: {
                    if (PurchaseScreen.itemCounters[7] >= 0) {
                        this.enterState(1);
                        break;
                    }
                    this.enterState(2);
                    break;
                }
                case 10: {
                    this.enterState(1);
                    // Product 10 opens the member picker starting on the first party member.
                    PurchaseScreen.shopCursor = 0;
                    break;
                }
                }
            }
            else if (GameCanvas.consumeKey(256)) {
                // Key 256 leaves the list and returns `ActiveList` to state 1.
                ActiveList.getInstance().setState(1);
            }
            break;
        }
        case 1: {
            // For product 10, state 1 is the member picker rather than a price page.
            if (PurchaseScreen.commands[PurchaseScreen.cursor] == 10) {
                if (GameCanvas.consumeKey(256)) {
                    if (this.mode == 0) {
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        this.enterState(0);
                        break;
                    }
                    return false;
                }
                else if (GameCanvas.consumeKey(8)) {
                    --PurchaseScreen.shopCursor;
                    PurchaseScreen.shopCursor = ((PurchaseScreen.shopCursor < 0) ? ((byte)(World.party.length - 1)) : PurchaseScreen.shopCursor);
                }
                else if (GameCanvas.consumeKey(4)) {
                    ++PurchaseScreen.shopCursor;
                    PurchaseScreen.shopCursor = ((PurchaseScreen.shopCursor > World.party.length - 1) ? 0 : PurchaseScreen.shopCursor);
                }
                else if (GameCanvas.consumeKey(144)) {
                    int n = 0;
                    int n2 = 0;
                    // Maps the chosen member's role to an equipment slot and the first item id of
                    // that role's three-piece set; role 1 gives slot 1 and item 39. Roles other
                    // than 0 to 2 keep slot 0 and item 0.
                    switch (World.party[PurchaseScreen.shopCursor]) {
                    case 0: {
                        n = 0;
                        n2 = 36;
                        break;
                    }
                    case 1: {
                        n = 1;
                        n2 = 39;
                        break;
                    }
                    case 2: {
                        n = 2;
                        n2 = 42;
                        break;
                    }
                    }
                    // A member who neither wears nor carries the set's first item goes to the
                    // price page in state 6; otherwise the already-owned notice is shown.
                    if (!World.hasEquipped(n, n2) && !World.hasItem(n2)) {
                        this.enterState(6);
                        break;
                    }
                    this.enterState(2);
                    break;
                }
            }
            else {
                // Key 128 confirms the purchase; the message is sent on the next call, once state
                // 5 is current.
                if (GameCanvas.consumeKey(128)) {
                    this.enterState(5);
                    break;
                }
                // Key 256 cancels. Mode 0 returns to the list; other modes resume the game flow
                // that asked for this product.
                if (GameCanvas.consumeKey(256)) {
                    if (this.mode == 0) {
                        this.enterState(0);
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        break;
                    }
                    switch (PurchaseScreen.commands[PurchaseScreen.cursor]) {
                    case 0:
                    case 16: {
                        GameCanvas.getInstance().nextScene = MainMenu.getInstance();
                        MusicPlayer.requestStop();
                        MusicPlayer.switchTrack(0);
                        break;
                    }
                    case 13: {
                        BattleScene.getInstance().startBattle();
                        break;
                    }
                    case 14: {
                        BattleScene.getInstance().setPhase((byte)2);
                        ActiveList.getInstance().setState(3);
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        break;
                    }
                    case 7: {
                        ActiveList.getInstance().setState(1);
                        this.enterState(0);
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        break;
                    }
                    case 17: {
                        switch (PuzzleScreen.pendingFlag) {
                        case 0: {
                            PuzzleScreen.getInstance().setPhase(3);
                            break;
                        }
                        case 1: {
                            PuzzleScreen.getInstance().setPhase(0);
                            break;
                        }
                        }
                        ActiveList.getInstance().setState(8);
                        break;
                    }
                    case 15: {
                        ActiveList.getInstance().setState(2);
                        GameScreen.getInstance().state = 1;
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        this.enterState(0);
                        break;
                    }
                    case 1: {
                        switch (PurchaseScreen.pendingAction) {
                        case 1: {
                            ActiveList.getInstance().setState(5);
                            break;
                        }
                        case 2: {
                            BattleScene.getInstance().setPhase((byte)2);
                            ActiveList.getInstance().setState(3);
                            BattleScene.getInstance().setAnimState(7);
                            break;
                        }
                        }
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        break;
                    }
                    }
                    // Clears the pause flag that `enterState` set when the help page opened.
                    GameCanvas.pauseRequested = false;
                }
            }
            break;
        }
        case 2: {
            // The key value 400 equals 144 plus 256, the select and cancel values used elsewhere.
            if (GameCanvas.consumeKey(400)) {
                if (this.mode == 0) {
                    // For product 10 the owned notice returns to the member picker so another
                    // member can be chosen.
                    if (PurchaseScreen.commands[PurchaseScreen.cursor] == 10) {
                        this.enterState(1);
                    }
                    else {
                        MusicPlayer.setTrack(MusicPlayer.trackId);
                        this.enterState(0);
                    }
                    break;
                }
                return false;
            }
            break;
        }
        case 3: {
            if (GameCanvas.consumeKey(400)) {
                if (this.mode == 0) {
                    // After a purchase in mode 0 with phase 0, the list is rebuilt so the next
                    // experience tier replaces the one just bought.
                    switch (PurchaseScreen.phase) {
                    case 0: {
                        prepareExpOffer();
                        this.start(PurchaseScreen.sendPayload, 0);
                        break;
                    }
                    }
                    this.enterState(0);
                }
                else {
                    // Outside mode 0, success hands control back to whichever game system opened
                    // the screen for this product.
                    switch (PurchaseScreen.commands[PurchaseScreen.cursor]) {
                    case 0:
                    case 16: {
                        ScriptRunner.getInstance().advance();
                        break;
                    }
                    case 11:
                    case 12: {
                        ActiveList.getInstance().setState(1);
                        break;
                    }
                    case 14: {
                        ActiveList.getInstance().setState(3);
                        BattleScene.getInstance().setPhase((byte)2);
                        BattleScene.getInstance().subState = 6;
                        break;
                    }
                    case 7: {
                        ActiveList.getInstance().setState(1);
                        this.enterState(0);
                        break;
                    }
                    case 15: {
                        ActiveList.getInstance().setState(2);
                        GameScreen.getInstance().state = 1;
                        this.enterState(0);
                        break;
                    }
                    case 17: {
                        ScriptRunner.getInstance().seekTimedEntry();
                        break;
                    }
                    case 1: {
                        switch (PurchaseScreen.pendingAction) {
                        case 1: {
                            ActiveList.getInstance().setState(5);
                            break;
                        }
                        case 2: {
                            BattleScene.getInstance().setPhase((byte)2);
                            ActiveList.getInstance().setState(3);
                            BattleScene.getInstance().setAnimState(7);
                            break;
                        }
                        }
                        break;
                    }
                    case 13: {
                        ActiveList.getInstance().setState(3);
                        BattleScene.getInstance().setPhase((byte)2);
                        BattleScene.getInstance().subState = 6;
                        break;
                    }
                    }
                }
                // Success in either mode ends by unpausing and restarting the current music track.
                GameCanvas.pauseRequested = false;
                MusicPlayer.setTrack(MusicPlayer.trackId);
            }
            break;
        }
        // Failure page: key 128 retries by entering state 5 again, and key 256 abandons the
        // purchase through the same routes as cancelling the help page.
        case 4: {
            if (GameCanvas.consumeKey(128)) {
                this.enterState(5);
            }
            else if (GameCanvas.consumeKey(256)) {
                if (this.mode == 0) {
                    this.enterState(0);
                    break;
                }
                switch (PurchaseScreen.commands[PurchaseScreen.cursor]) {
                case 0:
                case 16: {
                    GameCanvas.getInstance().nextScene = MainMenu.getInstance();
                    MusicPlayer.switchTrack(0);
                    break;
                }
                case 13: {
                    BattleScene.getInstance().startBattle();
                    break;
                }
                case 14: {
                    BattleScene.getInstance().setPhase((byte)2);
                    ActiveList.getInstance().setState(3);
                    MusicPlayer.setTrack(MusicPlayer.trackId);
                    break;
                }
                case 7: {
                    ActiveList.getInstance().setState(1);
                    MusicPlayer.setTrack(MusicPlayer.trackId);
                    this.enterState(0);
                    break;
                }
                case 15: {
                    ActiveList.getInstance().setState(2);
                    GameScreen.getInstance().state = 1;
                    MusicPlayer.setTrack(MusicPlayer.trackId);
                    this.enterState(0);
                    break;
                }
                case 17: {
                    switch (PuzzleScreen.pendingFlag) {
                    case 0: {
                        PuzzleScreen.getInstance().setPhase(3);
                        break;
                    }
                    case 1: {
                        PuzzleScreen.getInstance().setPhase(0);
                        break;
                    }
                    }
                    MusicPlayer.setTrack(MusicPlayer.trackId);
                    ActiveList.getInstance().setState(8);
                    break;
                }
                case 1: {
                    switch (PurchaseScreen.pendingAction) {
                    case 1: {
                        ActiveList.getInstance().setState(5);
                        break;
                    }
                    case 2: {
                        BattleScene.getInstance().setPhase((byte)2);
                        ActiveList.getInstance().setState(3);
                        BattleScene.getInstance().setAnimState(7);
                        break;
                    }
                    }
                    MusicPlayer.setTrack(MusicPlayer.trackId);
                    break;
                }
                }
                GameCanvas.pauseRequested = false;
            }
            break;
        }
        // Equipment price page for product 10: key 128 sends, and key 256 in mode 0 resets
        // `ActiveList` and returns to the member picker.
        case 6: {
            if (GameCanvas.consumeKey(128)) {
                this.enterState(5);
            }
            else if (GameCanvas.consumeKey(256)) {
                if (this.mode == 0) {
                    ActiveList.getInstance().reset();
                    this.enterState(1);
                    break;
                }
                return false;
            }
            break;
        }
        case 5: {
            // `sendPurchase` always leaves state 5, to state 1, 3 or 4, so each entry into state 5
            // makes exactly one send attempt.
            sendPurchase();
            break;
        }
        }
        return true;
    }
    
    /**
     * State 0 resets `ActiveList` and unpauses. State 1 rebuilds the message and price lines, then
     * shares state 2's setup: load the description, stop music and pause. Other states only record
     * the new number.
     */
    private void enterState(final int state) {
        switch (state) {
        case 0: {
            ActiveList.getInstance().reset();
            GameCanvas.pauseRequested = false;
            break;
        }
        case 1: {
            prepareSms(PurchaseScreen.commands[PurchaseScreen.cursor]);
        }
        // fall through: the help page also needs the item description
        case 2: {
            loadLines(PurchaseScreen.commands[PurchaseScreen.cursor]);
            MusicPlayer.requestStop();
            GameCanvas.pauseRequested = true;
            break;
        }
        default: {
            break;
        }
        }
        this.state = (byte)state;
    }
    
    private void drawItemPanel(final Graphics graphics) {
        // Draws the list frame. Only 5 or 3 items have layouts; any other count leaves the panel
        // sizes at zero.
        GameScreen.getInstance().drawHeaderFrame(graphics, 0);
        int rows = 0;
        int rowHeight = 0;
        int total = 0;
        int panelWidth = 0;
        int panelHeight = 0;
        switch (this.count) {
        case 5: {
            rows = 5;
            total = 4;
            panelWidth = 150;
            panelHeight = 154;
            rowHeight = 28;
            break;
        }
        case 3: {
            rows = 3;
            total = 2;
            panelWidth = 150;
            panelHeight = 154;
            rowHeight = 47;
            break;
        }
        }
        GameScreen.getInstance();
        GameScreen.drawPanel(graphics, 3548436, 45, 80, panelWidth, panelHeight);
        GameScreen.getInstance();
        GameScreen.drawListPanel(graphics, 7755858, 10914680, rows, total, PurchaseScreen.cursor, 0, 50, 85, panelWidth - 10, rowHeight);
    }
    
    private static void drawBackground(final Graphics graphics) {
        // Fills slightly past the 240 × 320 screen, then frames the whole screen in the same
        // colour.
        graphics.setColor(11765343);
        graphics.fillRect(0, -2, 240, 322);
        GameScreen.getInstance();
        GameScreen.drawPanel(graphics, 11765343, 0, 0, 240, 320);
    }
    
    public final void draw(final Graphics graphics) {
        switch (this.state) {
        case 0: {
            // Skips repainting the list until `handleInput` has run again, since the list only
            // changes on input.
            if (!this.redraw) {
                return;
            }
            this.redraw = false;
            this.drawItemPanel(graphics);
            for (int i = 0; i < this.count; ++i) {
                int yShift = 0;
                switch (this.count) {
                case 5: {
                    yShift = 60;
                    break;
                }
                case 3: {
                    yShift = 55;
                    break;
                }
                }
                int color;
                if (i == PurchaseScreen.cursor) {
                    color = 16777215;
                }
                else {
                    color = 5849662;
                }
                DrawUtil.drawText(graphics, PurchaseScreen.productNames[PurchaseScreen.commands[i]], 120, -yShift + 160 - Fonts.halfLineHeight + i * 148 / this.count, 17, color);
            }
            break;
        }
        case 1: {
            // Product 10 draws its description, a party list with one row per member starting at y
            // 156, and the pick prompt with yes/no labels.
            if (PurchaseScreen.commands[PurchaseScreen.cursor] == 10) {
                drawBackground(graphics);
                for (int j = 0; j < PurchaseScreen.lines.length; ++j) {
                    DrawUtil.drawText(graphics, PurchaseScreen.lines[j], 120, 75 - Fonts.halfLineHeight + j * 20, 17, 16777215);
                }
                GameScreen.getInstance();
                GameScreen.drawPanel(graphics, 3548436, 82, 145, 75, 72);
                GameScreen.getInstance();
                GameScreen.drawListPanel(graphics, 7755858, 10914680, 3, 2, PurchaseScreen.shopCursor, 0, 86, 150, 67, 20);
                for (int k = 0; k < World.party.length; ++k) {
                    int color;
                    if (k == PurchaseScreen.shopCursor) {
                        color = 16777215;
                    }
                    else {
                        color = 5849662;
                    }
                    GameScreen.getInstance().drawIconRow(graphics, color, 1, World.party[k], 105, 156 + k * 20);
                }
                graphics.setColor(16777215);
                graphics.drawString("选择购买极品装备的人", 120, 245, 33);
                DrawUtil.drawYesNo(graphics, 5, 5);
            }
            else {
                this.drawHelp(graphics);
            }
            break;
        }
        case 2: {
            drawBackground(graphics);
            for (int l = 0; l < PurchaseScreen.lines.length; ++l) {
                DrawUtil.drawText(graphics, PurchaseScreen.lines[l], 120, 85 - Fonts.halfLineHeight + l * 20, 17, 16439945);
            }
            // The owned notice uses the generic two lines, except for product 10, which names the
            // selected member's role.
            if (PurchaseScreen.commands[PurchaseScreen.cursor] != 10) {
                for (int i = 0; i < PurchaseScreen.statusTexts.length; ++i) {
                    DrawUtil.drawText(graphics, PurchaseScreen.statusTexts[i], 120, 160 - Fonts.halfLineHeight + i * 25, 65, 16439945);
                }
            }
            else {
                DrawUtil.drawText(graphics, new StringBuffer().append("已购买过").append(GameData.roleNames[World.party[PurchaseScreen.shopCursor]]).append("的装备").toString(), 120, 160 - Fonts.halfLineHeight + 20, 65, 16439945);
                DrawUtil.drawText(graphics, "无需重复购买", 120, 160 - Fonts.halfLineHeight + 45, 65, 16439945);
            }
            DrawUtil.drawText(graphics, "返回", 2, 314 - Fonts.lineHeight, 20, 65280);
            break;
        }
        case 3: {
            drawBackground(graphics);
            // Products 3, 8 and 9 say the goods went to the item bag, product 10 says they went to
            // the equipment bag, and all others show the plain success text.
            if (this.pageKind != 3 && this.pageKind != 8 && this.pageKind != 9) {
                if (this.pageKind == 10) {
                    DrawUtil.drawText(graphics, "购买成功!", 120, 135 - Fonts.halfLineHeight, 17, 16439945);
                    DrawUtil.drawText(graphics, "已放在装备背包里!", 120, 154 - Fonts.halfLineHeight, 17, 16439945);
                    DrawUtil.drawText(graphics, "请注意存盘", 120, 177 - Fonts.halfLineHeight, 17, 16711680);
                }
                else {
                    DrawUtil.drawText(graphics, "购买成功!", 120, 152 - Fonts.halfLineHeight, 17, 16439945);
                    DrawUtil.drawText(graphics, "请注意存盘", 120, 177 - Fonts.halfLineHeight, 17, 16711680);
                }
            }
            else {
                DrawUtil.drawText(graphics, "购买成功!", 120, 135 - Fonts.halfLineHeight, 17, 16439945);
                DrawUtil.drawText(graphics, "已放在道具栏里!", 120, 154 - Fonts.halfLineHeight, 17, 16439945);
                DrawUtil.drawText(graphics, "请注意存盘", 120, 177 - Fonts.halfLineHeight, 17, 16711680);
            }
            DrawUtil.drawText(graphics, "返回", 2, 314 - Fonts.lineHeight, 20, 65280);
            break;
        }
        case 4: {
            drawBackground(graphics);
            DrawUtil.drawText(graphics, "发送失败", 120, 152 - Fonts.halfLineHeight, 17, 16439945);
            DrawUtil.drawText(graphics, "是否重新发送？", 120, 177 - Fonts.halfLineHeight, 17, 16711680);
            DrawUtil.drawYesNo(graphics, 4, 4);
            break;
        }
        case 5: {
            drawBackground(graphics);
            graphics.setColor(16777215);
            DrawUtil.drawText(graphics, "发送中", 120, 152 - Fonts.halfLineHeight, 17, 16439945);
            break;
        }
        case 6: {
            this.drawHelp(graphics);
            break;
        }
        }
    }
    
    /**
     * Shared by the help page and the equipment price page: description lines from y 60 at
     * 20-pixel steps, then price lines from y 160 at 22-pixel steps, then yes/no labels.
     */
    private void drawHelp(final Graphics graphics) {
        drawBackground(graphics);
        for (int i = 0; i < PurchaseScreen.lines.length; ++i) {
            DrawUtil.drawText(graphics, PurchaseScreen.lines[i], 120, 60 - Fonts.halfLineHeight + i * 20, 17, 16777215);
        }
        for (int j = 0; j < PurchaseScreen.helpLines.length; ++j) {
            DrawUtil.drawText(graphics, PurchaseScreen.helpLines[j], 120, 160 - Fonts.halfLineHeight + j * 22, 17, 16777215);
        }
        DrawUtil.drawYesNo(graphics, 4, 4);
    }
    
    /**
     * Records the product as `pageKind` and replaces `lines` with its description; a code without
     * a case keeps the previous lines but still updates `pageKind`.
     */
    private void loadLines(final int pageKind) {
        this.pageKind = (byte)pageKind;
        switch (pageKind) {
        case 1: {
            PurchaseScreen.lines = new String[] { "获得5000金钱" };
            break;
        }
        case 0: {
            PurchaseScreen.lines = new String[] { "开通正版游戏" };
            break;
        }
        case 2: {
            PurchaseScreen.lines = new String[] { "当前队伍中全部角色", "提升5个等级" };
            break;
        }
        case 7: {
            PurchaseScreen.lines = new String[] { "角色行动中不遇敌", "并加快行走，按9键使用" };
            break;
        }
        case 3: {
            PurchaseScreen.lines = new String[] { "“神功秘诀”", "当前队列中所有角色", "现有技能提升一级" };
            break;
        }
        case 4: {
            PurchaseScreen.lines = new String[] { "开通双倍经验", "并附送2000金钱" };
            break;
        }
        case 5: {
            PurchaseScreen.lines = new String[] { "开通三倍经验", "并附送3000金钱" };
            break;
        }
        case 6: {
            PurchaseScreen.lines = new String[] { "开通四倍经验", "并附送4000金钱" };
            break;
        }
        case 8: {
            PurchaseScreen.lines = new String[] { "20颗凤火神丹", "单体复活并回复30%生命" };
            break;
        }
        case 9: {
            PurchaseScreen.lines = new String[] { "凤尾草和灵芝丹各8个", "解除全体异常状态", "恢复全体生命和真气" };
            break;
        }
        case 10: {
            PurchaseScreen.lines = new String[] { "极天神器", "提高人物威力", "让你所向睥睨！" };
            break;
        }
        case 11: {
            PurchaseScreen.lines = new String[] { "15-30级角色升级的资格" };
            break;
        }
        case 12: {
            PurchaseScreen.lines = new String[] { "30级以上角色升级的资格" };
            break;
        }
        case 13: {
            PurchaseScreen.lines = new String[] { "复活当前所有队员", "当前所有人物提升一级", "并给予敌三倍伤害", "赠送1颗灵芝丹" };
            break;
        }
        case 14: {
            PurchaseScreen.lines = new String[] { "本次战斗中", "秒杀所有敌人" };
            break;
        }
        case 15: {
            PurchaseScreen.lines = new String[] { "即时存档", "随时随地保存游戏" };
            break;
        }
        case 16: {
            PurchaseScreen.lines = new String[] { "开通后期游戏" };
            break;
        }
        case 17: {
            PurchaseScreen.lines = new String[] { "可以直接通过此机关" };
            break;
        }
        }
    }
    
    /**
     * Sends the prepared message and counts it. From counter 0, a success makes it 1; since 1 is
     * not below `maxCounts` of 1, the product is granted at once.
     */
    private void sendPurchase() {
        final boolean sendSms = this.sendSms(PurchaseScreen.destAddress, PurchaseScreen.smsText);
        if (sendSms) {
            final byte[] itemCounters;
            final byte b = (byte)((itemCounters = PurchaseScreen.itemCounters)[PurchaseScreen.commands[PurchaseScreen.cursor]] + 1);
            itemCounters[PurchaseScreen.commands[PurchaseScreen.cursor]] = b;
            // A product needing more messages goes back to the help page for the next one.
            if (b < PurchaseScreen.maxCounts[PurchaseScreen.commands[PurchaseScreen.cursor]]) {
                this.enterState(1);
            }
            else {
                // Repeatable products reset their counter to 0 so they can be bought again;
                // one-time products set it to -100, which the ownership checks read as bought.
                switch (PurchaseScreen.commands[PurchaseScreen.cursor]) {
                case 0: {
                    PurchaseScreen.itemCounters[0] = -100;
                    break;
                }
                case 1: {
                    World.getInstance();
                    World.addGold(5000);
                    PurchaseScreen.itemCounters[1] = 0;
                    break;
                }
                case 2: {
                    // Each member gains 5 levels, capped at 50; a member at level 47 ends at 50.
                    for (int i = 0; i < World.party.length; ++i) {
                        final byte role = World.party[i];
                        World.levels[role] += 5;
                        if (World.levels[role] >= 50) {
                            World.levels[role] = 50;
                        }
                        // Unlocks at most one skill per member: the first locked slot from index 1
                        // whose required level, column 3 of its skill values, has been reached.
                        // Stats are then recomputed for that role.
                        for (byte slot = 1; slot < GameData.skillData[role].length; ++slot) {
                            if (GameData.skillFlags[role][slot] == 0 && World.levels[role] >= GameData.skillValues[GameData.skillData[role][slot]][3]) {
                                GameData.skillFlags[role][slot] = 1;
                                break;
                            }
                        }
                        BattleScene.getInstance();
                        BattleScene.resetStats(role);
                    }
                    PurchaseScreen.itemCounters[2] = 0;
                    break;
                }
                case 3: {
                    World.getInstance().addStorageItem(25, 1);
                    PurchaseScreen.itemCounters[3] = 0;
                    break;
                }
                case 4: {
                    World.getInstance();
                    World.addGold(2000);
                    PurchaseScreen.itemCounters[4] = -100;
                    break;
                }
                case 5: {
                    World.getInstance();
                    World.addGold(3000);
                    PurchaseScreen.itemCounters[5] = -100;
                    break;
                }
                case 6: {
                    World.getInstance();
                    World.addGold(4000);
                    PurchaseScreen.itemCounters[6] = -100;
                    break;
                }
                case 7: {
                    World.getInstance().setMode(0);
                    PurchaseScreen.itemCounters[7] = -100;
                    break;
                }
                case 8: {
                    World.getInstance().addStorageItem(24, 20);
                    PurchaseScreen.itemCounters[8] = 0;
                    break;
                }
                case 9: {
                    World.getInstance().addStorageItem(22, 8);
                    World.getInstance().addStorageItem(23, 8);
                    PurchaseScreen.itemCounters[9] = 0;
                    break;
                }
                case 10: {
                    // Grants the three-piece set matching the chosen member's role; roles other
                    // than 0 to 2 receive nothing.
                    switch (World.party[PurchaseScreen.shopCursor]) {
                    case 0: {
                        World.getInstance().addItem(36, 1);
                        World.getInstance().addItem(37, 1);
                        World.getInstance().addItem(38, 1);
                        this.enterState(3);
                        break;
                    }
                    case 1: {
                        World.getInstance().addItem(39, 1);
                        World.getInstance().addItem(40, 1);
                        World.getInstance().addItem(41, 1);
                        this.enterState(3);
                        break;
                    }
                    case 2: {
                        World.getInstance().addItem(42, 1);
                        World.getInstance().addItem(43, 1);
                        World.getInstance().addItem(44, 1);
                        this.enterState(3);
                        break;
                    }
                    }
                    PurchaseScreen.itemCounters[10] = 0;
                    break;
                }
                case 13: {
                    PurchaseScreen.itemCounters[13] = 0;
                    BattleScene.getInstance().startSkill(13);
                    break;
                }
                case 14: {
                    PurchaseScreen.itemCounters[14] = 0;
                    BattleScene.getInstance().startSkill(14);
                    break;
                }
                case 15: {
                    PurchaseScreen.itemCounters[15] = -100;
                    break;
                }
                case 16: {
                    PurchaseScreen.itemCounters[16] = -100;
                    break;
                }
                case 17: {
                    PurchaseScreen.itemCounters[17] = -100;
                    break;
                }
                }
                this.enterState(3);
            }
            // Saves after every successful send, including sends that have not yet completed a
            // multi-message purchase.
            GameData.getInstance();
            GameData.saveGlobal();
        }
        else {
            // A failed send leaves the counter untouched, so a retry from the failure page counts
            // only once.
            this.enterState(4);
        }
    }
}
