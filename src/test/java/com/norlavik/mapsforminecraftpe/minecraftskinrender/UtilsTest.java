/*
 * Tests two Utils helpers: converting degrees to radians in float, and copying float and short
 * arrays into direct, native-order buffers that can be read from position zero.
 */
package com.norlavik.mapsforminecraftpe.minecraftskinrender;

import com.norlavik.mapsforminecraftpe.AppTestBase;

import org.junit.Test;

import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

    @Test
    public void degreesToRadians() {
        // 180 degrees is π radians; the tolerance of 1e-6 allows for float rounding.
        assertEquals((float) Math.PI, Utils.d2r(180), 1e-6f);
    }

    @Test
    public void buffersAreDirectNativeOrderAtPositionZeroHoldingTheValues() {
        FloatBuffer floats = Utils.toFloatBuffer(new float[]{1.5f, -2f, 3.25f});
        assertTrue(floats.isDirect());
        assertEquals(ByteOrder.nativeOrder(), floats.order());
        // Position 0 after filling means a reader sees every value from the start, and remaining()
        // then equals the array length, three here.
        assertEquals(0, floats.position());
        float[] f = new float[floats.remaining()];
        floats.get(f);
        // A delta of 0 asks for exact equality, which holds because these values are exact in
        // binary.
        assertArrayEquals(new float[]{1.5f, -2f, 3.25f}, f, 0);

        // Repeated and negative values check that shorts are copied one to one with their sign
        // kept.
        ShortBuffer shorts = Utils.toShortBuffer(new short[]{0, 1, 2, 2, 3, -4});
        assertTrue(shorts.isDirect());
        assertEquals(ByteOrder.nativeOrder(), shorts.order());
        assertEquals(0, shorts.position());
        short[] s = new short[shorts.remaining()];
        shorts.get(s);
        assertArrayEquals(new short[]{0, 1, 2, 2, 3, -4}, s);
    }
}
