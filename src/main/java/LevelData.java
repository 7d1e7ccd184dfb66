/*
 * Manages the level's placed objects and the single player vehicle that drives through them.
 * Objects are built from integer parameter arrays, kept in a doubly linked list sorted by sort
 * key, and each frame setCameraBounds activates those near the view and sends them event 2, after
 * which drawSprites renders every visible one by type. The vehicle is three particles, two wheels
 * and a rear body point, joined by springs and stepped three times per frame in fixed point with 8
 * fractional bits. It collides with map tiles through physicsTable, and with objects through
 * contact slots that objects fill in registerContact during their own update and that the vehicle
 * consumes and clears in its update. Objects with sort key 499 therefore run before the vehicle at
 * 500, so their contacts are ready when it steps.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Each instance is one placed object, while all vehicle state is static, so only one vehicle
 * exists at a time and placeAt rebuilds it from scratch.
 */
final class LevelData {
    /**
     * Two list heads; create only ever fills lists[0], while setCameraBounds, drawSprites and
     * clearAll walk both.
     */
    static LevelData[] lists = new LevelData[2];
    /**
     * World rectangle as left, top, right, bottom around the camera; updateSprites hides objects
     * outside it. It reaches two 64-pixel steps left of the view origin and three to the right,
     * one step above and three below, so objects activate before they scroll into view.
     */
    private static int[] viewBounds = new int[4];
    private static int[] cullBounds = new int[4];
    /**
     * Raw placement data shared with the caller: index 1 is the id used by findById and as a
     * section number, 2 and 3 the start position, 4 and 5 usually a sprite set and animation; the
     * meaning of higher indices depends on type.
     */
    int[] params;
    /**
     * Fill colours for the type-21 band, chosen by GameScreen.selectedWorld, which must stay within
     * 0..2.
     */
    private static int[] colors = new int[]{-12020775, -14998222, -9519371};
    private static TextRenderer trailA;
    private static TextRenderer trailB;
    private static TextRenderer indicator;
    /**
     * Weights for averaging the two wheels and the rear point into massCenterX/massCenterY:
     * 10 + 10 + 3 gives the divisor 23.
     */
    private static int wheelWeight = 10;
    private static int bodyWeight = 3;
    /**
     * Damping given to all three springs when placeAt builds the vehicle; their rest length is
     * the distance between their ends at construction.
     */
    private static int springDamping = 60;
    /**
     * Each frame a drive key adds driveForce / framesToFullDrive = 358400 to the left wheel's
     * spin, so reaching the 3584000 cap from zero takes ten frames.
     */
    private static int framesToFullDrive = 10;
    /**
     * Gravity added through addGravity to all three particles at the start of every substep.
     */
    private static int gravity = 102400;
    private static int driveForce = 3584000;
    /**
     * Written into axleSpring.torque while a tilt key is held; the substep loop turns it into
     * opposite perpendicular moves of the axle ends on the ground, or a rotation of all three
     * points in the air.
     */
    private static int rotationForce = 53760;
    static int wheelSize = 140;
    static int maxSpeed = 1216;
    /**
     * Multiplier for the nitro push: with the axle level (dirX = 256) each point's stored previous
     * position moves back by 768 units, three pixels.
     */
    private static int nitroSpeed = 3;
    static int bonusCount = 0;
    static boolean alarmOn = false;
    /**
     * Tilt indicator position from 0 to 10 resting at 5; it moves one step per frame towards the
     * end of the held key and picks the frame drawArrow shows.
     */
    private static int steerLevel = 5;
    /**
     * massCenterX/massCenterY hold the weighted vehicle centre in fixed point, recomputed every
     * substep and used as the pivot for airborne rotation.
     */
    static int massCenterX;
    static int massCenterY;
    /**
     * leftWheel alone receives drive: only its contacts are followed by a move along the surface
     * tangent scaled by its spin.
     */
    private static Particle leftWheel;
    private static Particle rightWheel;
    /**
     * Not integrated; each substep it is set to the vehicle centre and tested against tiles and
     * contacts, and any push it receives is applied to both wheels instead.
     */
    private static Particle centerPoint;
    static Particle rearPoint;
    /**
     * Fixed particle passed as the other end of every push, so only the moving particle is
     * displaced.
     */
    private static Particle fixedParticle;
    /**
     * Joins the two wheels; its torque field carries the tilt torque.
     */
    private static Spring axleSpring;
    private static Spring leftSpring;
    private static Spring rightSpring;
    /**
     * Vehicle heading in 36 steps of ten degrees from angleIndex; it picks sprite frames and
     * drives the spin bonus.
     */
    private static int headingIndex;
    static int nitroCount;
    static int shownNitroCount;
    /**
     * Milliseconds of nitro left; while positive the wheels' friction is zero.
     */
    private static int nitroTimer;
    /**
     * Set true at the start of each substep and cleared by any tile or object contact, so at the
     * end of the frame true means the wheel touched nothing in the last substep.
     */
    private static boolean leftWheelFree;
    private static boolean rightWheelFree;
    private static int substepCounter;
    private static boolean pendingReset;
    static boolean crashed;
    /**
     * Four ints per tile shape, indexed by tile id times four; see the static block.
     */
    private static int[] physicsTable;
    /**
     * Normal of the most recent contact with 256 as unit length, set by collideTile and
     * resolveContact and read immediately after to move the left wheel along the surface.
     */
    private static int normalX;
    private static int normalY;
    /**
     * Eighteen ascending thresholds that angleIndex compares the axle's x component against.
     */
    private static int[] sinTable;
    /**
     * Unit axle direction from the left wheel to the right, scaled to 256, refreshed by
     * computeDirection every substep.
     */
    private static int dirX;
    private static int dirY;
    private static int[] dirVector;
    /**
     * Objects under each wheel this frame: a primary slot and an alternate used when the primary
     * is already taken; registerContact fills them and the vehicle update clears all four at the
     * end of its frame.
     */
    private static LevelData leftContact;
    private static LevelData rightContact;
    private static LevelData leftContactAlt;
    private static LevelData rightContactAlt;
    /**
     * True when the matching slot's object is to be treated as a circle in resolveContact rather
     * than a rotated plank.
     */
    private static boolean leftContactRound;
    private static boolean rightContactRound;
    private static boolean leftAltRound;
    private static boolean rightAltRound;
    /**
     * Which slot produced a contact in the current substep; the vehicle update uses them to pick
     * the slot for the centre-point test and for onTrigger, and type 241 reads them to see if it
     * is touched.
     */
    private static boolean leftHit;
    private static boolean rightHit;
    private static boolean leftAltHit;
    private static boolean rightAltHit;
    static boolean inputLocked;
    /**
     * True when both wheels ended the frame free of contact, which switches tilt to whole-body
     * rotation and enables spin and air-time scoring.
     */
    private static boolean airborne;
    private static int lastHeading;
    /**
     * Net heading change in steps while airborne; each full 36 steps awards one rotation bonus.
     */
    private static int spinAccum;
    private static boolean longJump;
    public static boolean bonusPending;
    /**
     * Rows read by loadMarkers: row 0 for the indicator sprite, row 1 for the body sprite, row 4
     * for both trails.
     */
    private static int[][] trackTable;
    private static int markSpriteIndex;
    private static int markFrame;
    private static int bodySpriteIndex;
    private static int trailBIndex;
    private static int trailBFrame;
    private static int trailAIndex;
    private static int trailAFrame;
    /**
     * Scratch rectangle for type 240's reduced hit box, so the object's own bounds stay unchanged.
     */
    private static int[] savedBox;
    /**
     * sectionIndex is the id of the last checkpoint passed; previousSection remembers the one
     * before, starting negative so the first checkpoint shows no message.
     */
    public static int previousSection;
    public static int sectionIndex;
    /**
     * Frames counted since a type-205 launch began; the impulse fires halfway through sprite
     * animation 7 and the launch ends at its last frame.
     */
    private int animFrame;
    /**
     * Frames during which stopHonk will not clear alarmOn; set to 10 by a launch and counted down
     * by the vehicle update.
     */
    private static int honkTimer;
    LevelData next;
    private LevelData prev;
    /**
     * Index into lists while linked, -1 after unlink.
     */
    private int listIndex = -1;
    int type;
    int posX;
    int posY;
    /**
     * Draw and update order; create inserts in ascending order of this key.
     */
    private int sortKey;
    private int screenX;
    private int screenY;
    private int sortKeyShifted;
    /**
     * Bits read by updateSprites: 16 hides the object by adding 512, 256 removes it, 1024 removes
     * it unless 2048 was set since the previous pass, and 512 skips update and drawing.
     */
    private int stateFlags;
    private TextRenderer animation;
    /**
     * World rectangle as min x, min y, max x, max y, refreshed by computeBounds and read by
     * overlap and contact tests.
     */
    private int[] bounds = new int[4];
    /**
     * Per-type state machine step, reset by events 0 and 9 and advanced during event 2.
     */
    private int phase;
    private boolean reverse = false;
    private int triggerState = -1;
    int hitSection = -1;
    /**
     * Type 233 rotation target, in the same 256-step angle units as heading.
     */
    private int targetAngle = 0;
    private int heading = 0;
    private int speed = 0;
    /**
     * Lowest posY a type-233 mode-1 plank drops to before it starts its wait.
     */
    private int stopY = 0;
    /**
     * Type-233 milliseconds since the car touched it; 10000000 marks a plank that has finished
     * waiting and must fall.
     */
    private int elapsed = 0;
    private boolean reachedTarget = false;

    /**
     * Recomputes the activation rectangles from the current view offsets, then updates every
     * object in both lists. Must run after the view offsets for the frame are set, since the
     * activity test and each handler's screen work read them.
     */
    static void setCameraBounds() {
        viewBounds[0] = TextRenderer.viewOffsets[1][13] - 2 * 64;
        viewBounds[1] = TextRenderer.viewOffset(1) - 64;
        viewBounds[2] = TextRenderer.viewOffsets[1][13] + 3 * 64;
        viewBounds[3] = TextRenderer.viewOffset(1) + 64 + 2 * 64;
        cullBounds[0] = TextRenderer.viewOffsets[1][13];
        cullBounds[1] = TextRenderer.viewOffset(1) + 20;
        cullBounds[2] = TextRenderer.viewOffsets[1][13] + 2 * 64;
        cullBounds[3] = TextRenderer.viewOffset(1) + 2 * 64;
        // List 0 is handled before list 1, so objects created by create update in sort-key order
        // before anything in list 1.
        updateSprites(0);
        updateSprites(1);
    }

    /**
     * Walks the list once, removing, hiding or updating each object; the next link is read first
     * because unlink and handlers can detach the current object.
     */
    private static void updateSprites(int list) {
        LevelData object = lists[list];
        while (object != null) {
            LevelData nextObject = object.next;
            // A hidden object is only marked 512 and never updated, so it stays in the list
            // without cost until removed.
            if (object.hasFlag(16)) {
                object.setFlag(512);
            } else if (object.hasFlag(256)) {
                object.unlink();
            } else {
                // Flag 2048 must be re-set during each update of a 1024-flagged object; clearing
                // it here means a pass that finds it clear removes the object.
                if (object.hasFlag(1024)) {
                    if (!object.hasFlag(2048)) {
                        object.unlink();
                        object = nextObject;
                        continue;
                    }
                    object.clearFlag(2048);
                }
                // these types are always active, the others only inside the view area
                if (object.type != 13 && object.type != 21 && object.type != 232 && object.type != 209) {
                    int x = object.posX;
                    int y = object.posY;
                    int[] box = viewBounds;
                    // Inclusive bounds test: an object exactly on an edge counts as inside; a
                    // missing box counts as outside.
                    int inside = box != null ? (x < box[0] ? 0 : (x > box[2] ? 0 : (y < box[1] ? 0 : (y > box[3] ? 0 : 1)))) : 0;
                    if (inside == 0) {
                        object.setFlag(512);
                        object = nextObject;
                        continue;
                    }
                    object.clearFlag(512);
                }
                // Event 2 is the per-frame update every type's handler reacts to.
                object.handleEvent(2);
            }
            object = nextObject;
        }
    }

    /**
     * Draws every object not flagged 512, list 0 first, each at its world position minus the view
     * offset; list order gives back-to-front order by sort key.
     */
    static void drawSprites() {
        for (int i = 0; i < 2; ++i) {
            LevelData object = lists[i];
            while (object != null) {
                LevelData nextObject = object.next;
                if (object.hasFlag(512)) {
                    object = nextObject;
                } else {
                    switch (object.type) {
                        // When the view reaches above the map top (cameraY negative), the strip from
                        // screen row 20 down to the map's top edge is filled with the level colour
                        // before the gauge is drawn.
                        case 21: {
                            if (GameScreen.cameraY < 0) {
                                int color = colors[GameScreen.selectedWorld];
                                GameScreen.graphics.setColor(color);
                                GameScreen.fillRect(GameScreen.graphics, 0, 20, 128, -GameScreen.cameraY - 20);
                                GameScreen.resetClipRect(GameScreen.graphics, 0, -GameScreen.cameraY, 128, 128 - -GameScreen.cameraY);
                            }
                            TextRenderer.drawGauge(GameScreen.graphics, 0, 20, 1);
                            GameScreen.resetClipRect(GameScreen.graphics, 0, 20, 128, 128 - 20);
                            break;
                        }
                        // Draws a pad of width params[9] from sprite set 5: a row of 30-pixel base
                        // pieces, a left cap, repeated middle pieces and a right cap, all centred
                        // on screenX; phase 1 uses frames 4 to 7 instead of 0 to 3.
                        case 205: {
                            object.computeScreenPos();
                            int frameBase = object.phase == 0 ? 0 : 4;
                            int middleWidth = GameScreen.sprites[5].getFrameWidth(GameScreen.sprites[5].frameIndex(frameBase + 1, object.animFrame));
                            // For params[9] = 100 and a 20-pixel middle frame this gives (100 -
                            // 40) / 20 + 1 = 4 middle pieces and 4 * 20 / 30 + 1 = 3 base pieces,
                            // the middle row starting 30 pixels left of screenX.
                            int middleCount = (object.params[9] - middleWidth * 2) / middleWidth + 1;
                            int baseCount = middleCount * middleWidth / 30 + 1;
                            int middleX = object.screenX - (middleCount - 1) * middleWidth / 2;
                            int baseX = object.screenX - (baseCount - 1) * 30 / 2;
                            for (int i2 = 0; i2 < baseCount; ++i2) {
                                GameScreen.sprites[5].drawFrame(GameScreen.graphics, frameBase + 3, object.animFrame, baseX, object.screenY, 0, 0, 0);
                                baseX += 30;
                            }
                            GameScreen.sprites[5].drawFrame(GameScreen.graphics, frameBase, object.animFrame, middleX, object.screenY, 0, 0, 0);
                            for (int i3 = 0; i3 < middleCount; ++i3) {
                                GameScreen.sprites[5].drawFrame(GameScreen.graphics, frameBase + 1, object.animFrame, middleX, object.screenY, 0, 0, 0);
                                middleX += middleWidth;
                            }
                            // The right cap overwrites the last middle slot, so the pad's drawn
                            // width matches the middle row.
                            GameScreen.sprites[5].drawFrame(GameScreen.graphics, frameBase + 2, object.animFrame, middleX - middleWidth, object.screenY, 0, 0, 0);
                            break;
                        }
                        case 207: {
                            object.computeScreenPos();
                            if (object.animation == null) break;
                            // With params[9] = 6 the animation follows the bonus countdown: frame
                            // set 3 while 3 whole seconds remain, 5 at 2 seconds, otherwise 6; the
                            // choice is re-applied on every draw.
                            if (object.params[9] == 6) {
                                int animationIndex = -1;
                                if (GameScreen.countdownActive) {
                                    int secondsLeft = GameScreen.countdownTimer / 1000;
                                    if (secondsLeft == 3) {
                                        animationIndex = 3;
                                    } else if (secondsLeft == 2) {
                                        animationIndex = 5;
                                    }
                                }
                                if (animationIndex == -1) {
                                    animationIndex = 6;
                                }
                                object.playAnim(animationIndex, -1);
                            }
                            object.animation.x = object.screenX;
                            object.animation.y = object.screenY;
                            object.animation.apply();
                            break;
                        }
                        case 232: {
                            object.computeScreenPos();
                            object.drawCar(0, 0, false);
                            break;
                        }
                        // Draws a rotated plank according to its mode params[11]: modes 0 and 2
                        // centred on the object, mode 1 shifted along its heading, any other mode
                        // as a plain animation.
                        case 233: {
                            object.computeScreenPos();
                            Graphics graphics = GameScreen.graphics;
                            int x = object.screenX;
                            int y = object.screenY;
                            int pivotMode = object.params[8];
                            if (object.params[11] == 0) {
                                object.drawPlank(graphics, x, y);
                                break;
                            }
                            if (object.params[11] == 1) {
                                int shiftX = 0;
                                int shiftY = 0;
                                int cos = GameScreen.sinTable(GameScreen.quarterAngle - object.heading);
                                int sin = GameScreen.sinTable(object.heading);
                                int lengthX = object.params[9] * sin;
                                int lengthY = object.params[9] * cos;
                                // For pivot modes 1 and 2 the strip centre lies half the plank
                                // length from posX along the heading: with params[9] = 100 and a
                                // table value of 256 the shift is 100 * 256 >> 1 >> 8 = 50 pixels.
                                if (pivotMode == 1 || pivotMode == 2) {
                                    shiftX = lengthX >> 1 >> 8;
                                    shiftY = lengthY >> 1 >> 8;
                                }
                                object.drawPlank(graphics, x + shiftX, y - shiftY);
                                break;
                            }
                            if (object.params[11] == 2) {
                                object.drawPlank(graphics, x, y);
                                break;
                            }
                            if (object.animation == null) break;
                            object.computeScreenPos();
                            object.animation.x = x;
                            object.animation.y = y;
                            object.animation.apply();
                            break;
                        }
                        // Draws a horizontal strip of length params[7] from sprite set 14: cap
                        // frame params[5], repeated middle frame params[5] + 1 and end frame
                        // params[5] + 2.
                        case 241: {
                            object.computeScreenPos();
                            // All type-241 strips share GameScreen.frameCount as their frame
                            // source, so they animate in step; with 4 frames, frame 10 shows frame
                            // 2.
                            int frame = GameScreen.frameCount % GameScreen.sprites[14].frameCount(object.params[5]);
                            int startX = object.screenX;
                            int capWidth = GameScreen.sprites[14].getFrameWidth(GameScreen.sprites[14].frameIndex(object.params[5], frame));
                            int middleWidth = GameScreen.sprites[14].getFrameWidth(GameScreen.sprites[14].frameIndex(object.params[5] + 1, frame));
                            GameScreen.sprites[14].drawFrame(GameScreen.graphics, object.params[5], frame, startX, object.screenY, 0, 0, 0);
                            int pieceX = startX + capWidth;
                            // Middle pieces are placed until less than one cap width remains; only
                            // those overlapping the 128-pixel screen are drawn, but the position
                            // keeps advancing so the end cap lands correctly.
                            while (pieceX < object.screenX + object.params[7] - capWidth) {
                                if (pieceX > -middleWidth && pieceX < 128) {
                                    GameScreen.sprites[14].drawFrame(GameScreen.graphics, object.params[5] + 1, frame, pieceX, object.screenY, 0, 0, 0);
                                }
                                pieceX += middleWidth;
                            }
                            GameScreen.sprites[14].drawFrame(GameScreen.graphics, object.params[5] + 2, frame, pieceX, object.screenY, 0, 0, 0);
                            break;
                        }
                        default: {
                            if (object.animation == null) break;
                            object.computeScreenPos();
                            object.animation.x = object.screenX;
                            object.animation.y = object.screenY;
                            object.animation.apply();
                            break;
                        }
                    }
                    // Reading next again after drawing is sound here because no draw branch
                    // unlinks the object.
                    object = object.next;
                }
            }
        }
    }

    /**
     * Empties both lists by unlinking the head until none remains; the objects themselves keep
     * their params and flags.
     */
    static void clearAll() {
        for (int i = 0; i < 2; ++i) {
            while (lists[i] != null) {
                lists[i].unlink();
            }
        }
    }

    /**
     * Detaches this object from its list in constant time; a null prev means it is the head, so
     * the list head moves to next. Called on an object already unlinked, listIndex is -1 and the
     * head assignment would index out of range.
     */
    private void unlink() {
        if (this.prev != null) {
            this.prev.next = this.next;
        } else {
            lists[this.listIndex] = this.next;
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        this.listIndex = -1;
        this.next = null;
        this.prev = null;
    }

    /**
     * Sends event 0, the reset event, to every object in list 0; the argument is not used. The
     * next link is read first because a type -1 object unlinks itself during the call.
     */
    static void updateAll(int n) {
        LevelData object = lists[0];
        while (object != null) {
            LevelData nextObject = object.next;
            object.handleEvent(0);
            object = nextObject;
        }
    }

    /**
     * Copies the type and placement array, takes the start position from params[2] and params[3],
     * then picks the sort key and builds the animation the type needs. An unknown type becomes -1,
     * which its first event removes from the list.
     */
    public final void setup(int objectType, int[] values) {
        this.type = objectType;
        this.params = values;
        this.posX = this.params[2];
        this.posY = this.params[3];
        switch (this.type) {
            case 13: {
                this.sortKey = 999;
                break;
            }
            case 20: {
                this.sortKey = 10;
                break;
            }
            case 21: {
                this.sortKey = 30;
                break;
            }
            // Sort key 501 places these after the vehicle at 500, so they draw over it and test
            // overlap after it has moved.
            case 203:
            case 204: {
                this.sortKey = 501;
                this.animation = new TextRenderer(GameScreen.sprites[this.params[4]], 0, 0);
                this.animation.play(this.params[5], -1);
                break;
            }
            // Sort key 499 runs these before the vehicle so their contact slots are filled when it
            // steps; sprite indexes of 20 and above are remapped down by 7, for example 21 becomes
            // 14.
            case 205:
            case 240:
            case 241: {
                this.sortKey = 499;
                int spriteIndex = this.params[4];
                if (spriteIndex >= 20) {
                    spriteIndex -= 7;
                }
                this.animation = new TextRenderer(GameScreen.sprites[spriteIndex], 0, 0);
                this.animation.play(this.params[5], -1);
                break;
            }
            case 207: {
                this.sortKey = 501;
                this.animation = new TextRenderer(GameScreen.sprites[this.params[4]], 0, 0);
                this.animation.play(this.params[9], -1);
                break;
            }
            case 209: {
                break;
            }
            // params[6] picks a layer: 0 gives sort key 11, 1 gives 29, 2 gives 31, anything else
            // 501, placing the object around the fixed keys 10 and 30.
            case 230: {
                if (this.params[6] == 0) {
                    this.sortKey = 11;
                } else if (this.params[6] == 1) {
                    this.sortKey = 29;
                } else if (this.params[6] == 2) {
                    this.sortKey = 31;
                } else {
                    this.sortKey = 501;
                }
                // With no sprite set loaded at params[4] the object keeps a null animation, and
                // computeBounds for it would fail, so it stays without bounds.
                if (GameScreen.sprites[this.params[4]] == null) {
                    break;
                }
                int spriteIndex = this.params[4];
                if (spriteIndex == 12) {
                    spriteIndex = 12;
                } else if (spriteIndex == 18) {
                    spriteIndex = 11;
                }
                this.animation = new TextRenderer(GameScreen.sprites[spriteIndex], 0, 0);
                this.animation.play(this.params[5], -1);
                this.computeBounds();
                break;
            }
            // The vehicle builds its physics at the start position and recreates both trail
            // renderers from the sprite indexes loadMarkers chose, so loadMarkers must run before
            // a type-232 object is created.
            case 232: {
                this.sortKey = 500;
                this.placeAt(this.posX, this.posY);
                trailA = new TextRenderer(GameScreen.sprites[trailAIndex], 0, 0);
                trailA.state = trailAFrame;
                trailA.play(0, -1);
                trailB = new TextRenderer(GameScreen.sprites[trailBIndex], 0, 0);
                trailB.state = trailBFrame;
                trailB.play(0, -1);
                break;
            }
            // Plank setup: reverse comes from params[6], heading and target angle are parsed from
            // params[10] and params[14], and stopY lies params[13] below the start. For pivot mode
            // 0 posX moves to the plank's centre, for mode 1 to its far end; mode 2 keeps posX.
            case 233: {
                int spriteIndex = this.params[4];
                this.sortKey = 499;
                if (spriteIndex == 16) {
                    spriteIndex = 10;
                }
                this.animation = new TextRenderer(GameScreen.sprites[spriteIndex], 0, 0);
                this.animation.play(this.params[5], -1);
                this.reverse = this.params[6] == 1;
                this.heading = GameUtil.degreesToAngle(this.params[10]);
                this.targetAngle = GameUtil.degreesToAngle(this.params[14]);
                this.stopY = this.posY + this.params[13];
                if (this.params[8] == 0) {
                    this.posX += this.params[9] >> 1;
                    break;
                }
                if (this.params[8] != 1) break;
                this.posX += this.params[9];
                break;
            }
            case 501: {
                this.sortKey = 501;
                this.animation = new TextRenderer(GameScreen.sprites[this.params[4]], 0, 0);
                this.animation.play(this.params[5], 1);
                break;
            }
            default: {
                this.type = -1;
            }
        }
    }

    /**
     * Handles one event for this object: 0 and 9 reset its state, 2 advances it one frame, while 4
     * and 5 come from flag changes. The animation is advanced by the frame time on every call,
     * whatever the event.
     */
    private void handleEvent(int event) {
        if (this.animation != null) {
            this.animation.update(GameScreen.frameDelta);
        }
        switch (this.type) {
            case -1: {
                this.unlink();
                break;
            }
            case 13: {
                // Type 13 has sort key 999, so the camera is rendered after every other object in
                // list 0 has updated.
                GameScreen.renderCamera();
                break;
            }
            case 203: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.computeBounds();
                        this.setPhase(0, 0, -1);
                        break;
                    }
                    case 2: {
                        // Event 2 on a phase-0 object overlapping GameScreen.playerObject's bounds
                        // counts it once into killCount and hides it with flag 16, so it is not
                        // counted again.
                        if (this.phase == 0 && GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds)) {
                            this.hitSection = sectionIndex;
                            ++GameScreen.killCount;
                            GameScreen.killCountDirty = true;
                            this.setFlag(16);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 204: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.setPhase(0, 0, -1);
                        this.computeBounds();
                        break;
                    }
                    case 2: {
                        if (this.phase == 0 && GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds)) {
                            this.hitSection = sectionIndex;
                            // Capped at 4: a fifth pickup increments to 5 and is set back to 4.
                            if (++nitroCount > 4) {
                                nitroCount = 4;
                            }
                            this.setFlag(16);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 205: {
                switch (event) {
                    case 0:
                    case 9: {
                        // A pad with params[6] = 0 starts hidden.
                        if (this.params[6] == 0) {
                            this.setFlag(16);
                        }
                        this.phase = 0;
                        this.computeBounds();
                        break;
                    }
                    case 2: {
                        // The pad registers itself every frame as a plank contact; onTrigger moves
                        // it to phase 1 when the vehicle's wheels report it.
                        registerContact(this, false);
                        if (this.phase == 1) {
                            ++this.animFrame;
                            // halfway through the animation the car gets its kick
                            if (this.animFrame == GameScreen.sprites[5].frameCount(7) >> 1) {
                                int angle = (this.params[11] << 8) / 360;
                                int cos = GameScreen.sinTable(GameScreen.quarterAngle - angle);
                                int sin = GameScreen.sinTable((this.params[11] << 8) / 360);
                                int forceX = this.params[12] * sin * 3;
                                int forceY = this.params[12] * cos * 3;
                                int velocityX = forceX * 14 / 1000;
                                int velocityY = forceY * 14 / 1000;
                                rearPoint.setVelocity(velocityX, velocityY);
                                leftWheel.setVelocity(velocityX, velocityY);
                                rightWheel.setVelocity(velocityX, velocityY);
                                clearContact(this);
                            }
                            // The launch ends after the full animation or as soon as the vehicle
                            // has crashed.
                            if (this.animFrame == GameScreen.sprites[5].frameCount(7) || crashed) {
                                this.phase = 0;
                                this.animFrame = 0;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 207: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.computeBounds();
                        // A checkpoint already showing animation 2 stays passed through a reset.
                        if (this.animation.animIndex == 2) {
                            this.phase = 1;
                            break;
                        }
                        this.phase = 0;
                        break;
                    }
                    case 2: {
                        // The first overlap while racing marks the checkpoint passed, records its
                        // id as sectionIndex, ticks the timer and counts a lap; a message and
                        // sound follow only when it differs from the previously passed checkpoint.
                        if (this.phase == 0 && GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds) && !crashed) {
                            this.setPhase(1, 2, -1);
                            sectionIndex = this.params[1];
                            GameScreen.backupScoreState();
                            ++GameScreen.checkpointCount;
                            if (previousSection >= 0 && previousSection != sectionIndex) {
                                GameScreen.showPopup(GameScreen.getString(2066));
                                GameScreen.playMusic(7);
                            }
                            previousSection = sectionIndex;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 209: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.computeBounds();
                        this.phase = 0;
                        break;
                    }
                    case 2: {
                        // Phases 0, 1, 2 delay the finish by one frame after the first overlap;
                        // phase 2 then calls GameScreen.finishLevel and flags the object for
                        // removal on the next pass, or hides it when triggerState is not -1.
                        switch (this.phase) {
                            case 0: {
                                if (GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds) && !crashed) {
                                    this.phase = 1;
                                }
                                break;
                            }
                            case 1: {
                                this.phase = 2;
                                break;
                            }
                            case 2: {
                                GameScreen.finishLevel();
                                if (this.triggerState == -1) {
                                    this.setFlag(256);
                                    break;
                                }
                                this.setFlag(16);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 232: {
                this.computeBounds();
                // Only event 2 steps the vehicle; other events still refresh its bounds.
                if (event != 2) break;
                if (honkTimer > 0) {
                    --honkTimer;
                }
                int nitroStarted = 0;
                // While inputLocked, drive and tilt are cut and the tilt indicator eases back to 5.
                if (inputLocked) {
                    axleSpring.torque = 0;
                    leftWheel.spin = 0;
                    if (steerLevel < 5) {
                        ++steerLevel;
                    }
                    if (steerLevel > 5) {
                        --steerLevel;
                    }
                } else {
                    // Keys 3 or 10 tilt one way and keys 4 or 12 the other, moving steerLevel
                    // towards 0 or 10; with neither held the torque is zero and the indicator
                    // eases back to 5.
                    if (GameScreen.isKeyDown(3) || GameScreen.isKeyDown(10)) {
                        axleSpring.torque = -rotationForce;
                        if (steerLevel > 0) {
                            --steerLevel;
                        }
                    } else if (GameScreen.isKeyDown(4) || GameScreen.isKeyDown(12)) {
                        axleSpring.torque = rotationForce;
                        if (steerLevel < 10) {
                            ++steerLevel;
                        }
                    } else {
                        axleSpring.torque = 0;
                        if (steerLevel < 5) {
                            ++steerLevel;
                        }
                        if (steerLevel > 5) {
                            --steerLevel;
                        }
                    }
                    leftWheel.friction = 10;
                    rightWheel.friction = 10;
                    // Keys 1 or 8 add spin up to driveForce and remove the wheels' friction; keys 2 or
                    // 14 subtract it down to -driveForce; with neither held spin drops to zero at
                    // once.
                    if (GameScreen.isKeyDown(1) || GameScreen.isKeyDown(8)) {
                        leftWheel.friction = 0;
                        rightWheel.friction = 0;
                        if (leftWheel.spin < driveForce) {
                            leftWheel.spin += driveForce / framesToFullDrive;
                        }
                    } else if (GameScreen.isKeyDown(2) || GameScreen.isKeyDown(14)) {
                        if (leftWheel.spin > -driveForce) {
                            leftWheel.spin -= driveForce / framesToFullDrive;
                        }
                    } else {
                        leftWheel.spin = 0;
                    }
                    // Nitro needs a fresh tap and a charge; it sets a 2000 ms timer and marks this
                    // frame for the recoil push applied after the substeps.
                    if ((GameScreen.isKeyTapped(5) || GameScreen.isKeyTapped(11)) && nitroCount > 0) {
                        nitroTimer = 2000;
                        --nitroCount;
                        nitroStarted = 1;
                        GameScreen.playMusic(6);
                    }
                }
                if (nitroTimer > 0) {
                    leftWheel.friction = 0;
                    rightWheel.friction = 0;
                    nitroTimer -= GameScreen.frameDelta;
                    if (nitroTimer < 0) {
                        nitroTimer = 0;
                    }
                }
                // Contact and free-wheel flags are rebuilt within the substeps, so they describe
                // only this frame.
                leftHit = false;
                rightHit = false;
                leftAltHit = false;
                rightAltHit = false;
                leftWheelFree = false;
                rightWheelFree = false;
                substepCounter = 0;
                // three physics substeps per frame
                for (int i = 0; i < 3; ++i) {
                    ++substepCounter;
                    leftWheel.addGravity(0, gravity);
                    rightWheel.addGravity(0, gravity);
                    rearPoint.addGravity(0, gravity);
                    // In the air all three points rotate about the weighted centre: each moves by
                    // its offset turned a quarter turn, times the torque over 256. On the ground
                    // only the axle ends move, in opposite directions along the axle's
                    // perpendicular.
                    if (airborne) {
                        int torque = axleSpring.torque;
                        int centerX = massCenterX;
                        int centerY = massCenterY;
                        Particle first = axleSpring.first;
                        int firstTurnX = -(first.y - centerY);
                        first.addForce(firstTurnX * torque >> 8, (first.x - centerX) * torque >> 8);
                        Particle second = axleSpring.second;
                        int secondTurnX = -(second.y - centerY);
                        second.addForce(secondTurnX * torque >> 8, (second.x - centerX) * torque >> 8);
                        Particle rear = rearPoint;
                        int rearTurnX = -(rear.y - centerY);
                        rear.addForce(rearTurnX * torque >> 8, (rear.x - centerX) * torque >> 8);
                    } else {
                        int pushX = -(axleSpring.second.y - axleSpring.first.y);
                        int pushY = axleSpring.second.x - axleSpring.first.x;
                        pushX = pushX * axleSpring.torque >> 8;
                        pushY = pushY * axleSpring.torque >> 8;
                        axleSpring.first.addForce(-pushX, -pushY);
                        axleSpring.second.addForce(pushX, pushY);
                    }
                    leftWheel.step(3);
                    rightWheel.step(3);
                    rearPoint.step(3);
                    leftWheelFree = true;
                    // Each wheel is tested against tiles first, then its primary contact object,
                    // falling back to the alternate only when the primary gives no contact. Every
                    // left-wheel contact is followed by a move along the surface tangent scaled by
                    // spin, which is what drives the vehicle.
                    if (collideTile(leftWheel)) {
                        leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                        leftWheelFree = false;
                        stopHonk(false);
                    }
                    if (resolveContact(leftWheel, leftContact, leftContactRound)) {
                        leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                        leftHit = true;
                        leftWheelFree = false;
                    } else if (resolveContact(leftWheel, leftContactAlt, leftAltRound)) {
                        leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                        leftAltHit = true;
                        leftWheelFree = false;
                    }
                    rightWheelFree = true;
                    if (collideTile(rightWheel)) {
                        rightWheelFree = false;
                        stopHonk(false);
                    }
                    if (resolveContact(rightWheel, rightContact, rightContactRound)) {
                        rightHit = true;
                        rightWheelFree = false;
                    } else if (resolveContact(rightWheel, rightContactAlt, rightAltRound)) {
                        rightAltHit = true;
                        rightWheelFree = false;
                    }
                    int bodyHit = 0;
                    // Any contact of the rear body point with a tile or one of the four contact
                    // objects counts as a crash; the race is ended after the springs are relaxed
                    // for this substep.
                    if (collideTile(rearPoint) || resolveContact(rearPoint, leftContact, leftContactRound) || resolveContact(rearPoint, leftContactAlt, leftAltRound) || resolveContact(rearPoint, rightContact, rightContactRound) || resolveContact(rearPoint, rightContactAlt, rightAltRound)) {
                        bodyHit = 1;
                        stopHonk(false);
                    }
                    // With wheels at x 1000 and 2000 and the rear at 1500 the centre is (10*2000 +
                    // 10*1000 + 3*1500) / 23 = 1500.
                    int weightSum = wheelWeight + wheelWeight + bodyWeight;
                    massCenterX = (wheelWeight * rightWheel.x + wheelWeight * leftWheel.x + bodyWeight * rearPoint.x) / weightSum;
                    massCenterY = (wheelWeight * rightWheel.y + wheelWeight * leftWheel.y + bodyWeight * rearPoint.y) / weightSum;
                    // The centre point catches terrain passing between the wheels; when it hits
                    // and the left wheel is free, the left wheel still gets drive along that
                    // surface.
                    if (!crashed) {
                        centerPoint.setPosition(massCenterX, massCenterY);
                        if (collideTile(centerPoint) && leftWheelFree) {
                            leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                        }
                    }
                    // The centre is tested only against the slot that already made contact,
                    // checked in the order left, left alternate, right, right alternate.
                    if (leftHit) {
                        resolveContact(centerPoint, leftContact, leftContactRound);
                    } else if (leftAltHit) {
                        resolveContact(centerPoint, leftContactAlt, leftAltRound);
                    } else if (rightHit) {
                        if (resolveContact(centerPoint, rightContact, rightContactRound) && leftWheelFree) {
                            leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                        }
                    } else if (rightAltHit && resolveContact(centerPoint, rightContactAlt, rightAltRound) && leftWheelFree) {
                        leftWheel.addForce(-(normalY * leftWheel.spin >> 8), normalX * leftWheel.spin >> 8);
                    }
                    axleSpring.relax();
                    computeDirection();
                    if (bodyHit != 0) {
                        crash();
                    }
                    // After a crash the body springs stop relaxing, so the rear point is no
                    // longer held to the wheels.
                    if (crashed) continue;
                    leftSpring.relax();
                    rightSpring.relax();
                    // keep the body above the axle
                    int bodyHeight = (-dirY * (rearPoint.x - leftWheel.x) >> 8) + (dirX * (rearPoint.y - leftWheel.y) >> 8);
                    if (bodyHeight < -2560) continue;
                    int pushX = (bodyHeight - -2560) * -dirY >> 8;
                    int pushY = (bodyHeight - -2560) * dirX >> 8;
                    rearPoint.x -= pushX;
                    rearPoint.y -= pushY;
                    rearPoint.prevX = rearPoint.x;
                    rearPoint.prevY = rearPoint.y;
                }
                // Both wheels free in the final substep means airborne for scoring and for next
                // frame's rotation mode.
                airborne = leftWheelFree && rightWheelFree;
                headingIndex = angleIndex(dirX, dirY);
                // Position is the rounded wheel midpoint in pixels: wheels at 2560 and 3072 give
                // (2560 + 3072 + 127) >> 1 >> 8 = 11.
                this.posX = leftWheel.x + rightWheel.x + 127 >> 1 >> 8;
                this.posY = leftWheel.y + rightWheel.y + 127 >> 1 >> 8;
                if (nitroStarted > 0) {
                    int recoilX = nitroSpeed * dirX;
                    int recoilY = nitroSpeed * dirY;
                    leftWheel.prevX -= recoilX;
                    leftWheel.prevY -= recoilY;
                    rightWheel.prevX -= recoilX;
                    rightWheel.prevY -= recoilY;
                    rearPoint.prevX -= recoilX;
                    rearPoint.prevY -= recoilY;
                }
                // Only one trigger per wheel, primary contact first, so an object touched by both
                // wheels can trigger twice.
                if (leftHit) {
                    this.onTrigger(leftContact);
                } else if (leftAltHit) {
                    this.onTrigger(leftContactAlt);
                }
                if (rightHit) {
                    this.onTrigger(rightContact);
                } else if (rightAltHit) {
                    this.onTrigger(rightContactAlt);
                }
                if (airborne) {
                    // The heading change is wrapped into -17..17 steps: from 35 to 1 gives -34,
                    // corrected to 2. Every 36 accumulated steps either way awards a rotation
                    // bonus of 360 or -360 and keeps the remainder.
                    int headingChange = headingIndex - lastHeading;
                    if (headingChange >= 18) {
                        headingChange -= 36;
                    } else if (headingChange <= -18) {
                        headingChange += 36;
                    }
                    if ((spinAccum += headingChange) >= 36) {
                        spinAccum -= 36;
                        GameScreen.addBonus(360);
                    } else if (spinAccum <= -36) {
                        spinAccum += 36;
                        GameScreen.addBonus(-360);
                    }
                    // GameScreen.airTime counts airborne milliseconds; passing 1000 sets longJump.
                    if ((GameScreen.airTime += GameScreen.frameDelta) >= 1000 && !longJump) {
                        longJump = true;
                    }
                } else {
                    spinAccum = 0;
                    // On landing after more than 500 ms, a pending rotation bonus is scored
                    // from the heading, at least 10, and after more than 1000 ms the air time is
                    // scored and added to score; air time then restarts from zero.
                    if (GameScreen.airTime > 500) {
                        if (bonusPending) {
                            bonusPending = false;
                            int points = 1000 * headingIndex / GameScreen.quarterAngle;
                            if (points < 10) {
                                points = 10;
                            }
                            GameScreen.addScore(2065, 0, points);
                        }
                        if (GameScreen.airTime > 1000) {
                            GameScreen.addScore(2049, GameScreen.airTime, GameScreen.gameMode == 3 ? GameScreen.airTime / 1000 * 10 : 0);
                            GameScreen.bonusTime += GameScreen.airTime;
                        }
                    }
                    GameScreen.airTime = 0;
                    longJump = false;
                }
                lastHeading = headingIndex;
                int velocityX = leftWheel.getVelocityX();
                int velocityY = leftWheel.getVelocityY();
                // trails only animate when the car moves noticeably
                if (Math.abs(velocityX) >= 256 || Math.abs(velocityY) >= 256) {
                    int trailAnimation = Math.abs(velocityX) < 768 && Math.abs(velocityY) < 768 ? 0 : 1;
                    if (trailAnimation != trailA.animIndex) {
                        trailA.play(trailAnimation, -1);
                        trailB.play(trailAnimation, -1);
                    }
                    trailA.update(GameScreen.frameDelta);
                    trailB.update(GameScreen.frameDelta);
                }
                indicator.update(GameScreen.frameDelta);
                // After a crash the indicator steps to its next animation each time the current
                // one completes.
                if (crashed && indicator.done()) {
                    indicator.play(indicator.animIndex + 1, -1);
                }
                // Clearing the slots here makes objects re-register contacts every frame; an
                // object that stops registering stops affecting the vehicle next frame.
                leftContact = null;
                rightContact = null;
                leftContactAlt = null;
                rightContactAlt = null;
                break;
            }
            case 233: {
                switch (event) {
                    case 0:
                    case 9: {
                        // Reset puts a plank back to idle; modes 1 and 2 start with speed
                        // params[12], the others at rest.
                        this.reverse = false;
                        this.reachedTarget = false;
                        this.elapsed = 0;
                        this.speed = 0;
                        if (this.params[11] == 1 || this.params[11] == 2) {
                            this.speed = this.params[12];
                        }
                        this.phase = 0;
                        break;
                    }
                    case 2: {
                        this.computeBounds();
                        switch (this.phase) {
                            case 0: {
                                // Mode 0 turns by speed each frame, which stays 0 until onTrigger
                                // sets it to -1 or 1 from the side the vehicle is on.
                                if (this.params[11] == 0) {
                                    this.heading -= this.speed;
                                    registerContact(this, false);
                                    break;
                                }
                                // Falling branch for mode 2, or for a mode-1 plank whose wait
                                // finished: once touched it counts time, and after 1000 ms it
                                // falls, speed growing by one per frame up to 40 pixels.
                                if (this.params[11] == 2 || this.elapsed >= 10000000) {
                                    registerContact(this, false);
                                    if (this.reachedTarget) {
                                        this.elapsed += GameScreen.frameDelta;
                                    }
                                    if (this.elapsed < 1000) {
                                        break;
                                    }
                                    ++this.speed;
                                    this.speed = this.speed > 40 ? 40 : this.speed;
                                    this.posY += this.speed;
                                    this.updateLane();
                                    // The overlap test uses the axis-aligned box updateLane just
                                    // set, before computeBounds replaces it with the rotated one.
                                    boolean overlaps = GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds);
                                    this.computeBounds();
                                    if (overlaps) {
                                        crash();
                                    }
                                    // Once the fall carries the plank's bounds fully outside the
                                    // 128 by 128 area at cameraX/cameraY, it drops out of the contact
                                    // slots and stops in phase 2, hidden there when params[7] is
                                    // 1.
                                    if (this.bounds[2] < GameScreen.cameraX || this.bounds[0] > GameScreen.cameraX + 128 || this.bounds[3] < GameScreen.cameraY || this.bounds[1] > GameScreen.cameraY + 128) {
                                        clearContact(this);
                                        this.phase = 2;
                                    }
                                    break;
                                }
                                if (this.params[11] == 1) {
                                    registerContact(this, false);
                                    // While reverse is set, mode 1 either drops to stopY
                                    // (params[8] = 0) or rotates towards targetAngle, one way for
                                    // params[8] = 2 and the other for 1.
                                    if (this.reverse) {
                                        if (this.params[8] == 0) {
                                            ++this.speed;
                                            this.speed = this.speed > 40 ? 40 : this.speed;
                                            this.posY += this.speed;
                                            // At stopY the plank waits params[15] milliseconds, or
                                            // forever if that is negative, then marks elapsed
                                            // 10000000 so the falling branch takes over on later
                                            // frames.
                                            if (this.posY > this.stopY) {
                                                this.posY = this.stopY;
                                                if (this.params[15] < 0) break;
                                                this.elapsed += GameScreen.frameDelta;
                                                if (this.elapsed < this.params[15]) break;
                                                this.elapsed = 10000000;
                                                break;
                                            }
                                            this.updateLane();
                                            boolean overlaps = GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds);
                                            this.computeBounds();
                                            if (overlaps) {
                                                crash();
                                            }
                                            break;
                                        }
                                        if (this.params[8] == 2) {
                                            int difference = this.heading - this.targetAngle;
                                            // Shortest angular distance in 256 units: heading 10
                                            // and target 250 differ by 240, taken as 256 - 240 =
                                            // 16; within one speed step it snaps to the target.
                                            int distance = Math.abs(difference) > 128 ? 256 - Math.abs(difference) : Math.abs(difference);
                                            if (distance <= Math.abs(this.speed)) {
                                                this.heading = this.targetAngle;
                                                break;
                                            }
                                            this.heading -= this.speed;
                                            this.heading %= 256;
                                            break;
                                        }
                                        if (this.params[8] == 1) {
                                            int difference = this.heading - this.targetAngle;
                                            int distance = Math.abs(difference) > 128 ? 256 - Math.abs(difference) : Math.abs(difference);
                                            if (distance <= Math.abs(this.speed)) {
                                                this.heading = this.targetAngle;
                                                break;
                                            }
                                            this.heading += this.speed;
                                            this.heading %= 256;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                // Mode 3 registers as a round contact, so resolveContact treats it
                                // as a circle.
                                if (this.params[11] == 3) {
                                    registerContact(this, true);
                                }
                                break;
                            }
                            case 2: {
                                if (this.params[7] == 1) {
                                    this.setFlag(16);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 236: {
                break;
            }
            case 240: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.computeBounds();
                        // Periodic objects (params[6] = 0) start idle when params[13] is 0,
                        // otherwise already starting their active animation; objects with another
                        // params[6] stay active.
                        if (this.params[6] == 0) {
                            if (this.params[13] == 0) {
                                this.phase = 0;
                            } else {
                                this.playAnim(this.params[5] + 4, 1);
                                this.phase = 1;
                            }
                        } else {
                            this.phase = 1;
                        }
                        this.elapsed = 0;
                        break;
                    }
                    case 2: {
                        // The cycle alternates idle for params[11] ms and active for params[12]
                        // ms, playing a one-shot transition into each phase (params[5] + 4 and +
                        // 12) that then hands over to the looping animation (params[5] and + 8).
                        this.elapsed += GameScreen.frameDelta;
                        switch (this.phase) {
                            case 0: {
                                if (this.elapsed >= this.params[11]) {
                                    this.playAnim(this.params[5] + 4, 1);
                                    this.elapsed = 0;
                                    this.phase = 1;
                                }
                                if (this.animation.done()) {
                                    this.playAnim(this.params[5], -1);
                                    // The sound is skipped during the first second after
                                    // GameScreen.trackStartTime.
                                    if (System.currentTimeMillis() - GameScreen.trackStartTime > 1000L) {
                                        GameScreen.playMusic(12);
                                    }
                                }
                                break;
                            }
                            case 1: {
                                if (this.params[6] == 0) {
                                    if (this.elapsed >= this.params[12]) {
                                        this.elapsed = 0;
                                        this.phase = 0;
                                        this.playAnim(this.params[5] + 12, 1);
                                    }
                                    if (this.animation.done()) {
                                        this.playAnim(this.params[5] + 8, -1);
                                    }
                                }
                                // During a transition animation the hit box loses half of
                                // params[10] on the side away from posY, so only part of the box
                                // is dangerous.
                                if (this.params[6] == 0 && (this.currentFrame() == this.params[5] + 4 || this.currentFrame() == this.params[5] + 12)) {
                                    savedBox[0] = this.bounds[0];
                                    savedBox[1] = this.bounds[1];
                                    savedBox[2] = this.bounds[2];
                                    savedBox[3] = this.bounds[3];
                                    if (savedBox[1] >= this.posY) {
                                        savedBox[3] -= this.params[10] >> 1;
                                    } else {
                                        savedBox[1] += this.params[10] >> 1;
                                    }
                                    if (GameScreen.rectsOverlap(savedBox, GameScreen.playerObject.bounds)) {
                                        crash();
                                    }
                                    break;
                                }
                                // Outside transitions, any overlap of the full box with
                                // GameScreen.playerObject's bounds ends the race.
                                if (GameScreen.rectsOverlap(this.bounds, GameScreen.playerObject.bounds)) {
                                    crash();
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 241: {
                switch (event) {
                    case 0:
                    case 9: {
                        this.phase = 0;
                        this.computeBounds();
                        break;
                    }
                    case 2: {
                        registerContact(this, false);
                        // Phase 1 lasts while any wheel's hit slot holds this object; each such
                        // frame it moves the touching wheels sideways, right for params[6] = 0,
                        // left for 1, not at all otherwise.
                        switch (this.phase) {
                            case 0: {
                                if (leftHit && leftContact == this || leftAltHit && leftContactAlt == this || rightHit && rightContact == this || rightAltHit && rightContactAlt == this) {
                                    this.phase = 1;
                                }
                                break;
                            }
                            case 1: {
                                int leftTouch = leftHit && leftContact == this ? 1 : 0;
                                int rightTouch = rightHit && rightContact == this ? 1 : 0;
                                int leftAltTouch = leftAltHit && leftContactAlt == this ? 1 : 0;
                                int rightAltTouch = rightAltHit && rightContactAlt == this ? 1 : 0;
                                if (leftTouch == 0 && rightTouch == 0 && leftAltTouch == 0 && rightAltTouch == 0) {
                                    this.phase = 0;
                                    break;
                                }
                                int push = 0;
                                if (this.params[6] == 0) {
                                    push = 15000;
                                } else if (this.params[6] == 1) {
                                    push = -15000;
                                }
                                if (leftTouch != 0 || leftAltTouch != 0) {
                                    leftWheel.addForce(push << 8, 0);
                                }
                                if (rightTouch == 0 && rightAltTouch == 0) break;
                                rightWheel.addForce(push << 8, 0);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 501: {
                // A one-shot effect keeps flag 2048 set while its animation plays; once done it
                // stops refreshing the flag.
                if (this.animation.done()) break;
                this.setFlag(2048);
                break;
            }
        }
    }

    /**
     * World to screen using the view offsets the whole class shares; must be recomputed each draw
     * because the view moves.
     */
    private void computeScreenPos() {
        this.screenX = this.posX - TextRenderer.viewOffsets[1][13];
        this.screenY = this.posY - TextRenderer.viewOffset(1);
    }

    private void playAnim(int anim, int loops) {
        this.animation.play(anim, loops);
    }

    /**
     * Returns the animation index playing, not a frame within it.
     */
    private int currentFrame() {
        return this.animation.animIndex;
    }

    /**
     * Refreshes and returns this object's world rectangle for its type; the returned array is the
     * object's own bounds, so callers that need to change it copy it first, as type 240 does with
     * savedBox.
     */
    final int[] computeBounds() {
        if (this.type == 232) {
            int leftX = leftWheel.x >> 8;
            int leftY = leftWheel.y >> 8;
            int rightX = rightWheel.x >> 8;
            int rightY = rightWheel.y >> 8;
            // The vehicle box covers both wheels and a point half as far again beyond the rear
            // point from the centre: rear y 100 with posY 110 gives (300 - 110) >> 1 = 95.
            int tailX = 3 * (rearPoint.x >> 8) - this.posX >> 1;
            int tailY = 3 * (rearPoint.y >> 8) - this.posY >> 1;
            this.bounds[0] = leftX < (rightX < tailX ? rightX : tailX) ? leftX : (rightX < tailX ? rightX : tailX);
            this.bounds[1] = leftY < (rightY < tailY ? rightY : tailY) ? leftY : (rightY < tailY ? rightY : tailY);
            this.bounds[2] = leftX > (rightX > tailX ? rightX : tailX) ? leftX : (rightX > tailX ? rightX : tailX);
            this.bounds[3] = leftY > (rightY > tailY ? rightY : tailY) ? leftY : (rightY > tailY ? rightY : tailY);
        } else if (this.type == 240) {
            // A negative width or height extends the box left or up from the offset point instead.
            if (this.params[9] >= 0) {
                this.bounds[0] = this.posX + this.params[7];
                this.bounds[2] = this.bounds[0] + this.params[9];
            } else {
                this.bounds[2] = this.posX + this.params[7];
                this.bounds[0] = this.bounds[2] + this.params[9];
            }
            if (this.params[10] >= 0) {
                this.bounds[1] = this.posY + this.params[8];
                this.bounds[3] = this.bounds[1] + this.params[10];
            } else {
                this.bounds[3] = this.posY + this.params[8];
                this.bounds[1] = this.bounds[3] + this.params[10];
            }
        } else if (this.type == 209) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + this.params[5];
            this.bounds[3] = this.posY + this.params[4];
        } else if (this.type == 241) {
            this.bounds[0] = this.posX;
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + this.params[7];
            // The strip's box spans 30 pixels above and below posY.
            this.bounds[3] = this.posY + 30;
            this.bounds[1] = this.bounds[1] - 30;
        } else if (this.type == 205) {
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[9];
            this.bounds[3] = this.bounds[1] + this.params[10];
            this.bounds[1] = this.bounds[1] - 30;
            this.bounds[3] = this.bounds[3] + 30;
        } else if (this.type == 207) {
            this.bounds[0] = this.posX + this.params[7];
            this.bounds[1] = this.posY + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[6];
            this.bounds[3] = this.bounds[1] + this.params[5];
        } else if (this.type == 233) {
            // A round plank is a square of side params[9] padded by 5 on every side.
            if (this.params[11] == 3) {
                this.bounds[0] = this.posX - 5;
                this.bounds[1] = this.posY - 5;
                this.bounds[2] = this.posX + this.params[9] + 5;
                this.bounds[3] = this.posY + this.params[9] + 5;
            } else {
                // The plank is params[9] long and 60 thick, rotated by heading; it is centred on
                // posX/posY in pivot mode 0 and extends from that point in modes 1 and 2, and the
                // box is the min and max of its four corners.
                int pivot = 0;
                switch (this.params[8]) {
                    case 1: {
                        pivot = 1;
                        break;
                    }
                    case 2: {
                        pivot = -1;
                        break;
                    }
                }
                int x = this.posX;
                int y = this.posY;
                int angle = 256 - this.heading % 256;
                int cos = GameScreen.sinTable(GameScreen.quarterAngle - angle);
                int sin = GameScreen.sinTable(angle);
                int lengthX = this.params[9] * sin;
                int lengthY = this.params[9] * cos;
                int thicknessX = cos * -60;
                int thicknessY = sin * 60;
                // corners of the rotated 60-pixel-thick plank
                int x0;
                int y0;
                int x1;
                int y1;
                int x2;
                int y2;
                int x3;
                int y3;
                if (pivot == 0) {
                    x0 = x + (-lengthX - thicknessX >> 1 >> 8);
                    y0 = y + (-lengthY - thicknessY >> 1 >> 8);
                    x1 = x + (lengthX - thicknessX >> 1 >> 8);
                    y1 = y + (lengthY - thicknessY >> 1 >> 8);
                    x2 = x + (lengthX + thicknessX >> 1 >> 8);
                    y2 = y + (lengthY + thicknessY >> 1 >> 8);
                    x3 = x + (-lengthX + thicknessX >> 1 >> 8);
                    y3 = y + (-lengthY + thicknessY >> 1 >> 8);
                } else {
                    x0 = x + (-thicknessX >> 1 >> 8);
                    y0 = y + (-thicknessY >> 1 >> 8);
                    x1 = x + (lengthX - (thicknessX >> 1) >> 8);
                    y1 = y + (lengthY - (thicknessY >> 1) >> 8);
                    x2 = x + (lengthX + (thicknessX >> 1) >> 8);
                    y2 = y + (lengthY + (thicknessY >> 1) >> 8);
                    x3 = x + (thicknessX >> 1 >> 8);
                    y3 = y + (thicknessY >> 1 >> 8);
                }
                int minX = x0 < x1 ? x0 : x1;
                minX = minX < x2 ? minX : x2;
                minX = minX < x3 ? minX : x3;
                int maxX = x0 > x1 ? x0 : x1;
                maxX = maxX > x2 ? maxX : x2;
                maxX = maxX > x3 ? maxX : x3;
                int minY = y0 < y1 ? y0 : y1;
                minY = minY < y2 ? minY : y2;
                minY = minY < y3 ? minY : y3;
                int maxY = y0 > y1 ? y0 : y1;
                maxY = maxY > y2 ? maxY : y2;
                maxY = maxY > y3 ? maxY : y3;
                this.bounds[0] = minX;
                this.bounds[1] = minY;
                this.bounds[2] = maxX;
                this.bounds[3] = maxY;
            }
        } else {
            // Other types take the rectangle of their current animation frame at their position
            // from the sprite set; these types must have an animation.
            this.animation.owner.drawRotatedFrame(this.bounds, this.animation.animIndex, this.animation.frame, this.posX, this.posY, 0);
        }
        return this.bounds;
    }

    /**
     * Linear search of list 0 for the first object whose params[1] equals id; returns null when
     * none matches.
     */
    public static LevelData findById(int id) {
        LevelData object = lists[0];
        while (object != null) {
            LevelData nextObject = object.next;
            if (object.params[1] == id) {
                return object;
            }
            object = nextObject;
        }
        return null;
    }

    /**
     * Rebuilds the vehicle at pixel position x, y: wheels 11 pixels (2816) either side, rear
     * point 15 pixels (3840) above, springs from each wheel to the rear and across the axle. Also
     * resets the crash state, contacts, shownNitroCount, nitro to one charge and the indicator.
     */
    public final void placeAt(int x, int y) {
        this.posX = x;
        this.posY = y;
        leftWheel = new Particle((x << 8) - 2816, y << 8, false, wheelWeight, wheelSize, 0);
        rightWheel = new Particle((x << 8) + 2816, y << 8, false, wheelWeight, wheelSize, 0);
        centerPoint = new Particle(x << 8, y << 8, false, wheelWeight, wheelSize, 0);
        rearPoint = new Particle(x << 8, (y << 8) - 3840, false, bodyWeight, 0, 256);
        leftSpring = new Spring(leftWheel, rearPoint, springDamping);
        rightSpring = new Spring(rearPoint, rightWheel, springDamping);
        fixedParticle = new Particle(0, 0, true, 0, 0, 0);
        axleSpring = new Spring(leftWheel, rightWheel, springDamping);
        crashed = false;
        leftContact = null;
        rightContact = null;
        leftContactAlt = null;
        rightContactAlt = null;
        shownNitroCount = 1;
        nitroCount = 1;
        nitroTimer = 0;
        indicator = new TextRenderer(GameScreen.sprites[markSpriteIndex], 0, 0);
        indicator.state = markFrame;
        indicator.play(1, -1);
        // Heading must be derived here so drawing before the first update shows the correct frame.
        computeDirection();
        headingIndex = angleIndex(dirX, dirY);
    }

    /**
     * Draws trails and wheel sprites at the wheel positions, then the body and either the
     * indicator or the tilt arrow. With atFixedPos the vehicle is drawn level at x, y with wheels
     * 11 pixels either side, independent of the view.
     */
    public final void drawCar(int x, int y, boolean atFixedPos) {
        int viewX = TextRenderer.viewOffsets[1][13];
        int viewY = TextRenderer.viewOffset(1);
        int frame = headingIndex;
        Graphics graphics = GameScreen.graphics;
        int wheelX = (leftWheel.x >> 8) - viewX;
        int wheelY = (leftWheel.y >> 8) - viewY;
        if (atFixedPos) {
            wheelX = x - 11;
            wheelY = y;
            frame = 0;
        }
        trailA.x = wheelX;
        trailA.y = wheelY;
        trailA.apply();
        GameScreen.sprites[0].drawFrame(graphics, 0, frame, wheelX, wheelY, 0, 0, 0);
        wheelX = (rightWheel.x >> 8) - viewX;
        wheelY = (rightWheel.y >> 8) - viewY;
        if (atFixedPos) {
            wheelX = x + 11;
            wheelY = y;
        }
        trailB.x = wheelX;
        trailB.y = wheelY;
        trailB.apply();
        GameScreen.sprites[1].drawFrame(graphics, 0, frame, wheelX, wheelY, 0, 0, 0);
        int rearX = (rearPoint.x >> 8) - viewX;
        int rearY = (rearPoint.y >> 8) - viewY;
        // The body is drawn 15 pixels from the rear point along the axle normal.
        int bodyOffsetX = -15 * dirY;
        int bodyOffsetY = 15 * dirX;
        if (atFixedPos) {
            drawBody(graphics, x, y, 0, 256, 256, 0, frame);
            drawArrow(graphics, x, y, 0, 256, 256, 0, frame);
        } else if (!crashed) {
            drawBody(graphics, rearX + (bodyOffsetX >> 8), rearY + (bodyOffsetY >> 8), -dirY, dirX, dirX, dirY, frame);
            drawArrow(graphics, rearX + (bodyOffsetX >> 8), rearY + (bodyOffsetY >> 8), -dirY, dirX, dirX, dirY, frame);
        } else {
            drawBody(graphics, posX - viewX, posY - viewY, -dirY, dirX, dirX, dirY, frame);
            indicator.x = rearX;
            indicator.y = rearY;
            indicator.apply();
        }
    }

    /**
     * Ends the race at most once per placement: the first call picks indicator animation 4 when
     * headingIndex is 20 or more, else 2, and plays a sound; later calls only keep crashed set.
     * Nothing happens once the level is complete.
     */
    private static void crash() {
        if (GameScreen.levelWon) {
            return;
        }
        if (!crashed) {
            if (headingIndex >= 20) {
                indicator.play(4, 1);
            } else {
                indicator.play(2, 1);
            }
            GameScreen.playMusic(13);
            GameScreen.keyBlockTime = 100;
        }
        crashed = true;
    }

    /**
     * Tests one particle against the tile under it and pushes it out along the tile's normal.
     * Returns true on a push or on tile 66; leaving the map sideways or below ends the race but
     * returns false, and a particle above the map top is never tested.
     */
    private static boolean collideTile(Particle particle) {
        if (particle.x < 0 || particle.x >> 8 >= TextRenderer.viewOffsets[3][5]) {
            crash();
            return false;
        }
        if (particle.y >> 8 >= TextRenderer.viewOffsets[3][6]) {
            crash();
            return false;
        }
        if (particle.y < 0) {
            return false;
        }
        // Tiles are 10 pixels, 2560 units; the local offset within the tile is taken by the
        // remainder.
        int tileX = particle.x / 10 >> 8;
        int tileY = particle.y / 10 >> 8;
        int localX = particle.x % 2560;
        int localY = particle.y % 2560;
        int tile = TextRenderer.tileAt(3, tileX, tileY);
        if (tile == 66) {
            crash();
            return true;
        }
        int offsetX = 0;
        int offsetY = 0;
        if (tile != 255) {
            // these tiles refer to the shape of a neighbouring tile
            switch (tile) {
                case 154: {
                    offsetX = 2560;
                    tile = TextRenderer.tileAt(3, tileX + 1, tileY);
                    break;
                }
                case 155: {
                    offsetX = -2560;
                    tile = TextRenderer.tileAt(3, tileX - 1, tileY);
                    break;
                }
                case 156: {
                    offsetY = -2560;
                    tile = TextRenderer.tileAt(3, tileX, tileY - 1);
                    break;
                }
                case 157: {
                    offsetY = 2560;
                    tile = TextRenderer.tileAt(3, tileX, tileY + 1);
                    break;
                }
            }
            // The tile row gives a surface reference point and unit normal; penetration is the dot
            // product of the local offset from the reference with the normal. For a row (0, 512,
            // 0, -256) and local y 1000, (1000 - 512) * -256 >> 8 = -488, so the particle is
            // pushed 488 units, about two pixels.
            int surfaceX = physicsTable[tile << 2] + offsetX;
            int surfaceY = physicsTable[(tile << 2) + 1] + offsetY;
            normalX = physicsTable[(tile << 2) + 2];
            normalY = physicsTable[(tile << 2) + 3];
            // On the right half of tiles 25 and 99 the surface becomes a vertical wall at the
            // tile's right edge.
            if ((tile == 25 || tile == 99) && localX >= 1280) {
                surfaceX = 2560;
                surfaceY = 0;
                normalX = 256;
                normalY = 0;
            }
            int depth = (localX - surfaceX) * normalX >> 8;
            int depthY = (localY - surfaceY) * normalY >> 8;
            depth += depthY;
            if (tile == 25) {
                depth -= 256;
            }
            if (depth < 0) {
                // The centre point is never moved itself; its push goes to both wheels.
                if (particle == centerPoint) {
                    leftWheel.collide(fixedParticle, normalX, normalY, -depth);
                    rightWheel.collide(fixedParticle, normalX, normalY, -depth);
                } else {
                    particle.collide(fixedParticle, normalX, normalY, -depth);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sets dirX/dirY to the left-to-right wheel vector scaled to length 256, GameScreen.vectorLength
     * giving its length.
     */
    private static void computeDirection() {
        int dx = rightWheel.x - leftWheel.x;
        int dy = rightWheel.y - leftWheel.y;
        int length = GameScreen.vectorLength(dx, dy);
        dirVector[0] = (dx << 8) / length;
        dirVector[1] = (dy << 8) / length;
        dirX = dirVector[0];
        dirY = dirVector[1];
    }

    /**
     * Maps a direction to 0..35: i is the first threshold the x component is below, giving 18 - i
     * when y is zero or negative and 18 + i otherwise. A level right-pointing axle (x 256) passes
     * every threshold and returns 0; x 0 with positive y gives i = 9 and 27.
     */
    private static int angleIndex(int x, int y) {
        for (int i = 0; i < 18; ++i) {
            if (x >= sinTable[i]) continue;
            if (y <= 0) {
                return 18 - i;
            }
            return 18 + i;
        }
        return 0;
    }

    /**
     * Draws the body sprite at the given frame, offset from x, y by -3 times the up axis plus 2
     * times the axis along the axle, using the axes passed as rotation columns.
     */
    private static void drawBody(Graphics graphics, int x, int y, int upX, int upY, int alongX, int alongY, int frame) {
        MenuFont font = GameScreen.sprites[bodySpriteIndex];
        font.setFrame(GameScreen.selectedCar);
        int offsetX = -3 * upX + 2 * alongX;
        int drawY = (-3 * upY + 2 * alongY >> 8) + y;
        int drawX = (offsetX >> 8) + x;
        font.drawFrame(graphics, 0, frame, drawX, drawY, 0, 0, 0);
    }

    /**
     * Draws the indicator rotated by the given axes; while its animation index is 1 the shown
     * frame follows steerLevel, otherwise the indicator's own current frame.
     */
    private static void drawArrow(Graphics graphics, int x, int y, int upX, int upY, int alongX, int alongY, int frame) {
        int offsetX = -5 * upX + 2 * alongX;
        int offsetY = -5 * upY + 2 * alongY;
        MenuFont tileSet = indicator.owner;
        if (indicator.animIndex == 1) {
            drawRotatedParts(graphics, tileSet, tileSet.frameIndex(1, steerLevel), (offsetX >> 8) + x, (offsetY >> 8) + y, frame, alongX, alongY);
        } else {
            drawRotatedParts(graphics, tileSet, indicator.frameId(), (offsetX >> 8) + x, (offsetY >> 8) + y, frame, alongX, alongY);
        }
    }

    /**
     * Removes an object from every contact slot so the vehicle stops colliding with it
     * immediately.
     */
    private static void clearContact(LevelData object) {
        if (leftContact == object) {
            leftContact = null;
        }
        if (rightContact == object) {
            rightContact = null;
        }
        if (leftContactAlt == object) {
            leftContactAlt = null;
        }
        if (rightContactAlt == object) {
            rightContactAlt = null;
        }
    }

    /**
     * Records the object in each wheel's first free slot when that wheel's pixel position lies
     * inside the object's bounds, inclusive; with both slots taken a third object is ignored for
     * that wheel this frame.
     */
    private static void registerContact(LevelData object, boolean round) {
        int[] box = object.computeBounds();
        if (leftContact == null) {
            int wheelX = leftWheel.x >> 8;
            int wheelY = leftWheel.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                leftContact = object;
                leftContactRound = round;
            }
        } else if (leftContactAlt == null) {
            int wheelX = leftWheel.x >> 8;
            int wheelY = leftWheel.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                leftContactAlt = object;
                leftAltRound = round;
            }
        }
        if (rightContact == null) {
            int wheelX = rightWheel.x >> 8;
            int wheelY = rightWheel.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                rightContact = object;
                rightContactRound = round;
            }
        } else if (rightContactAlt == null) {
            int wheelX = rightWheel.x >> 8;
            int wheelY = rightWheel.y >> 8;
            if (wheelX >= box[0] && wheelX <= box[2] && wheelY >= box[1] && wheelY <= box[3]) {
                rightContactAlt = object;
                rightAltRound = round;
            }
        }
    }

    /**
     * Pushes the particle out of the object and reports contact, setting normalX/normalY for plank
     * contacts. Round objects are circles whose radius is half the box width; others are rotated
     * planks tested by their offset along and across the heading.
     */
    private static boolean resolveContact(Particle particle, LevelData object, boolean round) {
        if (object == null) {
            return false;
        }
        int[] box = object.computeBounds();
        // The centre point never collides with round objects, and other particles only within the
        // box's x range.
        if (centerPoint == particle && round) {
            return false;
        }
        if (centerPoint != particle && (particle.x >> 8 < box[0] || particle.x >> 8 > box[2])) {
            return false;
        }
        if (round) {
            // The circle's centre sits one radius in from the box's left and top edges; a particle
            // more than one radius below that centre is ignored, and one inside the radius is
            // pushed out along the centre-to-particle direction.
            int radius = box[2] - box[0] >> 1 << 8;
            int centerX = (box[0] << 8) + radius;
            int centerY = (box[1] << 8) + radius;
            int dx = particle.x - centerX;
            int dy = particle.y - centerY;
            if (dy > radius) {
                return false;
            }
            int distance = GameScreen.vectorLength(dx, dy);
            if (distance < radius && distance > 0) {
                particle.collide(fixedParticle, (dx << 8) / distance, (dy << 8) / distance, radius - distance);
                return true;
            }
        } else {
            int plankNormalX = GameScreen.sinTable(GameScreen.quarterAngle - object.heading);
            int plankNormalY = GameScreen.sinTable(object.heading);
            // The normal is flipped so its y component is always negative or zero.
            if (plankNormalY >= 0) {
                plankNormalY = -plankNormalY;
                plankNormalX = -plankNormalX;
            }
            int originX = object.posX << 8;
            int originY = object.posY << 8;
            int halfLength = (object.type == 233 ? object.params[9] : object.bounds[2] - object.bounds[0]) << 8 >> 1;
            int centerX = box[0] + box[2] << 8 >> 1;
            int centerY = box[1] + box[3] << 8 >> 1;
            // Distance along the plank from the box centre; beyond half the length (params[9] for
            // type 233, box width otherwise) there is no contact.
            int along = ((centerX - particle.x) * -plankNormalY >> 8) + ((centerY - particle.y) * plankNormalX >> 8);
            if (Math.abs(along) > halfLength) {
                return false;
            }
            // across is the distance across the plank from posX/posY; the surface thickness is 10
            // pixels (2560), 11 for type 205 and 5 for type 241.
            int across = ((particle.x - originX) * plankNormalX >> 8) + ((particle.y - originY) * plankNormalY >> 8);
            int thickness = 2560;
            if (object.type == 205) {
                thickness = 256 + 2560;
            }
            if (object.type == 241) {
                thickness = 1280;
            }
            // Non-plank objects are one-sided: anything within thickness of the surface is pushed
            // to the surface along the normal.
            if (object.type != 233) {
                if (across > thickness) {
                    return false;
                }
                int depth = thickness - across;
                if (particle == centerPoint) {
                    leftWheel.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                    rightWheel.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                } else {
                    particle.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                }
                normalX = plankNormalX;
                normalY = plankNormalY;
                return true;
            }
            // Planks are two-sided: a particle on the normal side is pushed outward, one on the
            // other side is pushed the opposite way, within thickness either way.
            if (across > 0 && across <= thickness) {
                int depth = thickness - across;
                if (particle == centerPoint) {
                    leftWheel.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                    rightWheel.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                } else {
                    particle.collide(fixedParticle, plankNormalX, plankNormalY, depth);
                }
                normalX = plankNormalX;
                normalY = plankNormalY;
                return true;
            }
            if (across <= 0 && across >= -thickness) {
                int depth = across + thickness;
                if (particle == centerPoint) {
                    leftWheel.collide(fixedParticle, -plankNormalX, -plankNormalY, depth);
                    rightWheel.collide(fixedParticle, -plankNormalX, -plankNormalY, depth);
                } else {
                    particle.collide(fixedParticle, -plankNormalX, -plankNormalY, depth);
                }
                normalX = -plankNormalX;
                normalY = -plankNormalY;
                return true;
            }
        }
        return false;
    }

    /**
     * Both getters pass through the left wheel's velocity, which GameScreen's camera uses to look
     * ahead.
     */
    static int getVelocityX() {
        return leftWheel.getVelocityX();
    }

    static int getVelocityY() {
        return leftWheel.getVelocityY();
    }

    /**
     * Draws frame part by part, rotating each part's centre by the axes alongX, alongY and
     * choosing a pre-rotated variant of its frame so that the whole composite turns with heading.
     */
    private static void drawRotatedParts(Graphics graphics, MenuFont tileSet, int frame, int x, int y, int heading, int alongX, int alongY) {
        int partCount = tileSet.partCount(frame);
        for (int i = 0; i < partCount; ++i) {
            int variant;
            int partFrame = tileSet.partFrame(frame, i);
            int flags = tileSet.partFlags(frame, i, 0);
            int halfWidth = tileSet.partW(frame, i) >> 1;
            int halfHeight = tileSet.partH(frame, i) >> 1;
            // Parts with bit 4 in their flags are drawn transposed, so their width and height
            // swap.
            if ((flags & 4) != 0) {
                int swap = halfWidth;
                halfWidth = halfHeight;
                halfHeight = swap;
            }
            int partX = tileSet.partX(frame, i) + halfWidth;
            int partY = tileSet.partY(frame, i) + halfHeight;
            // Each part frame stands for a set of 20 rotated variants: partFrame / 5 picks the
            // set, partFrame % 5 the starting variant, and the heading's 36 steps scale to 20.
            // Heading 18 gives 10; a plain part with partFrame 7 uses set 1, variant 2 + 10 = 12.
            int variantSet = partFrame / 5;
            int firstVariant = partFrame % 5;
            int headingStep = heading * 20 / 36;
            // pick the rotated variant of the part for the current heading
            if (flags == 0) {
                variant = firstVariant + headingStep;
            } else if (flags == 7) {
                variant = firstVariant + 4 + headingStep;
            } else if (flags == 3) {
                variant = firstVariant + 9 + headingStep;
            } else if (flags == 4) {
                variant = firstVariant + 14 + headingStep;
            } else if (flags == 1) {
                variant = firstVariant - headingStep;
            } else if (flags == 5) {
                variant = firstVariant + 4 - headingStep;
            } else if (flags == 2) {
                variant = firstVariant + 9 - headingStep;
            } else if (flags == 6) {
                variant = firstVariant + 14 - headingStep;
            } else {
                variant = 0;
            }
            // Adding 20 keeps the index non-negative for the subtracting cases before the
            // remainder.
            variant = (variant + 20) % 20;
            int rotatedX = partX * alongX - partY * alongY;
            int rotatedY = partY * alongX + partX * alongY;
            // Low flag bits 1 or 2 draw the variant mirrored.
            if ((flags & 3) != 0 && (flags & 3) != 3) {
                tileSet.drawPart(graphics, variantSet, variant, x + (rotatedX >> 8), y + (rotatedY >> 8), 1, 0, 0);
                continue;
            }
            tileSet.drawPart(graphics, variantSet, variant, x + (rotatedX >> 8), y + (rotatedY >> 8), 0, 0, 0);
        }
    }

    /**
     * Takes sprite indexes and start frames for the indicator, body and both trails from
     * trackTable; must run before the vehicle is created.
     */
    public static void loadMarkers() {
        markSpriteIndex = (short) (2 + trackTable[0][0]);
        markFrame = trackTable[0][1];
        bodySpriteIndex = (short) (8 + trackTable[1][0]);
        trailBIndex = (short) (9 + trackTable[4][0]);
        trailBFrame = trackTable[4][1];
        trailAIndex = (short) (9 + trackTable[4][0]);
        trailAFrame = trackTable[4][1];
    }

    /**
     * Reacts to the vehicle touching an object: a resting pad starts its launch, sounds and holds
     * the alarm ten frames; a mode-0 plank starts turning towards the side the vehicle is on; a
     * mode-2 plank starts its fall timer.
     */
    private void onTrigger(LevelData object) {
        if (object.type == 205 && !crashed && object.phase == 0) {
            object.phase = 1;
            object.animFrame = 0;
            alarmOn = true;
            honkTimer = 10;
            bonusCount = object.params[13];
            GameScreen.playMusic(14);
        }
        if (object.type == 233) {
            if (object.params[11] == 0) {
                int side = posX - object.posX;
                if (side < 0) {
                    object.speed = -1;
                } else if (side > 0) {
                    object.speed = 1;
                }
            } else if (object.params[11] == 2) {
                object.reachedTarget = true;
                if (object.elapsed == 1000) {
                    object.elapsed = 1000;
                }
            }
        }
    }

    private boolean hasFlag(int flag) {
        return (this.stateFlags & flag) != 0;
    }

    public final void clearFlags() {
        this.stateFlags = 0;
    }

    /**
     * Setting bit 16 also delivers event 5 to the handler, and clearing it delivers event 4, so
     * both also advance the animation once more.
     */
    public final void setFlag(int flag) {
        this.stateFlags |= flag;
        if (flag == 16) {
            this.handleEvent(5);
        }
    }

    private void clearFlag(int flag) {
        this.stateFlags &= ~flag;
        if (flag == 16) {
            this.handleEvent(4);
        }
    }

    /**
     * Sets the phase and loops animation anim; n3 is not used.
     */
    private void setPhase(int phase, int anim, int n3) {
        this.phase = phase;
        this.playAnim(anim, -1);
    }

    /**
     * Clears the alarm on ground contact, but not while honkTimer is still counting.
     */
    private static void stopHonk(boolean flag) {
        if (honkTimer > 0) {
            return;
        }
        alarmOn = false;
    }

    /**
     * Sets an axis-aligned box for a falling plank: horizontal headings 0 or 128 give width
     * params[9] and 10 pixels below posY, vertical headings 64 or 192 a 10-pixel-wide column;
     * other headings leave the box unchanged.
     */
    private void updateLane() {
        if (this.heading == 0 || this.heading == 128) {
            this.bounds[0] = this.posX - (this.params[9] >> 1);
            this.bounds[1] = this.posY;
            this.bounds[2] = this.posX + (this.params[9] >> 1);
            this.bounds[3] = this.posY + 10;
        } else if (this.heading == 64 || this.heading == 192) {
            this.bounds[0] = this.posX - 5;
            this.bounds[1] = this.posY - (this.params[9] >> 1);
            this.bounds[2] = this.posX + 5;
            this.bounds[3] = this.posY + (this.params[9] >> 1);
        }
    }

    /**
     * Draws a rotated strip through x, y: GameUtil.drawRotatedSprite is called at the centre, then
     * at mirrored pairs of points stepped by the frame width minus 2 along the heading, until the
     * next step would pass the end point.
     */
    private void drawPlank(Graphics graphics, int x, int y) {
        MenuFont font = this.animation.owner;
        int endFrame = font.frameIndex(this.params[5], 0);
        int midFrame = font.frameIndex(this.params[5], 1);
        int step = font.getFrameWidth(endFrame);
        int reach = this.params[9] - step >> 1;
        int cos = GameScreen.sinTable(GameScreen.quarterAngle - heading);
        int sin = GameScreen.sinTable(heading);
        // end point of the plank on one side of the centre
        int endX = x - (sin * reach + 128 >> 8);
        int endY = y + (cos * reach + 128 >> 8);
        step -= 2;
        GameUtil.rotateTile(font, midFrame, cos, sin, 8);
        GameUtil.drawRotatedSprite(graphics, x, y);
        // The end test uses the axis along which the heading changes most, so it works for steep
        // and shallow angles alike.
        boolean alongX = Math.abs(sin) >= Math.abs(cos);
        int segment = 1;
        do {
            int segmentX = x - (sin * step * segment + 128 >> 8);
            int segmentY = y + (cos * step * segment + 128 >> 8);
            boolean reachedEnd = false;
            if (alongX) {
                if (sin > 0 && segmentX <= endX || sin < 0 && segmentX >= endX) {
                    int previous = y + (cos * step * (segment - 1) + 128 >> 8);
                    // When the step overshoots, the end point takes the previous step's cross-axis
                    // coordinate if that is nearer, keeping the last frame in line.
                    if (cos >= 0 && previous > endY || cos <= 0 && previous < endY) {
                        endY = previous;
                    }
                    reachedEnd = true;
                }
            } else if (cos > 0 && segmentY >= endY || cos < 0 && segmentY <= endY) {
                int previous = x - (sin * step * (segment - 1) + 128 >> 8);
                if (sin >= 0 && previous < endX || sin <= 0 && previous > endX) {
                    endX = previous;
                }
                reachedEnd = true;
            }
            if (reachedEnd) {
                GameUtil.drawRotatedSprite(graphics, endX, endY);
                GameUtil.drawRotatedSprite(graphics, (x << 1) - endX, (y << 1) - endY);
                return;
            }
            GameUtil.drawRotatedSprite(graphics, segmentX, segmentY);
            GameUtil.drawRotatedSprite(graphics, (x << 1) - segmentX, (y << 1) - segmentY);
            ++segment;
        } while (true);
    }

    /**
     * Builds an object and links it into lists[0] after every object whose sort key is less than
     * or equal, so equal keys keep creation order. For keys 499, 499, 500 and a new 499, it goes
     * third, before the 500.
     */
    public static LevelData create(int objectType, int[] values) {
        LevelData object = new LevelData();
        object.setup(objectType, values);
        int list = 0;
        object.listIndex = list;
        object.sortKeyShifted = object.sortKey << 20;
        // insert sorted by sort key
        LevelData previous = null;
        LevelData following = lists[list];
        while (following != null && object.sortKeyShifted >= following.sortKey << 20) {
            previous = following;
            following = following.next;
        }
        object.prev = previous;
        object.next = following;
        if (previous == null) {
            lists[list] = object;
        } else {
            previous.next = object;
        }
        if (following != null) {
            following.prev = object;
        }
        return object;
    }

    static {
        // per tile shape: reference point x, y and surface normal x, y
        physicsTable = new int[]{0, 0, 0, 0, 0, 512, 0, -256, 0, 1280, 0, -256, 0, 1792, 0, -256, 0, 2560, -181,
                -181, 0, 0, 181, -181, 2560, 1280, -108, -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0, 1280, 108, -232,
                2560, 1536, -66, -247, 2560, 768, -66, -247, 2560, 0, -66, -247, 0, 0, 66, -247, 0, 768, 66, -247, 0,
                1536, 66, -247, 2560, 1792, -57, -249, 2560, 1280, -57, -249, 2560, 512, -57, -249, 2560, 0, -57, -249,
                0, 0, 57, -249, 0, 512, 57, -249, 0, 1280, 57, -249, 0, 1792, 57, -249, 0, 0, 0, -256, 0, 0, -256, 0, 0,
                2560, -181, -181, 0, 0, 181, -181, 2560, 1280, -108, -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0,
                1280, 108, -232, 2560, 1536, -66, -247, 2560, 768, -66, -247, 2560, 0, -66, -247, 0, 0, 66, -247, 0,
                768, 66, -247, 0, 1536, 66, -247, 2560, 1792, -57, -249, 2560, 1280, -57, -249, 2560, 512, -57, -249,
                2560, 0, -57, -249, 0, 0, 57, -249, 0, 512, 57, -249, 0, 1280, 57, -249, 0, 1792, 57, -249, 0, 2560,
                -181, -181, 0, 0, 181, -181, 2560, 1280, -108, -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0, 1280, 108,
                -232, 2560, 1536, -66, -247, 2560, 768, -66, -247, 2560, 0, -66, -247, 0, 0, 66, -247, 0, 768, 66, -247,
                0, 1536, 66, -247, 2560, 1792, -57, -249, 2560, 1280, -57, -249, 2560, 512, -57, -249, 2560, 0, -57,
                -249, 0, 0, 57, -249, 0, 512, 57, -249, 0, 1280, 57, -249, 0, 1792, 57, -249, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 2560, 0, -232, -108, 1280, 0, -232, -108, 0, 0, 232, -108, 1280, 0, 232, -108, 2560, 0, -247,
                -66, 1536, 0, -247, -66, 768, 0, -247, -66, 0, 0, 247, -66, 768, 0, 247, -66, 1536, 0, 247, -66, 2560,
                0, -232, -108, 1280, 0, -232, -108, 0, 0, 232, -108, 1280, 0, 232, -108, 2560, 0, -247, -66, 1536, 0,
                -247, -66, 768, 0, -247, -66, 0, 0, 247, -66, 768, 0, 247, -66, 1536, 0, 247, -66, 2560, 0, -232, -108,
                1280, 0, -232, -108, 0, 0, 232, -108, 1280, 0, 232, -108, 2560, 0, -247, -66, 1536, 0, -247, -66, 768,
                0, -247, -66, 0, 0, 247, -66, 768, 0, 247, -66, 1536, 0, 247, -66, 0, 0, -256, 0, 0, 512, 0, -256, 0,
                1280, 0, -256, 0, 1792, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, -232, 108, 1280, 0,
                -232, 108, 1280, 0, -232, 108, 2560, 0, 232, 108, 1280, 0, 232, 108, 0, 0, -247, 66, 768, 0, -247, 66,
                1536, 0, -247, 66, 2560, 0, 247, 66, 1536, 0, 247, 66, 768, 0, 247, 66, 0, 0, -232, 108, 1280, 0, -232,
                108, 2560, 0, 232, 108, 1280, 0, 232, 108, 0, 0, -247, 66, 768, 0, -247, 66, 1536, 0, -247, 66, 2560, 0,
                247, 66, 1536, 0, 247, 66, 768, 0, 247, 66, 0, 0, -232, 108, 1280, 0, -232, 108, 2560, 0, 232, 108,
                1280, 0, 232, 108, 0, 0, -247, 66, 768, 0, -247, 66, 1536, 0, -247, 66, 2560, 0, 247, 66, 1536, 0, 247,
                66, 768, 0, 247, 66, 0, 0, 0, -256, 0, 0, -181, 181, 0, 2560, 181, 181, 0, 0, 0, -256, 0, 0, -108, 232,
                0, 1280, -108, 232, 0, 2560, 108, 232, 0, 1280, 108, 232, 0, 0, -66, 247, 0, 768, -66, 247, 0, 1536,
                -66, 247, 0, 2560, 66, 247, 0, 1536, 66, 247, 0, 768, 66, 247, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0,
                -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 2560, 0, 256};
        // Ascending thresholds for angleIndex, symmetric about zero, 18 entries for half of the 36
        // heading steps.
        sinTable = new int[]{-255, -247, -232, -210, -179, -146, -107, -66, -22, 22, 66, 107, 146, 179, 210, 232, 247, 255};
        dirVector = new int[2];
        leftContact = null;
        rightContact = null;
        leftContactAlt = null;
        rightContactAlt = null;
        leftContactRound = false;
        rightContactRound = false;
        leftAltRound = false;
        rightAltRound = false;
        leftHit = false;
        rightHit = false;
        leftAltHit = false;
        rightAltHit = false;
        String[] tuningLabels = new String[]{"Gravity: ", "Moving accel: ", "Rotation force: ", "Nitro speed: ", "cofficient: ", "max speed: ", "suspension x/256: ", "weight wheel: ", "weight Head: ", "frame to max acc: "};
        inputLocked = false;
        airborne = false;
        bonusPending = false;
        // Zero rows until filled, so loadMarkers then yields base sprite indexes 2, 8 and 9.
        trackTable = new int[12][2];
        savedBox = new int[4];
        honkTimer = 0;
    }
}
