// Stand-in for ML Kit's face detector (not served by any registry here). It has no model, so
// its task always completes with no faces, and callers fall back to their own focus search.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public final class FaceDetector {
    public Task<List<Face>> process(InputImage image) {
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    /**
     * Releases nothing here, unlike ML Kit, whose close() frees the detector's resources.
     */
    public void close() {}
}
