import org.junit.Before;

/** Loads the shipped level before each test and drives it through Game's own tick. */
public abstract class GameCase
{
    PlayerActor p;

    @Before
    public void loadLevel()
    {
        // held counts stack, so each code is released down to zero; statics outlive a test, hence
        // the resets below.
        for (int k = 0; k < 18; k++)
            while (Util.keyDown(k))
                Util.setKey(k, false);
        Util.endTick();
        Util.frameDelta = 83;
        PlayerActor.hitCount = 0;
        PlayerActor.hitTime = 0;
        PlayerActor.comboWindow = 0;
        PlayerActor.lastVictim = null;
        Game.loadLevel();
        p = Game.player;
    }

    /** The player stands at x, y (pixels) facing facing. */
    void put(int x, int y, int facing)
    {
        p.setPosition(x << 8, y << 8, 0);
        p.facing = facing;
        p.floorTile = p.tileId = Game.tileAt(x, y);
    }

    /** n ticks with the keys held. */
    void hold(int n, int... keys)
    {
        // Keys go down before the first tick and up after the last, so each call is one fresh
        // press.
        for (int i = 0; i < keys.length; i++)
            Util.setKey(keys[i], true);
        for (int i = 0; i < n; i++)
            Game.tick();
        for (int i = 0; i < keys.length; i++)
            Util.setKey(keys[i], false);
    }

    void tick(int n)
    {
        // Keys set directly with Util.setKey stay held through these ticks.
        hold(n);
    }

    /** Ticks, the keys held, until the player is in state s; false when it is not within n. */
    boolean until(int s, int n, int... keys)
    {
        for (int i = 0; i < keys.length; i++)
            Util.setKey(keys[i], true);
        boolean reached = false;
        for (int i = 0; i < n && !reached; i++)
        {
            // The state is checked only after a tick, so at least one tick runs whenever n > 0.
            Game.tick();
            reached = p.state == s;
        }
        for (int i = 0; i < keys.length; i++)
            Util.setKey(keys[i], false);
        return reached;
    }

    /** Walks from the left onto the moving platform until it rides it. */
    Sprite boardThePlatform()
    {
        Sprite platform = Sprite.findByType(3);
        put(px(platform) - 30, py(platform), 0);
        hold(9, 4);
        org.junit.Assert.assertSame(platform, p.linkedSprite);
        return platform;
    }

    int px(Sprite s)
    {
        return s.posX >> 8;
    }

    int py(Sprite s)
    {
        return s.posY >> 8;
    }
}
