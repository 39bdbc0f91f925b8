// Stand-in for DataFixerUpper's MapCodec, with only what this project and the stand-in server call. Not DataFixerUpper.
package com.mojang.serialization;

import com.google.gson.JsonObject;

/**
 * Decodes a value from the fields of a JSON object.
 */
public interface MapCodec<A> {

    A decode(JsonObject fields);

    /** A codec that needs no fields and always gives {@code value}. */
    static <A> MapCodec<A> unit(A value) {
        return fields -> value;
    }
}
