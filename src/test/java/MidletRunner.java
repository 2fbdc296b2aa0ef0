import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;

/**
 * Runs a test class inside MicroEmulator the way a player runs the game: cMIDlet is started once
 * by org.microemu.app.Headless, and the test class is loaded by the MIDlet's own class loader, so
 * it sees the running game and reads its resources as the phone does. That loader has its own
 * copy of JUnit, so test methods are found by their annotation's name.
 */
public class MidletRunner extends BlockJUnit4ClassRunner {
  static MIDletClassLoader loader;

  public MidletRunner(Class<?> testClass) throws Exception {
    super(load(testClass));
  }

  private static synchronized Class<?> load(Class<?> testClass) throws Exception {
    // Started once and shared by every test class. The lock keeps two runners from starting it
    // twice.
    if (loader == null) {
      Headless.main(new String[] { "cMIDlet" });
      MIDlet midlet = null;
      // Waits up to 100 x 50 ms = 5 s for the MIDlet to appear.
      for (int i = 0; (midlet == null) && (i < 100); i++) {
        Thread.sleep(50);
        midlet = MIDletBridge.getCurrentMIDlet();
      }
      loader = (MIDletClassLoader)midlet.getClass().getClassLoader();
      loader.addClassURL(testClass.getName());
    }
    // Through the MIDlet's loader, so statics like SkateGameCanvas are the running game's own.
    return loader.loadClass(testClass.getName());
  }

  @Override
  protected List<FrameworkMethod> computeTestMethods() {
    List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
    for (Method method : getTestClass().getJavaClass().getMethods()) {
      for (Annotation annotation : method.getAnnotations()) {
        // Test.class here comes from another loader, so only the name matches.
        if (annotation.annotationType().getName().equals(Test.class.getName()))
          methods.add(new FrameworkMethod(method));
      }
    }
    return methods;
  }
}
