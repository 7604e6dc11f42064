import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftVAMP extends MIDlet
{

    public static GloftVAMP instance;

    private static GameEngine game;

    public GloftVAMP()
    {
        instance = this;
    }

    public final void startApp() // overrides startApp in MIDlet
    {
        if (game == null) {
            // The engine is created once per MIDlet instance; a later startApp after pauseApp
            // skips initialization and only resumes.
            game = new GameEngine(this, Display.getDisplay(this));
            game.initialize();
        }
        game.resume();
    }

    public final void pauseApp() // overrides pauseApp in MIDlet
    {
        GameEngine.pause();
    }

    public final void destroyApp(boolean unconditional) // overrides destroyApp in MIDlet
    {
        // Shutdown is skipped when startApp never ran, since no engine exists then.
        if (game != null) {
            GameEngine.shutdown();
        }
    }
}
