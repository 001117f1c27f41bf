/*
 * Callback interface with two hooks, run when an animation starts and ends.
 */
package com.norlavik.mapsforminecraftpe.smallbang;

public interface SmallBangListener {
    void onAnimationStart();
    void onAnimationEnd();
}
