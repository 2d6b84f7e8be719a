/*
 * Builds on the plain route screen. After the parent draws the line and fills points, it adds a
 * flat marker and moves it from the first point to the last with a linear ValueAnimator, and
 * cancels that animator when the activity is destroyed.
 */
package br.com.galnomex.guara;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import br.com.galnomex.guara.Model.Report.Route;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

/**
 * DrawTripSemAnimacao plus a marker that runs along the route, one point every 200 ms, turned to
 * each point's course.
 */
public class DrawTrip extends DrawTripSemAnimacao {

    private ValueAnimator animator;

    @Override
    protected void drawRoute(final List<Route> route) {
        super.drawRoute(route);
        // The parent returns early on a null or empty route without filling points, so there is
        // nothing to animate.
        if (points.isEmpty()) {
            return;
        }
        final Marker marker = map.addMarker(new MarkerOptions().position(points.get(0)).flat(true));
        animator = ValueAnimator.ofInt(0, points.size() - 1);
        // The run lasts 200 ms per point, e.g. 50 points give a 10-second run. The animated
        // integer is an index that works for both lists, since the parent built points[i] from
        // route[i].
        animator.setDuration(points.size() * 200L);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int i = (int) animation.getAnimatedValue();
                marker.setPosition(points.get(i));
                marker.setRotation((float) route.get(i).getCourse());
            }
        });
        animator.start();
    }

    @Override
    protected void onDestroy() {
        // Stops the marker once the screen is gone.
        if (animator != null) {
            animator.cancel();
        }
        super.onDestroy();
    }
}
