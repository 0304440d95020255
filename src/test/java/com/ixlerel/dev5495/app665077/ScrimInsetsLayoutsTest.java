/*
 * Draws each of the three scrim-insets layouts into a bitmap after giving it window insets. It
 * then checks that the inset bands carry the insetForeground colour while the area inside them
 * stays clear.
 */
package com.ixlerel.dev5495.app665077;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Robolectric render real pixels, which getPixel reads back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsLayoutsTest {

    @Test
    public void eachLayoutPaintsItsScrimOverTheInsetsOnly() {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#FF0000FF").build();
        View[] layouts = {
                new ScrimInsetsFrameLayout(context, attrs),
                new ScrimInsetsLinearLayout(context, attrs),
                new ScrimInsetsRelativeLayout(context, attrs),
        };
        // Left 5, top 10, right 0, bottom 20: on the 100 by 100 layout the scrim covers rows 0 to
        // 9, rows 80 to 99 and columns 0 to 4.
        Rect insets = new Rect(5, 10, 0, 20);
        for (View layout : layouts) {
            if (layout instanceof ScrimInsetsFrameLayout) ((ScrimInsetsFrameLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsLinearLayout) ((ScrimInsetsLinearLayout) layout).fitSystemWindows(insets);
            if (layout instanceof ScrimInsetsRelativeLayout) ((ScrimInsetsRelativeLayout) layout).fitSystemWindows(insets);
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // (50,5) lies in the top band, (50,90) in the bottom band and (2,50) in the left band,
            // while the centre (50,50) is outside all insets.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 5));
            assertEquals(Color.BLUE, bitmap.getPixel(50, 90));
            assertEquals(Color.BLUE, bitmap.getPixel(2, 50));
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        }
    }
}
