/*
 * Runs a single shared text box that reveals its text one character per frame, two lines to a
 * page, and draws it in one of several layouts chosen by mode. A setter (setMode, setText,
 * setTwoLines or showDialog) resets the page and reveal counters and picks the layout. Each frame
 * then calls render or drawWithOptions, both of which advance the reveal first, and an input
 * handler that either completes the current page or turns to the next. Closing the last page
 * clears flags on ActiveList and drops the static panels, while a choice dialog passes the chosen
 * index to ScriptRunner and clears active; the title banner counts down its own timer held on
 * ActiveList.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogPanel {
    private static DialogPanel sharedInstance;
    public char[] textChars;
    public char[] secondLine;
    public char[] titleChars;
    /**
     * Zero-based page shown by the paged layouts; a page starts at character revealStep *
     * pageIndex of textChars.
     */
    public int pageIndex;
    /**
     * Characters revealed so far, counted from the start of the whole text rather than the page;
     * drawing covers the page start up to this value.
     */
    public int revealCount;
    /**
     * Characters per page, always two lines' worth (charsPerLine shifted left by one).
     */
    public int revealStep;
    public int charsPerLine;
    /**
     * 0 while characters are still being revealed; 1 once the page or the text is complete and the
     * blinking next-page marker may show.
     */
    public int state = 0;
    /**
     * Runs 0 to 10 while state is 1; the marker is drawn on counts 6 to 10 only.
     */
    public int blinkFrame = 0;
    /**
     * Read only by the centred layouts (modes 1, 4 and 5); the paged layouts pass a fixed color to
     * drawText instead.
     */
    public int textColor = 65535;
    public byte mode = 0;
    public static Sprite menuPanel;
    public static Sprite listPanel;
    private int titleColor;
    public static boolean active = false;
    /**
     * Element 0 is the prompt that becomes the body text; elements 1 onward are the choices, so
     * selectedOption stays within 1 to options.length - 1.
     */
    public String[] options;
    public byte selectedOption = 1;
    public static byte pendingMode;
    public static byte dialogKind;

    private DialogPanel() {
    }

    public static DialogPanel getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new DialogPanel();
        }
        return sharedInstance;
    }

    /**
     * Called when handleFire closes the final page; modes 3 and 7 reload their images in setMode.
     */
    private static void resetPanels() {
        menuPanel = null;
        GameScreen.spareImage = null;
        listPanel = null;
    }

    /**
     * The switch relies on fall-through: modes -1 to -3 draw menuPanel, then run on into the
     * spareImage drawing of mode 3 and the listPanel drawing of mode 7. All of these, and mode 0,
     * leave the switch and draw the paged text in 2035968, whether or not listPanel is null. Modes
     * -4 and 2 draw the paged text in 16711680; modes 1, 4 and 5 draw fixed centred text; mode 6
     * and any other value draw nothing.
     */
    public final void render(Graphics graphics) {
        advanceReveal();
        switch (mode) {
            case -4:
            case 2:
                drawText(graphics, 16711680);
                return;
            case -3:
            case -2:
            case -1:
                if (menuPanel != null) {
                    int offset = 0;
                    // Modes -1 and -2 place the panel 50 pixels left of x 240, and mode -3 places
                    // it 55 pixels left.
                    if (mode != -1 && mode != -2) {
                        if (mode == -3) {
                            offset = 55;
                        }
                    } else {
                        offset = 50;
                    }
                    menuPanel.setPosition(240 - offset, 260);
                    menuPanel.tick();
                    menuPanel.drawIfVisible(graphics);
                }
            case 3:
                if (GameScreen.spareImage != null) {
                    DrawUtil.drawImageRegion(graphics, GameScreen.spareImage, 0, 240 - GameScreen.spareImage.getWidth(), 260, 36);
                }
            case 7:
                if (listPanel != null) {
                    listPanel.setPosition(194, 260);
                    listPanel.tick();
                    listPanel.drawIfVisible(graphics);
                    break;
                }
            // Reached when listPanel is null, so the chain still ends at the drawText call after
            // the switch.
            case 0:
                break;
            case 1:
                fillBox(graphics, 0, 145, 240, 30);
                graphics.setColor(textColor);
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the text is centred on x 120
                // and its top sits half a line above y 160, the middle of the 145 to 175 box.
                graphics.drawChars(textChars, 0, textChars.length, 120, 160 - Fonts.halfLineHeight, 17);
                return;
            case 4:
                fillBox(graphics, 0, 135, 240, 50);
                graphics.setColor(textColor);
                graphics.drawChars(textChars, 0, textChars.length, 120, 148 - Fonts.halfLineHeight, 17);
                graphics.drawChars(secondLine, 0, secondLine.length, 120, 172 - Fonts.halfLineHeight, 17);
            // Mode 4 falls through to here and returns once its second line is drawn.
            default:
                return;
            case 5:
                fillBox(graphics, 30, 145, 180, 30);
                graphics.setColor(textColor);
                graphics.drawChars(textChars, 0, textChars.length, 120, 160 - Fonts.halfLineHeight, 17);
                return;
        }

        drawText(graphics, 2035968);
        return;
    }

    /**
     * Lays the page out in a grid, with the column given by the offset modulo charsPerLine and the
     * row by the offset divided by it, on a row pitch of 25. With charsPerLine 15, page 1 starts
     * at index 30, and index 47 has offset 17, which gives column 2 and row 1. Because a page
     * holds two lines, at most two rows are drawn.
     */
    private void drawText(Graphics graphics, int color) {
        drawFrame(graphics, 60);
        graphics.setColor(color);
        int start;
        for (int index = start = revealStep * pageIndex; index < revealCount; index++) {
            graphics.drawChar(textChars[index], 15 + (index - start) % charsPerLine * Fonts.charWidth, 277 - Fonts.halfLineHeight + (index - start) / charsPerLine * 25, 20);
        }
        if (state == 1 && blinkFrame > 5) {
            graphics.setColor(2035968);
            graphics.fillTriangle(120, 315, 115, 312, 125, 312);
        }
    }

    /**
     * In state 0 one more character is revealed per call, and the reveal stops at a page boundary
     * (a multiple of revealStep) or at the end of the text. In state 1 the marker counter wraps
     * after 10, which gives an 11-frame blink cycle.
     */
    private void advanceReveal() {
        switch (state) {
            case 0:
                revealCount++;
                if (revealCount % revealStep == 0 || revealCount == textChars.length) {
                    state = 1;
                }
                return;
            case 1:
                blinkFrame = ++blinkFrame > 10 ? 0 : blinkFrame;
                return;
        }
    }

    /**
     * Key code 144 is consumed here, so another handler polling the same code in the same frame
     * will not see it.
     */
    public final void handleFire() {
        if (GameCanvas.consumeKey(144)) {
            switch (state) {
                case 0:
                    // Jumps to the next page boundary, capped at the text length. With revealStep
                    // 30 and revealCount 37, it becomes 37 + 23 = 60; if the text is 45 characters
                    // long, it becomes 45.
                    revealCount = (revealCount += revealStep - revealCount % revealStep) > textChars.length ? textChars.length : revealCount;
                    state = 1;
                    return;
                case 1:
                    // Once the full text has been revealed, a press on a completed page closes the
                    // dialog. The page counters still advance below, and the next setter resets
                    // them.
                    if (revealCount == textChars.length) {
                        ActiveList.getInstance().dialogShown = false;
                        ActiveList.getInstance().textActive = false;
                        DialogPanel.resetPanels();
                    }
                    pageIndex++;
                    state = 0;
                    break;
            }
        }
    }

    public final void handleKeys() {
        if (revealCount == textChars.length) {
            if (GameCanvas.consumeKey(4)) {
                // Both directions wrap within the choices. With four options (choices 1 to 3),
                // moving up from 1 goes to 3, and moving down from 3 goes to 1.
                selectedOption = --selectedOption < 1 ? (byte) (options.length - 1) : selectedOption;
                return;
            }
            if (GameCanvas.consumeKey(8)) {
                selectedOption = ++selectedOption > options.length - 1 ? (byte) 1 : selectedOption;
                return;
            }
            if (GameCanvas.consumeKey(16)) {
                // Passes the 1-based choice index; index 0 would be the prompt itself.
                ScriptRunner.getInstance().seekSignalEntry(selectedOption);
                active = false;
                return;
            }
        } else if (GameCanvas.consumeKey(144)) {
            switch (state) {
                case 0:
                    // Same page skip as in handleFire, but without closing the dialog, because the
                    // choice keys take over once the whole text is revealed.
                    revealCount = (revealCount += revealStep - revealCount % revealStep) > textChars.length ? textChars.length : revealCount;
                    state = 1;
                    return;
                case 1:
                    pageIndex++;
                    state = 0;
                    break;
            }
        }
    }

    /**
     * Draws the prompt the way drawText does, with its color chosen by dialogKind. Once the text
     * is fully revealed, it also draws a column of choice boxes at x 190, 20 pixels tall each,
     * starting at y 220.
     */
    public final void drawWithOptions(Graphics graphics) {
        advanceReveal();
        drawFrame(graphics, 60);
        if (dialogKind == 1) {
            graphics.setColor(2035968);
        } else {
            graphics.setColor(16711680);
        }
        int start;
        for (int index = start = revealStep * pageIndex; index < revealCount; index++) {
            graphics.drawChar(textChars[index], 15 + (index - start) % charsPerLine * Fonts.charWidth, 277 - Fonts.halfLineHeight + (index - start) / charsPerLine * 25, 20);
        }
        // The next-page marker is hidden at the end of the text, where the choice list replaces
        // it.
        if (state == 1 && blinkFrame > 5 && revealCount != textChars.length) {
            graphics.setColor(2035968);
            graphics.fillTriangle(120, 315, 115, 312, 125, 312);
        }
        if (revealCount == textChars.length) {
            for (int option = 1; option < options.length; option++) {
                fillBox(graphics, 190, 220 + (option - 1) * 20, 50, 20);
                // The shared SplashScreen counter advances once per choice per call and wraps
                // after 30. (frame >> 4) % 4 gives 0 for counts 0 to 15 and 1 for counts 16 to 30,
                // so the selection marker alternates between 16776960 and 16711680 at a rate that
                // grows with the number of choices.
                SplashScreen.getInstance().frame = ++SplashScreen.getInstance().frame > 30 ? 0 : SplashScreen.getInstance().frame;
                if ((SplashScreen.getInstance().frame >> 4) % 4 == 0) {
                    graphics.setColor(16776960);
                } else {
                    graphics.setColor(16711680);
                }
                // Drawn at the selected row, between x 180 and 190, just left of the boxes; it is
                // repainted on every loop pass.
                graphics.fillTriangle(180, 225 + (selectedOption - 1) * 20, 180, 235 + (selectedOption - 1) * 20, 190, 230 + (selectedOption - 1) * 20);
                graphics.setColor(16777215);
                // Anchor 33 is HCENTER | BOTTOM, so each label is centred in its box with its
                // baseline on the box's bottom edge, at 220 + 20 for the first box.
                graphics.drawString(options[option], 215, 240 + (option - 1) * 20, 33);
            }
            return;
        }
    }

    /**
     * height is measured up from the bottom of the 320-pixel screen, so 60 puts the top edge at y
     * 260. The fill height of 320 - height runs past the bottom edge whenever height is under 160.
     * The two bottom lines are drawn only when the panel is at least as tall as frameImage, which
     * is drawn at the left edge and again at x 240 minus its width.
     */
    public static void drawFrame(Graphics graphics, int height) {
        graphics.setColor(13413246);
        graphics.fillRect(30, 320 - height, 240 - GameScreen.frameImage.getWidth(), 320 - height);
        graphics.setColor(9730137);
        graphics.drawLine(30, 320 - height, 240 - GameScreen.frameImage.getWidth(), 320 - height);
        graphics.drawLine(30, 320 - height + 2, 240 - GameScreen.frameImage.getWidth(), 320 - height + 2);
        if (height >= GameScreen.frameImage.getHeight()) {
            graphics.drawLine(30, 319, 240 - GameScreen.frameImage.getWidth(), 319);
            graphics.drawLine(30, 317, 240 - GameScreen.frameImage.getWidth(), 317);
        }
        DrawUtil.drawImageRegion(graphics, GameScreen.frameImage, 0, 0, 320 - height, 0);
        DrawUtil.drawImageRegion(graphics, GameScreen.frameImage, 2, 240 - GameScreen.frameImage.getWidth(), 320 - height, 0);
    }

    private static void fillBox(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(3548436);
        graphics.fillRect(x, y, w, h);
        GameScreen.getInstance();
        GameScreen.drawPanel(graphics, 3548436, x, y, w, h);
    }

    /**
     * Mode 6 stores the text already in state 1 with nothing revealed, uses a 160-pixel line width
     * and returns before setText. Every other mode goes through setText, which uses a 210-pixel
     * line width, and then marks the dialog as shown on ActiveList.
     */
    public final void setMode(int newMode, char[] chars) {
        mode = (byte) newMode;
        switch (newMode) {
            case -4:
                textColor = 16776960;
                break;
            case -3:
            case -2:
            case -1:
                textColor = 16777215;
                break;
            case 2:
                textColor = 16711680;
                break;
            case 3:
                textColor = 16777215;
                GameScreen.spareImage = PngUtil.loadPng("/u/qiu");
                break;
            case 6:
                textColor = 16777215;
                textChars = chars;
                state = 1;
                pageIndex = 0;
                revealCount = 0;
                blinkFrame = 0;
                charsPerLine = 160 / Fonts.charWidth;
                // With a charWidth of 10, this gives 16 characters per line and 32 per page.
                revealStep = charsPerLine << 1;
                ActiveList.getInstance().dialogShown = true;
                return;
            case 7:
                textColor = 16777215;
                listPanel = LoadedSprite.load("/u/lf");
                break;
            default:
                textColor = 16777215;
                break;
        }
        setText(chars);
        ActiveList.getInstance().dialogShown = true;
    }

    /**
     * With a charWidth of 14, the line holds 210 / 14 = 15 characters and a page holds 30; the
     * reveal restarts at page 0 in state 0.
     */
    private void setText(char[] chars) {
        textChars = chars;
        pageIndex = 0;
        revealCount = 0;
        state = 0;
        blinkFrame = 0;
        charsPerLine = 210 / Fonts.charWidth;
        revealStep = charsPerLine << 1;
    }

    /**
     * render's mode 4 draws both lines in full, centred on x 120; the reveal counters are reset
     * only so that handleFire can close the dialog.
     */
    public final void setTwoLines(char[] first, char[] second) {
        mode = 4;
        pageIndex = 0;
        revealCount = 0;
        state = 0;
        blinkFrame = 0;
        textChars = first;
        secondLine = second;
        textColor = 16777215;
        charsPerLine = 210 / Fonts.charWidth;
        revealStep = charsPerLine << 1;
        ActiveList.getInstance().dialogShown = true;
    }

    /**
     * frames is the number of drawTitle calls for which the banner stays up.
     */
    public final void showTitle(char[] title, int frames) {
        titleColor = 16777215;
        titleChars = title;
        ActiveList.getInstance().titleTimer = frames;
        ActiveList.getInstance().titleShown = true;
    }

    /**
     * Each call uses up one frame of the timer. With frames 3, the banner is drawn three times and
     * titleShown turns false during the third call; a timer already at 0 or below is clamped back
     * to 0.
     */
    public final void drawTitle(Graphics graphics) {
        fillBox(graphics, 60, 10, 120, 30);
        graphics.setColor(titleColor);
        graphics.drawChars(titleChars, 0, titleChars.length, 120, 25 - Fonts.halfLineHeight, 17);
        ActiveList.getInstance().titleTimer--;
        if (ActiveList.getInstance().titleTimer <= 0) {
            ActiveList.getInstance().titleTimer = 0;
            ActiveList.getInstance().titleShown = false;
        }
    }

    /**
     * For dialogType 1, index is 1-based into ScriptRunner.scriptStrings and that entry followed
     * by ":" prefixes options[0]. Other types use a fixed prefix instead. setText then restarts
     * the reveal for the combined text.
     */
    public final void showDialog(byte dialogType, byte index, String[] lines) {
        active = true;
        options = lines;
        DialogPanel.dialogKind = dialogType;
        char[] text;
        if (dialogType == 1) {
            text = new StringBuffer().append(ScriptRunner.scriptStrings[index - 1]).append(":").append(options[0]).toString().toCharArray();
        } else {
            text = new StringBuffer().append("\u4efb\u52a1\u63d0\u793a:").append(options[0]).toString().toCharArray();
        }
        setText(text);
    }
}
