// Stand-in for the Google Mobile Ads SDK: no ad service here; no ad ever loads.

package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
