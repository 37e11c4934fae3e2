/*
 * Runs a player-controlled actor as a per-tick state machine keyed by integer states, turning
 * keys, sprite events and level tiles into walking, climbing, carrying, throwing and attacks.
 * updateTick switches on state, and readDirectionInput sets facing and speed. tryStep samples the
 * tiles ahead and calls a scan method, and the scans call requestAction and beginAction, which
 * enter move state 50 or 51. updateMovement then moves the actor along facing and with any linked
 * sprite, and updateFall integrates height. handleEvent and onAction apply side effects, and
 * static fields share weapon, combo, shake, charge and climb data across all instances.
 */
import javax.microedition.lcdui.Graphics;

public class PlayerActor extends Actor
{
    /**
     * The sprite this actor stands on or rides. updateMovement adds that sprite's offset from its
     * own home position to this actor's position on each call. updateTick copies its posZ unless
     * its kind is 3, and canCollideWith ignores it.
     */
    public Sprite linkedSprite;
    /**
     * Set by onAction(10, 106) and cleared by a kind-15 event in state 108. State 106 charges 5
     * health once it is false, and tickCooldown leaves flag 8 alone while it is true.
     */
    public boolean grabbing;
    public boolean onSlope;
    /**
     * Frame time that beginAction adds up while in state 1. Once it exceeds 80 a delayed move may
     * start, and each started move resets it to 0.
     */
    public int idleTicks;
    /**
     * Queued heading, where -1 means none. While it is set, updateMovement runs previewDirection
     * with it, and beginAction starts moves without delay and leaves the state as it is.
     * updateTick resets it to -1 near its end.
     */
    public int pendingDir = -1;
    /**
     * Speed used with pendingDir by previewDirection, and added or copied by applySpeedByMode in
     * modes 5 and 6.
     */
    public int pendingSpeed = 0;
    public boolean hidden;
    public Sprite target;
    public boolean stunned;
    public boolean canMove;

    /**
     * Decides whether crossing between two tiles is refused when one of them is a wall tile; two
     * walls, or no wall at all, give false. Horizontal facings (0, 180) are stopped by walls 20
     * and 22, vertical facings (90, 270) by 19 and 21, and the four diagonal facings by any wall.
     * When only tileA is a wall and none of these rules match, tileB is tested against mask
     * 0xF870000, whose bits 16 to 18 and 23 to 27 are set. With tileA a wall other than 20 or 22
     * and facing 0, tileB 24 gives true and tileB 5 gives false.
     */
    public final boolean isBlockedPair(int tileA, int tileB)
    {
        if (Sprite.isWall(tileA) && Sprite.isWall(tileB))
            return false;

        if (Sprite.isWall(tileA))
        {
            if ((facing == 180 || facing == 0) && (tileA == 22 || tileA == 20))
                return true;
            if ((facing == 270 || facing == 90) && (tileA == 19 || tileA == 21))
                return true;
            if (facing == 315 || facing == 45 || facing == 225 || facing == 135)
                return true;
            return (1 << tileB & 0xF870000) != 0;
        }

        if (Sprite.isWall(tileB))
        {
            if ((facing == 180 || facing == 0) && (tileB == 22 || tileB == 20))
                return true;
            if ((facing == 270 || facing == 90) && (tileB == 19 || tileB == 21))
                return true;
            if (facing == 315 || facing == 45 || facing == 225 || facing == 135)
                return true;
        }

        return false;
    }

    /**
     * Returns true when a step from tileId into tile is refused, whatever the name suggests.
     * Standing on 18 or 23, tile is tested against mask 0x17B00FF, which has bits 0 to 7, 16, 17,
     * 19 to 22 and 24 set. Otherwise a wall on either side goes to isBlockedPair, except that
     * state 141 refuses every such step, and other tiles are tested against mask 0xF870000.
     */
    public final boolean canEnterTile(byte tile)
    {
        boolean blocked;

        if (tileId == 18)
            blocked = (1 << tile & 0x17B00FF) != 0;
        else if (tileId == 23)
            blocked = (1 << tile & 0x17B00FF) != 0;
        else
        {
            if (Sprite.isWall(tileId) || Sprite.isWall(tile))
            {
                if (state == 141)
                    return true;
                return isBlockedPair(tileId, tile);
            }

            blocked = (1 << tile & 0xF870000) != 0;
        }

        // Level tiles 0 to 15 get a second check. From tile 23, every tile 0 to 16 is refused.
        // From one level tile, any different level tile is refused, so 4 to 4 passes while 4 to 5
        // does not.
        if (!blocked)
        {
            if (tileId == 23)
            {
                if (tile >= 0 && tile <= 15 || tile == 16)
                    blocked = true;
            }
            else
            {
                if (tile >= 0 && tile <= 15 && tileId >= 0 && tileId <= 15)
                    blocked = Math.abs(tile - tileId) > 0;
            }
        }

        return blocked;
    }

    /**
     * Filters out sprites this actor passes through: its carried object, partner and linked
     * sprite, kind 29, kind 15 outside states 101 and 102, and kinds 5 and 98 in states 17 or 19.
     * Any other sprite collides, apart from the move-state rule below.
     */
    public final boolean canCollideWith(Sprite other)
    {
        if (other == carried)
            return false;
        if (other == partner)
            return false;
        if (other == linkedSprite)
            return false;
        if (other.kind == 29)
            return false;

        // During a move (state 50 or 51), the only thing that collides is a kind-3 sprite less
        // than 2 pixels below the actor's height.
        if (state == 50 || state == 51)
        {
            if (other.kind == 3)
            {
                // A negative difference, with the actor below the other sprite's top, also counts
                // as a hit. Only a sprite whose top is at least 2 pixels below the actor, as
                // toPixels reports it, is passed over.
                int dist = Util.toPixels(posZ - other.height());
                if (dist < 2)
                    return true;
                return false;
            }
            return false;
        }

        if (other.kind == 15)
        {
            if (other.state != 102 && other.state != 101)
                return false;
        }

        if ((other.kind == 5 || other.kind == 98)
            && (other.state == 17 || other.state == 19))
            return false;

        return true;
    }

    /**
     * Tries one step of movement and returns true when a scan method reported a move. Standing on
     * home tile 19 or 21 refuses at once, and a non-null other does nothing and returns false. The
     * leading point of the box sets tileId before the scan: the left or right middle for facing
     * 180 or 0, the centre for 270, and the bottom middle for 90.
     */
    public final boolean tryStep(Sprite other, int dx, int dy)
    {
        boolean moved = false;
        tileId = Game.tileAt(Util.toPixels(homeX), Util.toPixels(homeY));
        if (tileId == 19 || tileId == 21)
            return false;

        if (other == null)
        {
            int bx1 = Util.toPixels(bounds[0]);
            int by1 = Util.toPixels(bounds[1]);
            int bx2 = Util.toPixels(bounds[2]);
            int by2 = Util.toPixels(bounds[3]);
            int w = bx2 - bx1;
            int h = by2 - by1;
            int midX = bx1 + (w >> 1);
            int midY = by1 + (h >> 1);
            int sampleX = 0;
            int sampleY = 0;

            if (facing == 180)
            {
                sampleX = bx1;
                sampleY = midY;
            }
            else if (facing == 0)
            {
                sampleX = bx2;
                sampleY = midY;
            }
            else if (facing == 270)
            {
                sampleX = midX;
                sampleY = midY;
            }
            else if (facing == 90)
            {
                sampleX = midX;
                sampleY = by2;
            }

            tileId = Game.tileAt(sampleX, sampleY);

            // Outside move state 51 and the attack stance, the step is applied before scanning. A
            // cardinal facing adds dx and dy, while a diagonal facing snaps back to the home
            // position.
            if (state != 51 && !isInAttackStance())
            {
                if (facing % 90 == 0)
                {
                    posX += dx;
                    posY += dy;
                }
                else
                {
                    posX = homeX;
                    posY = homeY;
                }
            }

            // Bounds are recomputed at the stepped position so the scans sample from there.
            // blocked is preset to true, and the scans may clear it.
            computeBounds();
            blocked = true;

            if (state != 51 && !isInAttackStance())
            {
                // For kind 1, grounded becomes true whenever posZ is non-zero. That flag selects
                // fastReach rather than slowReach in scanSideways and scanVertical.
                if (kind == 1)
                    grounded = posZ != 0;

                if (facing == 270 || facing == 90)
                    moved = scanVertical(facing);
                else if (facing == 180 || facing == 0)
                    moved = scanSideways(facing);
            }
            else
            {
                if (facing == 270 || facing == 90)
                    moved = scanVerticalInStance(facing);
                else if (facing == 180 || facing == 0)
                    moved = scanSidewaysInStance(facing);

                // In the stance or in state 51, the step is applied after the scan, and only while
                // blocked is still true.
                if (blocked)
                {
                    posX += dx;
                    posY += dy;
                }
            }
        }

        return moved;
    }

    /**
     * onAction(18, 105) calls this and then zeroes vel. setPosition gets 0 as its third argument,
     * the slot that other calls here fill with a height.
     */
    public final void climbOntoLedge()
    {
        int w = bounds[2] - bounds[0];
        int h = bounds[3] - bounds[1];

        // This places the actor just in front horizontally, or above for facing 270, one pixel
        // further. Other facings leave the position unchanged.
        if (facing == 180 || facing == 0)
            setPosition(pixelX(w + Util.toFixed(1)), posY - 0x1b00, 0);
        else if (facing == 270)
            setPosition(posX, pixelY(h + Util.toFixed(1) + 0x1900), 0);
    }

    /**
     * Returns the tile at the middle of the leading vertical edge, sampled at the home position:
     * the left edge for facing 180 and the right edge for any other facing. It leaves bounds
     * holding the home-position box, which is why scanSideways and scanVertical read bounds before
     * calling it.
     */
    public final int getFrontTile()
    {
        computeHomeBounds();
        int bx1 = Util.toPixels(bounds[0]);
        int by1 = Util.toPixels(bounds[1]);
        int bx2 = Util.toPixels(bounds[2]);
        int by2 = Util.toPixels(bounds[3]);
        int midY = by1 + ((by2 - by1) >> 1);

        return Game.tileAt(facing == 180 ? bx1 : bx2, midY);
    }

    /**
     * Switches between an idle state and a moving state using readDirectionInput in the given
     * input mode. Already in moveState, it only refreshes facing and speed, even with no key held.
     * Otherwise, a key reported as true with a changed facing enters moveState, a key with an
     * unchanged facing leaves the state as it is, and a false result returns to idleState.
     * readDirectionInput reports a plain turn as false, so a turn from idle with no queued
     * direction falls back to idleState.
     */
    public final void refreshState(int idleState, int moveState, int inputMode)
    {
        if (state == moveState)
        {
            if (readDirectionInput(inputMode) && state != moveState)
                setState(moveState);
            return;
        }

        int oldFacing = facing;
        if (readDirectionInput(inputMode))
        {
            if (oldFacing != facing)
                setState(moveState);
        }
        else
        {
            setState(idleState);
        }
    }

    /**
     * This reads the direction keys into facing and then sets speed. It returns false with no key
     * held. It also returns false on the first tick of a turn when no direction is queued: that
     * tick turns in place and clears stateTime and comboWindow.
     */
    public boolean readDirectionInput(int mode)
    {
        // Eight keys count as direction input: 3, 4, 1 and 2 for the four cardinal facings, and 7,
        // 9, 13 and 15 for the diagonals.
        if (!Util.keyDown(3) && !Util.keyDown(4) && !Util.keyDown(1)
            && !Util.keyDown(2) && !Util.keyDown(7) && !Util.keyDown(9)
            && !Util.keyDown(13) && !Util.keyDown(15))
            return false;

        int oldFacing = facing;

        // Later checks override earlier ones. With keys 3 and 4 both held, facing ends as 0, and
        // keys 3 and 1 together give 225, the same as key 7.
        if (Util.keyDown(3))
            facing = 180;
        if (Util.keyDown(4))
            facing = 0;
        if (Util.keyDown(1))
            facing = 270;
        if (Util.keyDown(2))
            facing = 90;

        if (Util.keyDown(7) || (Util.keyDown(3) && Util.keyDown(1)))
            facing = 225;
        if (Util.keyDown(9) || (Util.keyDown(4) && Util.keyDown(1)))
            facing = 315;
        if (Util.keyDown(13) || (Util.keyDown(3) && Util.keyDown(2)))
            facing = 135;
        if (Util.keyDown(15) || (Util.keyDown(4) && Util.keyDown(2)))
            facing = 45;

        // On tiles 19 and 21 the heading and speed come from applyFixedTurn, whose result is
        // returned directly, skipping the turn-in-place rule.
        if (tileId == 19 || tileId == 21)
            return applyFixedTurn();

        // comboWindow is static, so a turn also ends the combo that attackByWeapon would chain.
        if (oldFacing != facing && pendingDir == -1)
        {
            stateTime = 0;
            comboWindow = 0;
            return false;
        }

        speed = computeTurnSpeed(mode);
        return true;
    }

    /**
     * On tile 19 or 21, turns a horizontal facing into a tilted heading with a fixed speed. Tile
     * 19 maps 180 to 155 at 896 and 0 to 335 at 768; tile 21 maps 180 to 205 at 768 and 0 to 25 at
     * 896. Any other facing or tile returns false and leaves facing and speed unchanged, so
     * readDirectionInput then reports no input.
     */
    public final boolean applyFixedTurn()
    {
        if (tileId == 19)
        {
            if (facing == 180)
            {
                speed = 896;
                facing = 155;
                return true;
            }
            if (facing == 0)
            {
                speed = 768;
                facing = 335;
                return true;
            }
        }
        else if (tileId == 21)
        {
            if (facing == 180)
            {
                speed = 768;
                facing = 205;
                return true;
            }
            if (facing == 0)
            {
                speed = 896;
                facing = 25;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the speed for the given input mode. Mode 0 samples tileId at the current position,
     * which also overwrites tileId. Modes 1 and 3 give 384, and any other mode returns the current
     * speed unchanged.
     */
    public int computeTurnSpeed(int mode)
    {
        int result = speed;
        int turn = 0;
        tileId = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));

        if (mode == 0)
        {
            // On tiles 19 to 22, turn compares facing with the slope. For tile 19 (base 0) and
            // facing 0 (steps 0, next 1), turn is (1 - 0 + 4) % 4 - 2 = -1, giving 768. For tile
            // 20 and facing 180, turn is (3 - 1 + 4) % 4 - 2 = 0, giving 1536. Off these tiles
            // turn stays 0, so the speed is 1536.
            if (tileId >= 19 && tileId <= 22)
            {
                int baseTile = tileId - 19;
                int steps = facing / 90;
                int next = (steps + 1) % 4;
                turn = ((next - baseTile + 4) % 4) - 2;
            }
            if (turn == -1)
                result = 768;
            else if (turn == 1)
                result = 896;
            else
                result = 1536;
        }
        else if (mode == 1)
        {
            result = 384;
        }
        else if (mode == 3)
        {
            result = 384;
        }

        return result;
    }

    /**
     * This runs one logic pass using the queued direction and pendingSpeed, then restores speed and
     * facing. If that pass started a move (state 50 or 51), the queued heading is kept and
     * speed stays pendingSpeed.
     */
    public final void previewDirection()
    {
        int savedSpeed = speed;
        int savedFacing = facing;

        speed = pendingSpeed;
        facing = pendingDir;
        // inTransition makes requestAction skip when speed is 0 or below, so a queued direction
        // with pendingSpeed 0 cannot start a move during this pass.
        inTransition = true;

        runLogic();

        inTransition = false;

        if (state == 51 || state == 50)
        {
            speed = pendingSpeed;
            return;
        }

        speed = savedSpeed;
        facing = savedFacing;
    }

    /**
     * Advances the actor for one tick. A queued direction is tried first, but only for kind 1 in
     * states 0, 1, 104, 200 or 201, and for kind 29 in states 0 or 1. The time-scaled speed then
     * goes to pixelX and pixelY, which give the new position. The linked sprite's offset from its
     * home position is added so the actor rides along, and the box is recomputed last.
     */
    public void updateMovement()
    {
        if (pendingDir != -1
            && ((kind == 1 && (state == 0 || state == 1 || state == 104
                || state == 200 || state == 201))
                || (kind == 29 && (state == 0 || state == 1))))
        {
            previewDirection();
        }

        if (speed != 0)
        {
            int angle = Sprite.scaleByTime(speed);
            posX = pixelX(angle);
            posY = pixelY(angle);
        }

        if (linkedSprite != null)
        {
            posX += linkedSprite.posX - linkedSprite.homeX;
            posY += linkedSprite.posY - linkedSprite.homeY;
        }

        computeBounds();
    }

    /**
     * Integrates height under a constant acceleration of -512, as posZ += v*t + a*t*t/2 with
     * scaleByTime applying t, and caps the downward velocity at -3072. It returns true, with posZ
     * and vel zeroed, on the tick the actor reaches or passes height 0 while moving down. A posZ
     * already below 0 skips the integration but still lands if vel is negative.
     */
    public final boolean updateFall()
    {
        if (posZ >= 0)
        {
            posZ += Sprite.scaleByTime(vel)
                + (Sprite.scaleByTime(Sprite.scaleByTime(-512)) >> 1);
            vel += Sprite.scaleByTime(-512);
            if (vel < -3072)
                vel = -3072;
        }

        if (posZ <= 0 && vel < 0)
        {
            posZ = 0;
            vel = 0;
            return true;
        }
        return false;
    }

    /**
     * This pushes this box inside the other box, keeping a one-pixel margin from each edge.
     */
    public final void alignToTarget(Sprite other)
    {
        // Both boxes are recomputed first so the comparison uses current positions. Afterwards
        // only posX and posY move, and bounds stays as it was until the next computeBounds.
        computeBounds();
        other.computeBounds();

        int x1 = bounds[0];
        int y1 = bounds[1];
        int x2 = bounds[2];
        int y2 = bounds[3];
        int ox1 = other.bounds[0];
        int oy1 = other.bounds[1];
        int ox2 = other.bounds[2];
        int oy2 = other.bounds[3];

        if (x1 <= ox1)
            posX += ox1 - x1 + Util.toFixed(1);
        if (x2 >= ox2)
            posX += ox2 - x2 - Util.toFixed(1);
        if (y1 <= oy1)
            posY += oy1 - y1 + Util.toFixed(1);
        if (y2 >= oy2)
            posY += oy2 - y2 - Util.toFixed(1);
    }

    /**
     * Reacts to an event from another sprite, with other as the sender; the meaning of arg1 to
     * arg3 depends on the event. Event 4 acts on kinds 12, 3 and 15, and 0x1a and 0x1c return to
     * state 0. Event 5 ends riding kind 3 or 15, 0x64 and 0x65 start and end a climb on a kind-18
     * partner, 0x67 attaches to the sender in state 134, 0x69 enters state 141, and 0 applies
     * damage.
     */
    public void handleEvent(Sprite other, int event, int arg1, int arg2, int arg3)
    {
        if (event == 4)
        {
            if (other == null)
                return;

            switch (other.kind)
            {
            case 12:
                // A kind-12 sprite with attrs[6] of 2 in state 0 or 123 goes to state 124, and so
                // does its partner when that partner is also in state 0 or 123. This uses up
                // knifeArmed, so a later contact does nothing until knifeArmed is set again.
                if (other.attrs[6] == 2 && knifeArmed && (other.state == 0 || other.state == 123))
                {
                    other.setState(124);
                    if (other.partner != null && (other.partner.state == 0 || other.partner.state == 123))
                        other.partner.setState(124);
                    knifeArmed = false;
                    return;
                }
                break;

            case 3:
                if (state == 1)
                {
                    // In state 1, touching kind 3 requests a mode-0 move that keeps floorTile as
                    // both source and target.
                    requestAction(floorTile, 0, floorTile);
                    return;
                }

                // Landing on a kind-3 sprite while falling attaches the actor to it at its height.
                if (state == 51 && vel < 0)
                {
                    alignToTarget(other);
                    posZ = other.height();
                    linkedSprite = other;
                    setState(0);
                    return;
                }
                break;

            case 15:
                // Only in state 108, and only when the point (arg1, arg2) lies inside the kind-15
                // sprite's box, the actor snaps to that point, rides the sprite and sets the
                // sprite's posZ to -640. Any other state ignores kind 15.
                if (state == 108)
                {
                    if (Sprite.inRect(arg1, arg2, other.bounds))
                    {
                        setPosition(arg1, arg2, 0);
                        linkedSprite = other;
                        setState(0);
                        grabbing = false;
                        other.posZ = -640;
                    }
                }
                return;

            default:
                break;
            }
            return;
        }

        if (event == 0x1a)
        {
            // Flag bit 0x40000000 keeps the current state. tryInteract sends this event, as 26,
            // after a kind-22 interaction.
            if ((flags & 0x40000000) == 0)
                setState(0);
            return;
        }
        if (event == 0x1c)
        {
            setState(0);
            return;
        }

        if (event == 5)
        {
            // Ending a ride turns state 141 back to 1 before the sender's kind is checked.
            if (state == 141)
                setState(1);

            if (other.kind == 3)
            {
                // Kind 3 gives a mode-1 move with target 2, which beginAction starts without
                // delay, entering state 50 when no direction is queued. The actor also stops
                // riding the sprite.
                requestAction(floorTile, 1, 2);
                linkedSprite = null;
                return;
            }

            if (other.kind == 15)
            {
                int savedX = posX;
                int savedY = posY;
                posX = pixelX(Util.toFixed(0x1e));
                posY = pixelY(Util.toFixed(0x1e)) + Util.toPixels(1);
                // This samples the tile 30 pixels ahead only to refresh tileId, then
                // restores the real position.
                tileId = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
                posX = savedX;
                posY = savedY;

                // Height is clamped to 0 or more, and the mode-1 move uses floorTile rather than
                // the tileId sampled just above.
                if (posZ < 0)
                    posZ = 0;
                requestAction(floorTile, 1, floorTile);
                linkedSprite = null;
                return;
            }
        }
        else
        {
            if (event == 0x6b)
                return;

            if (event == 0x64)
            {
                if (other.kind != 18)
                    return;

                partner = other;
                // climbHeight depends on arg3. It later divides the climb speed in states 125 to
                // 128, so it must not be zero there.
                climbHeight = Util.toFixed(arg3 * 10);
                // climbHeight is arg3 times 10 pixels plus 2, so an arg3 of 3 gives 32 pixels.
                // When throwStage is 1, another 30 pixels are added, giving 62, and state 127 is
                // used instead of 125.
                climbHeight += Util.toFixed(2);
                setState(0);

                if (throwStage == 1)
                {
                    climbHeight += Util.toFixed(0x1e);
                    setState(127);
                }
                else
                {
                    setState(125);
                }

                // floorTile is taken from under the home position, the level the climb starts
                // from.
                floorTile = Game.tileAt(Util.toPixels(homeX), Util.toPixels(homeY));
                return;
            }

            if (event == 0x65)
            {
                if (other.kind != 18)
                    return;

                // The tile under the kind-18 partner becomes both source and target of a mode-2
                // move, which beginAction turns into state 51 when no direction is queued. The
                // partner is then dropped.
                tileId = Game.tileAt(Util.toPixels(other.posX), Util.toPixels(other.posY));
                requestAction(tileId, 2, tileId);
                partner = null;
                return;
            }

            if (event == 0x67)
            {
                // Attaches only when not already in 134 or 135 and the actor's height in pixels is
                // within 10 of attrs[6] - 7. With attrs[6] of 20 and posZ of 10 pixels, |10 - 20 +
                // 7| = 3 passes. Flag 0x800 is set and the actor moves to the sender's position.
                if (state != 134 && state != 135
                    && Math.abs(Util.toPixels(posZ) - other.attrs[6] + 7) < 10)
                {
                    setState(134);
                    setPosition(other.posX, other.posY, 0);
                    partner = other;
                    flags |= 0x800;
                }
            }
            else if (event == 0x69)
            {
                // Only in state 1. Each held key is paired with a bit of arg3: key 3 with bit 1,
                // key 4 with 4, key 1 with 2 and key 2 with 8. Any matching pair enters state 141.
                if (state == 1 && ((Util.keyDown(3) && (arg3 & 1) != 0)
                    || (Util.keyDown(4) && (arg3 & 4) != 0)
                    || (Util.keyDown(1) && (arg3 & 2) != 0)
                    || (Util.keyDown(2) && (arg3 & 8) != 0)))
                {
                    setState(141);
                }
            }
            else if (event == 0)
            {
                // Damage is ignored in these states and for any actor that is not Game.focus.
                if (state == 51 || state == 150 || state == 151
                    || state == 152 || state == 108 || state == 106)
                    return;

                if (Game.focus != this)
                    return;

                // Any held item is removed first, with flag 0x10 set and 0x800 cleared, whether or
                // not damage follows.
                if (heldItem != null)
                {
                    flags |= 0x10;
                    flags &= ~0x800;
                    heldItem.setState(-2);
                    heldItem = null;
                }

                // In states 125, 126, 134 and 135, damage is taken only while cooldown is below 0.
                // The method then returns with cooldown 1500, or enters state 20 on death. With
                // cooldown at 0 or above, it falls through to the checks below.
                if (state == 134 || state == 135 || state == 125 || state == 126)
                {
                    if (cooldown < 0)
                    {
                        health -= arg3;
                        Game.spawnEffect(0, 12, 1, 100, 7);

                        if (health <= 0)
                        {
                            partner = null;
                            setState(20);
                            return;
                        }

                        cooldown = 1500;
                        return;
                    }
                }

                // When a moving kind-88 sender hits an actor carrying a kind-15 object, the event
                // is sent back to the sender with this actor's position, and this actor takes no
                // damage.
                if (other.kind == 88 && other.vel != 0
                    && carried != null && carried.kind == 15)
                {
                    other.handleEvent(this, 0, posX, posY, 0);
                    return;
                }

                // States 20 to 22 and a cooldown of 0 or more skip damage. cooldown counts down in
                // tickCooldown, and onAction(10, 5) sets it to 1500.
                if ((state >= 20 && state <= 22) || cooldown >= 0)
                    return;

                aimAt(other.posX, other.posY);

                // The actor turns toward the sender even when Game.bonus and flag 0x40000000 then
                // cancel the damage.
                if (Game.bonus > 0 && (flags & 0x40000000) != 0)
                    return;

                health -= arg3;
                Game.spawnEffect(0, 12, 1, 100, 7);

                if (health <= 0)
                {
                    health = 0;
                    // On death a carried object is released with the same steps as a throw in
                    // state 113, except that vel is not set.
                    if (carried != null)
                    {
                        carried.facing = facing;
                        carried.phase = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
                        carried.refresh();
                        carried.setState(17);
                        carried.computeBounds();
                        carried.floorTile = Game.tileAt(Util.toPixels(carried.posX),
                            Util.toPixels(carried.posY));
                        carried = null;
                    }
                    setState(20);
                }
                else
                {
                    setState(5);
                }
            }
        }
    }

    /**
     * Starts a shake with the same amplitude on both axes. A call while a shake is running is
     * ignored, and the shake fields are static, so all instances share one shake.
     */
    static void startShake(int amount)
    {
        if (shakeState != 0)
            return;
        shakeState = 1;
        shakeX = amount;
        shakeY = amount;
    }

    /**
     * Offsets the carried object by the shake amounts, with 2 more pixels along Y; updateTick
     * calls it with carried set. Each call flips the sign of both amounts and lowers a positive
     * one by 1. Amplitude 3 applies -3, 2, -2, 1, -1, 0, and the shake stops on the sixth call.
     */
    final void shakeAndPush()
    {
        if (shakeState != 0)
        {
            shakeState = -shakeState;
            shakeY = -shakeY;
            shakeX = -shakeX;
            if (shakeY > 0)
                shakeY--;
            if (shakeX > 0)
                shakeX--;
            if (shakeY == 0 && shakeX == 0)
                shakeState = 0;
        }

        carried.posX += Util.toFixed(shakeX);
        carried.posY += Util.toFixed(shakeY + 2);
    }

    /**
     * Runs side effects for action callbacks. For actions 10 and 18, arg selects the effect, and
     * many arg values match state numbers used in updateTick. Values without a case do nothing.
     */
    public void onAction(int action, int arg)
    {
        if (action == 10)
        {
            switch (arg)
            {
            case 104:
                facing = Sprite.normalizeAngle(facing << 1) >> 1;
                if (kind == 1)
                {
                    // Kind 1 spawns a kind-61 sprite at its position, with flag 1 set when facing
                    // is 180.
                    Sprite.scratch = Game.spawnSprite(61, 33, posX, posY);
                    if (facing == 180)
                        Sprite.scratch.flags |= 1;
                    Sprite.scratch.setSprite(0, 1);
                }
                return;
            case 1:
                return;
            case 50:
                if (linkedSprite != null)
                {
                    flags |= 0x800;
                }
                return;
            case 5:
                cooldown = 1500;
                if (heldItem != null)
                {
                    heldItem.setState(-2);
                }
                return;
            case 0:
                facing = Sprite.normalizeAngle(facing << 1) >> 1;
                return;
            case 51:
                // lastMoveType, recorded by beginAction, picks the speed and vel entry from
                // applySpeedByMode.
                applySpeedByMode(lastMoveType);
                flags &= ~0x800;
                linkedSprite = null;
                return;
            case 20:
                if (heldItem != null)
                {
                    heldItem.setState(-2);
                }
                return;
            case 142:
            case 22:
                Game.playEvent(18, spriteId);
                return;
            case 52:
                if (kind == 1)
                {
                    Sprite.scratch = Game.spawnSprite(61, 33, posX, posY);
                    if (facing == 180)
                        Sprite.scratch.flags |= 1;
                    Sprite.scratch.setSprite(0, 1);
                }
                effectSprite = null;
                return;
            case 106:
                Sprite.scratch = Game.spawnSprite(80, 6, posX, posY);
                Sprite.scratch.partner = this;
                // grabbing stays true until a kind-15 event in state 108 clears it, and flag 8
                // stays set because tickCooldown skips grabbing actors.
                grabbing = true;
                flags |= 8;
                return;
            case 151:
                speed = baseSpeed;
                return;
            case 134:
            case 135:
                flags &= ~0x8000;
                return;
            case 152:
                flags |= 0x10;
                flags &= ~0x800;
                if (heldItem != null)
                {
                    heldItem.setState(-2);
                    heldItem = null;
                }
                return;
            }
            return;
        }

        if (action == 3)
        {
            switch (kind)
            {
            case 1:
                // For kind 1, sets Game.player's nextState to -1 and resets frameSet; other kinds
                // ignore action 3.
                Game.player.nextState = -1;
                frameSet = Sprite.frameIndex(0);
                break;
            }
            return;
        }

        if (action == 18)
        {
            switch (arg)
            {
            case 148:
                // A previous held item is removed before a new kind-96 item is spawned at the
                // actor's position and height.
                if (heldItem != null)
                    heldItem.setState(-2);
                heldItem = Game.spawnActor(96, 6, posX, posY, posZ);
                heldItem.setSprite(20, -1);
                heldItem.flags |= 0x400;
                // hadTarget records whether the actor was riding something when the item was made.
                hadTarget = linkedSprite != null;

                Sprite.scratch = Sprite.findNearby();

                if (Sprite.scratch != null)
                {
                    carryingObject = true;
                    // Lowering the item to height 3072 while reducing posY by the same amount
                    // keeps posY - posZ unchanged. A posZ of 5000 becomes 3072, and posY drops by
                    // 1928.
                    heldItem.posY -= heldItem.posZ - 3072;
                    heldItem.posZ = 3072;
                    // Riding while the found sprite is kind 0x41 ends the ride and folds posZ into
                    // posY the same way, leaving posY - posZ unchanged.
                    if (linkedSprite != null
                        && Sprite.scratch.kind == 0x41)
                    {
                        linkedSprite = null;
                        posY -= posZ;
                        posZ = 0;
                        flags |= 0x800;
                    }
                    // Both branches aim the item at the found sprite, take the actor's facing from
                    // the item's facing, and store the sprite's position in the item's quadX and
                    // quadY. initThrow reads quadX and quadY on the actor it runs on.
                    if (Sprite.scratch.kind == 0x41)
                    {
                        heldItem.turnToward(
                            Sprite.scratch.posX,
                            Sprite.scratch.posY);
                        facing = Sprite.angleOfHeld(heldItem.facing);
                        heldItem.quadX = Sprite.scratch.posX;
                        heldItem.quadY = Sprite.scratch.posY;
                    }
                    else
                    {
                        heldItem.turnToward(
                            Sprite.scratch.posX,
                            Sprite.scratch.posY);
                        facing = Sprite.angleOfHeld(heldItem.facing);
                        heldItem.quadX = Sprite.scratch.posX;
                        heldItem.quadY = Sprite.scratch.posY;
                    }
                }
                else
                {
                    carryingObject = false;
                    facing = Sprite.normalizeAngle(facing);
                    heldItem.facing = facing;
                }

                // updateHitbox is called on Game.player so hitBox holds its current box, the
                // 5-pixel box in state 144. The item is then placed at that box's first corner,
                // 3072 further along Y and 3072 above this actor.
                Game.player.updateHitbox();
                heldItem.setPosition(
                    Game.player.hitBox[0],
                    Game.player.hitBox[1] + 3072,
                    posZ + 3072);
                heldItem.flags |= 0x800;

                if (Sprite.scratch != null)
                {
                    // setPosition overwrote the height, so the adjustment that keeps posY - posZ
                    // unchanged is applied again.
                    heldItem.posY -= heldItem.posZ - 3072;
                    heldItem.posZ = 3072;
                }

                heldItem.floorTile = Game.tileAt(
                    Util.toPixels(posX),
                    Util.toPixels(posY));
                heldItem.setState(101);
                return;
            case 1:
                return;
            case 105:
                climbOntoLedge();
                vel = 0;
                return;
            case 110:
                if (carried != null)
                {
                    // The carried object is placed at this actor's position, one unit further
                    // along Y and 0x1E00 higher, the same placement updateTick keeps while
                    // carrying. It is then put in state 23 and sent event 1.
                    carried.posX = posX;
                    carried.posY = posY + 1;
                    carried.posZ = posZ + 0x1E00;
                    carried.setState(23);
                    carried.handleEvent(this, 1, 0, 0, 0);
                    carried.computeBounds();
                }
                return;
            case 51:
                if (previousState == 134)
                    Game.playSound(spriteId, 0x51, 0, false, 2);
                return;
            case 147:
                // With no nearby sprite, a diagonal facing collapses to 0 or 180, keeping its
                // horizontal side.
                if (Sprite.findNearby() != null)
                    return;
                if (facing == 45
                    || facing == 315)
                    facing = 0;
                else if (facing == 225
                    || facing == 135)
                    facing = 180;
                return;
            case 141:
                // Counts hits since hitTime, which state 1 stamps on its first entry to 141. When
                // tickMode is 0, three or more hits with (Util.now - hitTime) * 83 at most 5000
                // queue state 143. A gap of 60 gives 4980 and passes, while 61 gives 5063, and
                // beyond that window both counters reset.
                hitCount++;
                if (Game.tickMode == 0 && hitCount >= 3
                    && (Util.now - hitTime) * 83 <= 5000)
                {
                    hitCount = 0;
                    hitTime = 0;
                    nextState = 143;
                }
                else if ((Util.now - hitTime) * 83 > 5000)
                {
                    hitCount = 0;
                    hitTime = 0;
                }
                return;
            case 118:
                Game.playEvent(0, 0);
                Game.playEvent(13, 0);
                return;
            case 134:
            case 135:
                flags |= 0x8000;
                return;
            case 143:
                // Removes the kind-61 sprite that state 143 keeps above the actor.
                if (partner != null
                    && partner.kind == 61)
                {
                    partner.setState(-2);
                    partner = null;
                }
                return;
            case 113:
                // In phase 5 and outside Game.mode 1 and 2, plays sound 0x52 when randomRange(0,
                // 10) returns less than 2.
                if (phase == 5
                    && Game.mode != 1 && Game.mode != 2
                    && Util.randomRange(0, 10) < 2)
                    Game.playSound(spriteId, 0x52, 0, false, 2);
                return;
            }
        }
    }

    /**
     * Runs one frame for this actor. An actor without focus only follows a linked sprite's height.
     * The focused actor runs either the free-movement shortcut or the state switch, then updates
     * its chain target, carried object, cooldown blink and platform clamp, clears pendingDir and
     * refreshes floorTile.
     */
    public void updateTick()
    {
        clock = true;

        if (Game.focus != this)
        {
            if (linkedSprite != null && linkedSprite.kind != 3)
                posZ = linkedSprite.posZ;
            return;
        }

        // Free movement mode: direction keys move directly, key 5 restores health
        if (Game.inputHeld && Game.inputReady && Game.focus == this)
        {
            // Only one key acts per tick, in the order 3, 4, 1, 2, 5. Each direction moves 10
            // pixels with no tile check, and floorTile is then resampled under the new position.
            if (Util.keyDown(3))
                posX -= Util.toFixed(10);
            else if (Util.keyDown(4))
                posX += Util.toFixed(10);
            else if (Util.keyDown(1))
                posY -= Util.toFixed(10);
            else if (Util.keyDown(2))
                posY += Util.toFixed(10);
            else if (Util.keyDown(5))
                health = maxHealth;

            floorTile = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
            return;
        }

        refreshAnim();

        // Slope tiles 19..22 set onSlope, and that suppresses state 104 in the walk state.
        onSlope = tileId == 19 || tileId == 21 || tileId == 20 || tileId == 22;

        Game.refreshView();
        // updateView runs only in states 0 and 1, while refreshView runs on every tick that gets
        // this far.
        if (state == 0 || state == 1)
            Game.updateView();

        switch (state)
        {
        // States 200 and 201 are the combo attacks from comboStates. They face lastVictim when it
        // is set and call emitAt with getDelay on every tick, right after lockMask and flagMask
        // are assigned.
        case 200:
        case 201:
            if (lastVictim != null)
                aimAt(lastVictim.posX, lastVictim.posY);

            lockMask = -8061441132896116736L;
            flagMask = 0x1000000;
            emitAt(getDelay());
            break;

        case 0:
        case 5:
            if (linkedSprite == null)
                posZ = 0;

            // A hurt actor that still carries something does nothing more this tick, keeping its
            // speed and comboWindow.
            if (state == 5 && carried != null)
                break;

            // comboWindow drains by frame time here, so attackByWeapon chains only when the next
            // press comes before it reaches 0. speed is zeroed so the idle states stay put.
            comboWindow -= Util.frameDelta;
            speed = 0;

            // From state 0 the first press of a new direction only turns, because
            // readDirectionInput reports the turn as false. Holding the key, the next tick enters
            // state 1: facing 0 with key 3 gives facing 180 on tick one and state 1 on tick two.
            if (readDirectionInput(0))
            {
                setState(1);
                break;
            }

            if (Util.keyPressed(5))
            {
                // Key 5 tries an interaction first and falls back to the current weapon's attack
                // only when tryInteract returns false.
                if (!tryInteract())
                {
                    attackByWeapon();
                }
                break;
            }

            if (Util.keyPressed(6))
            {
                cycleWeapon();
                comboWindow = 0;
                break;
            }

            // Key 16 drops the held target for the player and removes a kind-26 chain target
            // unless its spriteIndex is 34. The key is then consumed with Util.consumeKey.
            if (Util.keyPressed(16))
            {
                if (Game.focus == Game.player)
                    tryDropItem();

                if (chainTarget != null && chainTarget.kind == 26)
                {
                    if (chainTarget.spriteIndex != 34)
                    {
                        chainTarget.setState(-2);
                        chainTarget = null;
                    }
                }

                Util.consumeKey(16);
            }
            break;

        case 22:
        case 142:
            // Each tick in these states fires trigger 12 while tickMode is 0.
            if (Game.tickMode == 0)
                Game.trigger(12);
            break;

        case 108:
            // State 108 lasts one tick unless a kind-15 event has already moved the actor to state
            // 0.
            setState(106);
            break;

        case 106:
            // With grabbing false, 5 health is lost. A survivor returns to savedX and savedY from
            // the last mode-0 move, with cooldown 1500 and state 0. At 0 health or below, the
            // actor enters state 142 with flag 8 set.
            if (!grabbing)
            {
                health -= 5;

                if (health > 0)
                {
                    cooldown = 1500;
                    speed = 0;
                    posX = savedX;
                    posY = savedY;
                    setState(0);
                    break;
                }

                partner = null;
                setState(142);
                flags |= 8;
            }
            break;

        case 51:
            // A fall moves at baseSpeed. On landing, computeLandType picks state 155 for 23, 108
            // for 18 and 52 for anything else.
            speed = baseSpeed;
            if (updateFall())
            {
                int landType = computeLandType();
                if (landType == 23)
                {
                    setState(155);
                    break;
                }
                if (landType == 18)
                {
                    setState(108);
                    break;
                }
                setState(52);
            }
            break;

        case 1:
            int oldFacing = facing;
            if (readDirectionInput(0))
            {
                // A turn calls setState(1) again. A fresh press, checked with Game.isPressed, of
                // the key matching the facing enters state 141, and hitTime is stamped on the
                // first such press for the hit counter in onAction(18, 141).
                if (oldFacing != facing)
                {
                    setState(1);
                    break;
                }

                if ((facing == 180 && Game.isPressed(3))
                    || (facing == 0 && Game.isPressed(4))
                    || (facing == 270 && Game.isPressed(1))
                    || (facing == 90 && Game.isPressed(2))
                    || (facing == 315 && Game.isPressed(9))
                    || (facing == 45 && Game.isPressed(15))
                    || (facing == 225 && Game.isPressed(7))
                    || (facing == 135 && Game.isPressed(13)))
                {
                    if (hitTime == 0)
                        hitTime = Util.now;
                    setState(141);
                }
                break;
            }

            // Without direction input, a stateTime above 320, off a slope and with no queued
            // direction, enters state 104; anything else goes back to state 0.
            if (!onSlope && stateTime > 320 && pendingDir == -1)
            {
                setState(104);
                break;
            }

            setState(0);
            break;

        case 111:
            // The carry states use input mode 2, which leaves speed as it is. Key 5 starts the
            // throw in state 113, storing the carried kind in phase and scheduling event 1 after
            // 1500.
            if (readDirectionInput(2))
            {
                setState(112);
            }
            else if (Util.keyPressed(5) && carried != null)
            {
                phase = carried.kind;
                facing = Sprite.normalizeAngle(facing);
                setState(113);
                Game.scheduleEvent(1, 1500);
            }
            else if (Util.keyPressed(16))
            {
                if (Game.focus == Game.player)
                    tryDropItem();

                if (chainTarget != null && chainTarget.kind == 26)
                {
                    if (chainTarget.spriteIndex != 34)
                    {
                        chainTarget.setState(-2);
                        chainTarget = null;
                    }
                }

                Util.consumeKey(16);
            }

            // carryActive is set on each tick in 111 and 112, and losing the carried object ends
            // the carry.
            Game.carryActive = true;
            if (carried == null)
                setState(0);
            break;

        case 112:
            oldFacing = facing;
            if (readDirectionInput(2))
            {
                if (oldFacing != facing)
                    setState(112);
            }
            else
            {
                setState(111);
            }

            Game.carryActive = true;
            if (carried == null)
                setState(0);
            break;

        case 113:
            if (carried != null)
            {
                // The throw happens once spriteLayer reaches 2. Kinds 5 and 15 leave with vel 768,
                // kind 98 also gets speed 1536 and flag 0x400, and any other kind stays carried.
                // The carry sync near the end of updateTick skips state 113, so the object keeps
                // its last placement until thrown.
                if (spriteLayer >= 2)
                {
                    if (carried.kind == 5 || carried.kind == 15)
                    {
                        carried.facing = facing;
                        carried.phase = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
                        carried.refresh();
                        carried.setState(17);
                        carried.vel = 768;
                        carried.computeBounds();
                        carried.floorTile = Game.tileAt(
                            Util.toPixels(carried.posX),
                            Util.toPixels(carried.posY));
                        carried = null;
                    }
                    else if (carried.kind == 98)
                    {
                        carried.facing = facing;
                        carried.setState(17);
                        carried.speed = 1536;
                        carried.baseSpeed = carried.speed;
                        carried.flags |= 0x400;
                        carried.vel = 768;
                        carried.floorTile = Game.tileAt(
                            Util.toPixels(carried.posX),
                            Util.toPixels(carried.posY));
                        carried = null;
                    }
                }
            }
            break;

        case 125:
        case 126:
        case 127:
        case 128:
            // refreshState treats 125 and 127 as the idle states and 126 and 128 as the moving
            // ones. Input mode 3 gives speed 384.
            if (state == 125 || state == 126)
                refreshState(125, 126, 3);
            else
                refreshState(127, 128, 3);

            if (partner != null && partner.kind == 18)
            {
                // This divides by climbHeight, which event 0x64 sets: at least 2 pixels, so never
                // zero.
                vel = 3072 * (climbHeight - posZ + Sprite.randomOffset(0x800, 0x7d0)) / climbHeight;
                // Ignoring the random term, vel is 3072 at posZ 0 and 1536 at half of climbHeight,
                // so the climb slows as it rises.
                posZ += Sprite.scaleByTime(vel);
                posX += Sprite.randomOffset(128, 1200) - 64;
            }
            break;

        case 120:
            // Each key-5 press adds 500 while the partner is in state 0, and frame time drains the
            // meter. The bar shows it out of 0xBB8, which is 3000. Starting from 0 and ignoring
            // drain, seven presses reach 3500 and pass, while a meter below 0 gives up and returns
            // to state 0.
            if (partner != null)
            {
                if (partner.state == 0 && Util.keyPressed(5))
                    chargeMeter += 500;

                chargeMeter -= Util.frameDelta;
                setBar(chargeMeter, 0xBB8);

                if (chargeMeter < 0)
                {
                    setState(0);
                    partner = null;
                    hideBar();
                }
                else if (chargeMeter > 0xBB8)
                {
                    setState(121);
                    // On success the partner goes to state 121 when its attrs[6] is 1, and to
                    // state 102 when it is 0.
                    if (partner.attrs[6] == 1)
                        partner.setState(121);
                    else if (partner.attrs[6] == 0)
                        partner.setState(102);
                    partner = null;
                    hideBar();
                }
            }
            break;

        case 150:
        case 151:
            // heldItem is moved to state 104 once the actor is at or below height 0, before
            // landing switches to state 152.
            boolean fallen = updateFall();
            if (posZ <= 0 && heldItem != null && heldItem.state != 104)
            {
                heldItem.setState(104);
            }
            if (fallen)
            {
                setState(152);
            }
            break;

        case 134:
            // State 134 plays sound 0x50 once stateTime reaches 500 while no effect is active. It
            // then falls through to share state 135's travel.
            if (stateTime >= 500 && Game.activeEffect == null)
            {
                Game.playSound(spriteId, 0x50, 0, false, 2);
            }
        case 135:
            // The actor heads from partner toward partner.partner. phase = (total - diff) * 5 /
            // total + 2 is 7 at the midpoint and 2 at either end. With total 100, dist 30 and d2
            // 70, diff is 40 and phase is 60 * 5 / 100 + 2 = 5, which drawSprite adds to screenY.
            turnToward(partner.partner.posX, partner.partner.posY);
            speed = 1280;

            int dist = Sprite.distance(posX - partner.posX, posY - partner.posY);
            int d2 = Sprite.distance(posX - partner.partner.posX, posY - partner.partner.posY);
            int diff = Math.abs(dist - d2);
            int total = Sprite.distance(partner.posX - partner.partner.posX,
                partner.posY - partner.partner.posY);
            partner.phase = (total - diff) * 5 / total + 2;

            // Arriving within twice speed of the end moves the actor attrs[6] pixels further along
            // Y, at height attrs[6] - 7, and requests a mode-2 move onto the tile at the end
            // sprite's box corner. Otherwise key 5 switches to the faster state 135.
            if (isNear(partner.partner.posX, partner.partner.posY, speed << 1))
            {
                posY += Util.toFixed(partner.partner.attrs[6]);
                posZ = Util.toFixed(partner.partner.attrs[6] - 7);
                floorTile = Game.tileAt(
                    Util.toPixels(partner.partner.bounds[0]),
                    Util.toPixels(partner.partner.bounds[1]));
                requestAction(floorTile, 2, floorTile);
                partner.phase = 0;
                flags &= ~0x800;
                Game.refreshFocus();
            }
            else if (Util.keyDown(5))
            {
                setState(135);
                speed = 1536;
            }

            if (state == 135)
            {
                lockMask = -8061441132896116736L;
                flagMask = 0x1000000;
                emitAt(getDelay());
            }
            break;

        case 143:
            // The kind-61 partner is kept 0x2300 above the actor and is spawned with sprite 11 if
            // missing; onAction(18, 143) removes it.
            if (partner != null && partner.kind == 61)
            {
                partner.setPosition(posX, posY, posZ + 0x2300);
            }
            else
            {
                partner = Game.spawnActor(61, 6, posX, posY, posZ + 0x2300);
                partner.setSprite(11, -1);
            }
            break;

        case 144:
            // lastTick is pulled back if it is ahead of Util.now, so the difference below is not
            // negative.
            if (lastTick > Util.now)
                lastTick = Util.now;

            // A shot fires on ticks where (Util.now - lastTick) % 5 is 1. Each shot spawns a
            // kind-93 sprite and increases phase, and after three shots the actor returns to state
            // 0 with phase reset.
            if ((Util.now - lastTick) % 5 == 1)
            {
                lockMask = -8061441133969858560L;
                flagMask = 0x1000000;
                emitAt(40);
                lockMask = -8061441133969858560L;
                flagMask = 0x1000000;
                Sprite sh = Sprite.findByType(45);

                Sprite.scratch = Game.spawnActor(93, 6, pixelX(0), pixelY(0), posZ + 0x1100);
                if (facing == 90 || facing == 270)
                    Sprite.scratch.posX += 1280;

                // Without a kind-45 sprite, the shot keeps the actor's facing. With one, the shot
                // aims at it, folding the height difference into the Y offset, and the actor turns
                // to match.
                if (sh == null)
                    Sprite.scratch.facing = facing % 360;
                else
                {
                    Sprite.scratch.facing = Util.angleOf(Util.headingOf(
                        sh.posX - posX,
                        sh.posY - sh.posZ - posY + posZ));
                    facing = Sprite.normalizeAngle(Sprite.scratch.facing);
                    setSpriteLayer(spriteIndex);
                }

                Sprite.scratch.facing %= 360;

                // The sprite is chosen by heading: within 11 of 90 or 270 uses sprite 10, within
                // 11 of 180 uses 6, and other headings step up from 6 in bands of 22. Heading 0
                // gives 6, and both 30 and 330 give 7, since (30 + 11) / 22 = 1 and (90 - 60 + 11)
                // / 22 = 1.
                if (Sprite.scratch.facing >= 79 && Sprite.scratch.facing <= 101)
                    Sprite.scratch.setSprite(10, -1);
                else if (Sprite.scratch.facing >= 169 && Sprite.scratch.facing <= 191)
                    Sprite.scratch.setSprite(6, -1);
                else if (Sprite.scratch.facing >= 259 && Sprite.scratch.facing <= 281)
                    Sprite.scratch.setSprite(10, -1);
                else if ((Sprite.scratch.facing + 11) / 90 == 0 || (Sprite.scratch.facing + 11) / 90 == 2)
                    Sprite.scratch.setSprite(6 + (Sprite.scratch.facing % 90 + 11) / 22, -1);
                else
                    Sprite.scratch.setSprite(6 + (90 - Sprite.scratch.facing % 90 + 11) / 22, -1);

                Sprite.scratch.phase = 1;
                Sprite.scratch.speed = 2048;
                // Headings above 180 set flag 2, and headings between 90 and 270 set flag 1.
                if (Sprite.scratch.facing < 0 || Sprite.scratch.facing > 180)
                    Sprite.scratch.flags |= 2;
                if (Sprite.scratch.facing > 90 && Sprite.scratch.facing < 270)
                    Sprite.scratch.flags |= 1;

                // A target at another height gives the shot vertical speed. Within 1280 of the
                // focus, the shot goes straight from the actor along facing 270 with speed 0 and
                // phase 2. Otherwise vel = height difference * speed / dist, so 1280 of height
                // over 2560 of distance at speed 2048 gives 1024.
                if (sh != null && sh.posZ - posZ != 0)
                {
                    if ((dist = Sprite.distance(Game.focus.posX - sh.posX, Game.focus.posY - sh.posY)) <= 1280)
                    {
                        Sprite.scratch.vel = Sprite.scratch.speed;
                        Sprite.scratch.speed = 0;
                        Sprite.scratch.facing = 270;
                        Sprite.scratch.posX = posX;
                        Sprite.scratch.posY = posY;
                        Sprite.scratch.phase = 2;
                    }
                    else
                    {
                        Sprite.scratch.vel = (sh.posZ - Game.focus.posZ) * Sprite.scratch.speed / dist;
                        Sprite.scratch.facing = Util.angleOf(Util.headingOf(sh.posX - Game.focus.posX, sh.posY - Game.focus.posY));
                    }
                    Sprite.scratch.baseSpeed = Sprite.scratch.vel;
                }

                Sprite.scratch.baseSpeed = Sprite.scratch.vel;
                Sprite.scratch.floorTile = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));

                // The actor's own sprite becomes 74 for a shot with speed 0 and 73 for any other
                // shot. A shot with positive vel starts 0x2300 above the actor.
                if (Sprite.scratch.vel > 0)
                {
                    if (Sprite.scratch.speed == 0)
                        setSprite(74, -1);
                    else
                        setSprite(73, -1);
                    Sprite.scratch.posZ = posZ + 0x2300;
                }

                Sprite.scratch.floorTile = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY));
                phase++;
            }

            if (phase == 3)
            {
                phase = 0;
                setState(0);
            }
            break;

        case 155:
            // speed takes baseSpeed, which is cut to 7/8 each tick, so 1024 becomes 896 and then
            // 784. The actor also moves along Y by a time-scaled 0xc00 until hasTimePassed(40)
            // sends it to state 20.
            Game.locked = true;
            Game.playEvent(0, 0);
            speed = baseSpeed;
            baseSpeed = baseSpeed * 7 / 8;
            flags &= ~0x10;
            posY -= Sprite.scaleByTime(-0xc00);

            if (hasTimePassed(40))
            {
                setState(20);
            }
            break;
        }

        // A kind-26 chain target follows the actor. One with spriteIndex 34 sits 0xA00 back along
        // Y and is removed when its phase, counted down by frame time, runs out. Any other sits
        // 0x2E00 above and is removed once Game.focusLocked is false.
        if (chainTarget != null && chainTarget.kind == 26)
        {
            if (chainTarget.spriteIndex != 34)
            {
                chainTarget.setPosition(posX, posY, posZ + 0x2E00);
                if (!Game.focusLocked)
                {
                    chainTarget.setState(-2);
                    chainTarget = null;
                }
            }
            else
            {
                chainTarget.setPosition(posX, posY - 0xA00, posZ);
                chainTarget.phase -= Util.frameDelta;
                if (chainTarget.phase <= 0)
                {
                    chainTarget.setState(-2);
                    chainTarget = null;
                }
            }
        }

        if (linkedSprite != null && linkedSprite.kind != 3)
        {
            posZ = linkedSprite.posZ;
        }

        // Except in states 110 and 113, the carried object tracks the actor each tick. It takes
        // the actor's flag 1, facing and position, one unit further along Y and 0x1E00 higher, and
        // then the shake offset.
        if (carried != null && state != 110 && state != 113)
        {
            carried.flags &= ~1;
            carried.flags |= flags & 1;
            carried.facing = facing;
            carried.posX = posX;
            carried.posY = posY + 1;
            carried.posZ = posZ + 0x1E00;
            shakeAndPush();
        }

        tickCooldown();
        clampToPlatform();
        pendingDir = -1;

        byte landTile;
        // floorTile follows the level tile underfoot only while not in the move states 50 to 52.
        if (!(state == 51 || state == 50 || state == 52)
            && (landTile = Game.tileAt(Util.toPixels(posX), Util.toPixels(posY))) >= 0
            && landTile <= 15)
        {
            floorTile = landTile;
        }
    }

    /**
     * State 144 uses a 5-pixel square centred on pixelX(0xA00), pixelY(0). Other states take the
     * box from applyFrame for the current sprite and layer.
     */
    final void updateHitbox()
    {
        if (state == 144)
        {
            if (hitBox == null)
                hitBox = new int[4];
            int size = Util.toFixed(5);
            hitBox[0] = pixelX(0xA00) - (size / 2);
            hitBox[1] = pixelY(0) - size / 2;
            hitBox[2] = hitBox[0] + size;
            hitBox[3] = hitBox[1] + size;
        }
        else
        {
            applyFrame(spriteIndex, spriteLayer);
        }
    }

    /**
     * Dying covers states 20, 21, 22 and 155.
     */
    public final boolean isDying()
    {
        if (state != 20 && state != 21
            && state != 22 && state != 155)
            return false;
        return true;
    }

    /**
     * The height includes the carried object's height when one is carried.
     */
    public final int height()
    {
        if (carried != null)
            return Util.toFixed(Game.kindValue(carried.kind, 1)
                + Game.kindValue(kind, 1));
        return Util.toFixed(Game.kindValue(kind, 1));
    }

    /**
     * Builds bounds by kind. Kind 1 uses boundsWide in states 134 and 135, and otherwise
     * boundsNormal, merged with a carried object's box except for kinds 15 and 98 or in state 110.
     * Kind 0x1d uses boundsSmall. Kind 0x2f takes the Actor box, lifts it by posZ and narrows it
     * by 0xA00 on each side. Other kinds only get the array allocated and left as it was.
     */
    final int[] computeBounds()
    {
        if (bounds == null)
            bounds = new int[4];

        if (kind == 1)
        {
            if (state == 134 || state == 135)
                setBounds(Sprite.boundsWide);
            else if (carried != null && carried.kind != 15
                && carried.kind != 98 && state != 110)
            {
                // Merge the carried object's box, shifted by the current move, into the player's box
                System.arraycopy(carried.bounds, 0,
                    Sprite.scratchBounds, 0,
                    Sprite.scratchBounds.length);
                // The carried box is copied into the shared scratch array, not changed in place,
                // and shifted by this actor's posX - homeX and posY - homeY.
                Sprite.scratchBounds[0] += posX - homeX;
                Sprite.scratchBounds[2] += posX - homeX;
                Sprite.scratchBounds[1] += posY - homeY;
                Sprite.scratchBounds[3] += posY - homeY;
                setBounds(Sprite.boundsNormal);
                if (bounds[0] > Sprite.scratchBounds[0])
                    bounds[0] = Sprite.scratchBounds[0];
                if (bounds[2] < Sprite.scratchBounds[2])
                    bounds[2] = Sprite.scratchBounds[2];
                if (bounds[1] > Sprite.scratchBounds[1])
                    bounds[1] = Sprite.scratchBounds[1];
                if (bounds[3] < Sprite.scratchBounds[3])
                    bounds[3] = Sprite.scratchBounds[3];
            }
            else
                setBounds(Sprite.boundsNormal);
        }
        else if (kind == 0x1d)
        {
            setBounds(Sprite.boundsSmall);
        }
        else if (kind == 0x2f)
        {
            super.computeBounds();
            bounds[1] -= posZ;
            bounds[3] -= posZ;
            bounds[0] += 0xA00;
            bounds[2] -= 0xA00;
        }

        return bounds;
    }

    /**
     * Computes bounds as if the actor stood at homeX and homeY, then restores the position but
     * leaves bounds holding the home box.
     */
    public final void computeHomeBounds()
    {
        int savedX = posX;
        int savedY = posY;
        posX = homeX;
        posY = homeY;
        computeBounds();
        posX = savedX;
        posY = savedY;
    }

    /**
     * Looks for something to act on with findTarget. An actor above height 0 clears maskA and
     * searches with maskB alone. Returns true when a kind 30, 5, 15, 98, 22 or 32 target was acted
     * on, and false otherwise, which lets state 0 attack instead.
     */
    public boolean tryInteract()
    {
        Sprite target;
        long maskA = 5372936224L;
        long maskB = 17179869184L;
        boolean acted = false;

        if (posZ != 0)
            maskA = 0L;

        if ((target = findTarget(maskA, maskB)) != null)
        {
            if (target.kind == 30)
            {
                // A kind-30 target in state 161 is refused while the sprite found through its
                // attrs[7] is kind 67 in state 102 or 103. Otherwise the actor passes through
                // states 136 and 138, with the target set as partner only while event 0 is sent to
                // it.
                if (target.state == 161)
                {
                    Sprite.scratch = Game.findSprite(target.attrs[7]);
                    if (Sprite.scratch.kind == 67 && (Sprite.scratch.state == 102 || Sprite.scratch.state == 103))
                        return false;
                }
                setState(136);
                partner = target;
                setState(138);
                partner.handleEvent(this, 0, 0, 0, 0);
                partner = null;
                acted = true;
            }
            else if ((target.kind == 5 && target.state != 19)
                || (target.kind == 15 && target.state == 0))
            {
                // A pickup puts the actor in state 110 and the target in state 16, placed one unit
                // along Y and 0x1E00 above, with flag 0x1000 cleared. An object in state 17, or
                // the sprite the actor stands on, cannot be taken.
                if (target.state != 17 && linkedSprite != target)
                {
                    setState(110);
                    carried = target;
                    carried.setState(16);
                    carried.placeAt(posX, posY + 1, posZ + 0x1E00, 5);
                    carried.flags &= ~0x1000;
                    acted = true;
                }
            }
            else if (target.kind == 98 && target.state == 0)
            {
                // Kind 98 is picked up at the actor's exact X and Y and gets phase 4999, and any
                // partner link is broken on both sides.
                setState(110);
                carried = target;
                carried.setState(16);
                carried.placeAt(posX, posY, posZ + 0x1E00, 5);
                carried.flags &= ~0x1000;
                carried.phase = 4999;

                if (carried.partner != null)
                {
                    carried.partner.partner = null;
                    carried.partner = null;
                }
                acted = true;
            }
            else if (target.kind == 22)
            {
                // A kind-22 target with an attrs[7] other than -1 builds a pending sprite with two
                // children and plays event 6 with its attrs[6]. It then returns this actor to
                // state 0 through event 26.
                if (target.attrs[7] != -1)
                {
                    Game.pendingSprite = Game.newSprite(2);
                    Game.spawnChild(Game.pendingSprite, 3, 1, target.attrs[7]);
                    Game.spawnChild(Game.pendingSprite, 3, 2, 2);
                    Game.playEvent(6, target.attrs[6]);
                    handleEvent(null, 26, 0, 0, 0);
                    acted = true;
                }
            }
            else if (target.kind == 32
                && bounds[1] < target.bounds[3]
                && Game.shop != null)
            {
                if (target.chainTarget == null || target.stateTime >= 3000)
                {
                    target.setState(222);
                    acted = true;
                }
            }
        }

        return acted;
    }

    /**
     * State 135 emits with delay 1000, and other states use delay.
     */
    public final int getDelay()
    {
        if (state == 135)
            return 1000;
        return delay;
    }

    /**
     * Weapon 0 cycles through comboStates while the 400 window is still open. Weapons 1 and 2
     * start their own states. Any other value returns false.
     */
    public final boolean attackByWeapon()
    {
        if (currentWeapon == 0)
        {
            // With comboStates of 200 and 201, a first press starts 200, a press within the 400
            // window starts 201, and a third wraps back to 200. A late press starts again at 200.
            if (comboWindow > 0)
            {
                comboIndex++;
                if (comboIndex >= comboStates.length)
                    comboIndex = 0;
            }
            else
            {
                comboIndex = 0;
            }
            setState(comboStates[comboIndex]);
            comboWindow = 400;
        }
        else if (currentWeapon == 1)
        {
            // Weapon 1 enters the firing state 144 with phase 0, which counts its three shots.
            // Weapon 2 first normalizes facing and enters 147, and both weapons reset chargeMeter.
            setState(144);
            chargeMeter = 0;
            phase = 0;
        }
        else if (currentWeapon == 2)
        {
            facing = Sprite.normalizeAngle(facing);
            setState(147);
            chargeMeter = 0;
        }
        else
        {
            return false;
        }

        return true;
    }

    /**
     * Sets up a throw. vel is 10 * 512 >> 1 = 2560, then 2560 * 7 / 8 = 2240. speed is a tenth of
     * the distance to quadX and quadY, so a distance of 12800 gives 1280. The actor then turns
     * toward that point and flag 0x10 is cleared.
     */
    public final void initThrow()
    {
        vel = 10 * Math.abs(-512) >> 1;
        vel *= 7;
        vel /= 8;
        speed = Sprite.distance(posX - quadX, posY - quadY) / 10;
        baseSpeed = speed;
        turnToward(quadX, quadY);
        flags &= ~0x10;
    }

    /**
     * Shows the bar, clamping value to max at the top but not at the bottom.
     */
    public final void setBar(int value, int max)
    {
        if (value > max)
            value = max;
        showBar = true;
        barMax = max;
        barValue = value;
    }

    public final void hideBar()
    {
        showBar = false;
    }

    /**
     * Draws a 15 by 3 outline 7 pixels left of screenX and 30 above screenY, 20 higher in state
     * 111. It fills the bar in red for 14 * value / divisor pixels, so 1500 of 3000 fills 7.
     */
    public final void paintBar(Graphics g, int divisor, int value)
    {
        int x = screenX - 7;
        int y = screenY - 30;

        if (state == 111)
            y -= 20;

        g.setColor(0);
        g.drawRect(x, y, 15, 3);
        g.setColor(0xFF0000);
        Util.fillRect(x + 1, y + 1, 14 * value / divisor, 2);
    }

    /**
     * In states 134 and 135, the partner's phase is added to screenY for this draw and removed
     * afterwards, so the offset never persists. The bar is painted on top when shown.
     */
    public final void drawSprite()
    {
        if (state == 134 || state == 135)
            screenY += partner.phase;

        super.drawSprite();

        if (state == 134 || state == 135)
            screenY -= partner.phase;

        if (showBar)
            paintBar(Util.graphics, barMax, barValue);
    }

    /**
     * Vertical scan used in state 51 or the attack stance. For dir 270 it walks up from the top
     * edge in 10-pixel steps, one level per step. Tiles 23 and 18 clear blocked and return true.
     * Any other dir walks down from the bottom edge. It returns false when it runs out of range
     * and true when it stopped on a tile, a hazard included.
     */
    public final boolean scanVerticalInStance(int dir)
    {
        int bx1 = Util.toPixels(bounds[0]);
        int by1 = Util.toPixels(bounds[1]);
        int bx2 = Util.toPixels(bounds[2]);
        int by2 = Util.toPixels(bounds[3]);
        int midX = bx1 + ((bx2 - bx1) >> 1);

        int scanX = midX;
        int scanY;
        int tilesScanned = 0;
        int targetTile = floorTile;
        int bestTile = targetTile;
        int yOffset = Util.toPixels(posZ) / 10;

        if (dir == 270)
        {
            scanY = by1;

            byte tile;
            while (true)
            {
                tile = Game.tileAt(scanX, scanY);
                int dist = bestTile - targetTile;

                if (Sprite.isHazard(tile))
                {
                    blocked = true;
                    break;
                }
                if (tile != 23 && tile != 18)
                {
                    if (tile >= 0 && tile <= 15)
                    {
                        if (targetTile == 18)
                        {
                            settleOnTile(dir, tile, 0, scanX, scanY);
                            break;
                        }

                        // A first sample below the current level drops onto it at once.
                        if (tilesScanned == 0 && tile < bestTile)
                        {
                            dropToTile(dir, tile, scanX, scanY);
                            break;
                        }

                        // dz is the actor's height above the candidate level. With floorTile 3,
                        // posZ 25 pixels and tile 4 one step up, dz is 25 - 10 = 15, so the actor
                        // settles on it with offset -10.
                        if (tile == bestTile && dist >= 0)
                        {
                            int dz = Util.toPixels(posZ) - dist * 10;

                            if (!isInAttackStance())
                            {
                                if (dz > 2)
                                {
                                    settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                                    break;
                                }

                                // Outside the stance a near miss can still climb. When grounded,
                                // rising, more than slowReach + moveTag levels up and within 25
                                // pixels, the actor settles 25 pixels short and enters state 105.
                                if (grounded && vel > 0 && dist > slowReach + moveTag
                                    && dz + 25 > 0)
                                {
                                    settleOnTile(dir, tile, -(dist * 10 - 25), scanX, scanY);
                                    setState(105);
                                    break;
                                }

                                blocked = true;
                                break;
                            }

                            // In the stance, a successful settle also requests a mode-2 move onto
                            // that tile.
                            if (dz > 2)
                            {
                                settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                                requestAction(tile, 2, tile);
                                break;
                            }

                            blocked = true;
                            break;
                        }
                    }
                }
                else
                {
                    blocked = false;
                    return true;
                }

                // The scan ends after posZ / 10 levels in the stance, or at level 15 outside it; a
                // posZ of 25 pixels allows 2 levels.
                if (isInAttackStance() ? dist >= yOffset : bestTile >= 15)
                    return false;

                scanY -= 10;
                tilesScanned++;
                bestTile++;
            }
            return true;
        }

        // Downward, tiles 23 and 18 settle tilesScanned * 10 pixels lower. A matching lower level
        // settles when dz exceeds 2, and reaching level 0 returns false.
        scanY = by2;

        byte tile;
        while (true)
        {
            tile = Game.tileAt(scanX, scanY);
            int dist = bestTile - targetTile;

            if (Sprite.isHazard(tile))
            {
                blocked = true;
                break;
            }
            if (tile == 23 || tile == 18)
            {
                blocked = false;
                settleOnTile(dir, tile, tilesScanned * 10, scanX, scanY);
                return true;
            }

            if (tile >= 0 && tile <= 15)
            {
                if (targetTile == 18)
                {
                    settleOnTile(dir, tile, 0, scanX, scanY);
                    break;
                }

                if (tile == bestTile && dist <= 0)
                {
                    int dz = Util.toPixels(posZ) - dist * 10;
                    if (dz > 2)
                    {
                        settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                        break;
                    }

                    blocked = true;
                    break;
                }
            }

            if (bestTile <= 0)
                return false;

            scanY += 10;
            bestTile--;
            tilesScanned++;
        }
        return true;
    }

    /**
     * Sideways scan for state 51 or the attack stance. Standing on 18, it settles at once on a
     * level tile at the leading edge. Otherwise it searches upward, checks isPathBlocked, and then
     * searches downward. True means it settled or found floor.
     */
    public final boolean scanSidewaysInStance(int dir)
    {
        int bx1 = Util.toPixels(bounds[0]);
        int by1 = Util.toPixels(bounds[1]);
        int bx2 = Util.toPixels(bounds[2]);
        int by2 = Util.toPixels(bounds[3]);
        int midY = by1 + ((by2 - by1) >> 1);
        int height = Util.toPixels(posZ) / 10;
        int scanX;

        if (dir == 180)
            scanX = bx1;
        else
            scanX = bx2;

        int startTile = floorTile;

        if (floorTile == 18)
        {
            byte tile = Game.tileAt(scanX, midY);
            if (tile >= 0 && tile <= 15)
            {
                settleOnTile(dir, tile, 0, scanX, midY);
                return true;
            }
        }

        // Look upward for a ledge at the matching level
        int scanY = midY;
        int level = startTile;
        int steps = 0;
        while (true)
        {
            byte tile = Game.tileAt(scanX, scanY);
            int dist = level - startTile;

            if (tile >= 0 && tile <= 15)
            {
                // With hasTargetLevel set, only the level dist + targetLevel is accepted.
                if (hasTargetLevel)
                {
                    if (dist + targetLevel == tile && Util.toPixels(posZ) - dist * 10 > 2)
                    {
                        settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                        return true;
                    }
                }
                else if (tile == level && dist > 0)
                {
                    int dz = Util.toPixels(posZ) - dist * 10;
                    if (isInAttackStance())
                    {
                        if (dz > 2)
                        {
                            settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                            requestAction(tile, 2, tile);
                            return true;
                        }
                        break;
                    }

                    if (dz > 2)
                    {
                        settleOnTile(dir, tile, -(dist * 10), scanX, scanY);
                        return true;
                    }
                }
            }

            // The upward search stops after posZ / 10 levels in the stance, or after 15 steps
            // outside it.
            if (isInAttackStance() ? dist >= height : steps >= 15)
                break;

            scanY -= 10;
            level++;
            steps++;
        }

        blocked = Sprite.isPathBlocked(startTile, scanX, midY);
        if (blocked)
            return false;

        // Look downward for the floor to land on
        int dropY = midY;
        int dropLevel = startTile;
        do
        {
            byte tile = Game.tileAt(scanX, dropY);
            int drop = dropLevel - startTile;

            // Moving onto 23 or 18 from a different tile settles there and stores the level
            // reached in targetLevel. drop is 0 or negative, so the settle offset is 0 or
            // positive.
            if (tile == 23 && startTile != 23 || tile == 18 && startTile != 18)
            {
                settleOnTile(dir, tile, -(drop * 10), scanX, dropY);
                targetLevel = startTile + drop;
                return true;
            }

            // Starting on 23 accepts any level tile; otherwise the tile must match the level
            // reached. When startTile is above 16, the loop condition fails after the first
            // sample, so only midY is tested.
            if (tile >= 0 && tile <= 15 && (tile == dropLevel || startTile == 23))
            {
                if (Util.toPixels(posZ) > drop * 10 + 2)
                    settleOnTile(dir, tile, -(drop * 10), scanX, dropY);
                blocked = false;
                return true;
            }

            if (dropLevel <= 0)
            {
                blocked = true;
                return false;
            }

            dropY += 10;
        } while (--dropLevel <= 15 && dropLevel >= 0);

        return false;
    }

    /**
     * Horizontal step scan. It looks 10 pixels past the leading edge for a higher ledge, then
     * walks forward along the floor, then searches down at the edge. Each success calls
     * requestAction with targetTile as the source, and false means nothing was requested. A wall
     * as the front tile returns false at once.
     */
    public final boolean scanSideways(int dir)
    {
        int bx1 = Util.toPixels(bounds[0]);
        int by1 = Util.toPixels(bounds[1]);
        int bx2 = Util.toPixels(bounds[2]);
        int by2 = Util.toPixels(bounds[3]);
        int midY = by1 + ((by2 - by1) >> 1);
        int height = Util.toPixels(posZ) / 10;
        int sampleX;
        int sampleY = midY;

        if (dir == 180)
            sampleX = bx1 - 10;
        else
            sampleX = bx2 + 10;

        int targetTile = getFrontTile();
        int bestTile = targetTile;
        if (Sprite.isWall(targetTile))
            return false;

        byte tile;
        while (true)
        {
            tile = Game.tileAt(sampleX, sampleY);
            int dist = bestTile - targetTile;

            byte frontTile;
            // A wall sample, or a leading-edge tile of 17, ends the upward search. frontTile keeps
            // the leading-edge tile for the step-up test.
            if (Sprite.isWall(tile) || (frontTile = Game.tileAt(dir == 180 ? bx1 : bx2, sampleY)) == 17)
                break;

            if (tile >= 0 && tile <= 15)
            {
                if (tile == bestTile)
                {
                    // A ledge at the scanned level is taken only if the leading-edge tile is
                    // lower, which requests a step up.
                    if (frontTile < bestTile)
                    {
                        requestAction(targetTile, 0, tile);
                        return true;
                    }
                    break;
                }
            }

            if (bestTile < 15)
            {
                // Reach is fastReach plus posZ / 10 levels when grounded, which tryStep sets to
                // posZ != 0 for kind 1, and slowReach plus the same otherwise. With the defaults
                // and posZ 0, a ledge 2 levels up can be found but one 3 levels up cannot.
                if (grounded)
                {
                    if (dist >= fastReach + height)
                        break;
                }
                else if (dist >= slowReach + height)
                    break;

                sampleY -= 10;
                bestTile++;
                continue;
            }

            break;
        }

        int blockX;
        if (dir == 180)
            blockX = bx1 - 1;
        else
            blockX = bx2 + 1;

        int blockY = midY;

        if (Sprite.isPathBlocked(targetTile, blockX, blockY))
            return false;

        // The forward walk crosses tile 16, or a level at or below targetTile, in 10-pixel steps
        // while stepDist is under stepLimit. stepDist rises by 2 per step, so the default 3 allows
        // two steps. A blocking tile at the same level requests a move after at least one step,
        // and returns false if met at the edge.
        int stepDist = 0;
        while ((tile = Game.tileAt(blockX, blockY)) != 23 && (tile != 18 || kind == 29))
        {
            if (tile == 16 || (tile >= 0 && tile <= targetTile))
            {
                if (tile == targetTile && Sprite.isBlockingTile(tile))
                {
                    if (stepDist != 0)
                    {
                        requestAction(targetTile, 0, tile);
                        return true;
                    }
                    return false;
                }

                if (stepDist < stepLimit)
                {
                    blockX += dir == 180 ? -10 : 10;
                    stepDist += 2;
                    continue;
                }
            }

            // Past the walkable run, the search restarts 1 pixel beyond the leading edge and walks
            // down one level per 10 pixels from targetTile. Tile 23 or a matching level requests a
            // move, and level 0 returns false.
            int edgeX;
            if (dir == 180)
                edgeX = bx1 - 1;
            else
                edgeX = bx2 + 1;

            int edgeY = midY;
            int edgeDist = targetTile;

            while (true)
            {
                byte edgeTile;
                if ((edgeTile = Game.tileAt(edgeX, edgeY)) == 23)
                {
                    requestAction(targetTile, 0, edgeTile);
                    return true;
                }
                if (edgeTile >= 0 && edgeTile <= 15 && edgeTile == edgeDist)
                {
                    requestAction(targetTile, 0, edgeTile);
                    return true;
                }
                if (edgeDist <= 0)
                    return false;
                edgeY += 10;
                edgeDist--;
            }
        }

        // The walk ended on tile 23, or on 18 for kinds other than 29, so that tile becomes the
        // move target.
        requestAction(targetTile, 0, tile);
        return true;
    }

    /**
     * Vertical step scan in 10-pixel steps, one level per step, from just beyond the top edge
     * (270) or the bottom edge (other dirs). Upward, tile 23, or 18 for kinds other than 29,
     * requests a move at once, and hazards return false. A lower level requests a move with itself
     * as source while the search goes on, and the matching level requests a move and returns.
     * Reach limits match scanSideways.
     */
    public final boolean scanVertical(int dir)
    {
        int bx1 = Util.toPixels(bounds[0]);
        int by1 = Util.toPixels(bounds[1]);
        int bx2 = Util.toPixels(bounds[2]);
        int by2 = Util.toPixels(bounds[3]);
        int midX = bx1 + ((bx2 - bx1) >> 1);

        int scanX = midX;
        int scanY;
        int targetTile = getFrontTile();
        int bestTile = targetTile;
        int tilesScanned = 0;
        int height = Util.toPixels(posZ) / 10;

        byte tile;

        if (dir == 270)
        {
            scanY = by1 - 1;

            while ((tile = Game.tileAt(scanX, scanY)) != 23)
            {
                if (tile == 18 && kind != 29)
                {
                    requestAction(targetTile, 0, tile);
                    return true;
                }

                if (Sprite.isHazard(tile))
                {
                    return false;
                }

                int dist = bestTile - targetTile;
                if (tile >= 0 && tile <= 15)
                {
                    if (tile < bestTile)
                        requestAction(tile, 0, tile);
                    if (tile == bestTile)
                    {
                        requestAction(targetTile, 0, tile);
                        return true;
                    }
                }

                if (bestTile < 15)
                {
                    if (grounded)
                    {
                        if (dist >= fastReach + height)
                            return false;
                    }
                    else if (dist >= slowReach + height)
                        return false;

                    scanY -= 10;
                    bestTile++;
                    tilesScanned++;
                }
                else
                {
                    return false;
                }
            }

            requestAction(targetTile, 0, tile);
            return true;
        }

        scanY = by2 + 1;

        while (true)
        {
            if ((tile = Game.tileAt(scanX, scanY)) == 23
                || (tile == 18 && kind != 29))
            {
                requestAction(targetTile, 0, tile);
                return true;
            }

            if (Sprite.isHazard(tile))
            {
                return false;
            }

            // Downward, a blocking tile at the expected level counts only after at least one step;
            // on the first sample it returns false without a request.
            if (tile >= 0 && tile <= 15
                && tile == bestTile
                && Sprite.isBlockingTile(tile))
            {
                if (tilesScanned != 0)
                    requestAction(targetTile, 0, tile);
                return tilesScanned != 0;
            }

            if (bestTile <= 0)
                return false;

            scanY += 10;
            bestTile--;
            tilesScanned++;
        }
    }

    /**
     * Vertical facings move at 1280, and every other facing, diagonals included, at 1408.
     */
    public final int getMoveSpeed()
    {
        if (facing == 270 || facing == 90)
            return 1280;
        return 1408;
    }

    /**
     * Sets speed and the starting vel for a move mode, with one table for kind 1 and one for kind
     * 0x1d. Modes 5 and 6 add or use pendingSpeed, and mode 2 gives vel 0. Other kinds and modes
     * keep speed, and baseSpeed always copies the result. Kind 1 in mode 5 with facing 0 and
     * pendingSpeed 256 gives 1664.
     */
    public final void applySpeedByMode(int mode)
    {
        if (kind == 1)
        {
            switch (mode)
            {
            case 8:
                speed = 1024;
                vel = 1152;
                break;
            case 0:
            case 1:
                speed = getMoveSpeed();
                vel = 2048;
                break;
            case 5:
                speed = getMoveSpeed() + pendingSpeed;
                vel = 2048;
                break;
            case 6:
                speed = pendingSpeed;
                vel = 2048;
                break;
            case 2:
                speed = getMoveSpeed();
                vel = 0;
                break;
            default:
                break;
            }
        }
        else if (kind == 0x1d)
        {
            switch (mode)
            {
            case 3:
            case 4:
            case 0:
            case 1:
                speed = 1536;
                vel = 2304;
                break;
            case 5:
                speed = 1536 + pendingSpeed;
                vel = 2304;
                break;
            case 6:
                speed = pendingSpeed;
                vel = 2304;
                break;
            case 2:
                speed = 1536;
                vel = 0;
                break;
            default:
                break;
            }
        }
        baseSpeed = speed;
    }

    /**
     * Starts a move through beginAction with offset 0, except during previewDirection with speed
     * at 0 or below. beginAction can still drop the request, so a scan returning true does not
     * prove that a move started.
     */
    public final void requestAction(int tile, int mode, int targetTile)
    {
        if (inTransition && speed <= 0)
            return;

        beginAction(tile, mode, 0, targetTile);
    }

    public final void beginAction(int tile, int mode, int offset, int targetTile)
    {
        // Nothing starts while a move is already running in state 50 or 51, and the partner is not
        // detached then either.
        if (state == 50 || state == 51)
            return;

        int delayed = 1;
        // Modes 1, 2 and 8, a queued direction, and kind 29 all start the move at once. Any other
        // move waits until idleTicks passes 80. idleTicks only builds up while the state is 1, and
        // each move taken starts it again from 0.
        if (mode == 2 || mode == 1 || mode == 8 || pendingDir != -1 || kind == 29)
            delayed = 0;

        // With frameDelta of 30 in state 1, a delayed move starts on the third call, when
        // idleTicks reaches 90.
        if (state == 1)
            idleTicks += Util.frameDelta;

        if (delayed == 0 || idleTicks > 80)
        {
            // With a queued direction, a step up to a higher level tile is refused until idleTicks
            // passes 80.
            if (pendingDir != -1 && targetTile >= 0 && targetTile <= 15 && tile < targetTile && idleTicks <= 80)
                return;

            if (kind == 1)
                grounded = posZ != 0;

            floorTile = tile;
            vel = 0;
            idleTicks = 0;
            // lastMoveType is what applySpeedByMode receives in onAction(10, 51).
            lastMoveType = mode;

            if (pendingDir == -1)
            {
                if (mode != 0 && mode != 1)
                {
                    setState(51);
                }
                else
                {
                    // Only mode 0 reaches this, saving the start position that state 106 restores
                    // when grabbing has ended false.
                    if (mode != 1)
                    {
                        savedX = posX;
                        savedY = posY;
                    }
                    setState(50);
                }
            }

            moveTag = offset;
        }

        // A kind-18 partner is detached on every call that gets past the move-state check, even
        // when the move itself waits.
        if (partner != null && partner.kind == 18)
            partner.detach();
    }

    /**
     * For kind 1 the stance is the climb states 125 to 128; for other kinds it is states 110 and
     * 111.
     */
    public final boolean isInAttackStance()
    {
        if (kind == 1)
        {
            if (state == 125 || state == 127 || state == 126 || state == 128)
                return true;
        }
        else
        {
            if (state == 110 || state == 111)
                return true;
        }
        return false;
    }

    /**
     * cooldown falls by frame time every tick and may go negative, which the damage checks in
     * event 0 compare against. While it is positive, flag 8 is set when cooldown % 150 exceeds
     * 100: 1480 gives 130 and sets it, and 1450 gives 100 and clears it. Grabbing and state 142
     * keep the flag unchanged.
     */
    public final void tickCooldown()
    {
        cooldown -= Util.frameDelta;

        if (grabbing || state == 142)
            return;

        if (cooldown > 0 && cooldown % 150 > 100)
        {
            flags |= 8;
        }
        else
        {
            flags &= ~8;
        }
    }

    /**
     * Drops Game.heldTarget in the actor's facing only while focus is locked, a target is held, no
     * cutscene is running and cooldown is 0 or below.
     */
    public final void tryDropItem()
    {
        if (Game.focusLocked && Game.heldTarget != null && !Game.cutscene)
        {
            if (cooldown > 0)
                return;

            Game.heldTarget.refresh();
            Game.heldTarget.facing = facing;
            Game.dropAction(Game.heldTarget, false, 0);
            cooldown = 0;
            return;
        }
    }

    /**
     * Drops this actor itself through Game.dropAction, gated on cooldown, and then resets the
     * view.
     */
    public final void endActionIfIdle()
    {
        if (cooldown > 0)
            return;

        Game.dropAction(this, false, 0);
        cooldown = 0;
        Util.resetView();
    }

    /**
     * Adds weaponType's bit to the shared mask and selects that weapon. Weapon 2 sets bit value 4
     * and sets Game.ammo to -2.
     */
    public static void pickUpWeapon(int weaponType)
    {
        weaponMask |= 1 << weaponType;
        Game.ammo = -weaponType;
        currentWeapon = weaponType;
    }

    /**
     * Selects the next owned weapon after currentWeapon, wrapping modulo 4 and skipping i when it
     * equals 3. With bits 0 and 2 owned, 0 moves to 2 and 2 moves to 0. A mask of 0 or below sets
     * -1, and a mask holding only the current weapon leaves it selected.
     */
    public static void cycleWeapon()
    {
        if (weaponMask <= 0)
        {
            currentWeapon = -1;
            return;
        }

        int i = currentWeapon + 1;
        if (i == 3)
            i++;

        while (i < 4 + currentWeapon)
        {
            int slot = i % 4;
            if ((1 << slot & weaponMask) != 0 && slot != currentWeapon)
            {
                currentWeapon = slot;
                break;
            }

            i++;
            if (i == 3)
                i++;
        }
    }

    public final void clampToPlatform()
    {
        // Works only against a Game.activeBlock whose attrs[7] is 4, using bounds from the last
        // computeBounds. The position moves, but bounds is not recomputed here.
        if (Game.activeBlock == null)
            return;

        if (Game.activeBlock.attrs[7] != 4)
            return;

        // attrs[11] bits 1, 4, 2 and 8 clamp the actor to the left, right, top and bottom edges of
        // a type-4 block. The top edge gets an inset of 20 pixels.
        if ((Game.activeBlock.attrs[11] & 1) != 0 && bounds[0] < Game.activeBlock.bounds[0])
            posX += Game.activeBlock.bounds[0] - bounds[0];

        if ((Game.activeBlock.attrs[11] & 4) != 0 && bounds[2] > Game.activeBlock.bounds[2])
            posX += Game.activeBlock.bounds[2] - bounds[2];

        if ((Game.activeBlock.attrs[11] & 2) != 0 && bounds[1] < Game.activeBlock.bounds[1] + Util.toFixed(20))
            posY += Game.activeBlock.bounds[1] + Util.toFixed(20) - bounds[1];

        if ((Game.activeBlock.attrs[11] & 8) != 0 && bounds[3] > Game.activeBlock.bounds[3])
            posY += Game.activeBlock.bounds[3] - bounds[3];
    }

    /**
     * Set around previewDirection's runLogic call so that requestAction can tell a preview pass
     * apart.
     */
    public static boolean inTransition = false;
    /**
     * Shake data shared by all instances, where 0 means no shake; shakeAndPush flips its sign on
     * each call.
     */
    public static int shakeState;
    public static int shakeX;
    public static int shakeY;
    public static int comboIndex;
    /**
     * Time left to chain the next combo hit. attackByWeapon sets it to 400, states 0 and 5 drain
     * it, and turns and weapon changes clear it.
     */
    public static int comboWindow;
    public static final int[] comboStates = { 200, 201 };
    public boolean showBar;
    public int barMax;
    public int barValue;
    /**
     * Mode of the last started move, set in beginAction.
     */
    public int lastMoveType;
    /**
     * For kind 1, tryStep and beginAction set this to posZ != 0, and it picks fastReach over
     * slowReach in the scans.
     */
    public boolean grounded = true;
    /**
     * Reach in levels for scanSideways and scanVertical, before posZ / 10 is added. stepLimit
     * bounds scanSideways' forward walk, at 2 per step.
     */
    public int fastReach = 4;
    public int slowReach = 2;
    public int stepLimit = 3;

    /**
     * Bit set of owned weapon slots 0 to 3, shared by all instances; currentWeapon of -1 means
     * none is selected.
     */
    public static int weaponMask;
    public static int currentWeapon = -1;
    /**
     * Used up by a kind-12 contact in handleEvent.
     */
    public static boolean knifeArmed;
    /**
     * Filled and drained in state 120, and reset by weapons 1 and 2.
     */
    public static int chargeMeter;
    /**
     * Climb target height set by event 0x64; it is static, so all instances share it.
     */
    public static int climbHeight;
    /**
     * Static held item created by onAction(18, 148) and removed on damage and by several actions.
     */
    public static Sprite heldItem;
    public static boolean carryingObject;
    public static boolean hadTarget;
    /**
     * A value of 1 selects the higher climb and state 127 in event 0x64.
     */
    public static int throwStage;
    /**
     * Hit-counter start time and count for onAction(18, 141); state 1 stamps hitTime on its first
     * entry to 141.
     */
    public static int hitTime;
    public static int hitCount;
    /**
     * States 200 and 201 turn toward this sprite when it is set.
     */
    public static Sprite lastVictim;

    /**
     * Cleared by onAction(10, 52).
     */
    public Sprite effectSprite;
    /**
     * Start position saved by a mode-0 move in beginAction and restored by state 106.
     */
    public int savedX;
    public int savedY;
}
