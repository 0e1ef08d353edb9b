// Stand-in for the Google Mobile Ads SDK's ad request (the ad service is not rebuilt here):
// with no ad server, a test device id has nothing to change, so the request carries none.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
