/*
 * Immutable holder for one int value, fixed when constructed.
 */
package com.norlavik.mapsforminecraftpe.eventsbuscallbacks;

public class ShowAdsNotify {
    public final int message;

    public ShowAdsNotify(int message) {
        this.message = message;
    }
}
