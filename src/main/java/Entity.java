/*
 * Runs every world object of a 128x160 side-view driving scene. Four static doubly linked lists of
 * Entity instances are each kept sorted by a per-type sortKey. updateAll ticks them and drawAll
 * then paints them, using the view rectangles updateAll computed in the same frame. Each
 * instance's behaviour is chosen by its numeric type and driven by handleEvent with event codes: 0
 * and 9 re-initialise, 2 is the per-frame tick, and 5 and 4 follow setting and clearing flag 16.
 * Type 232 is the player's car, simulated with static Particle and Spring objects in 1/256-pixel
 * fixed point over four substeps per frame and colliding with the tile map and nearby objects.
 * Objects that sort before the car use checkTarget to record which of them sit under its wheels
 * and probe, and updateCar consumes and clears those records.
 */
import javax.microedition.lcdui.Graphics;

final class Entity {
    /**
     * Heads of four doubly linked lists chained through nextActor and prevActor. createInLayer
     * keeps each list in ascending sortKey order, so updateAll and drawAll visit lower keys first.
     * List 1 holds everything made by create and is the only list that findById, sendEventToList,
     * sendPauseToList and the link scans walk. spawnEnemy puts its short-lived effects in list 2.
     */
    static Entity[] lists = new Entity[4];
    /**
     * Rectangles stored as left, top, right, bottom in world pixels and rebuilt from the scroll
     * position at the start of every updateAll. viewBoundsA reaches 192 px left and 256 px right
     * of scroll x, and 240 px above and 320 px below scroll y; it decides which objects keep
     * updating. viewBoundsB adds only 32 px beside and 40 px above and below the 128x160 view and
     * gates drawing.
     */
    private static int[] viewBoundsA = new int[4];
    private static int[] viewBoundsB = new int[4];
    int[] params;
    /**
     * Wheel animators created when a type 232 entity is built. drawCar shows the gauge pair
     * normally and the shadow pair while altView is set. Only the gauge pair is switched between
     * spin animations 0 and 1 by speed in updateCar.
     */
    private static GameSession shadowLeft;
    private static GameSession shadowRight;
    private static GameSession gaugeLeft;
    private static GameSession gaugeRight;
    /**
     * Animator on sprite effectSpriteId shared by the car. Animation 1 is its resting state and
     * drawHead draws from it. updateCar waits on isFinished to award a trick or to step the crash
     * animation forward, and triggerCrash switches it to animation 2 or 4.
     */
    static GameSession effectLayer;
    /**
     * Particle masses: both wheel particles, the pivot and the probe use massHead (10), and the
     * body and debris particles use massTail (3). computeCenter weights positions by the same
     * numbers, so changing them moves the rotation centre too.
     */
    private static int massHead = 10;
    private static int massTail = 3;
    /**
     * Rest length handed to all three Spring objects built in placeAt.
     */
    private static int springLength = 40;
    /**
     * Divisor for the per-frame torque change. With 1, the torque jumps straight to plus or minus
     * maxTorque in the first frame a drive key is held.
     */
    private static int steerStep = 1;
    /**
     * Passed to accelerate(0, ...) on every particle in each of the four substeps, so it acts as
     * the steady downward pull on the car rather than as a cap on speed.
     */
    static int maxCarSpeed = 102400;
    static int maxTorque = 2452480;
    /**
     * Magnitude written into headSpring.force while a tilt key is held. updateCar turns that force
     * into rotation, not into a downward pull.
     */
    static int gravity = 300;
    static int wheelRadius = 140;
    /**
     * Multiplier applied to the unit push direction when a type 202 object blows up next to the
     * car.
     */
    static int scaleFactor = 1920;
    /**
     * Multiplier for the boost kick. A unit direction component of 256 gives a kick of 768
     * subtracted from prevX or prevY.
     */
    private static int tailMass = 3;
    /**
     * pendingScore takes a launcher's params[13] when the launcher fires. musicOn turns on at the
     * same moment and is cleared by updateMusic once holdTimer has run out.
     */
    static int pendingScore = 0;
    static boolean musicOn = false;
    /**
     * Frame index for animation 1 of the effect sprite in drawHead, kept between 0 and 10. Tilt
     * keys move it one step per frame toward 0 or 10, and with neither key held it drifts back to
     * 5, so the figure leans gradually instead of snapping.
     */
    private static int spring = 5;
    /**
     * Mass centre of head, tail and body in 1/256 px, written by computeCenter inside each substep
     * and read for air rotation, blasts and trail arrows.
     */
    static int centerX;
    static int centerY;
    /**
     * One row per GameCanvas.controlScheme, read as pairs of alternative keys. Entries 0 and 1
     * drive forward and drop the drag, 2 and 3 drive in reverse, 4 and 5 tilt with negative force,
     * and 6 and 7 tilt with positive force.
     */
    private static final int[][] steerKeys = {{1, 8, 2, 14, 3, 10, 4, 12}, {4, 12, 3, 10, 1, 8, 2, 14}};
    /**
     * Car particles in 1/256 px (x >> 8 gives pixels). bodyHead and bodyTail are the wheels and
     * bodyMid is the body. bodyDebris moves only after a crash. bodyPivot sits at the mass centre,
     * and its collisions push the wheels instead of itself. probe is placed 10 px from bodyMid,
     * perpendicular to the axle, to detect body impacts.
     */
    private static Particle bodyHead;
    private static Particle bodyTail;
    private static Particle bodyPivot;
    private static Particle probe;
    static Particle bodyMid;
    private static Particle bodyDebris;
    /**
     * Built with the fixed flag set and zero mass. It is passed as the opposite body in every
     * resolveCollision call here.
     */
    private static Particle nullVector;
    /**
     * headSpring joins bodyHead to bodyTail, and its force field carries the tilt input.
     * frontSpring and rearSpring join the body to each wheel; triggerCrash raises their maxStretch
     * to 256.
     */
    private static Spring headSpring;
    private static Spring frontSpring;
    private static Spring rearSpring;
    /**
     * Direction index 0 to 35 from angleIndex. It is used as the sprite frame for wheels and body,
     * and triggerCrash picks crash animation 4 when it is 20 or more.
     */
    private static int heading;
    /**
     * fuel stays between 0 and 60: addTime caps it and a boost costs 30. boostTimer counts down
     * milliseconds of zero drag. crashTimer counts frames while a trick is pending.
     */
    static int fuel;
    static int boostTimer;
    static int crashTimer;
    /**
     * -1 when no trick is pending. updateCar sets it to 0 from the trick key, and the value
     * indexes levelScoreTable as (targetLevel << 1) + 1.
     */
    public static int targetLevel = -1;
    /**
     * Read in pairs. With targetLevel 0, the award uses index 1, the value 95.
     */
    private static int[] levelScoreTable = {0, 95, 0, 90, 0, 85, 0, 80};
    /**
     * altView selects the shadow wheel animators in drawCar. flickerPhase alternates 0 and 1 to
     * shake the idle body by one unit.
     */
    static boolean altView = false;
    static int flickerPhase = 0;
    /**
     * Per-substep contact flags. Each is set true before its particle is tested and cleared when
     * that particle collides, so true means the particle touched nothing.
     */
    private static boolean headGrounded = false;
    private static boolean tailGrounded = false;
    private static boolean pivotGrounded = false;
    private static int frameCounter = 0;
    public static boolean finished = false;
    /**
     * Set while grounded is true. It is cleared only once the head wheel moves faster than 300
     * horizontally and 50 vertically while grounded is false.
     */
    private static boolean steerLocked = false;
    /**
     * Stays true from the first triggerCrash until placeAt rebuilds the car.
     */
    static boolean crashed = false;
    /**
     * Four ints per tile id, read by collideTile at tile << 2: origin x, origin y, normal x and
     * normal y, in the same 1/256-px tile-local units collideTile measures in.
     */
    private static int[] tileCollisionTable = {0, 0, 0, 0, 0, 512, 0, -256, 0, 1280, 0, -256, 0, 1792, 0, -256, 0, 2560, -181, -181, 0,
            0, 181, -181, 2560, 1280, -108, -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0, 1280, 108, -232, 2560, 1536,
            -66, -247, 2560, 768, -66, -247, 2560, 0, -66, -247, 0, 0, 66, -247, 0, 768, 66, -247, 0, 1536, 66, -247,
            2560, 1792, -57, -249, 2560, 1280, -57, -249, 2560, 512, -57, -249, 2560, 0, -57, -249, 0, 0, 57, -249, 0,
            512, 57, -249, 0, 1280, 57, -249, 0, 1792, 57, -249, 0, 0, 0, -256, 0, 0, -256, 0, 0, 2560, -181, -181, 0,
            0, 181, -181, 2560, 1280, -108, -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0, 1280, 108, -232, 2560, 1536,
            -66, -247, 2560, 768, -66, -247, 2560, 0, -66, -247, 0, 0, 66, -247, 0, 768, 66, -247, 0, 1536, 66, -247,
            2560, 1792, -57, -249, 2560, 1280, -57, -249, 2560, 512, -57, -249, 2560, 0, -57, -249, 0, 0, 57, -249, 0,
            512, 57, -249, 0, 1280, 57, -249, 0, 1792, 57, -249, 0, 2560, -181, -181, 0, 0, 181, -181, 2560, 1280, -108,
            -232, 2560, 0, -108, -232, 0, 0, 108, -232, 0, 1280, 108, -232, 2560, 1536, -66, -247, 2560, 768, -66, -247,
            2560, 0, -66, -247, 0, 0, 66, -247, 0, 768, 66, -247, 0, 1536, 66, -247, 2560, 1792, -57, -249, 2560, 1280,
            -57, -249, 2560, 512, -57, -249, 2560, 0, -57, -249, 0, 0, 57, -249, 0, 512, 57, -249, 0, 1280, 57, -249, 0,
            1792, 57, -249, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2560, 0, -232, -108, 1280, 0, -232, -108, 0, 0, 232,
            -108, 1280, 0, 232, -108, 2560, 0, -247, -66, 1536, 0, -247, -66, 768, 0, -247, -66, 0, 0, 247, -66, 768, 0,
            247, -66, 1536, 0, 247, -66, 2560, 0, -232, -108, 1280, 0, -232, -108, 0, 0, 232, -108, 1280, 0, 232, -108,
            2560, 0, -247, -66, 1536, 0, -247, -66, 768, 0, -247, -66, 0, 0, 247, -66, 768, 0, 247, -66, 1536, 0, 247,
            -66, 2560, 0, -232, -108, 1280, 0, -232, -108, 0, 0, 232, -108, 1280, 0, 232, -108, 2560, 0, -247, -66,
            1536, 0, -247, -66, 768, 0, -247, -66, 0, 0, 247, -66, 768, 0, 247, -66, 1536, 0, 247, -66, 0, 0, -256, 0,
            0, 512, 0, -256, 0, 1280, 0, -256, 0, 1792, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0,
            -232, 108, 1280, 0, -232, 108, 1280, 0, -232, 108, 2560, 0, 232, 108, 1280, 0, 232, 108, 0, 0, -247, 66,
            768, 0, -247, 66, 1536, 0, -247, 66, 2560, 0, 247, 66, 1536, 0, 247, 66, 768, 0, 247, 66, 0, 0, -232, 108,
            1280, 0, -232, 108, 2560, 0, 232, 108, 1280, 0, 232, 108, 0, 0, -247, 66, 768, 0, -247, 66, 1536, 0, -247,
            66, 2560, 0, 247, 66, 1536, 0, 247, 66, 768, 0, 247, 66, 0, 0, -232, 108, 1280, 0, -232, 108, 2560, 0, 232,
            108, 1280, 0, 232, 108, 0, 0, -247, 66, 768, 0, -247, 66, 1536, 0, -247, 66, 2560, 0, 247, 66, 1536, 0, 247,
            66, 768, 0, 247, 66, 0, 0, 0, -256, 0, 0, -181, 181, 0, 2560, 181, 181, 0, 0, 0, -256, 0, 0, -108, 232, 0,
            1280, -108, 232, 0, 2560, 108, 232, 0, 1280, 108, 232, 0, 0, -66, 247, 0, 768, -66, 247, 0, 1536, -66, 247,
            0, 2560, 66, 247, 0, 1536, 66, 247, 0, 768, 66, 247, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0,
            -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 0, 0, -256, 0, 2560, 0, 256};
    /**
     * Contact normal from the latest collideTile hit or flat collideWith hit. updateCar reads it
     * immediately after the collide call to push the head wheel along the surface, so no other
     * collide call may come between them.
     */
    private static int normalX;
    private static int normalY;
    /**
     * Eighteen ascending thresholds that angleIndex compares a unit x component against to produce
     * a 36-step direction index.
     */
    private static int[] sinTable = {-255, -247, -232, -210, -179, -146, -107, -66, -22, 22, 66, 107, 146, 179, 210, 232,
            247, 255};
    /**
     * Unit head-to-tail direction scaled to 256, refreshed by updateDirection. slopeVec is the
     * scratch output of computeUnit, which both updateDirection and the trail arrows use.
     */
    private static int slopeX;
    private static int slopeY;
    private static int[] slopeVec = new int[2];
    /**
     * Objects found under the wheels by checkTarget during this frame's updates. A and C belong to
     * bodyHead and B and D to bodyTail, with C and D filled only once A or B is taken. updateCar
     * clears all four at its end, so objects sorting before the car refill them each frame.
     */
    private static Entity wheelTargetA = null;
    private static Entity wheelTargetB = null;
    private static Entity wheelTargetC = null;
    private static Entity wheelTargetD = null;
    /**
     * True when the matching target was recorded with round set, which makes collideWith treat it
     * as a circle.
     */
    private static boolean wheelAFlag = false;
    private static boolean wheelBFlag = false;
    private static boolean wheelCFlag = false;
    private static boolean wheelDFlag = false;
    /**
     * Set during the substeps when a wheel actually collided with the matching target. They pick
     * which objects receive onTouched and let type 241 see that a wheel rests on it.
     */
    private static boolean hitA = false;
    private static boolean hitB = false;
    private static boolean hitC = false;
    private static boolean hitD = false;
    /**
     * Target found under the probe by checkTarget; the body and probe collide with it.
     */
    private static Entity lastTarget = null;
    private static boolean lastTargetFlag = false;
    /**
     * First object the body particle struck. Once set it is kept across frames until placeAt
     * resets it, and bodyDebris keeps colliding with it after a crash.
     */
    private static Entity pendingTarget = null;
    private static boolean pendingFlag = false;
    static boolean paused = false;
    static boolean soundEnabled = true;
    private static int hCounter = 0;
    private static String[] hudLabels = {"Gravity: ", "Moving accel: ", "Rotation force: ", "Nitro speed: ", "cofficient: ",
            "max speed: ", "suspension x/256: ", "weight wheel: ", "weight Head: ", "frame to max acc: "};
    /**
     * While true, updateCar ignores the keys, zeroes tilt force and torque, and lets spring drift
     * back to 5. Commands 122 and 123 and pauseInput/resumeInput toggle it.
     */
    private static boolean inputLocked = false;
    /**
     * True when head, tail and pivot all went through the last substep without contact. Air
     * rotation, air time and turn counting run only while it holds.
     */
    private static boolean grounded = false;
    /**
     * prevHeading is last frame's heading. headingVel accumulates heading change while grounded is
     * true and reports a full turn every 36 steps.
     */
    private static int prevHeading;
    private static int headingVel;
    /**
     * Set after 1000 ms of accumulated air time and cleared when contact resumes.
     */
    private static boolean bonusReached;
    public static boolean bonusReady = false;
    /**
     * Twelve rows of two ints. initLayout reads only row 0: the variant and its flag bit.
     */
    public static int[][] levelTable = new int[12][2];
    /**
     * Sprite indices and frames assigned by initLayout before any car is built; placeAt and
     * createInternal read them.
     */
    private static int effectSpriteId;
    private static int effectFrame;
    private static int trackSpriteId;
    private static int trackFrame;
    private static int bodySpriteId;
    private static int bodyFrame;
    private static int headSpriteId;
    private static int headFrame;
    private static int wheelSpriteId;
    private static int wheelFrame;
    /**
     * Up to five x,y pairs in world pixels, appended by command 124. drawCar points arrows at them
     * and empties the list once one is reached.
     */
    private static int[] trailPoints = new int[10];
    private static int trailCount = 0;
    /**
     * Checkpoint ids: a type 207 touch copies its params[1] into currentScore, and several objects
     * stamp ownerScore with currentScore when used.
     */
    public static int lastScore;
    public static int currentScore;
    /**
     * Shared parameter buffer for spawnEnemy. Each spawned effect keeps this same array as its
     * params, so later spawns overwrite what earlier effects would read. Type 501 reads it only
     * while being created.
     */
    private static int[] spawnArgs = new int[7];
    /**
     * Pending horizontal scroll requested by a type 234 trigger in mode 1. updateCar shifts the
     * car by the scrolled distance once the scroll has moved at least scrollTarget px, repeating
     * scrollCount times, and re-initialises objects whose linkId equals scrollLink.
     */
    private static boolean scrolling = false;
    private static int scrollTarget = 0;
    private static int scrollStart = 0;
    private static int scrollCount = 0;
    private static int scrollLink = -1;
    /**
     * Frame counter for a firing launcher (type 205); it is also the animation tick passed when
     * drawing one.
     */
    private int animTicks;
    /**
     * Frames left during which updateMusic keeps musicOn set. A launcher sets it to 10, and
     * updateCar counts it down once per frame.
     */
    private static int holdTimer = 0;
    /**
     * Scratch rectangle for type 240: its on-screen test and its half-height danger box.
     */
    private int[] boundsCopy = new int[4];
    Entity nextActor;
    private Entity prevActor;
    /**
     * -1 while the entity is in no list. Otherwise it says which head in lists to update when
     * unlink removes the first entity.
     */
    private int listIndex = -1;
    int type;
    int x;
    int y;
    /**
     * Draw and update order. createInLayer compares sortKey << 20 values.
     */
    private int sortKey;
    int screenX;
    int screenY;
    private int sortKeyScaled;
    /**
     * Bit set tested by updateAll and drawAll. 16 hides and freezes an entity, 256 removes it, 512
     * skips one draw, 1024 requires 2048 to be renewed every frame, and 8388608 blocks drawing.
     */
    private int flags;
    private GameSession animator;
    /**
     * World-pixel rectangle as left, top, right, bottom, filled by computeBounds and sometimes
     * narrowed by updateBounds.
     */
    private int[] bounds = new int[4];
    private int state;
    /**
     * linkedActor is the object a type 234 trigger activates. linkId is the trigger id a type 234
     * in mode 1 stamps on overlapping objects so a scroll can reset them.
     */
    private Entity linkedActor = null;
    private boolean activated = false;
    private int linkId = -1;
    int ownerScore = -1;
    /**
     * Angles use 256 steps per full turn: createInternal converts degrees with
     * GameUtil.degreesToAngle, and the bar code wraps with % 256.
     */
    private int targetAngle = 0;
    private int angle = 0;
    private int speed = 0;
    /**
     * Lowest y a falling bar may reach, computed as spawn y plus params[13].
     */
    private int limitY = 0;
    /**
     * Milliseconds accumulated from frameDelta for most types. Type 202 starts it at -1, and a bar
     * uses 10000000 to mark that it has landed and waited out its delay.
     */
    private int stateTimer = 0;
    private boolean armed = false;

    static void updateAll() {
        // The bounds must be rebuilt before any entity runs, because the culling below and the
        // later drawAll both read them.
        viewBoundsA[0] = GameSession.getScrollX(1) - 64 - 128;
        viewBoundsA[1] = GameSession.getScrollY(1) - 80 - 160;
        viewBoundsA[2] = GameSession.getScrollX(1) + 128 + 128;
        viewBoundsA[3] = GameSession.getScrollY(1) + 160 + 160;
        viewBoundsB[0] = GameSession.getScrollX(1) - 32;
        viewBoundsB[1] = GameSession.getScrollY(1) - 40;
        viewBoundsB[2] = GameSession.getScrollX(1) + 32 + 128;
        viewBoundsB[3] = GameSession.getScrollY(1) + 40 + 160;
        // next is saved before the entity is handled, because unlink or a handler can detach the
        // current entity and null its nextActor.
        for (int list = 0; list < 4; list++) {
            Entity entity = lists[list];
            while (entity != null) {
                Entity next = entity.nextActor;
                // A hidden entity is neither updated nor drawn; the 512 flag makes drawAll skip it
                // and is cleared there.
                if (entity.hasFlag(16)) {
                    entity.setFlag(512);
                    entity = next;
                    continue;
                }
                // Removal requested by dispatchIdle is carried out here, one frame after the
                // request.
                if (entity.hasFlag(256)) {
                    entity.unlink();
                    entity = next;
                    continue;
                }
                // Entities with flag 1024 live only while 2048 is renewed. 2048 is cleared below,
                // so handleEvent has to set it again every frame or the entity is unlinked on the
                // next pass. Type 501 renews it until its animation finishes.
                if (entity.hasFlag(1024)) {
                    if (!entity.hasFlag(2048)) {
                        entity.unlink();
                        entity = next;
                        continue;
                    }
                    entity.clearFlag(2048);
                } else if (GameCanvas.hasActiveScript() && entity.type != 13) {
                    // while a script runs, only animations advance
                    if (entity.animator != null) {
                        entity.animator.update(GameCanvas.frameDelta);
                    }
                    // These four types are never culled, so they keep drawing even while a script
                    // runs.
                    if (entity.type != 20 && entity.type != 21 && entity.type != 232 && entity.type != 242
                            && !overlapsBody(entity, viewBoundsA)) {
                        entity.setFlag(512);
                    }
                    entity = next;
                    continue;
                }
                // Only the listed types skip their tick when outside viewBoundsA. Types 241, 233
                // and 240 are marked to skip drawing but still tick, and every other type ticks
                // regardless of position.
                if (entity.type != 230 && entity.type != 203 && entity.type != 207 && entity.type != 204
                        && entity.type != 202 && entity.type != 205 && entity.type != 201 && entity.type != 234) {
                    if ((entity.type == 241 || entity.type == 233 || entity.type == 240)
                            && !overlapsBody(entity, viewBoundsA)) {
                        entity.setFlag(512);
                    }
                } else if (!overlapsBody(entity, viewBoundsA)) {
                    entity.setFlag(512);
                    entity = next;
                    continue;
                }
                // Event 2 is the per-frame tick every handler reacts to.
                entity.handleEvent(2);
                entity = next;
            }
        }
    }

    private static boolean overlapsBody(Entity entity, int[] area) {
        // Argument order does not matter, since overlaps applies the same inclusive test from both
        // sides.
        return overlaps(entity.bounds, area);
    }

    /**
     * Paints each list in sort order after updateAll, using the viewBoundsB it computed in the
     * same frame.
     */
    static void drawAll() {
        for (int list = 0; list < 4; list++) {
            Entity entity = lists[list];
            while (entity != null) {
                Entity next = entity.nextActor;
                // Entities with 512 or 8388608 are skipped, and 512 is cleared on the way, so a
                // cull mark hides an entity for one frame only.
                if (!entity.hasFlag(512) && !entity.hasFlag(8388608)) {
                    // Outside viewBoundsB nothing is drawn except the four types that are never
                    // culled.
                    if (entity.type != 20 && entity.type != 21 && entity.type != 232 && entity.type != 242
                            && !overlaps(viewBoundsB, entity.bounds)) {
                        entity = next;
                        continue;
                    }
                    switch (entity.type) {
                        case 21:
                            GameSession.triggerEvent(1);
                            break;
                        case 205: {
                            entity.computeScreenPos();
                            // The fence is drawn from end, middle and post frames. With params[9]
                            // = 100 and a 20 px middle frame: segments = (100 - 40) / 20 + 1 = 4,
                            // posts = 4 * 20 / 30 + 1 = 3, and both rows start 30 px left of
                            // screenX, so the row stays centred.
                            int animBase = entity.state == 0 ? 0 : 4;
                            int segmentWidth = GameCanvas.sprites2[5].getFrameWidth(
                                    GameCanvas.sprites2[5].getFrame(animBase + 1, entity.animTicks));
                            int segments = (entity.params[9] - segmentWidth * 2) / segmentWidth + 1;
                            int posts = segments * segmentWidth / 30 + 1;
                            int segmentX = entity.screenX - (segments - 1) * segmentWidth / 2;
                            int postX = entity.screenX - (posts - 1) * 30 / 2;
                            for (int n = 0; n < posts; n++) {
                                GameCanvas.sprites2[5].drawFrame(GameCanvas.graphics, animBase + 3, entity.animTicks, postX, entity.screenY, 0);
                                postX += 30;
                            }
                            GameCanvas.sprites2[5].drawFrame(GameCanvas.graphics, animBase, entity.animTicks, segmentX, entity.screenY, 0);
                            for (int n = 0; n < segments; n++) {
                                GameCanvas.sprites2[5].drawFrame(GameCanvas.graphics, animBase + 1, entity.animTicks, segmentX, entity.screenY, 0);
                                segmentX += segmentWidth;
                            }
                            // The right end piece is drawn over the last middle segment, because
                            // segmentX has already moved one width past it.
                            GameCanvas.sprites2[5].drawFrame(GameCanvas.graphics, animBase + 2, entity.animTicks, segmentX - segmentWidth, entity.screenY, 0);
                            break;
                        }
                        case 207: {
                            entity.computeScreenPos();
                            if (entity.animator != null) {
                                // Variant 6 picks its animation each frame: on screen 31, dirty2 =
                                // 0 selects 3 and dirty2 = 1 selects 5. Every other case falls
                                // back to 6.
                                if (entity.params[9] == 6) {
                                    int anim = -1;
                                    if (GameCanvas.screenId == 31) {
                                        switch (GameCanvas.dirty2) {
                                            case 0:
                                                anim = 3;
                                                break;
                                            case 1:
                                                anim = 5;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    if (anim == -1) {
                                        anim = 6;
                                    }
                                    entity.setAnim(anim, -1);
                                }
                                entity.animator.setPos(entity.screenX, entity.screenY);
                                entity.animator.draw();
                            }
                            break;
                        }
                        case 230:
                            // This type is drawn through GameSession in world coordinates, so no
                            // screen position is computed.
                            GameSession.drawAnimator(1, entity.animator.getSprite(), entity.animator.getFrame(), entity.x, entity.y, 0);
                            break;
                        case 232:
                            entity.computeScreenPos();
                            entity.drawCar(0, 0, false);
                            break;
                        case 233: {
                            entity.computeScreenPos();
                            Graphics graphics = GameCanvas.graphics;
                            int drawX = entity.screenX;
                            int drawY = entity.screenY;
                            int pivot = entity.params[8];
                            // params[11] selects the bar mode: 0 and 2 draw the rotated bar at its
                            // anchor, and 1 first shifts the drawing by half the bar length along
                            // its angle when params[8] is 1 or 2.
                            if (entity.params[11] == 0) {
                                entity.drawLabel(graphics, drawX, drawY);
                                break;
                            }
                            if (entity.params[11] == 1) {
                                int offsetX = 0;
                                int offsetY = 0;
                                int cos = GameCanvas.cosAngle(entity.angle);
                                int sin = GameCanvas.sinAngle(entity.angle);
                                // spanX and spanY are length times sine and cosine, 8 fractional
                                // bits. >> 1 >> 8 halves them and converts to pixels, e.g. length
                                // 60 with sine 256 gives an offset of 30 px.
                                int spanX = entity.params[9] * sin;
                                int spanY = entity.params[9] * cos;
                                if (pivot == 1 || pivot == 2) {
                                    offsetX = spanX >> 1 >> 8;
                                    offsetY = spanY >> 1 >> 8;
                                }
                                entity.drawLabel(graphics, drawX + offsetX, drawY - offsetY);
                                break;
                            }
                            if (entity.params[11] == 2) {
                                entity.drawLabel(graphics, drawX, drawY);
                                break;
                            }
                            if (entity.animator != null) {
                                entity.computeScreenPos();
                                entity.animator.setPos(drawX, drawY);
                                entity.animator.draw();
                            }
                            break;
                        }
                        case 241: {
                            entity.computeScreenPos();
                            // All segments share one frame derived from GameCanvas.blinkTimer, so
                            // the whole strip animates in step. The start cap comes from animation
                            // params[5], the middle from params[5] + 1, and the end from params[5]
                            // + 2.
                            int frame = GameCanvas.blinkTimer % GameCanvas.sprites2[21].getAnimLength(entity.params[5]);
                            int startX = entity.screenX;
                            int endWidth = GameCanvas.sprites2[21].getFrameWidth(GameCanvas.sprites2[21].getFrame(entity.params[5], frame));
                            int midWidth = GameCanvas.sprites2[21].getFrameWidth(GameCanvas.sprites2[21].getFrame(entity.params[5] + 1, frame));
                            GameCanvas.sprites2[21].drawFrame(GameCanvas.graphics, entity.params[5], frame, startX, entity.screenY, 0);
                            int segmentX;
                            // Middle pieces are laid until the next one would reach within one
                            // end-cap width of params[7]. The end cap then goes where the loop
                            // stopped, so the strip can run slightly past params[7] when widths
                            // don't divide evenly.
                            for (segmentX = startX + endWidth; segmentX < entity.screenX + entity.params[7] - endWidth; segmentX += midWidth) {
                                GameCanvas.sprites2[21].drawFrame(GameCanvas.graphics, entity.params[5] + 1, frame, segmentX, entity.screenY, 0);
                            }
                            GameCanvas.sprites2[21].drawFrame(GameCanvas.graphics, entity.params[5] + 2, frame, segmentX, entity.screenY, 0);
                            break;
                        }
                        case 242:
                            // When the camera is above the world top, the uncovered band is filled
                            // with the palette colour and the clip is tightened. The clip is reset
                            // to the 136 px area below the 24 px top band once the banner is
                            // drawn.
                            if (GameCanvas.cameraY < 0) {
                                GameCanvas.setColor(Palette.colors[GameCanvas.paletteIndex]);
                                GameCanvas.fillRectAt(0, 24, 128, -GameCanvas.cameraY - 24);
                                GameCanvas.setClipRect(0, -GameCanvas.cameraY, 128, 160 - -GameCanvas.cameraY);
                            }
                            GameSession.drawBanner(GameCanvas.graphics, 0, 24, 1);
                            GameCanvas.setClipRect(0, 24, 128, 136);
                            break;
                        default:
                            if (entity.animator != null) {
                                entity.computeScreenPos();
                                entity.animator.setPos(entity.screenX, entity.screenY);
                                entity.animator.draw();
                            }
                            break;
                    }
                    entity = entity.nextActor;
                    continue;
                }
                // Reached only by skipped entities; clearing 512 lets them draw again next frame
                // unless updateAll marks them again.
                entity.clearFlag(512);
                entity = next;
            }
        }
    }

    /**
     * Empties every list. The entities are only unlinked, so anything still holding a reference
     * keeps a detached object with listIndex -1.
     */
    static void clearAll() {
        for (int list = 0; list < 4; list++) {
            clearList(list);
        }
    }

    static void clearList(int list) {
        // Each unlink moves the list head forward, so the loop ends once the list is empty.
        while (lists[list] != null) {
            lists[list].unlink();
        }
    }

    /**
     * Must only be called on a linked entity, because the first entity of a list relies on
     * listIndex to update its list head. The links are nulled afterwards so a later insert starts
     * clean.
     */
    private void unlink() {
        if (this.prevActor != null) {
            this.prevActor.nextActor = this.nextActor;
        } else {
            lists[this.listIndex] = this.nextActor;
        }

        if (this.nextActor != null) {
            this.nextActor.prevActor = this.prevActor;
        }

        this.listIndex = -1;
        this.nextActor = null;
        this.prevActor = null;
    }

    static void sendEventToList(int unused) {
        // Sends event 0 to every object in list 1; most handlers treat it as a reset to their
        // initial state.
        Entity next;
        for (Entity entity = lists[1]; entity != null; entity = next) {
            next = entity.nextActor;
            entity.handleEvent(0);
        }
    }

    static void sendPauseToList(int unused) {
        // Sends event 9, which most handlers treat the same way as event 0.
        Entity next;
        for (Entity entity = lists[1]; entity != null; entity = next) {
            next = entity.nextActor;
            entity.handleEvent(9);
        }
    }

    private static boolean inView(int pointX, int pointY, int left, int top, int width, int height) {
        // Edges are inclusive: a point exactly left + 128 or top + 160 still counts as in view.
        if (pointX < left) {
            return false;
        }
        if (pointX > left + 128) {
            return false;
        }
        if (pointY < top) {
            return false;
        }
        if (pointY > top + 160) {
            return false;
        }
        return true;
    }

    public final void createInternal(int type, int[] params) {
        // params is kept by reference. params[1] is the id findById matches, params[2] and
        // params[3] give the starting x and y, and params[4] is usually the sprite index.
        this.type = type;
        this.params = params;
        this.x = this.params[2];
        this.y = this.params[3];
        // Besides choosing behaviour, each type gets a sortKey here: 499 sorts before the car
        // (500) and so can record wheel targets in the same frame, while 501 sorts after it.
        switch (this.type) {
            case 13:
                this.sortKey = 999;
                return;
            case 20:
                this.sortKey = 10;
                return;
            case 21:
                this.sortKey = 30;
                return;
            case 201:
                this.sortKey = 499;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[9], -1);
                this.computeBounds();
                return;
            case 202:
                this.sortKey = 499;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[9], -1);
                this.computeBounds();
                return;
            case 203:
                this.sortKey = 501;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[9], -1);
                this.computeBounds();
                return;
            case 204:
                this.sortKey = 501;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[9], -1);
                this.computeBounds();
                return;
            case 205:
                this.sortKey = 499;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], -1);
                this.computeBounds();
                return;
            case 207:
                this.sortKey = 501;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.computeBounds();
                return;
            case 209:
                this.computeBounds();
                return;
            case 230:
                this.sortKey = 31;
                if (GameCanvas.sprites2[this.params[4]] == null) {
                    return;
                }

                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], -1);
                this.computeBounds();
                return;
            case 232:
                this.sortKey = 500;
                // The car builds its particles first, because computeBounds below reads bodyHead,
                // bodyTail and bodyMid.
                this.placeAt(this.x, this.y);
                gaugeLeft = new GameSession(GameCanvas.sprites2[headSpriteId], 0, 0);
                gaugeLeft.setFrameIndex(0);
                gaugeLeft.setAnimation(0, -1);
                gaugeRight = new GameSession(GameCanvas.sprites2[bodySpriteId], 0, 0);
                gaugeRight.setFrameIndex(0);
                gaugeRight.setAnimation(0, -1);
                shadowLeft = new GameSession(GameCanvas.sprites2[headSpriteId], 0, 0);
                shadowLeft.setFrameIndex(0);
                shadowLeft.setAnimation(1, -1);
                shadowRight = new GameSession(GameCanvas.sprites2[bodySpriteId], 0, 0);
                shadowRight.setFrameIndex(0);
                shadowRight.setAnimation(1, -1);
                this.computeBounds();
                return;
            case 233:
                this.sortKey = 499;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], -1);
                // The bar starts active when params[6] is 1. Its angles come from degrees in
                // params[10] and params[14]. For pivot mode 0, x moves to the bar's middle
                // (params[9] = 60 adds 30), and for mode 1 to its far end.
                this.activated = this.params[6] == 1;
                this.angle = GameUtil.degreesToAngle(this.params[10]);
                this.targetAngle = GameUtil.degreesToAngle(this.params[14]);
                this.limitY = this.y + this.params[13];
                if (this.params[8] == 0) {
                    this.x += this.params[9] >> 1;
                } else if (this.params[8] == 1) {
                    this.x += this.params[9];
                }

                this.computeBounds();
                return;
            case 234:
                this.sortKey = 501;
                this.computeBounds();
                return;
            case 235:
            case 241:
                this.sortKey = 499;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], -1);
                this.computeBounds();
                return;
            case 236:
                this.sortKey = 501;
                return;
            case 237:
            case 239:
            case 240:
                this.sortKey = 499;
                // A type 240 hazard sorts after the car unless params[14] is 2.
                if (this.type == 240 && this.params[14] != 2) {
                    this.sortKey = 501;
                }

                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], -1);
                this.computeBounds();
                return;
            case 242:
                this.sortKey = 33;
                return;
            case 501:
                this.sortKey = 501;
                this.animator = new GameSession(GameCanvas.sprites2[this.params[4]], 0, 0);
                this.animator.setAnimation(this.params[5], 1);
                this.computeBounds();
                return;
            default:
                // Unknown types become -1, and handleEvent unlinks them on their first tick.
                this.type = -1;
                return;
        }
    }

    private void handleEvent(int event) {
        // The animator advances on every event, including 4 and 5 sent from setFlag and clearFlag,
        // so a flag change also moves the animation forward by one frameDelta.
        if (this.animator != null) {
            this.animator.update(GameCanvas.frameDelta);
        }

        switch (this.type) {
            case -1:
                this.unlink();
                return;
            case 13:
                GameCanvas.updateCamera();
                return;
            case 201:
                switch (event) {
                    case 0:
                    case 9:
                        this.state = 0;
                        break;
                    default:
                        break;
                }
                return;
            // Mine: on reset it waits with stateTimer -1. It explodes when touched, or once it has
            // been activated and params[10] milliseconds have passed. It hides itself on the
            // following tick.
            case 202:
                switch (event) {
                    case 0:
                    case 9:
                        this.state = 0;
                        this.activated = false;
                        this.stateTimer = -1;
                        return;
                    case 2:
                        if (this.state == 0) {
                            if (this.activated) {
                                // The timer runs only after activation, set by a linked trigger or
                                // command 118.
                                this.stateTimer += GameCanvas.frameDelta;
                            }
                            boolean touched = GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds);
                            if (!touched && this.stateTimer < this.params[10]) {
                                return;
                            }
                            GameCanvas.active = true;
                            this.state = 2;
                            // The explosion effect always uses sprite 11, animation 0.
                            spawnEnemy(this.x, this.y, 11, 0);
                            if (touched) {
                                this.ownerScore = currentScore;
                                if (!crashed) {
                                    // throw the car away from the blast
                                    int deltaX = centerX - (this.x << 8);
                                    int length = GameCanvas.computeLength(deltaX, -5120);
                                    int pushX = (deltaX << 8) / length * scaleFactor >> 8;
                                    int pushY = (-5120 << 8) / length * scaleFactor >> 8;
                                    bodyHead.setVelocity(pushX, pushY);
                                    bodyTail.setVelocity(pushX, pushY);
                                    bodyMid.setVelocity(pushX, pushY);
                                    // triggerCrash first moves bodyDebris onto bodyMid, so the
                                    // mirrored velocity set next applies to the relocated piece.
                                    triggerCrash();
                                    bodyDebris.setVelocity(-pushX, pushY);
                                }
                                GameCanvas.resetShake(10, 5, false);
                            }
                            GameCanvas.playSoundEffect(9);
                        } else if (this.state == 2) {
                            this.setFlag(16);
                        }
                        return;
                    default:
                        return;
                }
            // Pickup: when touched by a car that has not crashed, it spawns a one-shot effect on
            // the next animation and hides itself. Picking it up while on animation 0 also raises
            // GameCanvas.combo2.
            case 203:
                switch (event) {
                    case 0:
                    case 9:
                        this.setState(0, this.params[9], -1);
                        return;
                    case 2:
                        if (this.state == 0) {
                            this.computeBounds();
                            if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds) && !crashed) {
                                this.ownerScore = currentScore;
                                int anim;
                                if ((anim = this.animator.getAnimIndex()) == 0) {
                                    GameCanvas.combo2++;
                                }
                                spawnEnemy(this.x, this.y, this.params[4], anim + 1);
                                this.setFlag(16);
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Refill pickup: touching it adds 30 to fuel (capped at 60) and hides it. Unlike the
            // others, it also works after a crash.
            case 204:
                switch (event) {
                    case 0:
                    case 9:
                        this.setState(0, 0, -1);
                        this.computeBounds();
                        return;
                    case 2:
                        if (this.state == 0) {
                            this.computeBounds();
                            if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds)) {
                                this.ownerScore = currentScore;
                                addTime(30);
                                spawnEnemy(this.x, this.y, this.params[4], 1);
                                this.setFlag(16);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 205:
                switch (event) {
                    case 0:
                    case 9:
                        // A launcher with params[6] = 0 is hidden on reset until something clears
                        // flag 16.
                        if (this.params[6] == 0) {
                            this.setFlag(16);
                        }
                        this.state = 0;
                        this.computeBounds();
                        return;
                    case 2:
                        // Recording itself as a wheel target lets the car collide with the
                        // launcher surface and call onTouched, which starts state 1.
                        checkTarget(this, false);
                        if (this.state == 1) {
                            this.animTicks++;
                            // Halfway through animation 7 the car is thrown along params[11]
                            // degrees with power params[12]. For example, power 100 with a sine of
                            // 256 gives 100 * 256 * 3 * 14 / 1000 = 1075 horizontally.
                            if (this.animTicks == GameCanvas.sprites2[5].getAnimLength(7) >> 1) {
                                int cos = GameCanvas.cosAngle((this.params[11] << 8) / 360);
                                int sin = GameCanvas.sinAngle((this.params[11] << 8) / 360);
                                int forceX = this.params[12] * sin * 3;
                                int forceY = this.params[12] * cos * 3;
                                int velocityX = forceX * 14 / 1000;
                                int velocityY = forceY * 14 / 1000;
                                bodyMid.setVelocity(velocityX, velocityY);
                                bodyHead.setVelocity(velocityX, velocityY);
                                bodyTail.setVelocity(velocityX, velocityY);
                                // Dropping the launcher from the wheel targets stops the car from
                                // colliding with it again during this frame's substeps.
                                clearTargets(this);
                            }
                            // The launcher rests again at the end of the animation, or at once if
                            // the car crashed.
                            if (this.animTicks != GameCanvas.sprites2[5].getAnimLength(7) && !crashed) {
                                return;
                            }
                            this.state = 0;
                            this.animTicks = 0;
                        }
                        return;
                    default:
                        return;
                }
            // Checkpoint: the first touch by a car that has not crashed records params[1] as
            // currentScore and snapshots the score. It then shows message 2097, or sets gameOver
            // when lastScore is below zero. Variant 6 skips the flag animation and goes straight
            // to state 2.
            case 207:
                switch (event) {
                    case 0:
                        this.setState(0, this.params[9], -1);
                        return;
                    case 2:
                        if (this.state == 0) {
                            if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds) && !crashed) {
                                if (this.params[9] != 6) {
                                    this.setState(1, 1, 1);
                                } else {
                                    this.state = 2;
                                }
                                currentScore = this.params[1];
                                GameCanvas.snapshotScore();
                                if (lastScore > -1) {
                                    GameCanvas.showMessage(GameCanvas.getString(2097));
                                } else {
                                    GameCanvas.gameOver = true;
                                }
                                lastScore = currentScore;
                            }
                        } else if (this.state == 1) {
                            if (this.animator.isFinished()) {
                                this.setState(2, 2, -1);
                            }
                        }
                        return;
                    default:
                        return;
                }
            // Item goal: touching it tallies items and retires it through dispatchIdle. From state
            // 2 it keeps tallying on every tick until the flag it set takes effect in updateAll.
            case 209:
                switch (event) {
                    case 0:
                    case 9:
                        this.state = 0;
                        return;
                    case 2:
                        switch (this.state) {
                            case 0:
                                this.computeBounds();
                                if (GameCanvas.intersects(this.bounds, GameCanvas.player.bounds) && !crashed) {
                                    GameCanvas.tallyItems();
                                    this.dispatchIdle();
                                    this.state = 2;
                                }
                                return;
                            case 1:
                                this.state = 2;
                                return;
                            case 2:
                                GameCanvas.tallyItems();
                                this.dispatchIdle();
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 232:
                this.updateCar(event);
                return;
            // Bar or platform; params[11] selects its mode. Mode 0 spins at speed, which onTouched
            // sets to plus or minus 1. Mode 1 acts after activation: pivot 0 falls, and pivots 1
            // and 2 swing toward targetAngle. Mode 2 falls a second after a wheel first touches
            // it, and mode 3 is a round target.
            case 233:
                switch (event) {
                    case 0:
                    case 9:
                        this.activated = false;
                        this.armed = false;
                        this.stateTimer = 0;
                        this.speed = 0;
                        // Swing and fall modes start with params[12] as their speed; spinners
                        // start still.
                        if (this.params[11] == 1 || this.params[11] == 2) {
                            this.speed = this.params[12];
                        }
                        this.state = 0;
                        return;
                    case 2:
                        this.computeBounds();
                        if (this.state == 0) {
                            if (this.params[11] == 0) {
                                this.angle -= this.speed;
                                checkTarget(this, false);
                            } else if (this.params[11] != 2 && this.stateTimer < 10000000) {
                                if (this.params[11] == 1) {
                                    checkTarget(this, false);
                                    if (this.activated) {
                                        if (this.params[8] == 0) {
                                            // Falling speed grows by 1 per tick up to 40 px per
                                            // tick. Reaching limitY stops it, and after params[15]
                                            // ms the bar is marked landed with stateTimer
                                            // 10000000.
                                            this.speed++;
                                            this.speed = this.speed > 40 ? 40 : this.speed;
                                            this.y += this.speed;
                                            if (this.y > this.limitY) {
                                                this.y = this.limitY;
                                                if (this.params[15] >= 0) {
                                                    this.stateTimer += GameCanvas.frameDelta;
                                                    if (this.stateTimer >= this.params[15]) {
                                                        this.stateTimer = 10000000;
                                                    }
                                                }
                                            } else {
                                                // The narrow strip from updateBounds is used for the
                                                // crush test only; computeBounds then restores the
                                                // full box that checkTarget and collision use.
                                                this.updateBounds();
                                                boolean touched = GameCanvas.intersects(this.bounds, GameCanvas.player.bounds);
                                                this.computeBounds();
                                                if (touched) {
                                                    triggerCrash();
                                                }
                                            }
                                        } else if (this.params[8] == 2) {
                                            int difference;
                                            // Shortest angular distance on the 256-step circle.
                                            // For angle 250 and target 10, the raw difference 240
                                            // becomes 16, and once it is within one speed step the
                                            // angle snaps onto the target.
                                            if ((difference = GameCanvas.absValue(this.angle - this.targetAngle)) > 128) {
                                                difference = 256 - difference;
                                            }
                                            if (difference <= GameCanvas.absValue(this.speed)) {
                                                this.angle = this.targetAngle;
                                            } else {
                                                this.angle = (this.angle - this.speed) % 256;
                                            }
                                        } else if (this.params[8] == 1) {
                                            int difference;
                                            if ((difference = GameCanvas.absValue(this.angle - this.targetAngle)) > 128) {
                                                difference = 256 - difference;
                                            }
                                            if (difference <= GameCanvas.absValue(this.speed)) {
                                                this.angle = this.targetAngle;
                                            } else {
                                                this.angle = (this.angle + this.speed) % 256;
                                            }
                                        }
                                    }
                                } else if (this.params[11] == 3) {
                                    // Mode 3 registers as a round target, so collideWith treats
                                    // its box as a circle.
                                    checkTarget(this, true);
                                }
                            } else {
                                // Reached in mode 2 and by a landed mode 1 bar. armed is set by
                                // onTouched, and one second after that the bar falls, crushing the
                                // car on contact.
                                checkTarget(this, false);
                                if (this.armed) {
                                    this.stateTimer += GameCanvas.frameDelta;
                                }
                                if (this.stateTimer >= 1000) {
                                    this.speed++;
                                    this.speed = this.speed > 40 ? 40 : this.speed;
                                    this.y += this.speed;
                                    this.updateBounds();
                                    boolean touched = GameCanvas.intersects(this.bounds, GameCanvas.player.bounds);
                                    this.computeBounds();
                                    if (touched) {
                                        triggerCrash();
                                    }
                                    // Once the bar's box is entirely outside the 128x160 camera
                                    // rectangle, it is dropped from the wheel targets and retired
                                    // to state 2.
                                    if (this.bounds[2] < GameCanvas.cameraX || this.bounds[0] > GameCanvas.cameraX + 128
                                            || this.bounds[3] < GameCanvas.cameraY || this.bounds[1] > GameCanvas.cameraY + 160) {
                                        clearTargets(this);
                                        this.state = 2;
                                    }
                                }
                            }
                        } else if (this.state == 2) {
                            // In state 2, params[7] = 1 hides the bar.
                            if (this.params[7] == 1) {
                                this.setFlag(16);
                            }
                        }
                        return;
                    default:
                        return;
                }
            case 234:
                switch (event) {
                    case 0:
                    case 9:
                        if (this.params[8] == 0) {
                            // Mode 0 links to the object whose id is params[6]. Mode 1 instead
                            // stamps its own id as linkId on every mine and pickup it overlaps, so
                            // a later scroll can reset exactly those.
                            this.linkedActor = findById(this.params[6]);
                        } else if (this.params[8] == 1) {
                            Entity next;
                            for (Entity entity = lists[1]; entity != null; entity = next) {
                                next = entity.nextActor;
                                if (entity.type == 203 || entity.type == 204 || entity.type == 202) {
                                    if (GameCanvas.intersects(this.computeBounds(), entity.computeBounds())) {
                                        entity.linkId = this.params[1];
                                    }
                                }
                            }
                        }
                        this.state = 0;
                        return;
                    case 2:
                        if (this.state == 0) {
                            if (this.params[8] == 0) {
                                if (this.params[7] != 0) {
                                    if (this.params[10] != 0) {
                                        // A trigger with a command list (params[10] > 0) runs it
                                        // once on touch. Triggers that are not armed (params[7] =
                                        // 0) do nothing until a link or command 118 sets
                                        // params[7].
                                        if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds) && !crashed) {
                                            this.runCommands();
                                            this.state = 2;
                                        }
                                    }
                                    if (this.linkedActor != null) {
                                        // Activating the linked object also arms it when it is
                                        // another trigger, so triggers can be chained.
                                        if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds) && !crashed) {
                                            this.linkedActor.activated = true;
                                            this.ownerScore = currentScore;
                                            this.linkedActor.ownerScore = currentScore;
                                            if (this.linkedActor.type == 234) {
                                                this.linkedActor.params[7] = 1;
                                            }
                                            this.state = 2;
                                        }
                                    }
                                }
                                return;
                            }
                            if (this.params[8] == 1) {
                                if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds)) {
                                    // Mode 1 hands a scroll request to updateCar and fires only
                                    // once, because state 2 retires it.
                                    scrolling = true;
                                    scrollTarget = this.params[4];
                                    scrollStart = GameSession.getScrollX(1);
                                    scrollCount = this.params[9];
                                    scrollLink = this.params[1];
                                    this.state = 2;
                                }
                                return;
                            }
                            if (this.params[8] == 2 && this.params[7] != 0) {
                                if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds)) {
                                    // Mode 2 loads the level found by GameCanvas.levelAt for
                                    // params[6].
                                    GameCanvas.loadLevel(GameCanvas.levelAt(this.params[6]), false, true);
                                    this.state = 2;
                                }
                            }
                            return;
                        }
                        // A used trigger stamps the checkpoint and hides itself on the next tick.
                        if (this.state == 2) {
                            this.ownerScore = currentScore;
                            this.setFlag(16);
                        }
                        return;
                    default:
                        return;
                }
            case 236:
                return;
            // Timed hazard alternating between state 0 (rest) and state 1 (active). On reset it
            // starts active and plays animation params[5] + 1 once.
            case 240:
                switch (event) {
                    case 0:
                    case 9:
                        this.stateTimer = 0;
                        this.state = 1;
                        if (this.params[6] == 0) {
                            this.setAnim(this.params[5] + 1, 1);
                        }
                        return;
                    case 2:
                        if (this.params[6] == 0) {
                            // Hazards with params[6] = 0 pause entirely, timer included, while
                            // their frame lies horizontally outside the view.
                            this.animator.sprite.getFrameBounds(this.boundsCopy, this.animator.getAnimIndex(), 0, this.x, this.y, 0);
                            if (this.boundsCopy[2] < GameSession.getScrollX(1) || this.boundsCopy[0] > GameSession.getScrollX(1) + 128) {
                                return;
                            }
                        }
                        this.stateTimer += GameCanvas.frameDelta;
                        switch (this.state) {
                            case 0:
                                // In rest, after params[11] ms it plays the rising animation
                                // params[5] + 4 and becomes active, carrying the extra
                                // milliseconds over. A finished one-shot animation falls back to
                                // looping params[5].
                                if (this.stateTimer >= this.params[11]) {
                                    this.setAnim(this.params[5] + 4, 1);
                                    this.stateTimer -= this.params[11];
                                    this.state = 1;
                                }
                                if (this.animator.isFinished()) {
                                    this.setAnim(this.params[5], -1);
                                }
                                return;
                            case 1:
                                if (this.params[6] == 0) {
                                    // While active, after params[12] ms it plays the retracting
                                    // animation params[5] + 12 and returns to rest. A finished
                                    // one-shot animation switches to looping params[5] + 8.
                                    if (this.stateTimer >= this.params[12]) {
                                        this.stateTimer -= this.params[12];
                                        this.state = 0;
                                        this.setAnim(this.params[5] + 12, 1);
                                    }
                                    if (this.animator.isFinished()) {
                                        this.setAnim(this.params[5] + 8, -1);
                                    }
                                }
                                // With params[6] = 0, the reduced box applies only while animation
                                // params[5] + 1 or params[5] + 3 is showing.
                                if (this.params[6] == 0 && (this.animator.getAnimIndex() == this.params[5] + 1
                                        || this.animator.getAnimIndex() == this.params[5] + 3)) {
                                    // only the half away from the base is dangerous
                                    this.boundsCopy[0] = this.bounds[0];
                                    this.boundsCopy[1] = this.bounds[1];
                                    this.boundsCopy[2] = this.bounds[2];
                                    this.boundsCopy[3] = this.bounds[3];
                                    // When the box starts at or below the anchor y, half of
                                    // params[10] is trimmed from its bottom, otherwise from its
                                    // top. For example, params[10] = 40 removes 20 px.
                                    if (this.boundsCopy[1] >= this.y) {
                                        this.boundsCopy[3] -= this.params[10] >> 1;
                                    } else {
                                        this.boundsCopy[1] += this.params[10] >> 1;
                                    }
                                    if (GameCanvas.intersects(this.boundsCopy, GameCanvas.player.bounds)) {
                                        triggerCrash();
                                    }
                                    return;
                                }
                                // Every other active frame uses the whole box.
                                if (GameCanvas.intersects(this.computeBounds(), GameCanvas.player.bounds)) {
                                    triggerCrash();
                                }
                                return;
                            default:
                                return;
                        }
                    default:
                        return;
                }
            // Conveyor: it becomes active once a wheel collides with it and falls back to rest
            // when no wheel touches it.
            case 241:
                switch (event) {
                    case 0:
                    case 9:
                        this.state = 0;
                        this.computeBounds();
                        return;
                    case 2:
                        checkTarget(this, false);
                        switch (this.state) {
                            case 0:
                                if (hitA && wheelTargetA == this
                                        || hitC && wheelTargetC == this
                                        || hitB && wheelTargetB == this
                                        || hitD && wheelTargetD == this) {
                                    this.state = 1;
                                }
                                return;
                            case 1: {
                                boolean headOn = hitA && wheelTargetA == this;
                                boolean tailOn = hitB && wheelTargetB == this;
                                boolean headSecond = hitC && wheelTargetC == this;
                                boolean tailSecond = hitD && wheelTargetD == this;
                                if (!headOn && !tailOn && !headSecond && !tailSecond) {
                                    this.state = 0;
                                    return;
                                }
                                int push = 0;
                                // params[6] picks the push direction: 0 pushes with +15000 << 8
                                // per tick, 1 with the negative, and any other value pushes with
                                // zero.
                                if (this.params[6] == 0) {
                                    push = 15000;
                                } else if (this.params[6] == 1) {
                                    push = -15000;
                                }
                                if (headOn || headSecond) {
                                    bodyHead.applyImpulse(push << 8, 0);
                                }
                                if (!tailOn && !tailSecond) {
                                    return;
                                }
                                bodyTail.applyImpulse(push << 8, 0);
                                return;
                            }
                            default:
                                return;
                        }
                    default:
                        return;
                }
            case 501:
                // The one-shot effect renews 2048 while its animation runs; once finished,
                // updateAll unlinks it.
                if (!this.animator.isFinished()) {
                    this.setFlag(2048);
                }
                return;
            default:
                return;
        }
    }

    // physics and input for the player's car (type 232)
    private void updateCar(int event) {
        // Bounds are refreshed even when finished, so other objects still see the car's current
        // box.
        this.computeBounds();
        if (finished) {
            return;
        }
        // Debug mode moves the car 20 px per frame with the direction keys, no physics. Velocities
        // are zeroed and the camera follows.
        if (GameCanvas.debugFlag) {
            int moveX = 0;
            int moveY = 0;
            if (GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10)) {
                moveX -= 20;
            } else if (GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12)) {
                moveX += 20;
            } else if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14)) {
                moveY += 20;
            } else if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8)) {
                moveY -= 20;
            }
            resetPositions();
            if (moveY != 0 || moveX != 0) {
                this.moveTo(this.x + moveX, this.y + moveY);
            }
            GameCanvas.centerCamera(this.x, this.y);
            return;
        }
        // All physics runs on the per-frame tick only; reset events just refresh the bounds.
        if (event != 2) {
            return;
        }
        if (!grounded) {
            if (steerLocked) {
                int velocityX = bodyHead.getVelocityX();
                int velocityY = bodyHead.getVelocityY();
                if (Math.abs(velocityX) > 300 && Math.abs(velocityY) > 50) {
                    steerLocked = false;
                }
            }
        } else {
            steerLocked = true;
        }
        int scrollX;
        // Once the view has scrolled scrollTarget px from scrollStart, the car is moved back by
        // the same amount with its velocity kept. The camera is stepped and linked objects reset,
        // and this repeats up to scrollCount times.
        if (scrolling && GameCanvas.absValue((scrollX = GameSession.getScrollX(1)) - scrollStart) >= scrollTarget) {
            int velocityX = bodyHead.getVelocityX();
            int velocityY = bodyHead.getVelocityY();
            this.moveTo(this.x - (scrollX - scrollStart), this.y);
            setX(velocityX);
            setY(velocityY);
            GameCanvas.cameraEntity.handleEvent(2);
            Entity next;
            // Objects stamped with scrollLink are shown again and sent event 0, so mines and
            // pickups behind the scroll come back.
            for (Entity entity = lists[1]; entity != null; entity = next) {
                next = entity.nextActor;
                if (entity.linkId == scrollLink) {
                    entity.clearFlag(16);
                    entity.handleEvent(0);
                }
            }
            if (--scrollCount <= 0) {
                scrolling = false;
            }
        }
        if (holdTimer > 0) {
            holdTimer--;
        }
        boolean boost = false;
        // Keys are read only on screen 27 and while not locked.
        if (!inputLocked && GameCanvas.screenId == 27) {
            // A trick starts when no trick is pending, grounded is true, key 6 is pressed after at
            // least 200 ms of air time, and crashTimer is zero. targetLevel becomes 0 and the
            // effect plays animation 0 once.
            if (targetLevel == -1 && grounded
                    && (targetLevel = GameCanvas.isKeyPressed(6) && GameCanvas.airTime >= 200L ? 0 : -1) != -1
                    && crashTimer == 0) {
                effectLayer.setAnimation(0, 1);
            }
            int accel = gravity;
            // Tilt keys set the rotation force to minus or plus accel and move spring toward 0 or
            // 10; with neither held the force is zero and spring drifts to 5.
            if (GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][4]) || GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][5])) {
                headSpring.force = -accel;
                if (spring > 0) {
                    spring--;
                }
            } else if (GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][6]) || GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][7])) {
                headSpring.force = accel;
                if (spring < 10) {
                    spring++;
                }
            } else {
                headSpring.force = 0;
                if (spring < 5) {
                    spring++;
                }
                if (spring > 5) {
                    spring--;
                }
            }
            // Drag is reset to 10 every frame, and only the forward keys or an active boost lower
            // it to 0.
            bodyHead.drag = 10;
            bodyTail.drag = 10;
            if (GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][0]) || GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][1])) {
                bodyHead.drag = 0;
                bodyTail.drag = 0;
                // Forward raises torque and reverse lowers it by maxTorque / steerStep, stopping
                // once past the limit. With no drive key the torque drops to zero, so the car
                // coasts.
                if (bodyHead.torque < maxTorque) {
                    bodyHead.torque += maxTorque / steerStep;
                }
            } else if (GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][2]) || GameCanvas.isKeyDown(steerKeys[GameCanvas.controlScheme][3])) {
                if (bodyHead.torque > -maxTorque) {
                    bodyHead.torque -= maxTorque / steerStep;
                }
            } else {
                bodyHead.torque = 0;
            }
            boost = false;
            if (GameCanvas.isKeyPressed(steerKeys[GameCanvas.controlScheme][0]) || GameCanvas.isKeyPressed(steerKeys[GameCanvas.controlScheme][1])) {
                GameCanvas.playSoundEffect(18);
            }
            // A boost costs 30 fuel and needs at least that much. It gives 2000 ms of zero drag
            // plus a one-off kick after the substeps.
            if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(11)) && fuel >= 30) {
                boostTimer = 2000;
                if ((fuel -= 30) < 0) {
                    fuel = 0;
                }
                boost = true;
                GameCanvas.playSoundEffect(13);
            }
        } else {
            // With input locked or on another screen, force and torque are zeroed and the lean
            // returns toward 5.
            headSpring.force = 0;
            bodyHead.torque = 0;
            if (spring < 5) {
                spring++;
            }
            if (spring > 5) {
                spring--;
            }
        }
        if (boostTimer > 0) {
            bodyHead.drag = 0;
            bodyTail.drag = 0;
            if ((boostTimer -= GameCanvas.frameDelta) < 0) {
                boostTimer = 0;
            }
        }
        // While a trick is pending crashTimer counts frames. When the effect animation ends, the
        // trick is awarded, 15 fuel is added and the effect returns to animation 1. Any contact
        // before that crashes the car and cancels the trick.
        if (targetLevel != -1) {
            crashTimer++;
            if (effectLayer.isFinished()) {
                GameCanvas.awardBonus(targetLevel, levelScoreTable[(targetLevel << 1) + 1]);
                targetLevel = -1;
                crashTimer = 0;
                addTime(15);
                effectLayer.setAnimation(1, -1);
            }
            if (!grounded) {
                triggerCrash();
                targetLevel = -1;
                crashTimer = 0;
            }
        }
        // Contact results are rebuilt from scratch in the substeps below.
        hitA = false;
        hitB = false;
        hitC = false;
        hitD = false;
        headGrounded = false;
        tailGrounded = false;
        pivotGrounded = false;
        frameCounter = 0;
        // Four substeps per frame. Each one applies gravity, rotation, integration, collisions,
        // spring constraints and the body clamp, in that order.
        for (int step = 0; step < 4; step++) {
            frameCounter++;
            bodyHead.accelerate(0, maxCarSpeed);
            bodyTail.accelerate(0, maxCarSpeed);
            bodyMid.accelerate(0, maxCarSpeed);
            if (crashed) {
                bodyDebris.accelerate(0, maxCarSpeed);
            }
            // With grounded true the car has no contact, so tilt rotates head, tail and body
            // around the mass centre. Each gets the perpendicular of its offset times force >> 8;
            // a particle 2560 right of centre with force 300 gets (0, 3000).
            if (grounded) {
                // rotate the whole car around its center of mass
                Spring axle = headSpring;
                int force = axle.force;
                int pivotX = centerX;
                int pivotY = centerY;
                Particle first = axle.first;
                first.applyImpulse(-(first.y - pivotY) * force >> 8, (first.x - pivotX) * force >> 8);
                Particle second = axle.second;
                second.applyImpulse(-(second.y - pivotY) * force >> 8, (second.x - pivotX) * force >> 8);
                bodyMid.applyImpulse(-(bodyMid.y - pivotY) * force >> 8, (bodyMid.x - pivotX) * force >> 8);
            } else {
                // With contact, tilt becomes an equal and opposite push on the two wheels,
                // perpendicular to the axle.
                Spring axle = headSpring;
                int deltaX = -(axle.second.y - axle.first.y);
                int deltaY = axle.second.x - axle.first.x;
                int impulseX = deltaX * axle.force >> 8;
                int impulseY = deltaY * axle.force >> 8;
                axle.first.applyImpulse(-impulseX, -impulseY);
                axle.second.applyImpulse(impulseX, impulseY);
            }
            bodyHead.step(3);
            bodyTail.step(3);
            bodyMid.step(3);
            if (crashed) {
                bodyDebris.step(3);
            }
            // Only the head wheel drives. Right after a hit, the torque is applied along the
            // surface tangent (-normalY, normalX) of that hit. On a surface with normal (0, -256)
            // and torque 2452480 this gives an impulse of 2452480 in x and 0 in y.
            headGrounded = true;
            if (collideTile(bodyHead)) {
                bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                headGrounded = false;
                updateMusic(false);
            }
            // An object target is tried only when A gives no contact, so a wheel collides with at
            // most one object per substep, preferring the first one recorded.
            if (collideWith(bodyHead, wheelTargetA, wheelAFlag)) {
                bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                hitA = true;
                headGrounded = false;
            } else if (collideWith(bodyHead, wheelTargetC, wheelCFlag)) {
                bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                hitC = true;
                headGrounded = false;
            }
            // The tail wheel does not drive; its contact only affects grounded and onTouched.
            tailGrounded = true;
            if (collideTile(bodyTail)) {
                tailGrounded = false;
                updateMusic(false);
            }
            if (collideWith(bodyTail, wheelTargetB, wheelBFlag)) {
                hitB = true;
                tailGrounded = false;
            } else if (collideWith(bodyTail, wheelTargetD, wheelDFlag)) {
                hitD = true;
                tailGrounded = false;
            }
            boolean bodyHit = false;
            boolean checkObjects = true;
            // After a crash, a body above both wheels is not tested against objects, so a flipped
            // wreck resting on them does not keep re-colliding.
            if (crashed && bodyMid.y < bodyHead.y && bodyMid.y < bodyTail.y) {
                checkObjects = false;
            }
            if (collideTile(bodyMid)) {
                bodyHit = true;
                updateMusic(false);
            } else if (checkObjects) {
                // The first object the body strikes is kept in pendingTarget and stays there on
                // later frames, because it is never reset here.
                if (collideWith(bodyMid, wheelTargetA, wheelAFlag)) {
                    if (pendingTarget == null) {
                        pendingTarget = wheelTargetA;
                        pendingFlag = wheelAFlag;
                    }
                } else if (collideWith(bodyMid, wheelTargetC, wheelCFlag)) {
                    if (pendingTarget == null) {
                        pendingTarget = wheelTargetC;
                        pendingFlag = wheelCFlag;
                    }
                } else if (collideWith(bodyMid, wheelTargetB, wheelBFlag)) {
                    if (pendingTarget == null) {
                        pendingTarget = wheelTargetB;
                        pendingFlag = wheelBFlag;
                    }
                } else if (collideWith(bodyMid, wheelTargetD, wheelDFlag)) {
                    if (pendingTarget == null) {
                        pendingTarget = wheelTargetD;
                        pendingFlag = wheelDFlag;
                    }
                } else if (collideWith(bodyMid, lastTarget, lastTargetFlag) && pendingTarget == null) {
                    pendingTarget = lastTarget;
                    pendingFlag = lastTargetFlag;
                }
                if (pendingTarget != null) {
                    bodyHit = true;
                    updateMusic(false);
                }
            }
            // After a crash the separate debris particle collides with tiles and all known targets
            // but never triggers anything itself.
            if (crashed) {
                collideTile(bodyDebris);
                collideWith(bodyDebris, pendingTarget, pendingFlag);
                collideWith(bodyDebris, wheelTargetA, wheelAFlag);
                collideWith(bodyDebris, wheelTargetC, wheelCFlag);
                collideWith(bodyDebris, wheelTargetB, wheelBFlag);
                collideWith(bodyDebris, wheelTargetD, wheelDFlag);
            }
            // The pivot is re-placed at the mass centre each substep, and collideTile and
            // collideWith push the wheels when it hits. Torque is then re-applied to the head
            // wheel if the head itself had no contact.
            computeCenter();
            bodyPivot.setPosition(centerX, centerY);
            pivotGrounded = true;
            if (collideTile(bodyPivot)) {
                pivotGrounded = false;
                if (headGrounded) {
                    bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                }
            }
            // The pivot is tested against only one object target, chosen in the order A, C, B, D
            // from what the wheels hit.
            if (hitA) {
                if (collideWith(bodyPivot, wheelTargetA, wheelAFlag)) {
                    pivotGrounded = false;
                }
            } else if (hitC) {
                if (collideWith(bodyPivot, wheelTargetC, wheelCFlag)) {
                    pivotGrounded = false;
                }
            } else if (hitB) {
                if (collideWith(bodyPivot, wheelTargetB, wheelBFlag)) {
                    pivotGrounded = false;
                    if (headGrounded) {
                        bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                    }
                }
            } else if (hitD && collideWith(bodyPivot, wheelTargetD, wheelDFlag)) {
                pivotGrounded = false;
                if (headGrounded) {
                    bodyHead.applyImpulse(-(normalY * bodyHead.torque >> 8), normalX * bodyHead.torque >> 8);
                }
            }
            // The wheel-to-wheel spring is enforced before the direction is re-read, so the probe
            // is placed from the corrected axle.
            headSpring.relax();
            updateDirection();
            // The probe sits 10 px from the body along the axle's perpendicular. A tile or
            // probe-target hit there counts as a body hit and crashes the car.
            int offsetX = -slopeY * 10;
            int offsetY = slopeX * 10;
            probe.setPosition(bodyMid.x - offsetX, bodyMid.y - offsetY);
            if (collideTile(probe) || collideWith(probe, lastTarget, lastTargetFlag)) {
                bodyHit = true;
            }
            if (bodyHit) {
                triggerCrash();
            }
            frontSpring.relax();
            rearSpring.relax();
            // keep the body from sinking below the axle line
            int reach;
            // reach is the body's offset from the head wheel along that perpendicular. From a
            // value of -2560 upward the body is pulled back.
            if ((reach = (-slopeY * (bodyMid.x - bodyHead.x) >> 8) + (slopeX * (bodyMid.y - bodyHead.y) >> 8)) >= -2560) {
                int pullX = (reach - -2560) * -slopeY >> 8;
                int pullY = (reach - -2560) * slopeX >> 8;
                bodyMid.x -= pullX;
                bodyMid.y -= pullY;
                // The previous position moves together with the new one so the correction does not
                // leave behind an x/prevX gap; the boost below shows that such a gap works as
                // motion.
                bodyMid.prevX = bodyMid.x;
                bodyMid.prevY = bodyMid.y;
            }
        }
        // grounded is true only when none of the three particles touched anything in the last
        // substep.
        grounded = headGrounded && tailGrounded && pivotGrounded;
        heading = angleIndex(slopeX, slopeY);
        // Entity position is the wheel midpoint in pixels. Head x 6400 and tail x 7680 give (14080
        // + 127) >> 1 >> 8 = 27.
        this.x = bodyHead.x + bodyTail.x + 127 >> 1 >> 8;
        this.y = bodyHead.y + bodyTail.y + 127 >> 1 >> 8;
        // The boost kick moves every particle's previous position back along the head-to-tail
        // direction by tailMass * slope, up to 768.
        if (boost) {
            int kickX = tailMass * slopeX;
            int kickY = tailMass * slopeY;
            bodyHead.prevX -= kickX;
            bodyHead.prevY -= kickY;
            bodyTail.prevX -= kickX;
            bodyTail.prevY -= kickY;
            bodyMid.prevX -= kickX;
            bodyMid.prevY -= kickY;
        }
        // Each wheel notifies at most one touched object per frame, A before C and B before D.
        if (hitA) {
            this.onTouched(wheelTargetA);
        } else if (hitC) {
            this.onTouched(wheelTargetC);
        }
        if (hitB) {
            this.onTouched(wheelTargetB);
        } else if (hitD) {
            this.onTouched(wheelTargetD);
        }
        if (grounded) {
            int turn;
            // Heading change is wrapped into plus or minus 18 steps. Going from 35 to 1 gives -34,
            // which becomes +2; each 36 accumulated steps reports a full turn of 360 or -360.
            if ((turn = heading - prevHeading) >= 18) {
                turn -= 36;
            } else if (turn <= -18) {
                turn += 36;
            }
            if ((headingVel += turn) >= 36) {
                headingVel -= 36;
                GameCanvas.addRotation(360);
            } else if (headingVel <= -36) {
                headingVel += 36;
                GameCanvas.addRotation(-360);
            }
            // Air time grows by frameDelta while grounded is true. On contact, more than 1000 ms
            // is recorded and the counter resets.
            if ((GameCanvas.airTime += (long) GameCanvas.frameDelta) >= 1000L && !bonusReached) {
                bonusReached = true;
            }
        } else {
            headingVel = 0;
            if (GameCanvas.airTime > 500L) {
                if (GameCanvas.airTime > 1000L) {
                    GameCanvas.recordAirTime(GameCanvas.airTime);
                }
                if (bonusReady) {
                    bonusReady = false;
                }
            }
            GameCanvas.airTime = 0L;
            bonusReached = false;
        }
        prevHeading = heading;
        int velocityX = bodyHead.getVelocityX();
        int velocityY = bodyHead.getVelocityY();
        int wheelAnim = gaugeLeft.getAnimIndex();
        // Wheel animations advance only above 1 px per frame (256). Above 3 px (768) on either
        // axis, the fast spin animation 1 is used.
        if (GameCanvas.absValue(velocityX) >= 256 || GameCanvas.absValue(velocityY) >= 256) {
            int spinAnim = GameCanvas.absValue(velocityX) < 768 && GameCanvas.absValue(velocityY) < 768 ? 0 : 1;
            if (spinAnim != wheelAnim) {
                gaugeLeft.setAnimation(spinAnim, -1);
                gaugeRight.setAnimation(spinAnim, -1);
            }
            gaugeLeft.update(GameCanvas.frameDelta);
            gaugeRight.update(GameCanvas.frameDelta);
        }
        effectLayer.update(GameCanvas.frameDelta);
        // After a crash each finished effect animation moves on to the next index.
        if (crashed && effectLayer.isFinished()) {
            effectLayer.setAnimation(effectLayer.getAnimIndex() + 1, -1);
        }
        // Wheel and probe targets are cleared so objects must register again next frame;
        // pendingTarget is left as is.
        wheelTargetA = null;
        wheelTargetB = null;
        wheelTargetC = null;
        wheelTargetD = null;
        lastTarget = null;
        // On screen 29, finished becomes true when both wheels touched something in the last
        // substep, and from then on updateCar returns right after the bounds.
        if (GameCanvas.screenId == 29) {
            finished = !headGrounded && !tailGrounded;
        }
    }

    // executes the command list stored in params from index 11 on
    private void runCommands() {
        // params[10] holds the number of commands and the stream starts at params[11]. Each opcode
        // is followed by its operand bytes, and 16-bit values are built low byte first, so bytes 4
        // and 1 give 4 + (1 << 8) = 260.
        int pos = 1;
        for (int n = 0; n < this.params[10]; n++) {
            switch (this.params[10 + pos++]) {
                case 105: {
                    int id = this.params[10 + pos++] + (this.params[10 + pos++] << 8);
                    GameCanvas.scriptRunning = true;
                    GameCanvas.startScript(id);
                    GameCanvas.scriptStep = -1;
                    break;
                }
                case 107: {
                    int id = this.params[10 + pos++];
                    int value;
                    // A negative value leaves GameCanvas.eventValue unchanged, but the event id is
                    // stored either way.
                    if ((value = this.params[10 + pos++] + (this.params[10 + pos++] << 8)) >= 0) {
                        GameCanvas.eventValue = value;
                    }
                    GameCanvas.eventId = id;
                    break;
                }
                case 108:
                    GameCanvas.endScene();
                    break;
                case 118: {
                    Entity target;
                    // Activation runs only when the target is not already active. It shows the
                    // target again, and for a trigger also arms it.
                    if (!(target = findById(this.params[10 + pos++] + (this.params[10 + pos++] << 8))).activated) {
                        target.clearFlag(16);
                        target.activated = true;
                        if (target.type == 234) {
                            target.params[7] = 1;
                        }
                    }
                    break;
                }
                case 119: {
                    Entity target;
                    (target = findById(this.params[10 + pos++] + (this.params[10 + pos++] << 8))).setFlag(16);
                    // The target is hidden and deactivated, and a trigger is disarmed.
                    target.activated = false;
                    if (target.type == 234) {
                        target.params[7] = 0;
                    }
                    break;
                }
                case 121: {
                    // Coordinates are built as (low + (high << 8) * 50) / 100. Bytes 100 and 2
                    // give (100 + 512 * 50) / 100 = 257.
                    Entity target = findById(this.params[10 + pos++] + (this.params[10 + pos++] << 8));
                    target.moveTo((this.params[10 + pos++] + (this.params[10 + pos++] << 8) * 50) / 100,
                            (this.params[10 + pos++] + (this.params[10 + pos++] << 8) * 50) / 100);
                    break;
                }
                case 122:
                    inputLocked = false;
                    break;
                case 123:
                    inputLocked = true;
                    break;
                case 124: {
                    Entity target = findById(this.params[10 + pos++] + (this.params[10 + pos++] << 8));
                    // Appends the target's position as the next trail point for drawCar's arrows.
                    int slot = trailCount << 1;
                    trailPoints[slot++] = target.x;
                    trailPoints[slot] = target.y;
                    trailCount++;
                    break;
                }
                case 129:
                    GameCanvas.gameOver = true;
                    break;
                case 130:
                    // Command 130 switches to screen 41 only from screen 27.
                    if (GameCanvas.screenId == 27) {
                        GameCanvas.setScreen(41);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void computeScreenPos() {
        // Screen y adds 24 because the play area starts below the 24 px band that the type 242
        // clip leaves at the top.
        this.screenX = this.x - GameSession.getScrollX(1);
        this.screenY = this.y - GameSession.getScrollY(1) + 24;
    }

    private static boolean overlaps(int[] first, int[] second) {
        // Inclusive overlap test: [0,0,10,10] and [10,5,20,15] overlap because they share an edge.
        // A rectangle whose corners coincide never overlaps anything, and null arrays give false.
        if (first != null && second != null) {
            if (first[0] > second[2]) {
                return false;
            }

            if (first[2] < second[0]) {
                return false;
            }

            if (first[1] > second[3]) {
                return false;
            }

            if (first[3] < second[1]) {
                return false;
            }

            if (first[0] == first[2] && first[1] == first[3]) {
                return false;
            }

            if (second[0] == second[2] && second[1] == second[3]) {
                return false;
            }

            return true;
        }

        return false;
    }

    private void setAnim(int anim, int loops) {
        this.animator.setAnimation(anim, loops);
    }

    final void setAnimIndex(int anim) {
        this.setAnim(anim, -1);
    }

    final int[] computeBounds() {
        // The car's box spans both wheels and a point beyond the body. With x = 100 and body at 90
        // px, (3 * 90 - 100) >> 1 = 85, half again as far from the wheel midpoint as the body
        // itself.
        if (this.type == 232) {
            int headX = bodyHead.x >> 8;
            int headY = bodyHead.y >> 8;
            int tailX = bodyTail.x >> 8;
            int tailY = bodyTail.y >> 8;
            int midX = 3 * (bodyMid.x >> 8) - this.x >> 1;
            int midY = 3 * (bodyMid.y >> 8) - this.y >> 1;
            int minX = headX < (tailX < midX ? tailX : midX) ? headX : tailX < midX ? tailX : midX;
            int maxX = headX > (tailX > midX ? tailX : midX) ? headX : tailX > midX ? tailX : midX;
            int minY = headY < (tailY < midY ? tailY : midY) ? headY : tailY < midY ? tailY : midY;
            int maxY = headY > (tailY > midY ? tailY : midY) ? headY : tailY > midY ? tailY : midY;
            this.bounds[0] = minX;
            this.bounds[1] = minY;
            this.bounds[2] = maxX;
            this.bounds[3] = maxY;
        } else if (this.type == 202) {
            // Object boxes are built as an offset from (x, y) plus a width and height held in
            // params; which indices hold them differs per type.
            this.bounds[0] = this.x + this.params[7];
            this.bounds[1] = this.y + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[6];
            this.bounds[3] = this.bounds[1] + this.params[5];
        } else if (this.type == 240) {
            this.bounds[0] = this.x + this.params[7];
            this.bounds[1] = this.y + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[9];
            this.bounds[3] = this.bounds[1] + this.params[10];
        } else if (this.type == 209) {
            this.bounds[0] = this.x;
            this.bounds[1] = this.y;
            this.bounds[2] = this.x + this.params[5];
            this.bounds[3] = this.y + this.params[4];
        } else if (this.type == 241) {
            // A conveyor's box runs params[7] px wide and from 30 px above y to 30 px below it.
            this.bounds[0] = this.x;
            this.bounds[1] = this.y;
            this.bounds[2] = this.x + this.params[7];
            this.bounds[3] = this.y + 30;
            this.bounds[1] -= 30;
        } else if (this.type == 205) {
            this.bounds[0] = this.x + this.params[7];
            this.bounds[1] = this.y + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[9];
            this.bounds[3] = this.bounds[1] + this.params[10];
            // A launcher's box is 10 px taller above and below, so the car registers it slightly
            // before touching the surface.
            this.bounds[1] -= 10;
            this.bounds[3] += 10;
        } else if (this.type == 234) {
            this.bounds[0] = this.x;
            this.bounds[1] = this.y;
            this.bounds[2] = this.bounds[0] + this.params[4];
            this.bounds[3] = this.bounds[1] + this.params[5];
        } else if (this.type == 207) {
            this.bounds[0] = this.x + this.params[7];
            this.bounds[1] = this.y + this.params[8];
            this.bounds[2] = this.bounds[0] + this.params[6];
            this.bounds[3] = this.bounds[1] + this.params[5];
        } else if (this.type == 236) {
            this.bounds[0] = this.x;
            this.bounds[1] = this.y;
            this.bounds[2] = this.x + 2;
            this.bounds[3] = this.y + 2;
        } else if (this.type == 233) {
            if (this.params[11] == 3) {
                // A round target's box is a params[9] square with a 5 px margin; collideWith turns
                // it into a circle.
                this.bounds[0] = this.x - 5;
                this.bounds[1] = this.y - 5;
                this.bounds[2] = this.x + this.params[9] + 5;
                this.bounds[3] = this.y + this.params[9] + 5;
            } else {
                int anchor = 0;
                // Pivot mode 0 centres the bar on (x, y). Modes 1 and 2 start the bar at (x, y);
                // the mode-2 value is not read again below.
                switch (this.params[8]) {
                    case 1:
                        anchor = 1;
                        break;
                    case 2:
                        anchor = -1;
                        break;
                    default:
                        break;
                }
                // bounding box of the bar rotated by its angle
                int rotation = 256 - this.angle % 256;
                int cos = GameCanvas.cosAngle(rotation);
                int sin = GameCanvas.sinAngle(rotation);
                // Half extents in 8-bit fixed point: the length part is params[9] times the sine
                // and cosine, and the width part is 60 times them. After >> 1 >> 8, a bar 60 long
                // spans 30 px each side of a centred anchor and 60 px from an end anchor, with 30
                // px of width each side.
                int lengthX = this.params[9] * sin;
                int lengthY = this.params[9] * cos;
                int widthX = cos * -60;
                int widthY = sin * 60;
                int x1;
                int y1;
                int x2;
                int y2;
                int x3;
                int y3;
                int x4;
                int y4;
                if (anchor == 0) {
                    x1 = this.x + (-lengthX - widthX >> 1 >> 8);
                    y1 = this.y + (-lengthY - widthY >> 1 >> 8);
                    x2 = this.x + (lengthX - widthX >> 1 >> 8);
                    y2 = this.y + (lengthY - widthY >> 1 >> 8);
                    x3 = this.x + (lengthX + widthX >> 1 >> 8);
                    y3 = this.y + (lengthY + widthY >> 1 >> 8);
                    x4 = this.x + (-lengthX + widthX >> 1 >> 8);
                    y4 = this.y + (-lengthY + widthY >> 1 >> 8);
                } else {
                    x1 = this.x + (0 - widthX >> 1 >> 8);
                    y1 = this.y + (0 - widthY >> 1 >> 8);
                    x2 = this.x + (lengthX - (widthX >> 1) >> 8);
                    y2 = this.y + (lengthY - (widthY >> 1) >> 8);
                    x3 = this.x + (lengthX + (widthX >> 1) >> 8);
                    y3 = this.y + (lengthY + (widthY >> 1) >> 8);
                    x4 = this.x + (widthX + 0 >> 1 >> 8);
                    y4 = this.y + (widthY + 0 >> 1 >> 8);
                }
                // The axis-aligned box is the extent of the four rotated corners.
                int minX = x1 < x2 ? x1 : x2;
                minX = minX < x3 ? minX : x3;
                minX = minX < x4 ? minX : x4;
                int maxX = x1 > x2 ? x1 : x2;
                maxX = maxX > x3 ? maxX : x3;
                maxX = maxX > x4 ? maxX : x4;
                int minY = y1 < y2 ? y1 : y2;
                minY = minY < y3 ? minY : y3;
                minY = minY < y4 ? minY : y4;
                int maxY = y1 > y2 ? y1 : y2;
                maxY = maxY > y3 ? maxY : y3;
                maxY = maxY > y4 ? maxY : y4;
                this.bounds[0] = minX;
                this.bounds[1] = minY;
                this.bounds[2] = maxX;
                this.bounds[3] = maxY;
            }
        } else if (this.type == 201) {
            // Other types take their box from the current animation frame; type 201 is widened by
            // 10 px on each side.
            this.animator.sprite.getFrameBounds(this.bounds, this.animator.getAnimIndex(), this.animator.getFrameIndex(), this.x, this.y, 0);
            this.bounds[0] -= 10;
            this.bounds[2] += 10;
        } else {
            this.animator.sprite.getFrameBounds(this.bounds, this.animator.getAnimIndex(), this.animator.getFrameIndex(), this.x, this.y, 0);
        }

        return this.bounds;
    }

    public static Entity findById(int id) {
        Entity next;
        // Searches list 1 only and returns the first object with a matching params[1], or null
        // when none matches.
        for (Entity entity = lists[1]; entity != null; entity = next) {
            next = entity.nextActor;
            if (entity.params[1] == id) {
                return entity;
            }
        }

        return null;
    }

    final void moveTo(int x, int y) {
        // Moving the car rebuilds its particles upright through placeWithAngle; other types just
        // take the new position.
        if (this.type == 232) {
            this.placeWithAngle(x, y, 0);
            return;
        }
        this.x = x;
        this.y = y;
    }

    public final void placeAt(int x, int y) {
        this.x = x;
        this.y = y;
        // Wheels start 3200 (12.5 px) either side of (x, y), the body and debris 3840 (15 px)
        // above it, and pivot and probe at the centre.
        bodyHead = new Particle((x << 8) - 3200, y << 8, false, massHead, wheelRadius, 0);
        bodyTail = new Particle((x << 8) + 3200, y << 8, false, massHead, wheelRadius, 0);
        bodyPivot = new Particle(x << 8, y << 8, false, massHead, wheelRadius, 0);
        probe = new Particle(x << 8, y << 8, false, massHead, wheelRadius, 0);
        bodyMid = new Particle(x << 8, (y << 8) - 3840, false, massTail, 0, 256);
        bodyDebris = new Particle(x << 8, (y << 8) - 3840, false, massTail, 0, 256);
        frontSpring = new Spring(bodyHead, bodyMid, springLength);
        rearSpring = new Spring(bodyMid, bodyTail, springLength);
        nullVector = new Particle(0, 0, true, 0, 0, 0);
        headSpring = new Spring(bodyHead, bodyTail, springLength);
        // Everything a crash or run changes is reset here: trail points, crash state, wheel
        // targets, fuel of 30, boost and trick timers, and a fresh effect animator resting on
        // animation 1.
        trailCount = 0;
        crashed = false;
        wheelTargetA = null;
        wheelTargetB = null;
        wheelTargetC = null;
        wheelTargetD = null;
        lastTarget = null;
        fuel = 30;
        GameCanvas.fuelSetting = 30;
        boostTimer = 0;
        crashTimer = 0;
        effectLayer = null;
        effectLayer = new GameSession(GameCanvas.sprites2[effectSpriteId], 0, 0);
        effectLayer.setFrameIndex(effectFrame);
        effectLayer.setAnimation(1, -1);
        // The direction must be computed before heading, because angleIndex reads slopeX and
        // slopeY.
        updateDirection();
        heading = angleIndex(slopeX, slopeY);
        pendingTarget = null;
        pendingFlag = false;
    }

    public static void releaseStatics() {
        // Drops the car's static objects. Nothing here may touch the car again until placeAt or
        // createInternal for type 232 builds them anew.
        effectLayer = null;
        gaugeLeft = null;
        gaugeRight = null;
        bodyHead = null;
        bodyTail = null;
        bodyMid = null;
        bodyDebris = null;
        nullVector = null;
        headSpring = null;
        frontSpring = null;
        rearSpring = null;
        shadowLeft = null;
        shadowRight = null;
    }

    final void placeWithAngle(int x, int y, int degrees) {
        this.x = x;
        this.y = y;
        // Degrees become 256-step angles: 90 gives (90 << 8) / 360 = 64. The wheels go 12 px
        // either side of GameCanvas.player's position along (sin, cos), and the body 15 px away
        // along the perpendicular.
        int cos = GameCanvas.cosAngle((degrees << 8) / 360);
        int sin = GameCanvas.sinAngle((degrees << 8) / 360);
        int offsetX = sin * 12;
        int offsetY = cos * 12;
        bodyMid.setPosition((GameCanvas.player.x << 8) + cos * 15, (GameCanvas.player.y << 8) + sin * -15);
        bodyHead.setPosition((GameCanvas.player.x << 8) - offsetX, (GameCanvas.player.y << 8) - offsetY);
        bodyTail.setPosition((GameCanvas.player.x << 8) + offsetX, (GameCanvas.player.y << 8) + offsetY);
        updateDirection();
        heading = angleIndex(slopeX, slopeY);
    }

    public final void drawCar(int baseX, int baseY, boolean preview) {
        int scrollX = GameSession.getScrollX(1);
        // Subtracting 24 from the scroll y adds the top band offset that computeScreenPos adds
        // elsewhere.
        int scrollY = GameSession.getScrollY(1) - 24;
        int frame = heading;
        Graphics graphics = GameCanvas.graphics;
        int headX = (bodyHead.x >> 8) - scrollX;
        int headY = (bodyHead.y >> 8) - scrollY;
        // Preview mode ignores the simulation and lays the car out level around (baseX, baseY),
        // with wheels 12 px to each side and frame 0.
        if (preview) {
            headX = baseX - 12;
            headY = baseY;
            frame = 0;
        }

        if (!altView) {
            gaugeLeft.setPos(headX, headY);
            gaugeLeft.draw();
        } else {
            shadowLeft.update(GameCanvas.frameDelta);
            shadowLeft.setPos(headX, headY);
            shadowLeft.draw();
        }

        GameCanvas.sprites2[53].drawFrame(graphics, 0, frame, headX, headY, 0);
        int tailX = (bodyTail.x >> 8) - scrollX;
        int tailY = (bodyTail.y >> 8) - scrollY;
        if (preview) {
            tailX = baseX + 12;
            tailY = baseY;
        }

        if (!altView) {
            gaugeRight.setPos(tailX, tailY);
            gaugeRight.draw();
        } else {
            shadowRight.update(GameCanvas.frameDelta);
            shadowRight.setPos(tailX, tailY);
            shadowRight.draw();
        }

        GameCanvas.sprites2[52].drawFrame(graphics, 0, frame, tailX, tailY, 0);
        int bodyX = (bodyMid.x >> 8) - scrollX;
        int bodyY = (bodyMid.y >> 8) - scrollY;
        // The body is drawn 15 px from its particle along the axle perpendicular.
        int offsetX = -15 * slopeY;
        int offsetY = 15 * slopeX;
        if (preview) {
            bodyX = baseX;
            bodyY = baseY;
            offsetX = 0;
            offsetY = 0;
        }

        int velocityX = bodyHead.getVelocityX();
        int velocityY = bodyHead.getVelocityY();
        // When the head wheel is not moving faster than 256 in either direction, the body is
        // offset by flickerPhase (0 or 1) along the perpendicular and the phase flips each drawn
        // frame.
        if (Math.abs(velocityX) <= 256 && Math.abs(velocityY) <= 256) {
            // idle engine shake
            offsetX += -slopeY * flickerPhase;
            offsetY += slopeX * flickerPhase;
            flickerPhase = (flickerPhase + 1) % 2;
        }

        if (preview) {
            // Passing cos 256 and sin 0 draws the body and rider unrotated.
            drawSpriteFrames(graphics, bodyX + (offsetX >> 8), bodyY + (offsetY >> 8), 0, 256, 256, 0, frame);
            drawHead(graphics, bodyX + (offsetX >> 8), bodyY + (offsetY >> 8), 0, 256, 256, 0, frame);
        } else if (!crashed) {
            drawSpriteFrames(graphics, bodyX + (offsetX >> 8), bodyY + (offsetY >> 8), -slopeY, slopeX, slopeX, slopeY, frame);
            drawHead(graphics, bodyX + (offsetX >> 8), bodyY + (offsetY >> 8), -slopeY, slopeX, slopeX, slopeY, frame);
        } else {
            // A crashed car draws the chassis at the entity's wheel midpoint and the effect
            // animation at the debris particle instead of the rider.
            drawSpriteFrames(graphics, this.x - scrollX, this.y - scrollY, -slopeY, slopeX, slopeX, slopeY, frame);
            int debrisX = (bodyDebris.x >> 8) - scrollX;
            int debrisY = (bodyDebris.y >> 8) - scrollY;
            effectLayer.setPos(debrisX, debrisY);
            effectLayer.draw();
        }

        // arrows pointing to off-screen trail points
        int index = 0;
        Sprite arrows = GameCanvas.sprites2[7];
        // For each trail point, an arrow pointing from the car centre toward it is drawn near the
        // screen edge. Reaching a point, or having it to the left of the view, clears the whole
        // trail and ends drawing.
        for (int n = 0; n < trailCount; n++) {
            int pointX = trailPoints[index++];
            int pointY = trailPoints[index++];
            computeUnit(pointX - (centerX >> 8), pointY - (centerY >> 8));
            int direction = angleIndex(slopeVec[0], slopeVec[1]);
            if (inView(pointX, pointY, scrollX, scrollY, 128, 160) || pointX < scrollX) {
                trailCount = 0;
                return;
            }
            // Distances from the car to each screen edge in pixels. The span toward the point's
            // side is reduced by a 30 px margin.
            int left = (centerX >> 8) - scrollX;
            int right = 128 - left;
            int top = (centerY >> 8) - scrollY;
            int bottom = 160 - top;
            int spanX;
            if (slopeVec[0] < 0) {
                spanX = left - 30;
            } else {
                spanX = right - 30;
            }
            int spanY;
            if (slopeVec[1] < 0) {
                spanY = top - 30;
            } else {
                spanY = bottom - 30;
            }
            // The longer span is tried first; if that puts the arrow off screen, the shorter one
            // is used.
            if (spanX < spanY) {
                int swap = spanX;
                spanX = spanY;
                spanY = swap;
            }
            int arrowX = left + (slopeVec[0] * spanX >> 8);
            int arrowY = top + (slopeVec[1] * spanX >> 8);
            if (inView(arrowX, arrowY, scrollX, scrollY, 128, 160)) {
                // Arrow frames run opposite to heading, so direction d uses frame 36 - d.
                arrows.drawRawFrame(graphics, 36 - direction, arrowX, arrowY, 0);
            } else {
                arrows.drawRawFrame(graphics, 36 - direction, left + (slopeVec[0] * spanY >> 8), top + (slopeVec[1] * spanY >> 8), 0);
            }
        }
    }

    private static void triggerCrash() {
        // Crashes are ignored while GameCanvas.dirtyFlag or debugFlag is set.
        if (!GameCanvas.dirtyFlag && !GameCanvas.debugFlag) {
            if (!crashed) {
                // Only the first crash picks the animation and frees the body: the debris takes
                // the body's position, the body loses drag and both body springs get maxStretch
                // 256.
                if (heading >= 20) {
                    effectLayer.setAnimation(4, 1);
                } else {
                    effectLayer.setAnimation(2, 1);
                }

                bodyDebris.setPosition(bodyMid.x, bodyMid.y);
                bodyMid.drag = 0;
                frontSpring.maxStretch = 256;
                rearSpring.maxStretch = 256;
            }

            crashed = true;
        }
    }

    public static boolean isCrashed() {
        return crashed;
    }

    private static boolean collideTile(Particle particle) {
        // A particle left or right of the map, or below its bottom, crashes the car and reports no
        // contact. Above the top it simply reports none.
        if (particle.x >= 0 && particle.x >> 8 < GameSession.getMapWidth(3)) {
            if (particle.y >> 8 >= GameSession.getMapHeight(3)) {
                triggerCrash();
                return false;
            }
            if (particle.y < 0) {
                return false;
            }
            // Tiles are 10 px (2560 units) square. x = 6400, y = 3000 gives tile (2, 1) with local
            // offsets 1280 and 440.
            int tileX = particle.x / 10 >> 8;
            int tileY = particle.y / 10 >> 8;
            int localX = particle.x % 2560;
            int localY = particle.y % 2560;
            int tile;
            // Tile 66 crashes the car and counts as a contact without pushing anything out.
            if ((tile = GameSession.getTileAt(3, tileX, tileY)) == 66) {
                triggerCrash();
                return true;
            }
            int shiftX = 0;
            int shiftY = 0;
            // Tile 255 is empty. Tiles 154 to 157 borrow the shape of the tile right, left, above
            // or below, with the origin shifted by one tile so the surface lines up.
            if (tile != 255) {
                // redirect tiles borrow the shape of a neighbour
                switch (tile) {
                    case 154:
                        shiftX = 2560;
                        tile = GameSession.getTileAt(3, tileX + 1, tileY);
                        break;
                    case 155:
                        shiftX = -2560;
                        tile = GameSession.getTileAt(3, tileX - 1, tileY);
                        break;
                    case 156:
                        shiftY = -2560;
                        tile = GameSession.getTileAt(3, tileX, tileY - 1);
                        break;
                    case 157:
                        shiftY = 2560;
                        tile = GameSession.getTileAt(3, tileX, tileY + 1);
                        break;
                    default:
                        break;
                }
                int originX = tileCollisionTable[tile << 2] + shiftX;
                int originY = tileCollisionTable[(tile << 2) + 1] + shiftY;
                normalX = tileCollisionTable[(tile << 2) + 2];
                normalY = tileCollisionTable[(tile << 2) + 3];
                // Tiles 25 and 99 use a vertical wall at the tile's right edge for their right
                // half.
                if ((tile == 25 || tile == 99) && localX >= 1280) {
                    originX = 2560;
                    originY = 0;
                    normalX = 256;
                    normalY = 0;
                }
                // Depth is the offset from the surface origin projected on the normal. For an
                // entry with origin (0, 1280) and normal (0, -256), local y 2000 gives -720, so
                // the particle is pushed out 720 units; local y 440 gives +840 and no contact.
                int depth = ((localX - originX) * normalX >> 8) + ((localY - originY) * normalY >> 8);
                if (tile == 25) {
                    depth -= 256;
                }
                if (depth < 0) {
                    // A pivot hit moves both wheels by the same amount instead of the pivot, which
                    // tilts the car about the centre.
                    if (particle == bodyPivot) {
                        bodyHead.resolveCollision(nullVector, normalX, normalY, -depth);
                        bodyTail.resolveCollision(nullVector, normalX, normalY, -depth);
                    } else {
                        particle.resolveCollision(nullVector, normalX, normalY, -depth);
                    }
                    return true;
                }
            }
            return false;
        }
        triggerCrash();
        return false;
    }

    private static void updateDirection() {
        // Direction from head to tail, scaled to length 256.
        computeUnit(bodyTail.x - bodyHead.x, bodyTail.y - bodyHead.y);
        slopeX = slopeVec[0];
        slopeY = slopeVec[1];
    }

    private static void computeUnit(int deltaX, int deltaY) {
        // length is used as a divisor, so it must not come out as zero.
        int length = GameCanvas.computeLength(deltaX, deltaY);
        slopeVec[0] = (deltaX << 8) / length;
        slopeVec[1] = (deltaY << 8) / length;
    }

    private static int angleIndex(int directionX, int directionY) {
        // Finds the first threshold above the x component and folds by the sign of y into 36
        // steps. x = 0 hits index 9, giving 9 when y is at most 0 and 27 otherwise. An x of 255 or
        // more matches nothing and gives 0.
        for (int index = 0; index < 18; index++) {
            if (directionX < sinTable[index]) {
                if (directionY <= 0) {
                    return 18 - index;
                }

                return index + 18;
            }
        }

        return 0;
    }

    private static void drawSpriteFrames(Graphics graphics, int baseX, int baseY, int perpX, int perpY, int dirX, int dirY, int frame) {
        // Wheels are drawn 7 units back along the perpendicular and 6 back along the axle from the
        // body point, and the track about 1 unit off; the offsets are scaled by the unit vectors
        // and shifted down by 8.
        Sprite wheels = GameCanvas.sprites2[wheelSpriteId];
        Sprite track = GameCanvas.sprites2[trackSpriteId];
        track.setFrame(trackFrame);
        wheels.setFrame(0);
        wheels.drawFrame(graphics, 0, frame, (perpX * -7 - dirX * 6 >> 8) + baseX, (perpY * -7 - dirY * 6 >> 8) + baseY, 0);
        track.drawFrame(graphics, 0, frame, (perpX * -1 + dirX * 1 >> 8) + baseX, (perpY * -1 + dirY * 1 >> 8) + baseY, 0);
    }

    private static void drawHead(Graphics graphics, int baseX, int baseY, int perpX, int perpY, int dirX, int dirY, int frame) {
        // The rider sits 5 units along the negative perpendicular and 2 along the axle. In the
        // resting animation 1, the lean frame comes from spring rather than from the animator.
        int offsetX = perpX * -5 + dirX * 2;
        int offsetY = perpY * -5 + dirY * 2;
        Sprite sprite = effectLayer.getSprite();
        if (effectLayer.getAnimIndex() == 1) {
            drawSpriteNode(graphics, sprite, sprite.getFrame(1, spring), (offsetX >> 8) + baseX, (offsetY >> 8) + baseY, frame, dirX, dirY);
            return;
        }
        drawSpriteNode(graphics, sprite, effectLayer.getFrame(), (offsetX >> 8) + baseX, (offsetY >> 8) + baseY, frame, dirX, dirY);
    }

    private static void clearTargets(Entity entity) {
        // Removes an object from every wheel and probe slot so the car stops colliding with it for
        // the rest of the frame.
        if (wheelTargetA == entity) {
            wheelTargetA = null;
        }

        if (wheelTargetB == entity) {
            wheelTargetB = null;
        }

        if (wheelTargetC == entity) {
            wheelTargetC = null;
        }

        if (wheelTargetD == entity) {
            wheelTargetD = null;
        }

        if (lastTarget == entity) {
            lastTarget = null;
        }
    }

    private static void checkTarget(Entity target, boolean round) {
        // Records the object in free slots only, so the earliest object in update order wins each
        // slot. A point is inside when it lies on or within the box in pixels.
        int[] area = target.computeBounds();
        if (lastTarget == null) {
            int pointX = probe.x >> 8;
            int pointY = probe.y >> 8;
            if (pointX >= area[0] && pointX <= area[2] && pointY >= area[1] && pointY <= area[3]) {
                lastTarget = target;
                lastTargetFlag = round;
            }
        }

        // The head's second slot C is filled only while A is already taken, and B and D work the
        // same way for the tail.
        if (wheelTargetA == null) {
            int pointX = bodyHead.x >> 8;
            int pointY = bodyHead.y >> 8;
            if (pointX >= area[0] && pointX <= area[2] && pointY >= area[1] && pointY <= area[3]) {
                wheelTargetA = target;
                wheelAFlag = round;
            }
        } else if (wheelTargetC == null) {
            int pointX = bodyHead.x >> 8;
            int pointY = bodyHead.y >> 8;
            if (pointX >= area[0] && pointX <= area[2] && pointY >= area[1] && pointY <= area[3]) {
                wheelTargetC = target;
                wheelCFlag = round;
            }
        }

        if (wheelTargetB == null) {
            int pointX = bodyTail.x >> 8;
            int pointY = bodyTail.y >> 8;
            if (pointX >= area[0] && pointX <= area[2] && pointY >= area[1] && pointY <= area[3]) {
                wheelTargetB = target;
                wheelBFlag = round;
            }
        } else if (wheelTargetD == null) {
            int pointX = bodyTail.x >> 8;
            int pointY = bodyTail.y >> 8;
            if (pointX >= area[0] && pointX <= area[2] && pointY >= area[1] && pointY <= area[3]) {
                wheelTargetD = target;
                wheelDFlag = round;
            }
        }
    }

    private static boolean collideWith(Particle particle, Entity target, boolean round) {
        if (target == null) {
            return false;
        }
        int[] area = target.computeBounds();
        // The pivot ignores round targets. For other particles the horizontal range is checked
        // first; the pivot skips that check.
        if (bodyPivot == particle && round) {
            return false;
        }
        if (bodyPivot != particle && (particle.x >> 8 < area[0] || particle.x >> 8 > area[2])) {
            return false;
        }
        if (round) {
            // The circle takes half the box width as its radius, with the centre that far right of
            // and below the top-left corner, so a 20 px wide box gives radius 2560. A particle
            // 1536 from the centre is pushed out 1024 along the normalised offset. One more than a
            // radius below the centre is ignored.
            int radius = area[2] - area[0] >> 1 << 8;
            int circleX = (area[0] << 8) + radius;
            int circleY = (area[1] << 8) + radius;
            int deltaX = particle.x - circleX;
            int deltaY;
            if ((deltaY = particle.y - circleY) > radius) {
                return false;
            }
            int distance;
            if ((distance = GameCanvas.computeLength(deltaX, deltaY)) < radius && distance > 0) {
                particle.resolveCollision(nullVector, (deltaX << 8) / distance, (deltaY << 8) / distance, radius - distance);
                return true;
            }
        } else {
            int cos = GameCanvas.cosAngle(target.angle);
            int sin;
            // The normal is flipped until its y part is not positive, so the outward side of a
            // flat target is consistent whatever its angle.
            if ((sin = GameCanvas.sinAngle(target.angle)) >= 0) {
                sin = -sin;
                cos = -cos;
            }
            int originX = target.x << 8;
            int originY = target.y << 8;
            // A bar uses params[9] as its length; other targets use their box width. The value is
            // halved for the range check.
            int halfLength = (target.type == 233 ? target.params[9] : target.bounds[2] - target.bounds[0]) << 8 >> 1;
            int midX = area[0] + area[2] << 8 >> 1;
            int midY = area[1] + area[3] << 8 >> 1;
            int along;
            // along is the particle's offset from the box centre, projected on the surface
            // direction; beyond half the length there is no contact.
            if (GameCanvas.absValue(along = ((midX - particle.x) * -sin >> 8) + ((midY - particle.y) * cos >> 8)) > halfLength) {
                return false;
            }
            // Contact band thickness: 8 px by default, 20 px for launchers, and 10 px for
            // conveyors, whose surface is also lowered by 5 px.
            int thickness = 2048;
            if (target.type == 205) {
                thickness = 5120;
            }
            if (target.type == 241) {
                thickness = 2560;
                originY += 1280;
            }
            int depth = ((particle.x - originX) * cos >> 8) + ((particle.y - originY) * sin >> 8);
            // A launcher pushes out anything closer than its thickness on either side, so
            // particles cannot pass through it from behind.
            if (target.type == 205) {
                if (depth <= thickness) {
                    int push = thickness - depth;
                    if (particle == bodyPivot) {
                        bodyHead.resolveCollision(nullVector, cos, sin, push);
                        bodyTail.resolveCollision(nullVector, cos, sin, push);
                    } else {
                        particle.resolveCollision(nullVector, cos, sin, push);
                    }
                    normalX = cos;
                    normalY = sin;
                    return true;
                }
                return false;
            }
            // Other flat targets push to whichever side the particle is on, by the remaining band
            // thickness.
            if (depth > 0 && depth <= thickness) {
                int push = thickness - depth;
                if (particle == bodyPivot) {
                    bodyHead.resolveCollision(nullVector, cos, sin, push);
                    bodyTail.resolveCollision(nullVector, cos, sin, push);
                } else {
                    particle.resolveCollision(nullVector, cos, sin, push);
                }
                normalX = cos;
                normalY = sin;
                return true;
            }
            if (depth <= 0 && depth >= -thickness) {
                int push = depth + thickness;
                if (particle == bodyPivot) {
                    bodyHead.resolveCollision(nullVector, -cos, -sin, push);
                    bodyTail.resolveCollision(nullVector, -cos, -sin, push);
                } else {
                    particle.resolveCollision(nullVector, -cos, -sin, push);
                }
                normalX = -cos;
                normalY = -sin;
                return true;
            }
        }
        return false;
    }

    public static void addTime(int amount) {
        // Despite the name it changes fuel. 45 plus 30 becomes 60, the cap.
        if ((fuel += amount) > 60) {
            fuel = 60;
        }
    }

    public static void noop() {
    }

    public static void noop2() {
    }

    static void pauseInput() {
        // Blocks key input in updateCar until resumeInput or command 122.
        inputLocked = true;
    }

    static void resumeInput() {
        inputLocked = false;
    }

    static void resetPositions() {
        // Only the wheels are stopped; the body keeps its velocity.
        bodyHead.setVelocity(0, 0);
        bodyTail.setVelocity(0, 0);
    }

    static void setX(int velocityX) {
        // Sets one velocity component on the wheels and the body together, keeping each particle's
        // other component. updateCar uses the pair to restore velocity after moving the car.
        bodyHead.setVelocity(velocityX, bodyHead.getVelocityY());
        bodyTail.setVelocity(velocityX, bodyTail.getVelocityY());
        bodyMid.setVelocity(velocityX, bodyMid.getVelocityY());
    }

    static void setY(int velocityY) {
        bodyHead.setVelocity(bodyHead.getVelocityX(), velocityY);
        bodyTail.setVelocity(bodyTail.getVelocityX(), velocityY);
        bodyMid.setVelocity(bodyMid.getVelocityX(), velocityY);
    }

    static int getX() {
        // Car velocity as read from the head wheel.
        return bodyHead.getVelocityX();
    }

    static int getY() {
        return bodyHead.getVelocityY();
    }

    // draws a frame whose modules are rotated by the given cos/sin pair
    private static void drawSpriteNode(Graphics graphics, Sprite sprite, int frame, int baseX, int baseY, int rotation, int cos, int sin) {
        // Draws each module of frame at its offset rotated by (cos, sin), using one of 20
        // pre-rotated images instead of rotating pixels.
        int modules = sprite.getModuleCount(frame);
        for (int part = 0; part < modules; part++) {
            int module = sprite.getModuleId(frame, part);
            int flags = sprite.getModuleFlags(frame, part, 0);
            int halfWidth = sprite.getModuleWidth(frame, part) >> 1;
            int halfHeight = sprite.getModuleHeight(frame, part) >> 1;
            if ((flags & 4) != 0) {
                int swap = halfWidth;
                halfWidth = halfHeight;
                halfHeight = swap;
            }
            int localX = sprite.getModuleX(frame, part) + halfWidth;
            int localY = sprite.getModuleY(frame, part) + halfHeight;
            // Module ids pack an image index and a base frame: id 12 gives image 2, base frame 2.
            int image = module / 5;
            int baseFrame = module % 5;
            // Maps the 36-step heading onto 20 rotation frames, so heading 9 gives turn 5.
            int turn = rotation * 20 / 36;
            // The module's flip and transpose flags choose an offset and whether turn adds or
            // subtracts; + 20 then % 20 wraps negatives. With flags 1, base 2 and turn 5, the
            // frame is (2 - 5 + 20) % 20 = 17.
            int rotatedFrame = ((flags == 0 ? baseFrame + turn
                    : flags == 7 ? baseFrame + 4 + turn
                    : flags == 3 ? baseFrame + 9 + turn
                    : flags == 4 ? baseFrame + 14 + turn
                    : flags == 1 ? baseFrame - turn
                    : flags == 5 ? baseFrame + 4 - turn
                    : flags == 2 ? baseFrame + 9 - turn
                    : flags == 6 ? baseFrame + 14 - turn : 0) + 20) % 20;
            // Standard 2D rotation of the module centre by the unit pair, shifted down by 8 when
            // added to the base point.
            int rotatedX = localX * cos - localY * sin;
            int rotatedY = localY * cos + localX * sin;
            // Modules flipped on exactly one axis are drawn with transform 1, all others with 0.
            if ((flags & 3) != 0 && (flags & 3) != 3) {
                sprite.drawModule(graphics, image, rotatedFrame, baseX + (rotatedX >> 8), baseY + (rotatedY >> 8), 1);
            } else {
                sprite.drawModule(graphics, image, rotatedFrame, baseX + (rotatedX >> 8), baseY + (rotatedY >> 8), 0);
            }
        }
    }

    public static void initLayout() {
        int resource;
        // Resource flags set bit 0 plus the bit 4 + variant. Variant 2 gives 1 | 64 = 65, and the
        // fixed 17 is the same encoding with variant 0.
        GameCanvas.requestLoad(resource = 84 + levelTable[0][0]);
        GameCanvas.setResourceFlags(resource, 1 | 1 << levelTable[0][1] + 4);
        GameCanvas.requestLoad(132);
        GameCanvas.setResourceFlags(132, 1 | 1 << GameCanvas.counter + 4);
        GameCanvas.requestLoad(134);
        GameCanvas.setResourceFlags(134, 17);
        GameCanvas.requestLoad(135);
        GameCanvas.setResourceFlags(135, 17);
        GameCanvas.requestLoad(133);
        GameCanvas.setResourceFlags(133, 17);
        GameCanvas.requestLoad(136);
        GameCanvas.setResourceFlags(136, 17);
        effectSpriteId = (short) (2 + levelTable[0][0]);
        effectFrame = levelTable[0][1];
        trackSpriteId = 50;
        trackFrame = GameCanvas.counter;
        bodySpriteId = 51;
        bodyFrame = 0;
        headSpriteId = 51;
        headFrame = 0;
        wheelSpriteId = 54;
        wheelFrame = 0;
    }

    private void onTouched(Entity other) {
        // Touching a resting launcher starts it and sets musicOn, holdTimer and pendingScore,
        // unless the car has crashed.
        if (other.type == 205 && !crashed && other.state == 0) {
            other.state = 1;
            other.animTicks = 0;
            musicOn = true;
            holdTimer = 10;
            pendingScore = other.params[13];
            GameCanvas.playSoundEffect(29);
        }

        if (other.type == 233) {
            // A spinner turns toward the side the car came from: speed -1 when the car is left of
            // it, +1 when right, and unchanged when exactly above.
            if (other.params[11] == 0) {
                int offset;
                if ((offset = this.x - other.x) < 0) {
                    other.speed = -1;
                    return;
                }
                if (offset > 0) {
                    other.speed = 1;
                    return;
                }
            } else if (other.params[11] == 2) {
                other.armed = true;
                if (other.stateTimer == 1000) {
                    other.stateTimer = 1000;
                }
            }
        }
    }

    static void computeCenter() {
        // Weighted average with masses 10, 10 and 3. Wheels at y 0 and body at -3840 give centerY
        // = 3 * -3840 / 23 = -500 after truncation.
        int totalMass = massHead + massHead + massTail;
        centerX = (massHead * bodyTail.x + massHead * bodyHead.x + massTail * bodyMid.x) / totalMass;
        centerY = (massHead * bodyTail.y + massHead * bodyHead.y + massTail * bodyMid.y) / totalMass;
    }

    private boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    public final void clearFlags() {
        this.flags = 0;
    }

    public final void setFlag(int flag) {
        // Setting flag 16 also sends event 5 to the entity, which advances its animator once more.
        this.flags |= flag;
        if (flag == 16) {
            this.handleEvent(5);
        }
    }

    public final void clearFlag(int flag) {
        // Clearing flag 16 sends event 4.
        this.flags &= ~flag;
        if (flag == 16) {
            this.handleEvent(4);
        }
    }

    private void dispatchIdle() {
        // Objects with no scroll link are removed for good via flag 256; linked ones are only
        // hidden so a scroll can bring them back.
        if (this.linkId == -1) {
            this.setFlag(256);
            return;
        }
        this.setFlag(16);
    }

    private void setState(int state, int anim, int loops) {
        this.state = state;
        this.setAnim(anim, loops);
    }

    private static void spawnEnemy(int x, int y, int spriteId, int anim) {
        // The effect is created in list 2 with 1024 and 2048 set, so it lasts exactly as long as
        // its animation.
        spawnArgs[0] = 501;
        spawnArgs[2] = x;
        spawnArgs[3] = y;
        spawnArgs[4] = spriteId;
        spawnArgs[5] = anim;
        Entity effect;
        (effect = createInLayer(501, 2, spawnArgs)).setFlag(1024);
        effect.setFlag(2048);
    }

    private void updateBounds() {
        // For axis-aligned angles, bounds become a narrow crush strip: horizontal bars get
        // params[9] wide by 10 px below y, and vertical bars 10 px wide by params[9] tall. Any
        // other angle leaves bounds as they were.
        if (this.angle != 0 && this.angle != 128) {
            if (this.angle == 64 || this.angle == 192) {
                this.bounds[0] = this.x - 5;
                this.bounds[1] = this.y - (this.params[9] >> 1);
                this.bounds[2] = this.x + 5;
                this.bounds[3] = this.y + (this.params[9] >> 1);
            }
            return;
        }
        this.bounds[0] = this.x - (this.params[9] >> 1);
        this.bounds[1] = this.y;
        this.bounds[2] = this.x + (this.params[9] >> 1);
        this.bounds[3] = this.y + 10;
    }

    private void drawLabel(Graphics graphics, int drawX, int drawY) {
        Sprite sprite;
        // Only three-frame animations are drawn this way: frame 0 sets the step width and frame 1
        // is the rotated middle segment. Other lengths draw nothing.
        if ((sprite = this.animator.getSprite()).getAnimLength(this.params[5]) == 3) {
            int endFrame = sprite.getFrame(this.params[5], 0);
            int midFrame = sprite.getFrame(this.params[5], 1);
            int step = sprite.getFrameWidth(endFrame);
            // reach is half of what the bar length leaves after one end frame; the end point lies
            // that far from the centre along the bar's angle.
            int reach = this.params[9] - step >> 1;
            int cos = GameCanvas.cosAngle(this.angle);
            int sin = GameCanvas.sinAngle(this.angle);
            int centerDrawX = drawX;
            int centerDrawY = drawY;
            int endX = drawX - GameCanvas.roundShiftDiv(sin * reach);
            int endY = drawY + GameCanvas.roundShiftDiv(cos * reach);
            // Segments overlap by 2 px so rotated pieces leave no gaps.
            step -= 2;
            GameUtil.rotateTile(sprite, midFrame, cos, sin, 8);
            GameUtil.drawRotatedSprite(graphics, centerDrawX, centerDrawY);
            // The loop follows whichever axis the bar runs along more, so the end test stays
            // reliable near vertical and horizontal angles.
            boolean mostlyHorizontal = Math.abs(sin) >= Math.abs(cos);
            int n = 1;
            // draw mirrored segments outward until the end point is passed
            while (true) {
                int segmentX = drawX - GameCanvas.roundShiftDiv(sin * step * n);
                int segmentY = drawY + GameCanvas.roundShiftDiv(cos * step * n);
                reached: {
                    if (mostlyHorizontal) {
                        if ((sin <= 0 || segmentX > endX) && (sin >= 0 || segmentX < endX)) {
                            break reached;
                        }
                        int previousY = drawY + GameCanvas.roundShiftDiv(cos * step * (n - 1));
                        if (cos >= 0 && previousY > endY || cos <= 0 && previousY < endY) {
                            endY = previousY;
                        }
                    } else {
                        if ((cos <= 0 || segmentY < endY) && (cos >= 0 || segmentY > endY)) {
                            break reached;
                        }
                        int previousX = drawX - GameCanvas.roundShiftDiv(sin * step * (n - 1));
                        if (sin >= 0 && previousX < endX || sin <= 0 && previousX > endX) {
                            endX = previousX;
                        }
                    }
                    // The final pair is drawn at the end point and its mirror through the centre,
                    // clamped so it does not fall behind the last full segment.
                    GameUtil.drawRotatedSprite(graphics, endX, endY);
                    GameUtil.drawRotatedSprite(graphics, (drawX << 1) - endX, (drawY << 1) - endY);
                    return;
                }
                // Each step draws one segment and its mirror through the centre, so the bar grows
                // outward symmetrically.
                GameUtil.drawRotatedSprite(graphics, segmentX, segmentY);
                GameUtil.drawRotatedSprite(graphics, (drawX << 1) - segmentX, (drawY << 1) - segmentY);
                n++;
            }
        }
    }

    private static void updateMusic(boolean unused) {
        // musicOn stays set while holdTimer counts down, so a launcher's effect lasts at least 10
        // frames despite ground contact.
        if (holdTimer > 0) {
            return;
        }
        musicOn = false;
    }

    public final void onKey(int key) {
        // Key 0 shows the entity again and key 1 hides it; each also sends event 4 or 5.
        switch (key) {
            case 0:
                this.clearFlag(16);
                return;
            case 1:
                this.setFlag(16);
                break;
            default:
                break;
        }
    }

    public static Entity create(int type, int[] params) {
        // Objects made here go into list 1, the list findById, the event broadcasts and the link
        // scans walk.
        return createInLayer(type, 1, params);
    }

    private static Entity createInLayer(int type, int list, int[] params) {
        Entity entity;
        (entity = new Entity()).createInternal(type, params);
        entity.listIndex = list;
        // Both sides are shifted by 20, so the comparison orders exactly as sortKey does for the
        // keys set here, which reach at most 999.
        entity.sortKeyScaled = entity.sortKey << 20;
        Entity previous = null;
        Entity current;
        // insert sorted by draw order
        for (current = lists[list]; current != null; current = current.nextActor) {
            // Insertion goes after every entity with an equal or lower key, so equal keys keep
            // creation order.
            if (entity.sortKeyScaled < current.sortKey << 20) {
                break;
            }
            // Type 230 is also placed ahead of a type 242 whose key is equal or higher, so it
            // updates and draws before it.
            if (entity.type == 230 && entity.sortKeyScaled <= current.sortKey << 20 && current.type == 242) {
                break;
            }
            previous = current;
        }

        // The new entity is spliced between previous and current, and becomes the list head when
        // nothing precedes it.
        entity.prevActor = previous;
        entity.nextActor = current;
        if (previous == null) {
            lists[list] = entity;
        } else {
            previous.nextActor = entity;
        }

        if (current != null) {
            current.prevActor = entity;
        }

        return entity;
    }
}
