// Stand-in for Google Play services' client (a plain replacement, see README.md): an opaque API token for GoogleApiClient.Builder.addApi.
package com.google.android.gms.common.api;

public final class Api {
}
