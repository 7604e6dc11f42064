import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for outside code that is not rebuilt: the maker's promotion portal, which the main menu
 * reaches through items 63 and 66 as state 43 (the capture screen). It offers no content: the
 * menu lists both items, state 43 opens on a blank panel, and the back key returns to the menu.
 * It holds only the members the engine calls: the static ones through Ui and the instance ones
 * through the engine's field ui.
 */
final class Ui
{
    // The key code handleCaptureScreen passes for the back action (19).
    private static final int KEY_BACK = 26;

    static boolean isOpen()
    {
        return false;
    }

    static void show(Object midlet, Object canvas)
    {
    }

    // Keeps item 63 in the main menu.
    static boolean isOptionEnabled()
    {
        return true;
    }

    // Keeps item 66 in the main menu.
    static boolean isExtraEnabled()
    {
        return true;
    }

    static void draw(Graphics g, Image icon, int y)
    {
    }

    // No portal session runs alongside the menu.
    boolean isEnabled()
    {
        return false;
    }

    void showDefault()
    {
    }

    void showTitled(String title)
    {
    }

    // True ends the capture screen.
    boolean handleKey(int key)
    {
        return key == KEY_BACK;
    }

    void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0xFFFFFF);
        g.drawRect(0, 0, g.getClipWidth() - 1, g.getClipHeight() - 1);
    }

    void setPaused(boolean paused)
    {
    }
}
