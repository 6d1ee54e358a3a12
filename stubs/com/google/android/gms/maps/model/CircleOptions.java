// Stand-in for Google Maps (com.google.android.gms:play-services-maps): CircleOptions. Defaults
// as the real one: no center, radius 0, stroke width 10, transparent fill.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    private LatLng center;
    private double radius = 0;
    private float strokeWidth = 10;
    private int fillColor = 0;

    public CircleOptions() {
    }

    public final CircleOptions center(LatLng latLng) {
        center = latLng;
        return this;
    }

    public final CircleOptions radius(double meters) {
        radius = meters;
        return this;
    }

    public final CircleOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public final CircleOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public final LatLng getCenter() {
        return center;
    }

    public final double getRadius() {
        return radius;
    }

    public final float getStrokeWidth() {
        return strokeWidth;
    }

    public final int getFillColor() {
        return fillColor;
    }
}
