import java.util.Vector;

/**
 * A sprite that walks the map by itself: the tile pass, the states' timing and the attacks.
 */
public abstract class Actor extends Sprite
{
    public int tileId;
    public boolean blocked;
    public int moveTag;
    public int targetLevel;
    public boolean hasTargetLevel;
    public int cooldown;
    public int maxHealth;
    public int delay;
    public long lockMask;
    public long flagMask;
    public int[] hitBox;
    public int frameSet;
    public boolean clock;

    final Vector hits = new Vector();
    int hitStamp = -1;
    int hitState = -1;

    public abstract void updateMovement();

    /** True when the actor may not enter the cell. */
    public abstract boolean canEnterTile(byte tile);

    public abstract boolean tryStep(Sprite other, int dx, int dy);

    /**
     * The tile pass: tileId is the cell that the actor stood on; when the cell that the new
     * bounds lead into is refused from it, the step is taken back and probed for a jump or drop.
     */
    public void runLogic()
    {
        if ((flags & 0x800) != 0)
            return;
        // This is read at homeX, homeY, the place before updateMovement, so it is the cell the
        // actor stood on.
        tileId = Game.tileAt(Util.toPixels(homeX), Util.toPixels(homeY));
        if (posX == homeX && posY == homeY)
            return;
        computeBounds();
        int dx = pixelX(1 << 8) - posX;
        int dy = pixelY(1 << 8) - posY;
        // A facing component over half a pixel (128 of 256) counts as moving on that axis. At 45
        // degrees both components are 181, so both leading edges are probed.
        int edgeX = dx > 128 ? bounds[2] : dx < -128 ? bounds[0] : posX;
        int edgeY = dy > 128 ? bounds[3] : dy < -128 ? bounds[1] : posY;
        if (canEnterTile(Game.tileAt(Util.toPixels(edgeX), Util.toPixels(edgeY))))
            tryStep(null, stepBack(dx, edgeX, homeX - posX), stepBack(dy, edgeY, homeY - posY));
    }

    /** How far a leading edge goes back to stand on the last pixel of the cell it came from. */
    static int stepBack(int d, int edge, int home)
    {
        // Moving right, the edge goes back to the last fixed-point unit before its cell's left
        // side. An edge at pixel 37 ends at (30 << 8) - 1.
        if (d > 128)
            return (Util.toPixels(edge) / 10 * 10 << 8) - 1 - edge;
        // Moving left, the edge goes forward to the first unit of the cell to its right.
        if (d < -128)
            return (Util.toPixels(edge) / 10 * 10 + 10 << 8) - edge;
        // On an axis it does not lead on, the step undoes this tick's whole move.
        return home;
    }

    /**
     * Stands on floor tile, which ends the block; posY and posZ both move by dz pixels, so the
     * drawn place stays.
     */
    public void settleOnTile(int dir, int tile, int dz, int x, int y)
    {
        blocked = false;
        floorTile = tile;
        tileId = tile;
        posY += Util.toFixed(dz);
        posZ += Util.toFixed(dz);
    }

    /** Settles onto a lower floor. */
    public void dropToTile(int dir, int tile, int x, int y)
    {
        // A floor level is 10 pixels, so going from floor 3 to floor 1 gives dz 20. floorTile is
        // read before settleOnTile overwrites it.
        settleOnTile(dir, tile, (floorTile - tile) * 10, x, y);
    }

    /** n ticks since the state was entered. */
    public boolean hasTimePassed(int n)
    {
        return Util.now - lastTick >= n;
    }

    /** The cell under the feet. */
    public int computeLandType()
    {
        return Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
    }

    /** Kind k < 64 is bit k of maskA, kind k >= 64 bit k-64 of maskB. */
    static boolean inMask(int kind, long maskA, long maskB)
    {
        // Kind 70 reads bit 6 of maskB.
        return kind < 64 ? (maskA >> kind & 1) != 0 : (maskB >> (kind - 64) & 1) != 0;
    }

    /** The nearest sprite of a masked kind overlapping the reach in front. */
    public Sprite findTarget(long maskA, long maskB)
    {
        computeBounds();
        int dx = pixelX(6 << 8) - posX;
        int dy = pixelY(6 << 8) - posY;
        int[] reach = { bounds[0] + dx, bounds[1] + dy, bounds[2] + dx, bounds[3] + dy };
        Sprite best = null;
        for (int i = 0; i < Game.sprites.size(); i++)
        {
            Sprite s = (Sprite)Game.sprites.elementAt(i);
            // On a tie, the earlier sprite in the list stays.
            if (s != this && inMask(s.kind, maskA, maskB) && Sprite.overlaps(reach, s.bounds)
                && (best == null || Sprite.distance(s.posX - posX, s.posY - posY)
                    < Sprite.distance(best.posX - posX, best.posY - posY)))
                best = s;
        }
        return best;
    }

    /**
     * Once stateTime has reached delay, each sprite of the kinds in lockMask and flagMask that the
     * hitBox overlaps gets a hit, once a state.
     */
    public void emitAt(int delay)
    {
        // The parameter is compared here, not the field delay.
        if (stateTime < delay)
            return;
        // Any new entry into a state, even the same state, changes lastTick. That clears the list
        // of sprites already hit.
        if (hitStamp != lastTick || hitState != state)
        {
            hits.removeAllElements();
            hitStamp = lastTick;
            hitState = state;
        }
        applyFrame(spriteIndex, spriteLayer);
        // The walk runs backwards because a hit that ends a sprite's health removes it from
        // Game.sprites. That would shift the sprites after it.
        for (int i = Game.sprites.size() - 1; i >= 0; i--)
        {
            Sprite s = (Sprite)Game.sprites.elementAt(i);
            if (s != this && inMask(s.kind, lockMask, flagMask)
                && Sprite.overlaps(hitBox, s.bounds) && !hits.contains(s))
            {
                hits.addElement(s);
                PlayerActor.lastVictim = s;
                s.handleEvent(this, 0, posX, posY, 1);
            }
        }
    }

    /** The hitBox of a frame: 12 pixels square, 8 pixels in front. */
    public void applyFrame(int index, int layer)
    {
        if (hitBox == null)
            hitBox = new int[4];
        hitBox[0] = pixelX(8 << 8) - (6 << 8);
        hitBox[1] = pixelY(8 << 8) - (6 << 8);
        hitBox[2] = hitBox[0] + (12 << 8);
        hitBox[3] = hitBox[1] + (12 << 8);
    }

    public void setSpriteLayer(int index)
    {
        spriteIndex = index;
        spriteLayer = 0;
    }

    /** Faces the point, on the nearest of the eight facings. */
    public void aimAt(int x, int y)
    {
        turnToward(x, y);
        // 350 snaps to 360, which % 360 turns to 0.
        facing = Sprite.normalizeAngle(facing) % 360;
    }

    public boolean isNear(int x, int y, int r)
    {
        return Sprite.distance(posX - x, posY - y) <= r;
    }
}
