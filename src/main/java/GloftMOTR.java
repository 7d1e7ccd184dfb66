import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOTR extends MIDlet {
    private static GameScreen game;
    public static GloftMOTR instance;

    public GloftMOTR() {
        instance = this;
    }

    public final void startApp() {
        // The GameScreen is built and started once; later startApp calls after a pause only resume it.
        if (game == null) {
            game = new GameScreen(this, Display.getDisplay(this));
            game.startLoop();
        }
        game.resumeGame();
    }

    public final void pauseApp() {
        GameScreen.pauseGame();
    }

    public final void destroyApp(final boolean b) {
        if (game != null) {
            GameScreen.loopState = -1;
        }
    }
}
