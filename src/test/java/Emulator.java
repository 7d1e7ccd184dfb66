import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the built MIDlet jar in MicroEmulator's headless device (128 x 128, memory RMS) inside
 * the test JVM, presses keys through the canvas and reads the game's state through the MIDlet's
 * own class loader.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    private static ClassLoader loader;
    private static Object canvas;

    static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        org.microemu.app.Headless.main(new String[] {"--resizableDevice", "128", "128", System.getProperty("midlet.jar")});
        Object midlet = null;
        for (int i = 0; i < 200 && midlet == null; i++) {
            Thread.sleep(50);
            midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        }
        loader = midlet.getClass().getClassLoader();
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            canvas = get("GameScreen", "instance");
        }
    }

    private static Field field(String cls, String name) throws Exception {
        Field f = loader.loadClass(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    static int getInt(String cls, String name) throws Exception {
        return ((Number) get(cls, name)).intValue();
    }

    static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    static Object call(String cls, String name, Object target, Class<?>[] types, Object... args) throws Exception {
        Method m = loader.loadClass(cls).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(target, args);
    }

    static Class<?> type(String cls) throws Exception {
        return loader.loadClass(cls);
    }

    /** A new instance of one of the game's classes. */
    static Object make(String cls, Class<?>[] types, Object... args) throws Exception {
        java.lang.reflect.Constructor<?> c = loader.loadClass(cls).getDeclaredConstructor(types);
        c.setAccessible(true);
        return c.newInstance(args);
    }

    /** Calls an instance method of the game's classes by name and argument count. */
    static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static Object canvas() {
        return canvas;
    }

    static int state() throws Exception {
        return getInt("GameScreen", "currentState");
    }

    /** Presses and releases a key as the phone would, then lets a few frames pass. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 120);
    }

    static void hold(int keyCode, int ms) throws Exception {
        down(keyCode);
        Thread.sleep(ms);
        up(keyCode);
    }

    static void down(int keyCode) throws Exception {
        call("GameScreen", "keyPressed", canvas, new Class<?>[] {int.class}, keyCode);
    }

    static void up(int keyCode) throws Exception {
        call("GameScreen", "keyReleased", canvas, new Class<?>[] {int.class}, keyCode);
        Thread.sleep(200);
    }

    static void press(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    /** Waits up to ms for the game to reach the state; true when it did. */
    static boolean waitFor(int state, int ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            // The headless host can send a late hideNotify at start-up and no showNotify after
            // it; show the canvas again, as a phone does when it returns to the game.
            if ((Boolean) get("GameScreen", "paused")) {
                invoke(canvas, "showNotify");
            }
            if (state() == state) {
                Thread.sleep(150);
                return true;
            }
        }
        return false;
    }

    /** The row label ids of the current menu. */
    static int selectedItem() throws Exception {
        int[] items = (int[]) get("GameScreen", "menuItems");
        return items[getInt("GameScreen", "menuSelection")] & 0xFFFF;
    }

    /** Moves the menu cursor down to the item with this string id, and selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; i < 12 && selectedItem() != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Holds a key until the game reaches the state; true when it did. */
    static boolean holdUntil(int keyCode, int state, int ms) throws Exception {
        down(keyCode);
        boolean reached = waitFor(state, ms);
        up(keyCode);
        return reached;
    }

    /** Starts the highest unlocked level from the main menu and waits out intro and countdown. */
    static void quickPlay() throws Exception {
        toMainMenu();
        choose(9);
        waitFor(15, 20000);
        Thread.sleep(300);
        press(FIRE);
        Thread.sleep(4500);
    }

    /** From any screen back to the main menu through the game's own menu loading. */
    static void toMainMenu() throws Exception {
        set("GameScreen", "loadSteps", get("GameScreen", "menuLoadSteps"));
        set("GameScreen", "nextState", 6);
        call("GameScreen", "setNextState", null, new Class<?>[] {int.class}, 4);
        waitFor(6, 10000);
    }
}
