/*
 * Checks walking and tile entry: movement along the facing until a wall stops it, the rule for
 * entering a tile from the current one at a given facing, and the heading and speed a slope gives
 * a sideways walk.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CoreTest extends GameCase
{
    @Test
    public void walksAlongFacingUntilAWallStopsIt()
    {
        assertSame(p, Game.focus);
        put(85, 55, 0);
        hold(2, 4);
        assertEquals(1, p.state);
        assertEquals(0, p.facing);
        assertTrue(px(p) > 85);
        hold(10, 4);
        int stop = p.posX;
        assertTrue(p.bounds[2] < 100 << 8);
        hold(3, 4);
        assertEquals(stop, p.posX);
        // Key 13 is number key 7; holding it turns the player to 135, down and left in
        // Util.headingOf's terms, so y grows and x shrinks.
        hold(9, 13);
        assertEquals(135, p.facing);
        assertTrue(py(p) > 55 && p.posX < stop);
    }

    @Test
    public void canEnterTileRefusesOtherLevelsSolidAndWrongSlopes()
    {
        // The answer depends on both the current tileId and the facing: tile 20 is refused at 90
        // but not at 0.
        p.tileId = 0;
        p.facing = 0;
        assertFalse(p.canEnterTile((byte)0));
        assertTrue(p.canEnterTile((byte)1));
        assertTrue(p.canEnterTile((byte)17));
        assertTrue(p.canEnterTile((byte)18));
        assertTrue(p.canEnterTile((byte)24));
        assertFalse(p.canEnterTile((byte)19));
        assertTrue(p.canEnterTile((byte)20));
        p.facing = 90;
        assertFalse(p.canEnterTile((byte)20));
        assertTrue(p.canEnterTile((byte)21));
        p.facing = 45;
        assertTrue(p.canEnterTile((byte)19));
        p.tileId = 1;
        p.facing = 0;
        assertTrue(p.canEnterTile((byte)0));
        p.tileId = 18;
        assertFalse(p.canEnterTile((byte)18));
        assertTrue(p.canEnterTile((byte)0));
    }

    @Test
    public void aSidewaysWalkOnASlopeTakesItsSkewedHeading()
    {
        put(215, 145, 0);
        hold(1, 4);
        assertEquals(335, p.facing);
        // Speeds are fixed point, so 768 is 3 pixels a tick going up and 896 is 3.5 going left.
        assertEquals(768, p.speed);
        hold(1, 3);
        assertEquals(155, p.facing);
        assertEquals(896, p.speed);
    }
}
