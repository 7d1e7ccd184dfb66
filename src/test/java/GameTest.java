/*
 * Plays the built game in MicroEmulator by pressing keys, setting fields and calling methods
 * through reflection, then checks the game's state number, fields and save record. All tests share
 * one running MIDlet, and name order makes each one start where the last left the game: t04
 * presses FIRE on the level t03 opened, and t05 to t07 keep driving that race. Money, stars, the
 * sound flag and the save record carry over, so t09's reset and t10's purchase shape the tests
 * after them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One short test a job, each played through the MIDlet as MicroEmulator runs it. The emulator is
 * shared, so the jobs run in order, as a player would take them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Class names looked up through the MIDlet's own class loader, as every Emulator accessor
     * does.
     */
    static final String GS = "GameScreen", LD = "LevelData";

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Once the loader is set, start returns at once, so a second call does not launch another
        // device.
        Emulator.start();
    }

    private static boolean dialogActive() throws Exception {
        return (Boolean) Emulator.get(GS, "dialogActive");
    }

    /** The game's own save record, read as the game reads it. */
    private static byte[] saveRecord() throws Exception {
        // The null target calls readRecord statically on the record named "Trail2D". As the tests
        // read it, byte 0 holds the version, byte 1 the levels completed, byte 4 a medal, bytes 18
        // to 21 the money and byte 22 a bit for each car owned.
        return (byte[]) Emulator.call(GS, "readRecord", null, new Class<?>[] {String.class}, "Trail2D");
    }

    @Test
    public void t01_startRunsFromSplashThroughTheSoundQuestionToTheMainMenu() throws Exception {
        // This must run first: only on a fresh start does the game stop in state 3 with the sound
        // dialog up. FIRE answers it, which leaves soundEnabled true.
        assertTrue("sound question, at " + Emulator.state(), Emulator.waitFor(3, 15000));
        assertTrue(dialogActive());
        Emulator.press(Emulator.FIRE);
        assertTrue("title", Emulator.waitFor(5, 3000));
        assertTrue((Boolean) Emulator.get(GS, "soundEnabled"));
        Emulator.press(Emulator.FIRE);
        assertTrue("main menu", Emulator.waitFor(6, 3000));
        // The first highlighted row is item 9, the same item quickPlay chooses.
        assertEquals(9, Emulator.selectedItem());
        // A fresh save was written at start: version 4, car 0 owned.
        byte[] save = saveRecord();
        // With only car 0 owned, byte 22 is bit 0, so 1; t10 expects 3 once car 1 is bought.
        assertEquals(24, save.length);
        assertEquals(4, save[0]);
        assertEquals(1, save[22]);
    }

    @Test
    public void t02_careerLocksWorldsAndLevelsByStars() throws Exception {
        Emulator.toMainMenu();
        // The state stays at 40 after RIGHT and FIRE because world 2 is locked; LEFT and FIRE
        // enter world 1's levels in state 41.
        Emulator.choose(15);
        assertTrue(Emulator.waitFor(40, 3000));
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals("world 2 needs 10 stars", 40, Emulator.state());
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        assertTrue(Emulator.waitFor(41, 3000));
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals("level 3 needs 4 stars", 41, Emulator.state());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(40, 3000));
    }

    @Test
    public void t03_quickPlayStartsTheHighestUnlockedLevel() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(9);
        assertTrue(Emulator.waitFor(15, 20000));
        // Both indices count from zero, so this is world 1, level 2, the level t07 later records
        // as completed.
        assertEquals(0, Emulator.getInt(GS, "selectedWorld"));
        assertEquals(1, Emulator.getInt(GS, "selectedLevel"));
    }

    @Test
    public void t04_theVehicleFallsOntoTheTrackDrivesTiltsAndUsesNitro() throws Exception {
        // State 15 is left over from t03; FIRE ends the intro and the 4.5 s sleep outlasts the
        // countdown.
        Emulator.press(Emulator.FIRE);
        Thread.sleep(4500);
        assertFalse("countdown over", (Boolean) Emulator.get(GS, "countdownActive"));
        assertEquals("the start light is the first checkpoint", 2, Emulator.getInt(LD, "sectionIndex"));
        Object wheel = Emulator.get(LD, "leftWheel");
        // Particle coordinates carry 8 fraction bits, so >> 8 gives pixels.
        int wheelY = Emulator.type("Particle").getField("y").getInt(wheel) >> 8;
        assertTrue("wheel rests on the ground row at 160: " + wheelY, wheelY > 140 && wheelY < 161);
        // Paused, the body drops 1000 (4 px) a substep toward the axle, as in a hard landing. Once
        // within 10 px of the axle it is pushed back out by its overlap, not by 10 px more.
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(12, 3000));
        Class<?> particle = Emulator.type("Particle");
        Object body = Emulator.get(LD, "rearPoint");
        int bodyX = particle.getField("x").getInt(body);
        int bodyY = particle.getField("y").getInt(body);
        // Setting prevY 1000 units above y gives the body that much downward speed for the next
        // step.
        particle.getField("prevY").setInt(body, bodyY - 1000);
        Emulator.call(LD, "handleEvent", Emulator.get(GS, "playerObject"), new Class<?>[] {int.class}, 2);
        int dx = particle.getField("x").getInt(body) - particle.getField("x").getInt(wheel);
        int dy = particle.getField("y").getInt(body) - particle.getField("y").getInt(wheel);
        // The body's offset from the wheel, projected on the normal (-dirY, dirX) in 8-bit fixed
        // point. The window -3072 to -2560 means 10 up to 12 px above the axle: pushed back out to
        // the limit, not far past it.
        int height = (-Emulator.getInt(LD, "dirY") * dx >> 8) + (Emulator.getInt(LD, "dirX") * dy >> 8);
        assertTrue("body offset from the axle " + height, height > -3072 && height <= -2560);
        // Puts the body back where it was, so the rest of the race runs from an unchanged
        // position.
        Emulator.invoke(body, "setPosition", bodyX, bodyY);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(15, 3000));
        Emulator.down(Emulator.LEFT);
        Thread.sleep(200);
        // Read while LEFT is still held; the test treats any value below 5 as leaning back.
        int lean = Emulator.getInt(LD, "steerLevel");
        Emulator.up(Emulator.LEFT);
        assertTrue("the rider leans back: " + lean, lean < 5);
        int startX = Emulator.getInt(LD, "massCenterX") >> 8;
        Emulator.hold(Emulator.UP, 1500);
        int x = Emulator.getInt(LD, "massCenterX") >> 8;
        // 40 px of movement in 1.5 s of throttle shows the vehicle drives, not just rolls.
        assertTrue("drove right from " + startX + " to " + x, x > startX + 40);
        assertTrue("pickups counted", Emulator.getInt(GS, "killCount") > 0);
        int nitro = Emulator.getInt(LD, "nitroCount");
        assertTrue("a nitro charge", nitro > 0);
        Emulator.press(Emulator.FIRE);
        // Read after press has slept 320 ms, long enough for the charge to be spent.
        assertEquals("nitro used", nitro - 1, Emulator.getInt(LD, "nitroCount"));
        assertFalse("no crash", (Boolean) Emulator.get(LD, "crashed"));
    }

    @Test
    public void t05_aCrashRestartsFromTheCheckpoint() throws Exception {
        Emulator.down(Emulator.UP);
        // UP stays held for up to 250 × 20 ms = 5 s, until section 20, the checkpoint at x 480, is
        // passed.
        for (int i = 0; i < 250 && Emulator.getInt(LD, "sectionIndex") != 20; i++) {
            Thread.sleep(20);
        }
        Emulator.up(Emulator.UP);
        assertEquals("the checkpoint at 480 passed", 20, Emulator.getInt(LD, "sectionIndex"));
        // crash is static and is called directly, so the test does not depend on the track's
        // hazards.
        Emulator.call(LD, "crash", null, new Class<?>[0]);
        assertTrue((Boolean) Emulator.get(LD, "crashed"));
        Thread.sleep(600);
        Emulator.press(Emulator.FIRE);
        Thread.sleep(300);
        // The message records state, pause flag and key block time, so a failed restart shows why
        // FIRE was ignored.
        assertFalse("state " + Emulator.state() + " paused " + Emulator.get(GS, "paused") + " block " + Emulator.get(GS, "keyBlockTime"), (Boolean) Emulator.get(LD, "crashed"));
        // The restart must put the mass centre within 12 px of the checkpoint's x of 480.
        assertEquals(480, Emulator.getInt(LD, "massCenterX") >> 8, 12);
        assertEquals(15, Emulator.state());
    }

    @Test
    public void t06_thePauseMenuAndAnInterruptionResumeTheRace() throws Exception {
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("state " + Emulator.state(), Emulator.waitFor(12, 3000));
        // Pause-menu item 2056 resumes the race in state 15.
        Emulator.choose(2056);
        assertTrue(Emulator.waitFor(15, 3000));
        // hideNotify then showNotify stand for a call or other interruption; the race must come
        // back in the pause state 12, not running.
        Emulator.invoke(Emulator.canvas(), "hideNotify");
        Thread.sleep(300);
        Emulator.invoke(Emulator.canvas(), "showNotify");
        assertTrue("back from an interruption the race is paused", Emulator.waitFor(12, 3000));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(15, 3000));
    }

    @Test
    public void t07_theFinishWinsShowsResultsPaysAndSaves() throws Exception {
        // UP is held for up to 20 s until the win state 36; 37 and 38 are the screens that follow.
        assertTrue("reached the finish", Emulator.holdUntil(Emulator.UP, 36, 20000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(37, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(38, 3000));
        int money = Emulator.getInt(GS, "money");
        assertTrue("paid " + money, money > 0);
        byte[] save = saveRecord();
        assertEquals("level 2 completed", 2, save[1]);
        assertTrue("medal kept", save[4] > 0);
        // Money is stored little-endian; the top byte is not masked, so its sign carries into the
        // int. For example 1234 is stored as 0xD2, 0x04, 0, 0.
        assertEquals(money, (save[18] & 255) | (save[19] & 255) << 8 | (save[20] & 255) << 16 | save[21] << 24);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(41, 10000));
    }

    @Test
    public void t08_runningOutOfTimeLosesAndRetries() throws Exception {
        Emulator.quickPlay();
        // Only in mode 2 does running past the time lose, so the forced elapsedTime below can end
        // the race.
        assertEquals("a mode that is lost past its time", 2, Emulator.getInt(GS, "gameMode"));
        // The field is a long, so the value is boxed as one for reflection to accept it.
        Emulator.set(GS, "elapsedTime", 200000L);
        assertTrue(Emulator.waitFor(37, 3000));
        assertFalse((Boolean) Emulator.get(GS, "levelWon"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue("retry", Emulator.waitFor(15, 3000));
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.waitFor(12, 3000));
        // Item 2060 quits; UP then FIRE answers its confirmation as the other yes/no dialogs here
        // are answered.
        Emulator.choose(2060);
        Emulator.press(Emulator.UP, Emulator.FIRE);
        assertTrue("quit to the menu", Emulator.waitFor(6, 10000));
    }

    @Test
    public void t09_optionsToggleSoundPageHelpAndResetProgress() throws Exception {
        Emulator.toMainMenu();
        // Item 1046 opens the options in state 8; FIRE toggles the first row, turning sound off.
        Emulator.choose(1046);
        assertTrue(Emulator.waitFor(8, 3000));
        Emulator.press(Emulator.FIRE);
        assertFalse((Boolean) Emulator.get(GS, "soundEnabled"));
        Emulator.choose(1042);
        assertTrue(Emulator.waitFor(9, 3000));
        Emulator.press(Emulator.LEFT);
        // menuSelection serves as the help page index, so LEFT from page 0 wraps to the last page,
        // 9.
        assertEquals("help wraps to the last page", 9, Emulator.getInt(GS, "menuSelection"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(8, 3000));
        Emulator.choose(1044);
        assertTrue(dialogActive());
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Thread.sleep(300);
        byte[] fresh = new byte[24];
        fresh[0] = 4;
        fresh[22] = 1;
        // After a reset the record must match a fresh one byte for byte: version 4, car 0 owned,
        // the rest zero.
        assertArrayEquals(fresh, saveRecord());
        assertEquals(0, Emulator.getInt(GS, "money"));
    }

    @Test
    public void t10_theGarageSellsOnlyWithEnoughMoney() throws Exception {
        Emulator.toMainMenu();
        // With 100 money, buying the next car shows a refusal dialog; at 6000 it asks to confirm,
        // and 1000 left shows the car cost 5000.
        Emulator.set(GS, "money", 100);
        Emulator.choose(13);
        assertTrue(Emulator.waitFor(39, 3000));
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertTrue("not enough money", dialogActive());
        Emulator.press(Emulator.FIRE);
        assertFalse(dialogActive());
        Emulator.set(GS, "money", 6000);
        Emulator.press(Emulator.FIRE);
        assertTrue("buy this car?", dialogActive());
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Thread.sleep(300);
        assertEquals(1000, Emulator.getInt(GS, "money"));
        assertEquals(1, Emulator.getInt(GS, "selectedCar"));
        assertEquals("cars 0 and 1 owned, saved", 3, saveRecord()[22]);
    }

    @Test
    public void t11_aboutShowsTheSuiteVersion() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(1043);
        assertTrue(Emulator.waitFor(16, 3000));
        assertTrue((String) Emulator.get(GS, "textBuffer"), ((String) Emulator.get(GS, "textBuffer")).contains("1.0.0"));
    }

    @Test
    public void t12_progressIsLoadedAgainFromTheRecordStore() throws Exception {
        Emulator.set(GS, "money", 1234);
        // saveProgress writes 1234; money is then zeroed so the value checked afterwards can only
        // come from the record.
        Emulator.call(GS, "saveProgress", null, new Class<?>[0]);
        Emulator.set(GS, "money", 0);
        Object steps = Emulator.get(GS, "loadSteps");
        int step = Emulator.getInt(GS, "stepIndex");
        // A one-step load list with step 38 makes a single updateState call run just that step;
        // the saved list and index are restored after, so later loading is not disturbed.
        Emulator.set(GS, "loadSteps", new int[] {38});
        Emulator.set(GS, "stepIndex", 0);
        Emulator.call(GS, "updateState", null, new Class<?>[0]);
        Emulator.set(GS, "loadSteps", steps);
        Emulator.set(GS, "stepIndex", step);
        assertEquals(1234, Emulator.getInt(GS, "money"));
        // The car bought in t10 comes back from the record too.
        assertEquals(1, Emulator.getInt(GS, "selectedCar"));
    }

    @Test
    public void t13_theCheatsUnlockPayAndWin() throws Exception {
        Emulator.toMainMenu();
        // MIDP numeric key codes are the characters' codes, so 54 50 52 52 50 are keys 6 2 4 4 2.
        Emulator.press(54, 50, 52, 52, 50);
        assertTrue((Boolean) Emulator.get(GS, "cheatUnlocked"));
        assertEquals(50000, Emulator.getInt(GS, "money"));
        assertTrue("the CHEATER message", dialogActive());
        Emulator.press(Emulator.FIRE);
        Emulator.quickPlay();
        Emulator.press(55, 57, 55, 57, 48);
        assertTrue("keys 7 9 7 9 0 win the level", Emulator.waitFor(36, 3000));
    }

    @Test
    public void t14_aTrackPlaysOnlyWithSoundOn() throws Exception {
        Emulator.set(GS, "soundEnabled", false);
        Emulator.call(GS, "stopMusic", null, new Class<?>[0]);
        Emulator.call(GS, "playMusicTrack", null, new Class<?>[] {int.class}, 8);
        // With sound off, playMusicTrack starts nothing, so currentTrack stays -1.
        assertEquals(-1, Emulator.getInt(GS, "currentTrack"));
        Emulator.set(GS, "soundEnabled", true);
        Emulator.call(GS, "playMusicTrack", null, new Class<?>[] {int.class}, 8);
        assertEquals(8, Emulator.getInt(GS, "currentTrack"));
        Emulator.call(GS, "stopMusic", null, new Class<?>[0]);
        // Leaves sound off, as t09 left it.
        Emulator.set(GS, "soundEnabled", false);
    }

    @Test
    public void t15_theCataloguePageOpensAndReturns() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(11);
        assertTrue("catalogue page", Emulator.waitFor(43, 3000));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitFor(6, 3000));
        // Coming back from the catalogue keeps item 11 highlighted.
        assertEquals(11, Emulator.selectedItem());
    }

    @Test
    public void t16_allStarsLeadToTheEndingAndTheCredits() throws Exception {
        // The array is the game's own, so filling it changes the stars the game counts; index 1 is
        // zeroed before that level is won again.
        byte[] stars = (byte[]) Emulator.get(GS, "levelStars");
        java.util.Arrays.fill(stars, (byte) 3);
        stars[1] = 0;
        Emulator.quickPlay();
        Emulator.press(55, 57, 55, 57, 48);
        assertTrue(Emulator.waitFor(36, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(37, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitFor(38, 3000));
        // A total of 45 checks that the stars of the level just won are counted together with the
        // filled ones.
        assertEquals(45, Emulator.getInt(GS, "totalStars"));
        Emulator.press(Emulator.FIRE);
        assertTrue("the ending", Emulator.waitFor(42, 3000));
        Emulator.press(Emulator.FIRE);
        assertTrue("the credits", Emulator.waitFor(16, 10000));
    }

    @Test
    public void t99_exitEndsTheMidlet() throws Exception {
        Emulator.toMainMenu();
        Emulator.choose(1047);
        assertTrue(dialogActive());
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Thread.sleep(500);
        // Named t99 so it sorts last: after item 1047 and the confirmation, loopState -1 shows the
        // MIDlet has stopped, and no test could run after it.
        assertEquals(-1, Emulator.getInt(GS, "loopState"));
    }
}
