/*
 * Hands Volley requests to one queue per DataHelper, created lazily on the first add; only the
 * application context is kept, so an activity passed in is not retained.
 */
package b.transit.common.data;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds one Volley request queue for the application context. The queue (and its threads) is
 * made on the first request.
 */
public class DataHelper {

    private final Context context;
    private RequestQueue requestQueue;

    public DataHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * Synchronized so two threads adding their first requests at the same time don't build two
     * queues.
     */
    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
