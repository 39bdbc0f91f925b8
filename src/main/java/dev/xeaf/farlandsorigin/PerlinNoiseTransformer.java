package dev.xeaf.farlandsorigin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Rewrites {@code net.minecraft.world.level.levelgen.synth.PerlinNoise}'s
 * static {@code wrap(double)} method to be the identity function, disabling
 * its precision fix so the old terrain shape comes back.
 */
final class PerlinNoiseTransformer {

  private PerlinNoiseTransformer() {
  }

  static byte[] transform(byte[] classBytes, ClassLoader targetLoader) {
    var reader = new ClassReader(classBytes);
    var classNode = new ClassNode();
    reader.accept(classNode, 0);

    boolean patched = false;
    for (var method : classNode.methods) {
      // The static check matters: in a static method, local slot 0 is the double argument, whereas
      // an instance method would have `this` there.
      if ("wrap".equals(method.name) && "(D)D".equals(method.desc)
          && (method.access & Opcodes.ACC_STATIC) != 0) {
        var replacement = new InsnList();
        // The double occupies slots 0 and 1, and DLOAD 0 reads both.
        replacement.add(new VarInsnNode(Opcodes.DLOAD, 0));
        replacement.add(new InsnNode(Opcodes.DRETURN));
        method.instructions = replacement;
        // The old try/catch ranges and local-variable entries point at labels that are no longer
        // in the method, so both are dropped.
        method.tryCatchBlocks.clear();
        method.localVariables = null;
        patched = true;
      }
    }

    // Every matching method is patched; this branch runs only when none matched.
    if (!patched) {
      System.err.println(
          "[FarlandsOrigin] PerlinNoise: no static wrap(double):double method found to patch. "
              + "The precision-fix revert is NOT active - the target method signature "
              + "likely changed in this Minecraft version. See PerlinNoiseTransformer.");
      // Null tells the JVM to load the original bytes.
      return null;
    }

    System.out.println("[FarlandsOrigin] PerlinNoise.wrap: patched to identity function.");

    // Frames and maxs are recomputed, with common superclasses resolved
    // through the target class's own loader.
    var writer = new TargetLoaderClassWriter(
        reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, targetLoader);
    classNode.accept(writer);
    return writer.toByteArray();
  }
}
