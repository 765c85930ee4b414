package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdRequest.
 */
public class AdRequest {

    public static class Builder {
        /**
         * The id is ignored here, whereas the real Builder records it as a test device.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
