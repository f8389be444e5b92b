/*
 * Stand-in for Google Play services' App Indexing Thing, not served here: the builder that
 * Impostazioni calls. Nothing is indexed, so what it is given is not kept.
 */
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
