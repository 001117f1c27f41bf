/*
 * Turns Java arrays into direct NIO buffers in native byte order, positioned at their first
 * element and ready to be read. Also converts degrees to radians.
 */
package com.norlavik.mapsforminecraftpe.minecraftskinrender;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Utils {

    static FloatBuffer toFloatBuffer(float[] a)
    {
        // Four bytes per float, so a 3-element array gets 12 bytes.
        final ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 4);
        bb.order(ByteOrder.nativeOrder());

        final FloatBuffer fb = bb.asFloatBuffer();
        fb.put(a);

        ((Buffer) fb).position(0);

        return fb;
    }

    static ShortBuffer toShortBuffer(short[] a)
    {
        final ByteBuffer bb = ByteBuffer.allocateDirect(a.length * 2);
        bb.order(ByteOrder.nativeOrder());

        final ShortBuffer sb = bb.asShortBuffer();
        sb.put(a);

        ((Buffer) sb).position(0);

        return sb;
    }

    public static float d2r(float d)
    {
        // For example, 180 gives π and 90 gives about 1.5708.
        return d * (float) Math.PI / 180.0f;
    }
}
