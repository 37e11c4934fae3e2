import javax.microedition.lcdui.Graphics;

/**
 * Every object of the world. Positions are fixed point with 8 fraction bits; posZ is the height
 * above the floor.
 */
public class Sprite
{
    public int posX;
    public int posY;
    public int posZ;
    public int homeX;
    public int homeY;
    public int[] bounds = new int[4];
    public int kind;
    public int state;
    public int previousState;
    public int nextState = -1;
    public int[] attrs = new int[12];
    public Sprite partner;
    public Sprite carried;
    public Sprite chainTarget;
    public int facing;
    public int speed;
    public int baseSpeed;
    public int vel;
    public int flags;
    public int phase;
    public int floorTile;
    public int stateTime;
    public int lastTick;
    public int spriteId = -1;
    public int spriteIndex;
    public int spriteLayer;
    public int screenX;
    public int screenY;
    public int quadX;
    public int quadY;
    public int health = 1;
    /** How often the animation spriteIndex still plays; -1 repeats it, 0 leaves it alone. */
    public int animTimes;
    /** The event, and its argument, that this sprite hands an actor touching it; -1 none. */
    public int touchEvent = -1;
    public int touchArg;

    public static Sprite scratch;
    public static int[] scratchBounds = new int[4];
    public static final int[] boundsNormal = { -4 << 8, -3 << 8, 4 << 8, 3 << 8 };
    public static final int[] boundsSmall = { -2 << 8, -2 << 8, 2 << 8, 2 << 8 };
    public static final int[] boundsWide = { -8 << 8, -3 << 8, 8 << 8, 3 << 8 };

    /**
     * The state table: kind, state, frames, ms a frame, the next state (-1 loops). States that
     * are not listed loop with 4 frames of 100 ms.
     */
    static final int[] STATES = {
        1, 50, 1, 80, 51,
        1, 52, 2, 100, 0,
        1, 5, 5, 100, 0,
        1, 104, 3, 100, 0,
        1, 105, 3, 100, 0,
        1, 110, 3, 100, 111,
        1, 113, 4, 100, 0,
        1, 118, 4, 100, 0,
        1, 121, 4, 100, 0,
        1, 136, 3, 100, 0,
        1, 138, 3, 100, 0,
        1, 141, 4, 100, 0,
        1, 143, 15, 100, 0,
        1, 147, 4, 100, 0,
        1, 148, 4, 100, 0,
        1, 152, 4, 100, 0,
        1, 200, 3, 100, 0,
        1, 201, 3, 100, 0,
        1, 20, 5, 100, 21,
        1, 21, 5, 100, 22,
        67, 102, 10, 100, 101,
        67, 103, 10, 100, 0,
        32, 222, 30, 100, 0,
    };

    public void setState(int s)
    {
        if (s == -2)
        {
            state = -2;
            // State -2 marks a removed sprite, and Game.tick skips sprites that are no longer in
            // the list.
            Game.sprites.removeElement(this);
            return;
        }
        previousState = state;
        state = s;
        stateTime = 0;
        lastTick = Util.now;
        onAction(10, s);
        if (s == 222)
            Game.message = Game.shop;
    }

    public void onAction(int action, int arg)
    {
    }

    /**
     * This advances the frame and stateTime by this tick and applies the end of the animation: an
     * effect played out is removed, and a state whose animation ends goes on to nextState or the
     * table's next state.
     */
    public void refreshAnim()
    {
        int before = stateTime;
        stateTime += Util.frameDelta;
        int row = -1;
        for (int i = 0; i < STATES.length; i += 5)
            if (STATES[i] == kind && STATES[i + 1] == state)
                row = i;
        int frames = row < 0 ? 4 : STATES[row + 2];
        int ms = row < 0 ? 100 : STATES[row + 3];
        spriteLayer = stateTime / ms % frames;
        // The animation ends when stateTime crosses a multiple of frames * ms. With 4 frames of
        // 100 ms, going from 390 to 410 crosses 400. A tick that spans several cycles counts as
        // one end.
        if (stateTime / (frames * ms) == before / (frames * ms))
            return;

        // animTimes of 0 or -1 never counts down. A positive count removes the sprite when it
        // reaches 0.
        if (animTimes > 0 && --animTimes == 0)
        {
            // The splash of a fall into water lets its partner go when it has played out.
            if (kind == 80 && partner instanceof PlayerActor)
                ((PlayerActor)partner).grabbing = false;
            setState(-2);
            return;
        }
        if (row < 0)
            return;

        int s = state;
        nextState = -1;
        // Event 18 may set nextState, or change the state itself, in which case the table's next
        // state is not applied.
        onAction(18, s);
        if (state != s)
            return;
        int next = nextState != -1 ? nextState : STATES[row + 4];
        nextState = -1;
        if (next != -1)
            setState(next);
    }

    /**
     * The tick of an object: its animation, then the motion of what was thrown, shot or moves on
     * its own (platforms and attackers go back and forth over attrs[1] pixels, facing attrs[0]).
     */
    public void updateTick()
    {
        refreshAnim();
        if (state == -2)
            return;

        if (speed != 0)
        {
            int step = scaleByTime(speed);
            int x = pixelX(step);
            int y = pixelY(step);
            // Past attrs[1] pixels from quadX, quadY, the sprite turns round instead of stepping
            // this tick.
            if (attrs[1] > 0 && distance(x - quadX, y - quadY) > Util.toFixed(attrs[1]))
                facing = (facing + 180) % 360;
            else if (Game.tileAt(Util.toPixels(x), Util.toPixels(y)) == 17)
            {
                if (kind == 93)
                {
                    setState(-2);
                    return;
                }
                speed = 0;
            }
            else
            {
                posX = x;
                posY = y;
            }
        }

        if (state == 17 || kind == 88)
        {
            // Gravity is 512 per tick squared, scaled by time. At an 83 ms tick with vel 1536,
            // posZ rises 1536 - 256 = 1280 and vel drops to 1024.
            posZ += scaleByTime(vel) - (scaleByTime(scaleByTime(512)) >> 1);
            vel -= scaleByTime(512);
            if (posZ <= 0)
            {
                posZ = 0;
                vel = 0;
                // Kind 88 bounces again at 1536 on every landing.
                if (kind == 88)
                    vel = 1536;
                else if (state == 17)
                {
                    speed = 0;
                    // A raft that lands in the water floats there.
                    setState(kind == 15 && Game.tileAt(Util.toPixels(posX), Util.toPixels(posY)) == 18 ? 101 : 0);
                }
            }
        }
        computeBounds();
    }

    /** The base hit: event 0 takes a3 of health and removes the sprite at 0 or below. */
    public void handleEvent(Sprite other, int event, int arg1, int arg2, int arg3)
    {
        if (event != 0)
            return;

        // A lever turns over and moves the door that its attrs[7] names.
        if (kind == 30)
        {
            setState(state == 161 ? 0 : 161);
            Sprite door = Game.findSprite(attrs[7]);
            if (door != null)
                door.setState(door.state == 101 ? 103 : 102);
            return;
        }

        health -= arg3;
        // An amount of zero or less changes health but never removes the sprite.
        if (arg3 > 0 && health <= 0)
            setState(-2);
    }

    public void setPosition(int x, int y, int z)
    {
        posX = x;
        posY = y;
        posZ = z;
        computeBounds();
    }

    /** A square of the kind's size around the position. */
    int[] computeBounds()
    {
        // Both axes use the size. Kind 3, size 48, gets 24 pixels each way.
        int half = Util.toFixed(Game.kindValue(kind, 0)) >> 1;
        bounds[0] = posX - half;
        bounds[1] = posY - half;
        bounds[2] = posX + half;
        bounds[3] = posY + half;
        return bounds;
    }

    /** The bounds become the box, relative to the position. */
    public void setBounds(int[] box)
    {
        bounds[0] = posX + box[0];
        bounds[1] = posY + box[1];
        bounds[2] = posX + box[2];
        bounds[3] = posY + box[3];
    }

    /** The height of the kind. */
    public int height()
    {
        return Util.toFixed(Game.kindValue(kind, 1));
    }

    public int pixelX(int d)
    {
        // d is fixed point, and the cast truncates toward zero. Facing is in degrees, with 90
        // pointing toward growing y.
        return posX + (int)(d * Math.cos(Math.toRadians(facing)));
    }

    public int pixelY(int d)
    {
        return posY + (int)(d * Math.sin(Math.toRadians(facing)));
    }

    public void turnToward(int x, int y)
    {
        facing = Util.angleOf(Util.headingOf(x - posX, y - posY));
    }

    /** Starts animation index, played times times (-1 repeats). */
    public void setSprite(int index, int times)
    {
        spriteIndex = index;
        animTimes = times;
        // lastTick is left alone, so hasTimePassed still counts from the state's entry.
        stateTime = 0;
    }

    public void placeAt(int x, int y, int z, int n)
    {
        setPosition(x, y, z);
        phase = n;
    }

    /** Back to the kind's own speed. */
    public void refresh()
    {
        speed = Game.kindValue(kind, 2);
        baseSpeed = speed;
        computeBounds();
    }

    public void detach()
    {
        partner = null;
    }

    /**
     * There is no art: every sprite is drawn as a placeholder box of its kind's size and colour,
     * with a dot on the side it faces. Flag 8 hides it (the blink).
     */
    public void drawSprite()
    {
        if ((flags & 8) != 0)
            return;
        Graphics g = Util.graphics;
        int w = Game.kindValue(kind, 0);
        int h = Game.kindValue(kind, 1);
        g.setColor(kind == 1 ? 0x2040FF : (kind * 0x3C6EF3 + state * 0x1F3A) & 0xFFFFFF | 0x303030);
        // The box stands on screenY, with its bottom at the feet.
        g.fillRect(screenX - w / 2, screenY - h, w, h);
        g.setColor(0xFFFFFF);
        g.fillRect(screenX + (int)(w * Math.cos(Math.toRadians(facing)) / 2) - 1,
            screenY - h / 2 + (int)(h * Math.sin(Math.toRadians(facing)) / 2) - 1, 2, 2);
    }

    public static boolean isWall(int t)
    {
        return t >= 19 && t <= 22;
    }

    public static boolean isHazard(int t)
    {
        return t >= 24 && t <= 27;
    }

    /** A floor that can be stood on. */
    public static boolean isBlockingTile(int t)
    {
        return t >= 0 && t <= 15;
    }

    /** The cell at x, y is solid, a hazard, a wall tile or a floor higher than level. */
    public static boolean isPathBlocked(int level, int x, int y)
    {
        int t = Game.tileAt(x, y);
        // level is a floor number, so floor 5 is blocked from level 3. Codes 16, 18 and 23 never
        // block.
        return t == 17 || isHazard(t) || isWall(t) || (isBlockingTile(t) && t > level);
    }

    /** Scales a per-tick amount to this tick. */
    public static int scaleByTime(int v)
    {
        // 83 ms is the nominal tick, so 512 at a 41 ms tick gives 252.
        return v * Util.frameDelta / 83;
    }

    /** Snaps a onto the nearest multiple of 45, without wrapping it. */
    public static int normalizeAngle(int a)
    {
        // For example, 22 gives 0, 23 gives 45 and 350 gives 360.
        return (a + 22) / 45 * 45;
    }

    public static int distance(int dx, int dy)
    {
        // The sum is in doubles because fixed-point squares exceed the int range: 1000 pixels is
        // 256000 units.
        return (int)Math.sqrt((double)dx * dx + (double)dy * dy);
    }

    public static boolean inRect(int x, int y, int[] box)
    {
        return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
    }

    public static boolean overlaps(int[] a, int[] b)
    {
        // The test is strict, so boxes that only touch do not overlap, unlike inRect's inclusive
        // edges.
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** The first frame of frame set n. */
    public static int frameIndex(int n)
    {
        // There are four frames a set, so set 3 starts at 12.
        return n * 4;
    }

    /** An offset below range that runs over period ms. */
    public static int randomOffset(int range, int period)
    {
        // The offset follows the tick count, not chance. Range 10 over 1000 ms at tick 6 is 498 ms
        // in, which gives 4.
        return Util.now * 83 % period * range / period;
    }

    /** The nearest sprite within 64 pixels of the focus that a held item can aim at. */
    public static Sprite findNearby()
    {
        Sprite best = null;
        int bestDist = 64 << 8;
        for (int i = 0; i < Game.sprites.size(); i++)
        {
            Sprite s = (Sprite)Game.sprites.elementAt(i);
            int d = distance(s.posX - Game.focus.posX, s.posY - Game.focus.posY);
            // <= lets a later sprite win a tie. The focus itself counts if its kind matches.
            if ((s.kind == 45 || s.kind == 0x41) && d <= bestDist)
            {
                best = s;
                bestDist = d;
            }
        }
        return best;
    }

    public static Sprite findByType(int kind)
    {
        for (int i = 0; i < Game.sprites.size(); i++)
            if (((Sprite)Game.sprites.elementAt(i)).kind == kind)
                return (Sprite)Game.sprites.elementAt(i);
        return null;
    }

    /** The facing of the holder for a held item's heading: the nearest of the eight. */
    public static int angleOfHeld(int facing)
    {
        return normalizeAngle(facing) % 360;
    }
}
