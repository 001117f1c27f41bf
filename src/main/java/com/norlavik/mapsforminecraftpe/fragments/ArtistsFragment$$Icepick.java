/*
 * Saves and restores the fragment's two @State fields, the parsed map list and the id-keyed info
 * array, in a Bundle through a helper given this class's name as its key prefix. restore returns
 * at once on a null bundle and calls the superclass last, while save calls it first.
 */
package com.norlavik.mapsforminecraftpe.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ArtistsFragment$$Icepick<T extends ArtistsFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("com.norlavik.mapsforminecraftpe.fragments.ArtistsFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.mDataList = H.getParcelableArrayList(state, "mDataList");
    target.mapsInfos = H.getSparseParcelableArray(state, "mapsInfos");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putParcelableArrayList(state, "mDataList", target.mDataList);
    H.putSparseParcelableArray(state, "mapsInfos", target.mapsInfos);
  }
}
