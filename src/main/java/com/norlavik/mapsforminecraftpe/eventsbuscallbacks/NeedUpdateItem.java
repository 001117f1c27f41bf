/*
 * Immutable holder that bundles an int message, an int key and a MapsInfo reference. The
 * constructor sets all three once.
 */
package com.norlavik.mapsforminecraftpe.eventsbuscallbacks;

import com.norlavik.mapsforminecraftpe.models.MapsInfo;

public class NeedUpdateItem {
    public final int message;
    public final int key;
    public final MapsInfo maps;

    public NeedUpdateItem(int message, int key, MapsInfo maps) {
        this.message = message;
        this.key = key;
        this.maps = maps;
    }
}
