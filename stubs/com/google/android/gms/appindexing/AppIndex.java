/*
 * Stand-in for Google Play services' App Indexing entry point, not served here. Only the members
 * Impostazioni calls; starting and ending a view is recorded nowhere, as no index can be reached.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final Object API = new Object();

    public static final class AppIndexApi {

        public static void start(GoogleApiClient client, Action action) {
        }

        public static void end(GoogleApiClient client, Action action) {
        }
    }
}
