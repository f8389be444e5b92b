/*
 * Stand-in for Google Play services' GoogleApiClient, which is not served here and talks to
 * Google Play services, absent from these machines. Only the members Impostazioni calls: building
 * a client with an API, connecting and disconnecting it, which do nothing: there is no service.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
