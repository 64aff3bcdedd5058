// Stand-in for ML Kit's FaceDetectorOptions (not served by any registry here). The stand-in
// detector has no model to tune, so the settings are taken and not kept.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final class Builder {
        public Builder setPerformanceMode(int mode) { return this; }

        public Builder setLandmarkMode(int mode) { return this; }

        public Builder setClassificationMode(int mode) { return this; }

        public Builder setMinFaceSize(float size) { return this; }

        public FaceDetectorOptions build() { return new FaceDetectorOptions(); }
    }
}
