package com.bravemex.replay.canvas;

import android.graphics.Typeface;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Names the font families of a typeface for text records. Only the generic families can be named:
 * a typeface equal to Typeface.create(family, its style) gives that family. Each answer is cached
 * per typeface.
 */
public class FontFamilyCache {
    private static final String[] GENERIC_FAMILIES = {"sans-serif", "serif", "monospace"};
    private final Map<Typeface, List<String>> families = new HashMap<>();

    /**
     * An empty list for a null typeface and for one that cannot be named.
     */
    public List<String> familiesFor(Typeface typeface) {
        if (typeface == null) {
            return Collections.emptyList();
        }
        return families.computeIfAbsent(typeface, (Typeface key) -> {
            for (String family : GENERIC_FAMILIES) {
                if (key.equals(Typeface.create(family, key.getStyle()))) {
                    return Collections.singletonList(family);
                }
            }
            return Collections.emptyList();
        });
    }
}
