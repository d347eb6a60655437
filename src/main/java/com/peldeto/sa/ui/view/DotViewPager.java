/*
 * Paints a row of page-indicator dots over the bottom edge of a ViewPager, on top of whatever the
 * pages draw. The style is picked in draw by comparing the app_config string resource, read once
 * in the constructor, against two names. One style draws smaller dots straight over the content;
 * the other draws larger dots on a black band. Any other config value leaves the pager with no
 * indicator. Both styles centre the dots horizontally, highlight the one at getCurrentItem, and
 * reuse one Paint.
 */
package com.peldeto.sa.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.peldeto.sa.R;

public class DotViewPager extends ViewPager{

    private Context context;
    /**
     * Shared by both draw methods; each call resets colour, style and anti-aliasing before
     * drawing, so no state carries over between frames.
     */
    private Paint paint;
    private String appConfig;

    public DotViewPager(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;

        appConfig = context.getString(R.string.app_config);

        paint = new Paint();
    }


    @Override
    public void draw(Canvas canvas){
        // The pages are drawn first so the dots end up on top of them.
        super.draw(canvas);

        // The comparison ignores case.
        if(appConfig.equalsIgnoreCase("Peugeot")){
            drawBottomBarPeugeot(canvas);

        } else if(appConfig.equalsIgnoreCase("Citroen")){
            drawBottomBarCitroen(canvas);
        }

    }

    private void drawBottomBarPeugeot(Canvas canvas){
        canvas.save();
        // ViewPager scrolls its content sideways, so drawing at the scroll offset keeps the dots
        // fixed on the visible area; restore at the end undoes this.
        canvas.translate(getScrollX(), getScrollY());

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        // With no adapter the count stays 0 and the loop draws nothing.
        int count = 0;

        if(getAdapter()!=null){
            count = getAdapter().getCount();

        }

        int focus=getCurrentItem();
        // Worked example at density 2 with 3 pages on a 720 px wide view: itemWidth 22, gap 12,
        // space (720 - 66 - 24) / 2 = 315, so dot centres fall at 326, 360 and 394.
        int itemWidth = dpToPx(context, 11f);
        int halfWidth = itemWidth/2;
        // Margin that centres count item widths and the 6dp gaps between them. It becomes
        // negative when the dots are wider than the view.
        int space = (getWidth() - (count * itemWidth) - (count - 1) * dpToPx(context, 6f)) / 2;
        // The dot centre sits one item width above the bottom edge.
        int cy = getHeight() - itemWidth;


        // The radius is 80% of half the slot, e.g. (int)(11 * 0.8) = 8 px for a 22 px slot,
        // leaving a margin inside each slot.
        int radius = (int) (halfWidth * 0.8f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for(int i=0; i<count; i++){

            if(focus==i){
                paint.setColor(Color.WHITE);
                canvas.drawCircle((dpToPx(context, 6f) + itemWidth) * i + space + itemWidth / 2, cy, radius, paint);

            } else {
                paint.setColor(0xff89acc0);
                canvas.drawCircle((dpToPx(context, 6f) + itemWidth) * i + space + itemWidth / 2, cy, radius, paint);
            }
        }

        canvas.restore();
    }

    private void drawBottomBarCitroen(Canvas canvas){
        canvas.save();
        canvas.translate(getScrollX(), getScrollY());

        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        // A 30dp black band across the full width is drawn under the dots before they are painted.
        canvas.drawRect(0,getHeight()-dpToPx(context,30f),getWidth(),getHeight(),paint);

        int count = 0;

        if(getAdapter()!=null){
            count = getAdapter().getCount();

        }

        int focus=getCurrentItem();
        // The dots here use 15dp slots instead of 11dp; the spacing and centring maths is
        // otherwise the same as the other style.
        int itemWidth = dpToPx(context, 15f);
        int halfWidth = itemWidth/2;
        int space = (getWidth() - (count * itemWidth) - (count - 1) * dpToPx(context, 6f)) / 2;
        int cy = getHeight() - itemWidth;


        int radius = (int) (halfWidth * 0.8f);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for(int i=0; i<count; i++){

            if(focus==i){
                paint.setColor(Color.RED);
                canvas.drawCircle((dpToPx(context, 6f) + itemWidth) * i + space + itemWidth / 2, cy, radius, paint);

            } else {
                paint.setColor(Color.WHITE);
                canvas.drawCircle((dpToPx(context, 6f) + itemWidth) * i + space + itemWidth / 2, cy, radius, paint);
            }
        }

        canvas.restore();
    }

    private int dpToPx(Context context, float dp){
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 11dp at density 1.5
        // gives 16.5 + 0.5 = 17.
        return (int) (dp * scale + 0.5f);
    }
}
