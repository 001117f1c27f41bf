/*
 * Immutable holder for one int value, fixed when constructed.
 */
package com.norlavik.mapsforminecraftpe.eventsbuscallbacks;

public class HeightBanner {
    public final int message;

    public HeightBanner(int message) {
        this.message = message;
    }
}
