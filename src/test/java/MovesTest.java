/*
 * Follows the movement states through ticks: the jump up to the next floor level and back down,
 * the mantle from the platform, landings on floor, water and a pit, the skid after a walk and the
 * stars after repeated bumps.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MovesTest extends GameCase
{
    @Test
    public void walkingIntoTheNextLevelJumpsAndLandsOnIt()
    {
        put(185, 85, 0);
        assertTrue(until(50, 10, 4));
        assertTrue(until(51, 5, 4));
        // 1408 is 5.5 pixels a tick in 8-bit fixed point.
        assertEquals(1408, p.speed);
        assertTrue(p.vel > 0);
        assertTrue(until(52, 20, 4));
        assertEquals(1, p.floorTile);
        assertEquals(75, py(p));
        assertNotNull(Sprite.findByType(61));
        assertTrue(until(0, 10));
        tick(5);
        assertNull(Sprite.findByType(61));
        // Walking left from the upper floor jumps back down to floor tile 0.
        put(215, 75, 180);
        assertTrue(until(52, 30, 3));
        assertEquals(0, p.floorTile);
        // A jump taken starts the delay again: a skid into the ledge does not jump.
        assertTrue(until(0, 10));
        put(160, 85, 0);
        hold(5, 4);
        assertFalse(until(50, 8));
    }

    @Test
    public void aJumpFromThePlatformMantlesOntoTheHighBlock()
    {
        boardThePlatform();
        assertTrue(until(105, 20, 1));
        assertTrue(until(0, 10));
        assertEquals(0, p.posZ);
        assertEquals(3, Game.tileAt(px(p), py(p)));
    }

    @Test
    public void landingsOnFloorWaterAndPit()
    {
        put(55, 85, 0);
        p.setState(51);
        assertTrue(until(52, 20));
        assertEquals(0, p.floorTile);

        put(165, 195, 180);
        // Landing in water takes 5 health, returns the player to savedX and starts a cooldown.
        assertTrue(until(108, 20, 3));
        assertTrue(until(106, 2));
        assertNotNull(Sprite.findByType(80));
        assertTrue(until(0, 20));
        assertEquals(15, p.health);
        assertEquals(p.savedX, p.posX);
        assertTrue(p.cooldown > 0);
        tick(3);
        assertEquals(0, p.state);

        put(155, 215, 0);
        // A fall into the pit locks the game until a new player appears at x 55.
        assertTrue(until(155, 20, 4));
        tick(1);
        assertTrue(Game.locked);
        assertTrue(until(22, 80));
        tick(1);
        assertNotSame(p, Game.player);
        assertEquals(55, px(Game.player));
        assertFalse(Game.locked);
    }

    @Test
    public void releasingAfterAWalkSkids()
    {
        hold(6, 4);
        tick(1);
        assertEquals(104, p.state);
        assertNotNull(Sprite.findByType(61));
        assertTrue(until(0, 10));
    }

    @Test
    public void threeBumpsWithinFiveSecondsMakeTheStars()
    {
        // Key 4 stays held, and each hold(1, 4) adds a second hold on it, so setKey records a
        // fresh press for every bump.
        Util.setKey(4, true);
        for (int i = 0; i < 2; i++)
        {
            tick(2);
            hold(1, 4);
            assertEquals(141, p.state);
            assertTrue(until(1, 10));
        }
        tick(2);
        hold(1, 4);
        assertTrue(until(143, 10));
        tick(1);
        // The partner is the kind 61 sprite, and it is cleared once the player is back in state 0.
        assertEquals(61, p.partner.kind);
        Util.setKey(4, false);
        assertTrue(until(0, 30));
        assertNull(p.partner);
        assertNull(Sprite.findByType(61));
    }
}
