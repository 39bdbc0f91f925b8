/*
 * Feeds RadiusCheck's class file to both transformers, which must return null for a class lacking
 * their target method. BlendedNoiseTransformer must also leave the patched marker property unset.
 */
package dev.xeaf.farlandsorigin;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.IOException;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

class TransformersTest {

    @Test
    void aClassWithoutTheTargetMethodIsLeftAsItIs() throws IOException {
        // RadiusCheck has a compileSampler, but one that takes a CompileContext, and no wrap.
        byte[] bytes;
        try (InputStream in = RadiusCheck.class.getResourceAsStream("RadiusCheck.class")) {
            bytes = in.readAllBytes();
        }
        assertNull(BlendedNoiseTransformer.transform(bytes, RadiusCheck.class.getClassLoader()));
        // No patch happened, so the marker stays unset.
        assertNull(System.getProperty(BlendedNoiseTransformer.PATCHED_PROPERTY));
        assertNull(PerlinNoiseTransformer.transform(bytes, RadiusCheck.class.getClassLoader()));
    }
}
