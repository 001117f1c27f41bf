package com.norlavik.mapsforminecraftpe.utils;

/**
 * Shared constants.
 */
public class ConstantManager {

    /**
     * Spinner categories in display order. The label is what String.valueOf returns, and a map's
     * category has to equal it exactly to match. The first constant means all maps.
     */
    public enum ARRAY_CATEGORY {
        ALL("All"),
        ADVENTURE("Adventure"),
        SURVIVAL("Survival"),
        PARKOUR("Parkour"),
        CREATION("Creation"),
        PVP("PvP"),
        PUZZLE("Puzzle"),
        MINIGAME("Minigame");

        private final String label;

        ARRAY_CATEGORY(String label) {
            this.label = label;
        }

        /**
         * toString returns the label, not the constant name. PVP reads "PvP", and a map's category
         * must use that exact spelling.
         */
        @Override
        public String toString() {
            return label;
        }
    }
}
