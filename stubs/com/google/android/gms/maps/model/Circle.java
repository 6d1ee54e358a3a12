// Stand-in for Google Maps (com.google.android.gms:play-services-maps): Circle. Keeps what the
// options (copied when added) and later calls set; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Circle {
    private final float strokeWidth;
    private final int fillColor;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    // Stand-in only (the real constructor takes the renderer's delegate): used by
    // GoogleMap.addCircle.
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.fillColor = options.getFillColor();
    }

    public final void setCenter(LatLng latLng) {
        center = latLng;
    }

    public final LatLng getCenter() {
        return center;
    }

    public final void setRadius(double meters) {
        radius = meters;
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

    public final void setVisible(boolean isVisible) {
        visible = isVisible;
    }

    public final boolean isVisible() {
        return visible;
    }
}
