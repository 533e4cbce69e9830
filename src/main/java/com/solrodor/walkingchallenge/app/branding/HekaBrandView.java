/*
 * An image view that shows the theme's branding logo on a white background, scaled to fit and with
 * its bounds adjusted to the image's aspect ratio.
 */
package com.solrodor.walkingchallenge.app.branding;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.solrodor.services.ThemeService;

public class HekaBrandView extends ImageView {
    public HekaBrandView(Context context) {
        super(context);

        initialize();
    }

    public HekaBrandView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public HekaBrandView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    /**
     * All three constructors call this, so the logo is applied whether the view is created in code
     * or inflated from XML.
     */
    private void initialize() {
        this.setBackgroundColor(Color.WHITE);
        this.setImageResource(ThemeService.getInstance().getBrandingLogo());
        this.setAdjustViewBounds(true);
        this.setScaleType(ScaleType.FIT_CENTER);
    }
}
