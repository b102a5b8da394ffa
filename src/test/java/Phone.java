import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the game in MicroEmulator's Headless host, as `--resizableDevice 240 320 --appclassloader
 * system MainMidlet` starts it, and presses keys through the device's own input method. Each start
 * loads the emulator and the game afresh in a class loader of its own, so a second start of the same
 * home folder is a restart of the phone: its record stores (`--rms file`) lie in that folder.
 */
final class Phone {
  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

  final ClassLoader loader;

  Phone(File home) throws Exception {
    System.setProperty("user.home", home.getPath());
    List<URL> urls = new ArrayList<URL>();
    for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
      urls.add(new File(path).toURI().toURL());
    }
    loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    Thread.currentThread().setContextClassLoader(loader);
    String[] args = { "--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "MainMidlet" };
    loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null, (Object) args);
  }

  // Presses and releases each key as the device's keypad does, a few frames apart
  void press(int... keyCodes) throws Exception {
    Object device = call(loader.loadClass("org.microemu.device.DeviceFactory"), "getDevice");
    Object inputMethod = call(device, "getInputMethod");
    Class<?> buttonClass = loader.loadClass("org.microemu.device.j2se.J2SEButton");
    for (int keyCode : keyCodes) {
      for (Object button : (List<?>) call(device, "getButtons")) {
        if (((Integer) call(button, "getKeyCode")).intValue() != keyCode) continue;
        inputMethod.getClass().getMethod("buttonPressed", buttonClass, char.class).invoke(inputMethod, button, '\0');
        inputMethod.getClass().getMethod("buttonReleased", buttonClass, char.class).invoke(inputMethod, button, '\0');
        break;
      }
      Thread.sleep(250);
    }
  }

  // A static field of a game class, or a field of the running canvas
  Object get(String className, String name) throws Exception {
    Field field = field(loader.loadClass(className), name);
    return field.get(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas());
  }

  void set(String className, String name, Object value) throws Exception {
    Field field = field(loader.loadClass(className), name);
    field.set(java.lang.reflect.Modifier.isStatic(field.getModifiers()) ? null : canvas(), value);
  }

  int gameState() throws Exception {
    return ((Number) get("GameCanvas", "gameState")).intValue();
  }

  // Waits up to ten seconds for the game to reach the state
  boolean reaches(int state) throws Exception {
    for (int i = 0; i < 100 && gameState() != state; i++) Thread.sleep(100);
    return gameState() == state;
  }

  Object canvas() throws Exception {
    return field(loader.loadClass("MenuPanel"), "canvas").get(null);
  }

  // What the phone shows now: the current Displayable, or null once no MIDlet runs
  Object current() throws Exception {
    Object access = call(loader.loadClass("org.microemu.MIDletBridge"), "getMIDletAccess");
    return access == null ? null : call(call(access, "getDisplayAccess"), "getCurrent");
  }

  String midlet() throws Exception {
    Object midlet = call(loader.loadClass("org.microemu.MIDletBridge"), "getCurrentMIDlet");
    return midlet == null ? null : midlet.getClass().getName();
  }

  // Ends the game loop, as the title menu's exit does
  void close() throws Exception {
    if (canvas() != null) set("GameCanvas", "running", Boolean.FALSE);
    Thread.sleep(300);
  }

  static Object call(Object target, String name) throws Exception {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
          method.setAccessible(true);
          return method.invoke(target instanceof Class ? null : target);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  static Field field(Class<?> type, String name) throws Exception {
    for (; type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }
}
