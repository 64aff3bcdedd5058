// Stand-in for ML Kit's Face (not served by any registry here): a detected face's box.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/**
 * Keeps only the box; ML Kit's Face has more.
 */
public final class Face {
    private final Rect boundingBox;

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
