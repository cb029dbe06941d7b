/*
 * Drives the startup scene as a state machine that both update and render read. start loads images
 * and opens the logo screen, and update moves from there to a yes/no music prompt. The answer sets
 * the volume, starts track 0 and loads four sprites. render then plays the staged intro, which
 * ends on a still page with a blinking prompt until any key switches to the main menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
  /**
   * Static, so the phase is shared and is also set directly by paintIntro.
   */
  private static int state;
  private static SplashScreen instance;
  /**
   * Its meaning depends on state: a delay counter, then the revealed height in rows during the
   * intro's last step, then a 0–31 blink counter.
   */
  public int frame;
  public Image titleImage, logoImage, hintImage;
  public Image[] pageImages;
  public Sprite[] sprites;
  public byte step;
  
  private SplashScreen() {
    frame = 0;
  }
  
  public static SplashScreen getInstance() {
    if (instance == null)
      instance = new SplashScreen();
    
    return instance;
  }
  
  /**
   * Drops only these three images; page images and sprites stay, so a later start reuses the pages
   * and reloads logo and hint.
   */
  public final void exit() {
    titleImage = logoImage = hintImage = null;
  }
  
  public final void start() {
    MainMenu.getInstance().loadFrames();
    
    // Slots stay null until the music answer in update fills them, so the intro cannot render
    // before that.
    sprites = new Sprite[4];
    if (pageImages == null) {
      pageImages = new Image[4];
      for (int i = 0; i < pageImages.length; i++)
        pageImages[i] = PngUtil.loadPng("/u/me" + i);
    }
    
    if (logoImage == null)
  	  logoImage = PngUtil.loadPng("/l/l");
    if (hintImage == null)
      hintImage = PngUtil.loadPng("/l/c");
      
 	  setState(1);
 	}
 	
 	private static void setState(int newState) {
 	  state = newState;
 	}
  
  public final void render(Graphics g) {
    switch(state) {
      case 1:
        DrawUtil.fillSolidRect(g, 0, 0, 0, 240, 320);
        DrawUtil.drawImageRegion(g, logoImage, 0, 120, 160, 3);
        DrawUtil.drawImageRegion(g, hintImage, 0, 120, 320, 33);
      break;
      
      case 0:
        DrawUtil.fillSolidRect(g, 0xffffff, 0, 0, 240, 320);
        DrawUtil.drawImageRegion(g, titleImage, 0, 120, 160, 3);
      break;
      
      case 4:
        paintStill(g);
        drawPressKey(g);
      break;
      
      case 3:
        paintIntro(g);
      break;
      
      case 2:
        DrawUtil.fillSolidRect(g, 0, 0, 0, 240, 320);
        DrawUtil.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 65, 0xfada89);
        DrawUtil.drawYesNo(g, 6, 6);
      break;
    }
  }
  
  
  private void drawPressKey(final Graphics g) {
    // Blinks: shown for 16 frames, hidden for the next 16
    if ((frame >> 4) % 2 == 0) {
      DrawUtil.drawOutlinedText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0xff0000, 0xffffff);
      // Repaints the text in black, clipped to a strip at the screen's bottom edge, so only the
      // lower band of the glyphs changes colour; the full 240x320 clip is restored afterwards.
      g.setClip(0, 320 - Fonts.halfLineHeight - 4, 240, Fonts.halfLineHeight + 4);
      DrawUtil.drawText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0x0);
      g.setClip(0, 0, 240, 320);
    }
  }
    
  public final void updateSprites() {
    sprites[0].setPosition(128, 140);
    sprites[2].setPosition(185,  90);
  }
    
  private void paintIntro(final Graphics g) {
    paintBackground(g);
    // Each step plays one sprite to its last frame and then advances; later steps keep earlier
    // sprites drawn, and step 4 ends the intro by setting state 4.
    switch (step) {
      case 0:
        sprites[3].setPosition(120, 200);
        sprites[3].drawIfVisible(g);
        sprites[3].tick();
        if (sprites[3].isLastFrame()) {
          step = 1;
          sprites[1].setPosition(85, 180);
          return;
        }
      break;
      case 1:
        sprites[1].drawIfVisible(g);
        sprites[1].tick();
        if (sprites[1].isLastFrame()) {
          updateSprites();
          step = 2;
          return;
        }
      break;
      case 2:
        sprites[0].drawIfVisible(g);
        sprites[0].tick();
        if (sprites[0].isLastFrame()) {
          step = 3;
          return;
        }
      break;
      case 3:
        sprites[0].drawIfVisible(g);
        sprites[2].drawIfVisible(g);
        sprites[2].tick();
        if (sprites[2].isLastFrame()) {
          step = 4;
          return;
        }
      break;
      case 4:
        sprites[0].drawIfVisible(g);
        sprites[2].drawIfVisible(g);
        sprites[2].tick();
        DrawUtil.drawImageRegion(g, pageImages[1], 0, 215, 10, 0);
        DrawUtil.drawImageRegion(g, pageImages[2], 0, 216, 120, 0);
        // Starts from the 0 left by the delay phase; a 100-row image needs 26 renders, since 104
        // is the first value above 100.
        frame += 4;
        // Reveal the page image a few rows at a time.
        DrawUtil.drawImageClipped
          ( g
          , pageImages[3]
          , 0
          , 0
          , pageImages[3].getWidth()
          , frame
          , 0
          , 65
          , 80
        );
        if (frame > pageImages[3].getHeight()) {
          step = 0;
          state = 4;
        }
      break;
    }
  }

  /**
   * Same layout as intro step 4, but with the whole last page image, while sprite 2 keeps
   * animating.
   */
  public final void paintStill(final Graphics g) {
    paintBackground(g);
    sprites[0].drawIfVisible(g);
    sprites[2].drawIfVisible(g);
    sprites[2].tick();
    DrawUtil.drawImageRegion(g, pageImages[1], 0,  215,  10, 0);
    DrawUtil.drawImageRegion(g, pageImages[2], 0,  216, 120, 0);
    DrawUtil.drawImageRegion
      ( g
      , pageImages[3]
      , 0
      , 65
      , 80
      , 0
      );
  }
  
  private void paintBackground(final Graphics g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, 240, 190); //Fill the upper part of the screen with white
    
    DrawUtil.drawImageRegion(g, pageImages[0], 0, 120, 320, 33);
  }
  
  public final void update() {
    switch(state) {
      case 0:
        // At 40 per update this takes 38 updates (1520), since 37 updates give only 1480.
        if ((frame += 40) >= 1500) {
          state++;
          frame = 0;
        }
      break;
      case 1:
        if ((frame += 40) >= 1500) { //wait for a fixed period of time
          state++;
          frame = 0;
        }
      break;
      case 2: //Music choice.
        // Both answers consume the key, start track 0 and load the sprites; they differ only in
        // the volume.
        if (GameCanvas.consumeKey(16) || GameCanvas.consumeKey(128)) {
          MusicPlayer.volume = 2;
          state = 3;
          MusicPlayer.switchTrack(0);
          for (int i = 0; i < sprites.length; i++)
            sprites[i] = LoadedSprite.load("/u/mea" + i);
        }
        else if (GameCanvas.consumeKey(256)) {
          MusicPlayer.volume = 0;
          state = 3;
          MusicPlayer.switchTrack(0);
          for (int i = 0; i < sprites.length; i++)
            sprites[i] = LoadedSprite.load("/u/mea" + i);
        }
      break;
      case 3: //Intro animation runs from render.
        break;
      case 4:
        tick();
      break;
    }
  }
  
  private void tick() {
    // Wraps frame to 0..31; the large reveal count left on entering state 4 is reset to 0 by the
    // first call.
    frame = ++frame > 31 ? 0 : frame;
    
    // Any key leaves; keyState is cleared so the same press is not read again.
    if (GameCanvas.keyState != 0) {
      GameCanvas.keyState = 0;
      GameCanvas.getInstance().nextScene = MainMenu.getInstance();
    }
  }
}
