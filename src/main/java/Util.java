import java.util.Random;
import javax.microedition.lcdui.Graphics;

public class Util
{
    /** The milliseconds of this tick; a nominal tick is 83. */
    public static int frameDelta = 83;
    /** Ticks since the level started. */
    public static int now;
    /** The Graphics being drawn. */
    public static Graphics graphics;

    static final Random random = new Random();
    /**
     * Counts, not flags, so a code shared by two keys stays down until both are up.
     */
    static final int[] held = new int[18];
    static final boolean[] pressed = new boolean[18];

    /** Fixed point with 8 fraction bits to pixels. */
    public static int toPixels(int v)
    {
        // Arithmetic shift floors: 0x1E00 gives 30, and -1 gives -1, not 0.
        return v >> 8;
    }

    /** Pixels to fixed point. */
    public static int toFixed(int n)
    {
        return n << 8;
    }

    /** A random value from a to b-1. */
    public static int randomRange(int a, int b)
    {
        // b must exceed a, or nextInt throws.
        return a + random.nextInt(b - a);
    }

    /**
     * Keys: 1 up, 2 down, 3 left, 4 right, 5 fire, 6..15 the number keys 0..9, 16 '*', 17 '#'.
     * Two keys can hold one (an arrow and its number key), and each press counts.
     */
    public static void setKey(int k, boolean down)
    {
        if (k < 0)
            return;
        if (down)
        {
            held[k]++;
            // Latched until endTick or consumeKey, so a press released within the same tick still
            // counts.
            pressed[k] = true;
        }
        else if (held[k] > 0)
            held[k]--;
    }

    public static boolean keyDown(int k)
    {
        return held[k] > 0;
    }

    public static boolean keyPressed(int k)
    {
        return pressed[k];
    }

    public static void consumeKey(int k)
    {
        pressed[k] = false;
    }

    /** Presses last one tick. */
    static void endTick()
    {
        for (int i = 0; i < pressed.length; i++)
            pressed[i] = false;
    }

    /** The camera onto the focus. */
    public static void resetView()
    {
        if (Game.focus == null)
            return;
        Game.viewX = toPixels(Game.focus.posX) - Game.width / 2;
        // posZ is taken off Y, so a raised focus moves the view up; posY 100 px, posZ 20 px and
        // height 160 give viewY 0.
        Game.viewY = toPixels(Game.focus.posY - Game.focus.posZ) - Game.height / 2;
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    /** The heading of (dx, dy) in degrees: 0 right, 90 down. */
    public static int headingOf(int dx, int dy)
    {
        int best = 0;
        // Starting below any dot product makes angle 0 the first pick; strict > keeps the lowest
        // of tied angles, so (0, 0) gives 0.
        double bestDot = -Double.MAX_VALUE;
        for (int a = 0; a < 360; a++)
        {
            double r = Math.toRadians(a);
            double dot = dx * Math.cos(r) + dy * Math.sin(r);
            if (dot > bestDot)
            {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    public static int angleOf(int h)
    {
        // Java % keeps the dividend's sign, so -90 gives 270.
        return (h % 360 + 360) % 360;
    }
}
