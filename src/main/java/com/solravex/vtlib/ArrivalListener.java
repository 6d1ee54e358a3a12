/*
 * Receives an estimated arrival: route, current stop, absolute time in ms.
 */
package com.solravex.vtlib;

public interface ArrivalListener {

    void onArrival(String routeId, String stopId, long arrivalTimeMillis);

}
