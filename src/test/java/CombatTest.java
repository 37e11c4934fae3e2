/*
 * Tests weapon switching with number key 0, alternating punches against an enemy, the shots of the
 * other two weapons, and hurt, cooldown and death, all through whole game ticks on the level
 * GameCase loads. Each test places the player with put, drives keys through hold and until, then
 * reads states, health and the sprite list.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import org.junit.Test;

public class CombatTest extends GameCase
{
    @Test
    public void thePlayerStartsWithThreeWeaponsAndZeroCyclesThem()
    {
        // Mask 7 sets bits 0 to 2, three weapons, and weapon 2 is the one selected after loading.
        assertEquals(7, PlayerActor.weaponMask);
        assertEquals(2, PlayerActor.currentWeapon);
        // Key 6 is number key 0, and each press steps the weapon with a wrap: 2 goes to 0, then 1,
        // then back to 2.
        hold(1, 6);
        assertEquals(0, PlayerActor.currentWeapon);
        hold(1, 6);
        hold(1, 6);
        assertEquals(2, PlayerActor.currentWeapon);
    }

    @Test
    public void punchesAlternateAndBeatAnEnemy()
    {
        Sprite enemy = Sprite.findByType(13);
        put(123, 135, 0);
        hold(1, 6);
        // Each punch lands one tick later and takes one health, and the next punch alternates the
        // state from 200 to 201.
        hold(1, 5);
        assertEquals(200, p.state);
        tick(1);
        assertEquals(2, enemy.health);
        assertSame(enemy, PlayerActor.lastVictim);
        tick(3);
        assertTrue(until(0, 5));
        hold(1, 5);
        assertEquals(201, p.state);
        tick(1);
        assertEquals(1, enemy.health);
        tick(3);
        assertTrue(until(0, 5));
        hold(1, 5);
        tick(1);
        assertFalse(Game.sprites.contains(enemy));
    }

    @Test
    public void weaponOneFiresThreeShotsAtTheTarget()
    {
        put(300, 280, 180);
        hold(1, 6);
        hold(1, 6);
        hold(1, 5);
        assertEquals(144, p.state);
        Vector shots = new Vector();
        // The loop is capped at 20 ticks while state 144 lasts, and each kind 93 sprite is
        // recorded once, so the count is of distinct shots.
        for (int i = 0; i < 20 && p.state == 144; i++)
        {
            tick(1);
            for (int j = 0; j < Game.sprites.size(); j++)
                if (((Sprite)Game.sprites.elementAt(j)).kind == 93 && !shots.contains(Game.sprites.elementAt(j)))
                    shots.addElement(Game.sprites.elementAt(j));
        }
        assertEquals(0, p.state);
        assertEquals(3, shots.size());
        // The player faces 180, yet the first shot has facing 0.
        assertEquals(0, ((Sprite)shots.elementAt(0)).facing);
    }

    @Test
    public void weaponTwoEndsFacingSideways()
    {
        put(55, 85, 45);
        hold(1, 5);
        assertEquals(147, p.state);
        assertTrue(until(0, 10));
        assertEquals(0, p.facing);
    }

    @Test
    public void damageCooldownPassOnAndDeath()
    {
        Sprite attacker = Sprite.findByType(88);
        put(px(attacker), py(attacker), 0);
        tick(1);
        assertEquals(5, p.state);
        assertEquals(18, p.health);
        assertNotNull(Sprite.findByType(61));
        boolean blinked = false;
        // Twelve more ticks on the attacker leave health at 18 while flag 8 shows at least once.
        for (int i = 0; i < 12; i++)
        {
            put(px(attacker), py(attacker), 0);
            tick(1);
            blinked |= (p.flags & 8) != 0;
        }
        assertEquals(18, p.health);
        assertTrue(blinked);
        tick(10);

        Sprite raft = Sprite.findByType(15);
        raft.setState(0);
        raft.setPosition(p.posX + (10 << 8), p.posY, 0);
        hold(1, 5);
        assertSame(raft, p.carried);
        until(111, 10);
        put(px(attacker), py(attacker), 0);
        attacker.vel = 1536;
        tick(1);
        assertEquals(18, p.health);

        // Cooldown -1 lets this hit through; reaching 0 health drops the raft, which takes state
        // 17 like a thrown pot.
        p.health = 2;
        p.cooldown = -1;
        put(px(attacker), py(attacker), 0);
        attacker.posZ = 8 << 8;
        attacker.vel = 512;
        tick(1);
        assertEquals(0, p.health);
        assertEquals(20, p.state);
        assertNull(p.carried);
        assertEquals(17, raft.state);
        assertTrue(until(22, 20));
        tick(1);
        assertNotSame(p, Game.player);
    }
}
