package dev.xeaf.farlandsorigin;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Java agent that installs a class transformer hooking {@code BlendedNoise}
 * and {@code PerlinNoise} when they are loaded, and turns on Minecraft's Far
 * Lands flag by setting the system properties {@code MC_DEBUG_ENABLED} and
 * {@code MC_DEBUG_ENABLE_FARLANDS} to "true", unless they are already set.
 *
 * <p><b>Requires the plugin jar to be passed as a Java agent at startup</b>
 * ({@code -javaagent:path/to/FarlandsOrigin-x.y.z.jar}) - if it isn't, no
 * transformer is registered and only the coordinate wrap becomes inert. The
 * log message in {@link FarlandsOrigin#onEnable()} tells the server owner
 * which of these states they're in.
 */
public final class FarlandsOriginAgent {

  private static volatile boolean attached = false;

  private FarlandsOriginAgent() {
  }

  /** Called by the JVM when started with {@code -javaagent:...}. */
  public static void premain(String agentArgs, Instrumentation inst) {
    install(inst);
  }

  /** Called when the agent is attached to a running JVM. */
  public static void agentmain(String agentArgs, Instrumentation inst) {
    install(inst);
  }

  private static void install(Instrumentation inst) {
    // Read once, as SharedConstants initialises; a value set before this, such as
    // -DMC_DEBUG_ENABLE_FARLANDS=false, is kept.
    System.getProperties().putIfAbsent("MC_DEBUG_ENABLED", "true");
    System.getProperties().putIfAbsent("MC_DEBUG_ENABLE_FARLANDS", "true");
    // canRetransform is false, so only classes loaded after this call are transformed. If the
    // agent attaches via agentmain after BlendedNoise or PerlinNoise is loaded, that class stays
    // unchanged.
    inst.addTransformer(new ClassFileTransformer() {
      @Override
      public byte[] transform(
          ClassLoader loader,
          String className,
          Class<?> classBeingRedefined,
          ProtectionDomain protectionDomain,
          byte[] classfileBuffer
      ) {
        // Exceptions escaping from transform() are ignored by the JVM, so
        // catch everything here and report it by hand.
        try {
          // className is in internal form with slashes, not dots.
          if ("net/minecraft/world/level/levelgen/synth/BlendedNoise".equals(className)) {
            return BlendedNoiseTransformer.transform(classfileBuffer, loader);
          }
          if ("net/minecraft/world/level/levelgen/synth/PerlinNoise".equals(className)) {
            return PerlinNoiseTransformer.transform(classfileBuffer, loader);
          }
        } catch (Throwable t) {
          System.err.println("[FarlandsOrigin] Failed to transform " + className + ":");
          t.printStackTrace();
        }
        // Returning null leaves the class unchanged. This also happens after a caught failure, so
        // the class still loads, unpatched.
        return null;
      }
    }, false);
    // This is set once the transformer is registered, whether or not either target class is ever
    // patched.
    attached = true;
    // Also exported as a system property, readable regardless of which class
    // loader loaded this class.
    System.setProperty("farlandsorigin.agentAttached", "true");
  }

  /**
   * Whether the agent's transformer has been installed in this process.
   */
  public static boolean isAttached() {
    return attached || Boolean.parseBoolean(System.getProperty("farlandsorigin.agentAttached", "false"));
  }
}
