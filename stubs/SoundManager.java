import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the in-game promotion ("more games") service, which is an ad service and is not
 * rebuilt. Its catalogue is a plain local page that shows the title it was given; the link
 * action is never available, since an offline phone has nothing to follow.
 */
final class SoundManager
{
    private static int width, height;
    private static String title;

    static void init(GloftMOTR midlet, GameScreen canvas, int screenWidth, int screenHeight)
    {
        width = screenWidth;
        height = screenHeight;
    }

    static boolean isScreenAvailable()
    {
        return true;
    }

    static boolean isActionAvailable()
    {
        return false;
    }

    static void runAction()
    {
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        g.drawImage(image, x, y, anchor);
    }

    static void open(String pageTitle, int language)
    {
        title = pageTitle;
    }

    static void draw(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (title != null)
        {
            g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    /** Back (26) or select (25) leaves the page. */
    static boolean handleKey(int command)
    {
        return command == 25 || command == 26;
    }

    static void setPaused(boolean paused)
    {
    }
}
