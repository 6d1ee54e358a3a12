// Stand-in for play-services-base's com.google.android.gms.common.api.Api: only names an API that
// a GoogleApiClient.Builder can add. The real constructor takes a client builder and a client key;
// this one takes just the name, since no Play services client is ever built here.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /**
     * The name is dropped, so it cannot be read back, unlike the real Api, which keeps it for
     * getName().
     */
    public Api(String name) {
    }

    public interface ApiOptions {

        interface HasOptions extends ApiOptions {
        }

        interface NotRequiredOptions extends ApiOptions {
        }

        interface Optional extends HasOptions, NotRequiredOptions {
        }

        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {
            }
        }
    }
}
