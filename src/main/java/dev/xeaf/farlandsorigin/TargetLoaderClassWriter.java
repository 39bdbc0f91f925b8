package dev.xeaf.farlandsorigin;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;

/**
 * A {@link ClassWriter} whose common-superclass look-ups for {@link ClassWriter#COMPUTE_FRAMES} load
 * classes through the target class's own loader rather than the agent's, which can't see the
 * server's classes.
 */
final class TargetLoaderClassWriter extends ClassWriter {
    private final ClassLoader targetLoader;

    TargetLoaderClassWriter(ClassReader classReader, int flags, ClassLoader targetLoader) {
        super(classReader, flags);
        this.targetLoader = targetLoader;
    }

    @Override
    protected ClassLoader getClassLoader() {
        return this.targetLoader;
    }
}
