// A stand-in for Google Mobile Ads' AdRequest, written for this project.
package com.google.android.gms.ads;

/** A request for an ad; carries nothing here. */
public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
