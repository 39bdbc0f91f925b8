/*
 * Rewrites the class that declares compileSampler(RandomSource) so that each ARETURN in that
 * method first calls farlands$wrapSampler. It then adds that method, whose bytecode is copied from
 * the compiled BlendedNoiseHook. The copy has to resolve in the target's class loader, so every
 * copied instruction is checked for references into this package. PATCHED_PROPERTY reports success
 * to FarlandsOrigin, and the copied hook finds its wrapper through BRIDGE_PROPERTY, which the
 * bootstrap fills.
 */
package dev.xeaf.farlandsorigin;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * Patches {@code BlendedNoise.compileSampler} so that every returned sampler is passed through
 * {@code farlands$wrapSampler}, a copy of {@link BlendedNoiseHook}'s method added to the class.
 */
final class BlendedNoiseTransformer {
    // System properties shared between the plugin, the agent and the copied hook.
    static final String BRIDGE_PROPERTY = "farlandsorigin.samplerBridge";
    static final String PATCHED_PROPERTY = "farlandsorigin.blendedNoisePatched";

    private static final String OWN_PACKAGE_PREFIX = "dev/xeaf/farlandsorigin/";

    private static final String SAMPLER_DESC = "Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;";
    private static final String TARGET_METHOD = "compileSampler";
    private static final String TARGET_DESC = "(Lnet/minecraft/util/RandomSource;)Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;";
    private static final String WRAP_NAME = "farlands$wrapSampler";
    private static final String WRAP_DESC = "(Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;)Lnet/minecraft/world/level/levelgen/densityfunction/DensitySampler;";
    private static final String HOOK_RESOURCE = OWN_PACKAGE_PREFIX + "BlendedNoiseHook.class";

    private BlendedNoiseTransformer() {
    }

    /**
     * Returns the rewritten bytes, or null when the method or any return in it is missing. In both
     * null cases nothing is added and PATCHED_PROPERTY stays unset.
     */
    static byte[] transform(byte[] classBytes, ClassLoader targetLoader) {
        ClassReader reader = new ClassReader(classBytes);
        ClassNode target = new ClassNode();
        reader.accept(target, 0);

        MethodNode compileSampler = null;
        for (MethodNode method : target.methods) {
            if (TARGET_METHOD.equals(method.name) && TARGET_DESC.equals(method.desc)) {
                compileSampler = method;
                break;
            }
        }
        if (compileSampler == null) {
            System.err.println("[FarlandsOrigin] BlendedNoise.compileSampler" + TARGET_DESC + " not found. "
                    + "Terrain coordinate adjustment is NOT active - Minecraft probably changed this method. "
                    + "See BlendedNoiseTransformer.");
            return null;
        }

        int patched = 0;
        // toArray() iterates a snapshot, so calls inserted during the loop are not visited again.
        for (AbstractInsnNode insn : compileSampler.instructions.toArray()) {
            if (insn.getOpcode() == Opcodes.ARETURN) {
                // At each ARETURN the sampler is on the stack; the static call pops it and pushes
                // the wrapped one, leaving the stack shape unchanged. The owner is target.name
                // because the hook is added to that same class below.
                compileSampler.instructions.insertBefore(insn, new MethodInsnNode(
                        Opcodes.INVOKESTATIC, target.name, WRAP_NAME, WRAP_DESC, false));
                patched++;
            }
        }
        if (patched == 0) {
            System.err.println("[FarlandsOrigin] BlendedNoise.compileSampler has no return to hook. "
                    + "Terrain coordinate adjustment is NOT active. See BlendedNoiseTransformer.");
            return null;
        }

        // If copying the hook throws, the exception leaves transform before PATCHED_PROPERTY is
        // set.
        target.methods.add(copyHookMethod());
        System.out.println("[FarlandsOrigin] BlendedNoise.compileSampler: hooked " + patched + " return site(s).");
        System.setProperty(PATCHED_PROPERTY, "true");

        // COMPUTE_FRAMES is needed because the hook copy was read with SKIP_FRAMES and carries no
        // stack map frames.
        ClassWriter writer = new TargetLoaderClassWriter(reader, ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES, targetLoader);
        target.accept(writer);
        return writer.toByteArray();
    }

    private static MethodNode copyHookMethod() {
        ClassNode hook = new ClassNode();
        // The hook is only parsed from its class file as a resource of this class's loader; it is
        // never loaded or initialised.
        try (InputStream in = BlendedNoiseTransformer.class.getClassLoader().getResourceAsStream(HOOK_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Could not find " + HOOK_RESOURCE
                        + " on the agent's own classpath - the plugin jar is missing its own compiled classes.");
            }
            // SKIP_DEBUG drops line number and local variable entries that would also need
            // remapped labels; the writer recomputes the skipped frames.
            new ClassReader(in.readAllBytes()).accept(hook, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to read " + HOOK_RESOURCE, e);
        }
        MethodNode source = hook.methods.stream()
                .filter(m -> WRAP_NAME.equals(m.name) && WRAP_DESC.equals(m.desc))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(WRAP_NAME + WRAP_DESC
                        + " not found in compiled BlendedNoiseHook - was it renamed?"));
        // Access is kept as compiled (private static), which works because its only callers are in
        // the class it is added to.
        MethodNode copy = new MethodNode(source.access, source.name, source.desc, source.signature, null);
        Map<LabelNode, LabelNode> labels = new HashMap<>();
        // All labels are mapped before any instruction is cloned, since a jump cloned early may
        // target a label that appears later.
        for (AbstractInsnNode insn : source.instructions) {
            if (insn instanceof LabelNode label) {
                labels.put(label, new LabelNode());
            }
        }
        InsnList instructions = new InsnList();
        for (AbstractInsnNode insn : source.instructions) {
            AbstractInsnNode cloned = insn.clone(labels);
            requireNoOwnClassReference(cloned);
            instructions.add(cloned);
        }
        copy.instructions = instructions;
        return copy;
    }

    /**
     * Checks method and field owners, the type operand of NEW, CHECKCAST, INSTANCEOF and
     * ANEWARRAY, and class constants. The hook's use of BRIDGE_PROPERTY passes because javac
     * inlines a static final String constant as a string LDC, not a field read.
     */
    private static void requireNoOwnClassReference(AbstractInsnNode insn) {
        String reference = null;
        if (insn instanceof MethodInsnNode m) {
            reference = m.owner;
        } else if (insn instanceof FieldInsnNode f) {
            reference = f.owner;
        } else if (insn instanceof TypeInsnNode t) {
            reference = t.desc;
        } else if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof Type type) {
            reference = type.getInternalName();
        }
        if (reference != null && reference.startsWith(OWN_PACKAGE_PREFIX)) {
            throw new IllegalStateException("BlendedNoiseHook." + WRAP_NAME + " references " + reference
                    + ", which BlendedNoise's classloader cannot resolve. The hook may only use JDK "
                    + "and Minecraft classes.");
        }
    }
}
