import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and the static world: the level's map and sprites, the tick that runs them, the view
 * and the keys.
 */
public class Game extends Canvas implements Runnable
{
    /** The map codes, one character a cell, by code: 0..15 floors, 16 low edge, 17 solid, ... */
    static final String CODES = "0123456789ABCDEF.#~/|\\!O*+%&";
    /** kind, size and height in pixels, speed; other kinds are 8 by 10 and do not move. */
    static final int[] KINDS = {
        1, 8, 20, 0,
        3, 48, 14, 512,
        5, 8, 8, 1536,
        13, 10, 16, 0,
        15, 24, 4, 1536,
        93, 3, 3, 2048,
        98, 6, 6, 1536,
        88, 8, 8, 768,
    };

    /** What a sprite line leaves out: state 0, no id, partner or event, health 1. */
    static final int[] LINE_DEFAULTS = { 0, 0, 0, 0, -1, -1, -1, 0, 1 };

    static byte[] map = new byte[0];
    static int mapW;
    static int mapH;
    static final Vector sprites = new Vector();
    static final Vector messages = new Vector();
    static String message;
    static int viewX;
    static int viewY;
    static int width = 176;
    static int height = 208;
    static boolean running = true;
    static int scheduled = -1;
    static int scheduledIn;

    public static Sprite focus;
    public static PlayerActor player;
    public static int tickMode;
    public static boolean locked;
    public static Object activeEffect;
    public static int mode;
    public static Sprite pendingSprite;
    public static String shop;
    public static boolean carryActive;
    public static Sprite heldTarget;
    public static boolean focusLocked;
    public static boolean cutscene;
    public static Sprite activeBlock;
    public static boolean inputHeld;
    public static boolean inputReady;
    public static int bonus;
    public static int ammo;

    /** The code of the cell at x, y in pixels; solid outside the map. */
    public static byte tileAt(int x, int y)
    {
        // Negatives are tested before dividing, since -5 / 10 is 0 in Java and would read cell 0.
        if (x < 0 || y < 0 || x / 10 >= mapW || y / 10 >= mapH)
            return 17;
        return map[y / 10 * mapW + x / 10];
    }

    /** Of a kind: i 0 its size, 1 its height in pixels, 2 its speed. */
    public static int kindValue(int kind, int i)
    {
        for (int k = 0; k < KINDS.length; k += 4)
            if (KINDS[k] == kind)
                return KINDS[k + 1 + i];
        // For example, kind 3 with i 2 gives 512, while an unlisted kind gives 8, 10 and 0.
        return i == 0 ? 8 : i == 1 ? 10 : 0;
    }

    public static void loadLevel()
    {
        try
        {
            InputStream in = Game.class.getResourceAsStream("/level.txt");
            StringBuffer text = new StringBuffer();
            int c;
            // Each byte becomes one char, so the file is read as single-byte text.
            while ((c = in.read()) != -1)
                text.append((char)c);
            in.close();
            load(text.toString());
        }
        catch (java.io.IOException e)
        {
            // The exception is rethrown unchecked so that loadLevel needs no throws clause.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * A level: the map between the lines "map" and "end", then a line a sprite,
     * "s kind x y [state id partner event arg health attrs...]", "msg text" for the messages
     * that NPCs name, "shop text" and "weapons n...".
     */
    public static void load(String text)
    {
        sprites.removeAllElements();
        messages.removeAllElements();
        shop = null;
        message = null;
        focus = null;
        player = null;
        // tick also calls load to restart the level, so tickMode must return to 0 here or every
        // tick would reload.
        tickMode = 0;
        locked = false;
        scheduled = -1;
        Util.now = 0;
        PlayerActor.weaponMask = 0;
        PlayerActor.currentWeapon = -1;
        Vector rows = new Vector();
        Vector links = new Vector();
        Vector weapons = new Vector();
        boolean inMap = false;
        int start = 0;
        while (start < text.length())
        {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            start = end + 1;
            // Lines that end in \r\n lose the \r.
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            if (inMap)
            {
                // Inside the map, every line up to "end" is a row, even one that starts like a
                // command.
                if (line.equals("end"))
                    inMap = false;
                else
                    rows.addElement(line);
                continue;
            }
            if (line.equals("map"))
                inMap = true;
            else if (line.startsWith("msg "))
                messages.addElement(line.substring(4));
            else if (line.startsWith("shop "))
                shop = line.substring(5);
            else if (line.startsWith("weapons ") || line.startsWith("s "))
            {
                Vector v = new Vector();
                int p = line.indexOf(' ') + 1;
                while (p < line.length())
                {
                    int q = line.indexOf(' ', p);
                    if (q < 0)
                        q = line.length();
                    // Repeated spaces make empty tokens, which are skipped. "0x" marks
                    // hexadecimal, and a bad number throws NumberFormatException out of load.
                    if (q > p)
                        v.addElement(new Integer(line.startsWith("0x", p)
                            ? Integer.parseInt(line.substring(p + 2, q), 16)
                            : Integer.parseInt(line.substring(p, q))));
                    p = q + 1;
                }
                if (line.startsWith("weapons "))
                    weapons = v;
                else
                    links.addElement(levelSprite(v));
            }
        }

        mapH = rows.size();
        mapW = 0;
        for (int i = 0; i < mapH; i++)
            mapW = Math.max(mapW, ((String)rows.elementAt(i)).length());
        map = new byte[mapW * mapH];
        for (int y = 0; y < mapH; y++)
            for (int x = 0; x < mapW; x++)
            {
                String row = (String)rows.elementAt(y);
                // Rows shorter than the widest are padded with solid 17. A character not in CODES
                // stores -1.
                map[y * mapW + x] = (byte)(x < row.length() ? CODES.indexOf(row.charAt(x)) : 17);
            }

        for (int i = 0; i < links.size(); i++)
        {
            Sprite s = (Sprite)links.elementAt(i);
            // Only the first kind-1 line becomes player and focus. A kind-29 line makes a
            // PlayerActor that is neither.
            if (s.kind == 1 && player == null)
                focus = player = (PlayerActor)s;
            add(s);
        }
        // Partners are resolved only after every sprite is added, since a line may name a sprite
        // that comes further down. An id that no sprite has leaves null.
        for (int i = 0; i < links.size(); i++)
        {
            Sprite s = (Sprite)links.elementAt(i);
            if (s.partner != null)
                s.partner = findSprite(s.partner.spriteId);
        }
        for (int i = 0; i < weapons.size(); i++)
            PlayerActor.pickUpWeapon(((Integer)weapons.elementAt(i)).intValue());
        // The view and the screen places are set before the first paint.
        Util.resetView();
        refreshView();
    }

    /** The sprite of a level line; its partner holds only the id until all are loaded. */
    static Sprite levelSprite(Vector v)
    {
        int[] a = new int[9 + 12];
        for (int i = 0; i < a.length; i++)
            a[i] = i < v.size() ? ((Integer)v.elementAt(i)).intValue() : i < 9 ? LINE_DEFAULTS[i] : 0;
        Sprite s = a[0] == 1 || a[0] == 29 ? new PlayerActor() : new Sprite();
        s.kind = a[0];
        s.state = a[3];
        s.spriteId = a[4];
        if (a[5] != -1)
        {
            s.partner = new Sprite();
            s.partner.spriteId = a[5];
        }
        s.touchEvent = a[6];
        s.touchArg = a[7];
        s.health = a[8];
        System.arraycopy(a, 9, s.attrs, 0, 12);
        s.facing = s.attrs[0];
        // Line coordinates are pixels, and positions keep 8 fraction bits.
        s.setPosition(a[1] << 8, a[2] << 8, 0);
        // This is the centre that updateTick's back-and-forth measures from.
        s.quadX = s.posX;
        s.quadY = s.posY;
        // A positive attrs[1] range takes the kind's speed, so the sprite moves.
        if (s.attrs[1] > 0)
            s.refresh();
        if (s instanceof PlayerActor)
        {
            PlayerActor p = (PlayerActor)s;
            p.maxHealth = p.health;
            p.savedX = p.posX;
            p.savedY = p.posY;
            p.floorTile = p.tileId = tileAt(a[1], a[2]);
        }
        return s;
    }

    static void add(Sprite s)
    {
        sprites.addElement(s);
        // onAction(3, 0) runs only once the sprite is in the list.
        s.onAction(3, 0);
    }

    /**
     * One tick: each sprite's updateTick, then for actors updateMovement and runLogic; then the
     * contacts, the scheduled event and the view. A message or the shop on screen holds the world
     * until fire.
     */
    public static void tick()
    {
        // While a message shows, Util.now and every animation stand still. Key 5 (fire) clears it.
        if (message != null)
        {
            if (Util.keyPressed(5))
                message = null;
            Util.endTick();
            return;
        }
        Util.now++;
        // The loop walks a copy, so sprites removed or spawned during the tick do not shift it.
        // Removed sprites are skipped, and spawned ones wait for the next tick.
        Sprite[] all = new Sprite[sprites.size()];
        sprites.copyInto(all);
        for (int i = 0; i < all.length; i++)
        {
            Sprite s = all[i];
            if (!sprites.contains(s))
                continue;
            s.homeX = s.posX;
            s.homeY = s.posY;
            s.updateTick();
            if (s instanceof Actor && sprites.contains(s))
            {
                // An actor's step is what updateMovement does; where updateTick put it, it stands.
                s.homeX = s.posX;
                s.homeY = s.posY;
                ((Actor)s).updateMovement();
                ((Actor)s).runLogic();
            }
        }
        contacts();
        // scheduledIn counts down in milliseconds. scheduled is cleared after the event plays, so
        // an event scheduled from inside playEvent is dropped.
        if (scheduled != -1 && (scheduledIn -= Util.frameDelta) <= 0)
        {
            playEvent(scheduled, 0);
            scheduled = -1;
        }
        refreshView();
        Util.endTick();
        if (tickMode == 12)
            loadLevel();
    }

    /**
     * An actor overlapping a sprite gets event 4 from it where canCollideWith allows, and the
     * event that the level gives the sprite; an actor whose bounds leave its platform gets event 5.
     */
    static void contacts()
    {
        for (int i = 0; i < sprites.size(); i++)
        {
            // Only PlayerActor sprites receive contacts.
            if (!(sprites.elementAt(i) instanceof PlayerActor))
                continue;
            PlayerActor a = (PlayerActor)sprites.elementAt(i);
            // Event 5 repeats every tick for as long as the bounds stay off linkedSprite.
            if (a.linkedSprite != null && !Sprite.overlaps(a.bounds, a.linkedSprite.bounds))
                a.handleEvent(a.linkedSprite, 5, a.posX, a.posY, 0);
            for (int j = 0; j < sprites.size(); j++)
            {
                Sprite o = (Sprite)sprites.elementAt(j);
                if (o == a || !Sprite.overlaps(a.bounds, o.bounds))
                    continue;
                if (a.canCollideWith(o))
                    a.handleEvent(o, 4, a.posX, a.posY, 0);
                // The touch event fires on every tick of overlap, not just once.
                if (o.touchEvent != -1)
                    a.handleEvent(o, o.touchEvent, a.posX, a.posY, o.touchArg);
            }
        }
    }

    /** The screen place of every sprite. */
    public static void refreshView()
    {
        for (int i = 0; i < sprites.size(); i++)
        {
            Sprite s = (Sprite)sprites.elementAt(i);
            s.screenX = Util.toPixels(s.posX) - viewX;
            // posZ lifts the sprite on screen.
            s.screenY = Util.toPixels(s.posY - s.posZ) - viewY;
        }
    }

    /** The camera follows the focus, but not while locked. */
    public static void updateView()
    {
        if (!locked)
            Util.resetView();
    }

    public static void refreshFocus()
    {
        Util.resetView();
    }

    public static Sprite findSprite(int id)
    {
        for (int i = 0; i < sprites.size(); i++)
            if (((Sprite)sprites.elementAt(i)).spriteId == id)
                return (Sprite)sprites.elementAt(i);
        return null;
    }

    /** tickMode 12 restarts the level at the end of the tick. */
    public static void trigger(int n)
    {
        tickMode = n;
    }

    public static boolean isPressed(int k)
    {
        return Util.keyPressed(k);
    }

    /** There are no sound files: this stand-in is silent. */
    public static void playSound(int id, int sound, int a, boolean loop, int b)
    {
    }

    /** Event 6 shows the message that the pending conversation names until fire. */
    public static void playEvent(int event, int arg)
    {
        // attrs[1] of the pending sprite indexes the msg lines in file order. Outside that range,
        // nothing shows.
        if (event == 6 && pendingSprite != null && pendingSprite.attrs[1] >= 0
            && pendingSprite.attrs[1] < messages.size())
            message = (String)messages.elementAt(pendingSprite.attrs[1]);
    }

    public static void scheduleEvent(int event, int ms)
    {
        scheduled = event;
        scheduledIn = ms;
    }

    public static Sprite spawnSprite(int kind, int anim, int x, int y)
    {
        Sprite s = newSprite(kind);
        s.setPosition(x, y, 0);
        s.setSprite(anim, 1);
        add(s);
        return s;
    }

    public static Sprite spawnActor(int kind, int anim, int x, int y, int z)
    {
        Sprite s = spawnSprite(kind, anim, x, y);
        s.posZ = z;
        return s;
    }

    /** A short hit effect at the focus. */
    public static void spawnEffect(int a, int anim, int times, int b, int c)
    {
        // The effect appears 20 pixels above the focus, so focus must be set. The single play that
        // spawnSprite sets is replaced by times.
        spawnActor(61, anim, focus.posX, focus.posY, focus.posZ + (20 << 8)).setSprite(anim, times);
    }

    /** A sprite outside the world, such as a conversation with its slots in attrs. */
    public static Sprite newSprite(int kind)
    {
        // The sprite is not added to sprites, so it is neither ticked nor drawn.
        Sprite s = new Sprite();
        s.kind = kind;
        return s;
    }

    public static void spawnChild(Sprite parent, int kind, int slot, int value)
    {
        parent.attrs[slot] = value;
    }

    /** Control passes to sprite. */
    public static void dropAction(Sprite sprite, boolean lock, int n)
    {
        focus = sprite;
        focusLocked = lock;
    }

    public void run()
    {
        long last = System.currentTimeMillis();
        while (running)
        {
            long start = System.currentTimeMillis();
            // The delta is clamped to 1..250 ms, so a long stall moves things at most about three
            // ticks' worth in scaleByTime.
            Util.frameDelta = (int)Math.max(1, Math.min(250, start - last));
            last = start;
            tick();
            repaint();
            serviceRepaints();
            // This sleeps out the rest of the 83 ms frame. A slow frame starts the next one at
            // once.
            long rest = 83 - (System.currentTimeMillis() - start);
            try
            {
                if (rest > 0)
                    Thread.sleep(rest);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    protected void paint(Graphics g)
    {
        width = getWidth();
        height = getHeight();
        Util.graphics = g;
        g.setColor(0x101010);
        g.fillRect(0, 0, width, height);
        for (int y = Math.max(0, viewY / 10); y < mapH && y * 10 < viewY + height; y++)
            for (int x = Math.max(0, viewX / 10); x < mapW && x * 10 < viewX + width; x++)
            {
                int t = map[y * mapW + x];
                // Floors get brighter with their level.
                g.setColor(t <= 15 ? 0x206020 + t * 0x182818 : t == 16 ? 0x907050 : t == 17 ? 0x505050
                    : t == 18 ? 0x2050D0 : t <= 22 ? 0xC0A060 : t == 23 ? 0 : 0xE03020);
                g.fillRect(x * 10 - viewX, y * 10 - viewY, 10, 10);
            }
        for (int i = 0; i < sprites.size(); i++)
            ((Sprite)sprites.elementAt(i)).drawSprite();
        g.setColor(0xFFFFFF);
        if (player != null)
            g.drawString("HP " + player.health + "  weapon " + PlayerActor.currentWeapon, 2, 2,
                Graphics.TOP | Graphics.LEFT);
        if (message != null)
        {
            g.fillRect(0, height - 30, width, 30);
            g.setColor(0);
            g.drawString(message, 4, height - 26, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void keyPressed(int code)
    {
        key(code, true);
    }

    protected void keyReleased(int code)
    {
        key(code, false);
    }

    /** A number key is its own key, and the keypad steers and fires too: 2 8 4 6 and 5. */
    void key(int code, boolean down)
    {
        if (code >= '0' && code <= '9')
        {
            // Digits 0..9 are keys 6..15.
            Util.setKey(6 + code - '0', down);
            // In "-28465", the keys 2, 8, 4, 6 and 5 sit at 1..5, the same numbers that up, down,
            // left, right and fire get below. Any other digit gives -1.
            Util.setKey("-28465".indexOf(code), down);
        }
        else if (code == '*')
            Util.setKey(16, down);
        else if (code == '#')
            Util.setKey(17, down);
        else
        {
            int action = getGameAction(code);
            Util.setKey(action == UP ? 1 : action == DOWN ? 2 : action == LEFT ? 3 : action == RIGHT ? 4
                : action == FIRE ? 5 : -1, down);
        }
    }
}
