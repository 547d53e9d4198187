/*
 * Installs a painter that draws rounded rectangles with equal x and y corner radii.
 */
package com.draritia.garrinix;

public class RoundRectDrawer extends RoundRectDelegate {
    @Override
    public void configure() {
        RoundRectCanvas.painter = (canvas, rect, radius, paint) -> canvas.drawRoundRect(rect, radius, radius, paint);
    }
}
