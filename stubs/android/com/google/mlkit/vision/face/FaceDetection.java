// Stand-in for ML Kit's FaceDetection (not served by any registry here).
package com.google.mlkit.vision.face;

public final class FaceDetection {
    private FaceDetection() {}

    /**
     * Options are ignored, unlike in ML Kit.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
