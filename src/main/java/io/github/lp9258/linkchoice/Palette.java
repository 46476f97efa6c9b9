/*
 * Holds eight accent colours as parallel day and night arrays, with display names in the same
 * order, plus helpers that blend colours into header shades.
 */
package io.github.lp9258.linkchoice;

import android.graphics.Color;

/** Accent colours for day and night themes. */
final class Palette {
    static final int[] DAY = {
            0xFF007860, 0xFF1F5BB1, 0xFF6F46AB, 0xFFA33462,
            0xFF9B4C12, 0xFF006D82, 0xFF444BB2, 0xFF424B58
    };
    static final int[] NIGHT = {
            0xFF73E6CA, 0xFF91C6FF, 0xFFCEB1FF, 0xFFFFA9CB,
            0xFFFFBD80, 0xFF7BE1EE, 0xFFB6BCFF, 0xFFD4DCE8
    };

    static String[] names() {
        return new String[]{RuleBook.t("松石绿", "Jade"), RuleBook.t("海蓝", "Ocean"),
                RuleBook.t("紫藤", "Wisteria"), RuleBook.t("玫瑰", "Rose"),
                RuleBook.t("琥珀", "Amber"), RuleBook.t("湖青", "Lagoon"),
                RuleBook.t("靛蓝", "Indigo"), RuleBook.t("石墨", "Graphite")};
    }

    /**
     * Blends each RGB channel linearly: weight 0 gives left and weight 1 gives right. Alpha is
     * discarded, so the result is opaque.
     */
    static int mix(int left, int right, float weight) {
        float inverse = 1f - weight;
        return Color.rgb(
                Math.round(Color.red(left) * inverse + Color.red(right) * weight),
                Math.round(Color.green(left) * inverse + Color.green(right) * weight),
                Math.round(Color.blue(left) * inverse + Color.blue(right) * weight));
    }

    /**
     * index must be 0 to 7. Returns base moved 63% and 23% toward a fixed dark colour, then base
     * moved 11% toward its night twin. For index 0, the red channel of the first colour is round(9
     * × 0.63) = 6.
     */
    static int[] hero(int index) {
        int base = DAY[index];
        return new int[]{mix(base, 0xFF09131F, .63f), mix(base, 0xFF09131F, .23f),
                mix(base, NIGHT[index], .11f)};
    }
}
