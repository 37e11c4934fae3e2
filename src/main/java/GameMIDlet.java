/*
 * Loads the level, shows the game canvas and starts its loop on a thread; destroyApp clears
 * Game.running so the loop ends after its frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Shows the game and starts its loop. */
public class GameMIDlet extends MIDlet
{
    Game game;

    protected void startApp()
    {
        // startApp runs again after a pause, so this keeps a second load and loop from starting.
        if (game != null)
            return;
        Game.loadLevel();
        game = new Game();
        Display.getDisplay(this).setCurrent(game);
        new Thread(game).start();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
        Game.running = false;
    }
}
