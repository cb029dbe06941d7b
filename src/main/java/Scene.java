/*
 * Declares render (given a MIDP Graphics), update, start and exit methods that each scene
 * implementation supplies.
 */
import javax.microedition.lcdui.Graphics;

public interface Scene {
    void render(Graphics g);

    void update();

    /**
     * 初始化场景
     */
    void start();

    /**
     * 退出场景
     */
    void exit();
}
