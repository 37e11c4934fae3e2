/*
 * Tests the player's dealings with level objects: lifting, carrying and throwing a pot, pulling a
 * lever, the refusals of both, talking to an NPC and a shopkeeper, riding the platform and the
 * raft, and the rope and push contact events.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectsTest extends GameCase
{
    @Test
    public void liftCarryThrowAndLiftAgain()
    {
        Sprite pot = Sprite.findByType(5);
        put(83, 85, 0);
        hold(1, 5);
        assertEquals(110, p.state);
        assertSame(pot, p.carried);
        assertTrue(until(111, 10));
        assertEquals(23, pot.state);
        // 0x1E00 is 30 pixels in fixed point: the pot rides that far above the player.
        assertEquals(p.posZ + 0x1E00, pot.posZ);
        hold(3, 2);
        // The carried pot follows the player's turn to 90.
        assertEquals(90, pot.facing);
        tick(1);
        hold(1, 5);
        assertEquals(113, p.state);
        assertTrue(until(0, 10));
        assertNull(p.carried);
        assertEquals(17, pot.state);
        tick(15);
        // After 15 ticks the pot has landed: state 0, height 0, below where it was thrown.
        assertEquals(0, pot.state);
        assertEquals(0, pot.posZ);
        assertTrue(py(pot) > 95);
        put(px(pot), py(pot) - 10, 90);
        hold(1, 5);
        assertSame(pot, p.carried);
    }

    @Test
    public void aLeverPulledMovesItsDoor()
    {
        Sprite lever = Game.findSprite(10);
        put(143, 25, 0);
        hold(1, 5);
        assertEquals(138, p.state);
        assertEquals(161, lever.state);
        assertEquals(102, Game.findSprite(11).state);
    }

    @Test
    public void refusals()
    {
        Sprite lever = Game.findSprite(10);
        put(143, 25, 0);
        hold(1, 5);
        assertTrue(until(0, 10));
        hold(1, 5);
        // A second pull is refused: the lever keeps state 161 and the player never enters 138.
        assertEquals(161, lever.state);
        assertNotEquals(138, p.state);
        assertTrue(until(0, 10));

        boardThePlatform();
        Sprite pot = Sprite.findByType(5);
        pot.setPosition(p.posX + (10 << 8), p.posY, 0);
        hold(1, 5);
        assertNull(p.carried);
        // While on the platform the pot is not lifted, but the type 98 sprite at the same offset
        // is.
        Sprite small = Sprite.findByType(98);
        small.setPosition(p.posX + (10 << 8), p.posY, 0);
        hold(1, 5);
        assertSame(small, p.carried);
    }

    @Test
    public void anNpcTalksUntilFire()
    {
        put(43, 155, 0);
        hold(1, 5);
        assertEquals("Hello! Fire closes this.", Game.message);
        assertEquals(0, p.state);
        int now = Util.now;
        tick(5);
        // Util.now does not advance while the message is shown.
        assertEquals(now, Util.now);
        hold(1, 5);
        assertNull(Game.message);
    }

    @Test
    public void aShopkeeperOpensTheShop()
    {
        put(83, 155, 0);
        hold(1, 5);
        assertEquals(222, Sprite.findByType(32).state);
        assertEquals("Potions, 10 coins each", Game.message);
        int x = p.posX;
        hold(4, 4);
        // The open shop holds the player in place.
        assertEquals(x, p.posX);
        hold(1, 5);
        assertNull(Game.message);
    }

    @Test
    public void thePlatformCarriesThePlayerUntilItWalksOff()
    {
        Sprite platform = boardThePlatform();
        assertEquals(platform.height(), p.posZ);
        int dy = p.posY - platform.posY;
        tick(4);
        // The vertical offset from the platform stays constant, so the player moves with it.
        assertEquals(dy, p.posY - platform.posY);
        assertTrue(until(50, 10, 4));
        assertNull(p.linkedSprite);
        assertTrue(until(0, 30));
        assertEquals(0, p.posZ);
    }

    @Test
    public void landingInTheWaterOnTheRaftStandsOnIt()
    {
        put(165, 235, 180);
        hold(3, 3);
        assertTrue(until(0, 20));
        assertSame(Sprite.findByType(15), p.linkedSprite);
        tick(1);
        // -640 is 2.5 pixels below floor level, with no health lost.
        assertEquals(-640, p.posZ);
        assertEquals(20, p.health);
    }

    @Test
    public void contactEventsClimbRopeAndPush()
    {
        put(305, 125, 270);
        assertTrue(until(125, 5, 1));
        assertTrue(until(51, 30, 1));
        assertTrue(until(0, 20));
        assertEquals(2, p.floorTile);

        put(12, 225, 0);
        hold(1, 4);
        // Walking right from x 12 starts state 134, which carries the player past x 145 and leaves
        // flag 0x800 clear.
        assertEquals(134, p.state);
        assertTrue(until(0, 60));
        assertTrue(px(p) > 145);
        assertEquals(0, p.flags & 0x800);

        put(185, 125, 0);
        assertTrue(until(141, 10, 4));
    }
}
