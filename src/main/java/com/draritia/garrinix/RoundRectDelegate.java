/*
 * Backs a card view with a bw1 drawable and forwards the card's getters and setters to that
 * drawable, which is read back through the card's e(). After the drawable is created, or after a
 * change that affects it, n copies the drawable's padding and two rounded-up sizes onto the card.
 * i installs a static bw1 drawing callback. That callback fills a rounded rectangle from four
 * quarter-circle wedges and three strips, reusing the bounds field as scratch space.
 */
package com.draritia.garrinix;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class RoundRectDelegate implements rj {

	/**
	 * Scratch rectangle for the corner wedge, rewritten on every draw by the callback installed in
	 * i, so all cards drawn through it share this one object.
	 */
	public final RectF bounds = new RectF();

	@Override
	public void l(qj cardView, Context ctx, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
		bw1 roundRectDrawable = createDrawable(ctx, backgroundColor, radius, elevation, maxElevation);
		// Applies the card's c() value before the drawable is attached, as b does on later
		// updates.
		roundRectDrawable.m(cardView.c());
		cardView.b(roundRectDrawable);
		n(cardView);
	}

	@Override
	public void f(qj cardView) {

	}

	public final bw1 createDrawable(Context ctx, ColorStateList backgroundColor, float radius, float elevation, float maxElevation) {
		return new bw1(ctx.getResources(), backgroundColor, radius, elevation, maxElevation);
	}

	public final bw1 getDrawable(qj cardView) {
		return (bw1) cardView.e();
	}

	@Override
	public void i() {
		// Assigns a static field, so the callback applies to every bw1 drawn afterward, not only
		// to this delegate's cards.
		bw1.r = new bw1.a() {
			@Override
			public void a(Canvas canvas, RectF bounds, float cornerRadius, Paint paint) {
				float shadowOffset = cornerRadius * 2;
				// Subtracting 1 offsets the half-pixel padding on each side: 2 * (r + 0.5) = 2r +
				// 1. For bounds 100 by 60 with radius 8, the steps are 83 and 43, moving the wedge
				// center from 8.5 to 91.5, which is 8.5 from the right edge.
				float innerBounds = bounds.width() - shadowOffset - 1;
				float innerBoundsHeight = bounds.height() - shadowOffset - 1;

				// With a radius below 1 only the center rectangle is drawn, and at radius 0 it
				// fills the whole bounds.
				if (cornerRadius >= 1f) {
					// Draw the four filled corner quadrants. The radius is padded by half a pixel to take rounding into account.
					float roundedCornerRadius = cornerRadius + 0.5f;
					RoundRectDelegate.this.bounds.set(-roundedCornerRadius, -roundedCornerRadius, roundedCornerRadius, roundedCornerRadius);
					final int count = canvas.save();
					canvas.translate(bounds.left + roundedCornerRadius, bounds.top + roundedCornerRadius);
					// Sweeps 180 to 270 degrees, the top-left quarter; each later
					// translate-then-rotate by 90 moves to the next corner clockwise and turns the
					// same sweep to face it.
					canvas.drawArc(RoundRectDelegate.this.bounds, 180, 90, true, paint);
					canvas.translate(innerBounds, 0);
					canvas.rotate(90);
					canvas.drawArc(RoundRectDelegate.this.bounds, 180, 90, true, paint);
					canvas.translate(innerBoundsHeight, 0);
					canvas.rotate(90);
					canvas.drawArc(RoundRectDelegate.this.bounds, 180, 90, true, paint);
					canvas.translate(innerBounds, 0);
					canvas.rotate(90);
					canvas.drawArc(RoundRectDelegate.this.bounds, 180, 90, true, paint);
					canvas.restoreToCount(count);
					//draw top and bottom pieces
					canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.top,
							bounds.right - roundedCornerRadius + 1f, bounds.top + roundedCornerRadius,
							paint);

					// This strip and the top one reach 1 pixel past the wedge centers at each end,
					// so no gap is left where they meet the arcs.
					canvas.drawRect(bounds.left + roundedCornerRadius - 1f, bounds.bottom - roundedCornerRadius,
							bounds.right - roundedCornerRadius + 1f, bounds.bottom, paint);
				}

				// center
				canvas.drawRect(bounds.left, bounds.top + cornerRadius, bounds.right, bounds.bottom - cornerRadius, paint);
			}
		};
	}

	@Override
	public void a(qj cardView, float radius) {
		getDrawable(cardView).r(radius);
	}

	@Override
	public float o(qj cardView) {
		return getDrawable(cardView).g();
	}

	@Override
	public float c(qj cardView) {
		return getDrawable(cardView).j();
	}

	@Override
	public float g(qj cardView) {
		return getDrawable(cardView).k();
	}

	@Override
	public void h(qj cardView, float elevation) {
		getDrawable(cardView).p(elevation);
		// h and d call n after the change so the card's padding follows the drawable; a and e do
		// not.
		n(cardView);
	}

	@Override
	public float j(qj cardView) {
		return getDrawable(cardView).i();
	}

	@Override
	public ColorStateList k(qj cardView) {
		return getDrawable(cardView).f();
	}

	@Override
	public void d(qj cardView, float radius) {
		getDrawable(cardView).q(radius);
		n(cardView);
	}

	@Override
	public void e(qj cardView, ColorStateList color) {
		getDrawable(cardView).o(color);
	}

	@Override
	public float m(qj cardView) {
		return getDrawable(cardView).l();
	}

	@Override
	public void n(qj cardView) {
		// Reads the drawable's padding into out, then rounds the values from g and c up (12.2
		// becomes 13) for cardView.a before setting the shadow padding.
		Rect out = new Rect();
		getDrawable(cardView).h(out);
		cardView.a((int) Math.ceil(g(cardView)),
				(int) Math.ceil(c(cardView)));
		cardView.setShadowPadding(out.left, out.top, out.right, out.bottom);
	}

	@Override
	public void b(qj cardView) {
		bw1 drawable = getDrawable(cardView);
		// Same refresh as at the end of l, applied to an existing drawable.
		drawable.m(cardView.c());
		n(cardView);
	}
}
