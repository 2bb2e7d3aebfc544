/*
 * Runs one level as a fixed-step simulation. init builds the player poses and creature kinds from
 * the frame sets and sets speed and creature count from the level number. Each call to tick
 * advances one step and returns a value for the caller, and paint draws the current frame. While
 * the level runs, movePlayer picks the pose and height from the keys, then moveWorld spawns,
 * scrolls and collides creatures and items against that pose. Score and randomness come from
 * GameCanvas statics, so seeding GameCanvas.random fixes a level's sequence; init must run before
 * tick or paint.
 */
package Game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/* One level of Slide N Loop: the player runs at a fixed x, creatures come from the right.
Loop (up or fire) over ground creatures, slide (down held) under flying ones, touch bonus items.
phase: 0 ready, 1 running, 3 cleared, 4 caught.
*/
public final class GameLogic {

    /**
     * Only showPose and the ready countdown in tick change it.
     */
    public int phase;

    /**
     * Indexes into poses, which fill in the order the type-0 frames appear in the first frame set.
     */
    private static final int RUN = 0, LOOP = 1, SLIDE = 2, CHEER = 3;
    private static final int READY_TICKS = 30, END_TICKS = 15;
    /**
     * A loop lasts 18 ticks and peaks 44 pixels up; flyers sit 24 pixels and items 50 pixels above
     * the ground line.
     */
    private static final int LOOP_TICKS = 18, LOOP_HEIGHT = 44, FLY_HEIGHT = 24, ITEM_HEIGHT = 50;

    private AnimatedSprite[] poses;
    private AnimatedSprite caughtPose, player;
    private Vector creatures, items, creatureTypes;
    private int groundY, playerX, speed, needed, spawned, passed;
    /**
     * loopTick and itemTimer hold -1 while idle.
     */
    private int timer, spawnTimer, itemTimer, loopTick;

    private static final class Creature {
        AnimatedSprite sprite;
        boolean flying, passed;
    }

    public void init()
    {
        SpriteData[] table = FrameSet.sets[0].frames;
        creatureTypes = new Vector();
        poses = new AnimatedSprite[4];
        int poseCount = 0;
        // Type-0 frames fill up to four poses, only the first type-1 frame becomes the caught
        // pose, and every type-2 frame becomes a creature kind.
        for (int i = 0; i < table.length; i++)
        {
            if (table[i].type == 0 && poseCount < poses.length)
                poses[poseCount++] = createSprite(table[i]);
            else if (table[i].type == 1 && caughtPose == null)
                caughtPose = createSprite(table[i]);
            else if (table[i].type == 2)
                creatureTypes.addElement(table[i]);
        }

        creatures = new Vector();
        items = new Vector();
        groundY = GameCanvas.screenHeight - 40;
        playerX = GameCanvas.screenWidth / 4;
        // Level 1 gives speed 3 and 6 creatures; level 8 gives speed 5 and 20 creatures.
        speed = 3 + GameCanvas.levelNumber / 4;
        needed = 4 + 2 * GameCanvas.levelNumber;
        spawned = passed = 0;
        loopTick = -1;
        itemTimer = -1;
        // Zero makes the first running tick spawn a creature at once.
        spawnTimer = 0;
        showPose(0, READY_TICKS, poses[RUN]);
    }

    private void showPose(int phase_, int ticks, AnimatedSprite pose)
    {
        phase = phase_;
        timer = ticks;
        player = pose;
        player.setPosition(playerX, groundY);
    }

    private static AnimatedSprite createSprite(SpriteData data)
    {
        AnimatedSprite sprite = data.createSprite();
        sprite.setAnchor(data.anchorX, data.anchorY);
        // the middle half of the frame catches or is caught
        sprite.setBox(data.width / 4, 2, data.width / 2, data.height - 4);
        return sprite;
    }

    public int tick()
    {
        // Frames advance every third tick, in every phase.
        if (GameCanvas.tickCount % 3 == 0)
            animate();
        switch (phase)
        {
            case 0:
                if (--timer <= 0)
                    phase = 1;
                break;
            case 1:
                movePlayer();
                moveWorld();
                break;
            case 3:
                if (--timer <= 0)
                    return 20;
                break;
            case 4:
                if (--timer <= 0)
                {
                    // Set before 22 is returned, so the caller already sees it.
                    GameCanvas.continueOffered = true;
                    return 22;
                }
                break;
        }
        return 14;
    }

    private void animate()
    {
        player.nextFrame();
        for (int i = 0; i < creatures.size(); i++)
            ((Creature) creatures.elementAt(i)).sprite.nextFrame();
    }

    private void movePlayer()
    {
        int height = 0;
        // An active loop advances and ends after 18 ticks; a press on that same tick can start the
        // next loop at once.
        if (loopTick >= 0 && ++loopTick >= LOOP_TICKS)
            loopTick = -1;
        if (loopTick < 0 && (GameCanvas.keyPressed & 0x14) != 0)
            loopTick = 0;
        // A loop wins over a held down key, so sliding happens only outside a loop.
        if (loopTick >= 0)
        {
            player = poses[LOOP];
            // An integer parabola that multiplies before it divides so small values survive: tick
            // 1 gives 9, tick 9 gives 44, tick 17 gives 9.
            height = 4 * LOOP_HEIGHT * loopTick * (LOOP_TICKS - loopTick) / (LOOP_TICKS * LOOP_TICKS);
        }
        else if ((GameCanvas.keyState & 8) != 0)
            player = poses[SLIDE];
        else
            player = poses[RUN];
        player.setPosition(playerX, groundY - height);
    }

    private void moveWorld()
    {
        // Spawning stops once the needed number exists, and the level clears only when all of them
        // are passed.
        if (spawned < needed && --spawnTimer <= 0)
            spawnCreature();
        // From a value k set by spawnCreature, the item appears k ticks after that creature,
        // because the first decrement happens in the same call as the spawn.
        if (itemTimer >= 0 && --itemTimer < 0)
        {
            SpriteData data = FrameSet.sets[1 + GameCanvas.random.nextInt(8)].frames[0];
            AnimatedSprite item = createSprite(data);
            item.setPosition(GameCanvas.screenWidth + data.anchorX, groundY - ITEM_HEIGHT);
            items.addElement(item);
        }

        // Walking backwards keeps removeElementAt from skipping an element; any pose collects an
        // item.
        for (int i = items.size() - 1; i >= 0; i--)
        {
            AnimatedSprite item = (AnimatedSprite) items.elementAt(i);
            item.posX -= speed;
            if (player.overlaps(item))
            {
                GameCanvas.score += 50;
                items.removeElementAt(i);
            }
            else if (item.posX + item.frameWidth < 0)
                items.removeElementAt(i);
        }

        for (int i = creatures.size() - 1; i >= 0; i--)
        {
            Creature c = (Creature) creatures.elementAt(i);
            c.sprite.posX -= speed;
            // A passed creature no longer collides; it only scrolls until it is fully off the left
            // edge.
            if (c.passed)
            {
                if (c.sprite.posX + c.sprite.frameWidth < 0)
                    creatures.removeElementAt(i);
            }
            else if (player.overlaps(c.sprite) && (c.flying ? player != poses[SLIDE] : player != poses[LOOP]))
            {
                // A flyer is escaped only by the slide pose and a ground creature only by the loop
                // pose, even at height 0 on a loop's first tick; returning here leaves later
                // creatures unmoved this tick.
                showPose(4, END_TICKS, caughtPose);
                return;
            }
            else if (c.sprite.posX + c.sprite.boxRight < player.posX + player.boxX)
            {
                // Passed once its box's right edge is left of the player's box's left edge;
                // overlap is judged first.
                c.passed = true;
                GameCanvas.score += 10;
                // The last needed pass starts the cheer, and the phase change keeps moveWorld from
                // running again.
                if (++passed == needed)
                    showPose(3, END_TICKS, poses[CHEER]);
            }
        }
    }

    private void spawnCreature()
    {
        Creature c = new Creature();
        // Random draws come in a fixed order (height, kind, next gap, item chance), which seeded
        // runs depend on.
        c.flying = GameCanvas.random.nextInt(2) == 1;
        SpriteData data = (SpriteData) creatureTypes.elementAt(GameCanvas.random.nextInt(creatureTypes.size()));
        c.sprite = createSprite(data);
        c.sprite.setPosition(GameCanvas.screenWidth + data.anchorX, groundY - (c.flying ? FLY_HEIGHT : 0));
        creatures.addElement(c);
        spawned++;
        // The next creature comes 30 to 44 ticks later; with a gap of 40, the item timer is 20,
        // halfway between the two creatures.
        spawnTimer = 30 + GameCanvas.random.nextInt(15);
        if (GameCanvas.random.nextInt(3) == 0)
            itemTimer = spawnTimer / 2;
    }

    public void paint(Graphics g)
    {
        int w = GameCanvas.screenWidth;
        // Background first, then items, creatures, and the player last so it stays on top.
        g.setColor(0x78B8F0);
        g.fillRect(0, 0, w, groundY);
        g.setColor(0x7A5A2A);
        g.fillRect(0, groundY, w, GameCanvas.screenHeight - groundY);
        for (int i = 0; i < items.size(); i++)
            ((AnimatedSprite) items.elementAt(i)).paint(g);
        for (int i = 0; i < creatures.size(); i++)
            ((Creature) creatures.elementAt(i)).sprite.paint(g);
        player.paint(g);
        GameCanvas.drawNumber(g, GameCanvas.score, w - 4, 4, true);
        if (phase == 0)
        {
            // During the ready phase, string 30 and the level number are centred halfway down the
            // area above the ground line.
            String text = new StringBuffer().append(GameCanvas.loadString(30)).append(" ")
                .append(GameCanvas.levelNumber).toString();
            GameCanvas.textRenderer.drawString(g, text, (w - GameCanvas.textRenderer.measure(text)) / 2, groundY / 2);
        }
    }

    public void release()
    {
        // tick and paint need init again after this.
        poses = null;
        caughtPose = player = null;
        creatures = items = null;
    }
}
