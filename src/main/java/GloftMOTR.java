import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMOTR extends MIDlet {
    private static Game game;
    public static GloftMOTR instance;

    public GloftMOTR() {
        instance = this;
        Game.midlet = this;
    }

    public final void startApp() {
        // The Game is built and started once; later startApp calls after a pause only resume it.
        if (game == null) {
            game = new Game(this, Display.getDisplay(this));
            game.start();
        }
        game.resume();
    }

    public final void pauseApp() {
        game.pause();
    }

    public final void destroyApp(final boolean b) {
        if (game != null) {
            Game.shutdown();
        }
    }
}
