/*
 * Tests IconUtils.fitIcon with a drawable that records its bounds when drawn. Each test can then
 * check both the returned size and where the icon was placed in the target square.
 */
package com.telnelin.apps.appremover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** IconUtils.fitIcon's three paths. */
@RunWith(RobolectricTestRunner.class)
public class IconUtilsTest {

    /** An icon of a given size that records where it was drawn. */
    static final class Icon extends ShapeDrawable {
        Rect drawnAt;

        Icon(int width, int height) {
            setIntrinsicWidth(width);
            setIntrinsicHeight(height);
        }

        @Override
        public void draw(Canvas canvas) {
            // fitIcon draws the icon while fitting it, so drawnAt is already set when fit()
            // returns.
            drawnAt = new Rect(getBounds());
        }
    }

    private static Drawable fit(Drawable icon, int size) {
        return IconUtils.fitIcon(icon, RuntimeEnvironment.getApplication(), size);
    }

    @Test
    public void aSmallerIconIsCentredOnTheTargetSize() {
        Icon icon = new Icon(20, 20);
        Drawable fitted = fit(icon, 40);
        assertEquals(40, fitted.getIntrinsicWidth());
        assertEquals(40, fitted.getIntrinsicHeight());
        // (40 - 20) / 2 = 10 pixels of margin on each side.
        assertEquals(new Rect(10, 10, 30, 30), icon.drawnAt);
    }

    @Test
    public void anIconWithASideOfTheTargetSizeIsKept() {
        Icon icon = new Icon(40, 20);
        // One side already equals the target, so the same object comes back, even though the other
        // side is only 20.
        assertSame(icon, fit(icon, 40));
    }

    @Test
    public void aLargerIconIsScaledDownKeepingItsAspect() {
        Icon icon = new Icon(96, 48);
        Drawable fitted = fit(icon, 72);
        assertEquals(72, fitted.getIntrinsicWidth());
        assertEquals(72, fitted.getIntrinsicHeight());
        // 72 / 96 = 0.75 scales 96x48 to 72x36, centred with (72 - 36) / 2 = 18 above and below.
        assertEquals(new Rect(0, 18, 72, 54), icon.drawnAt);
    }
}
