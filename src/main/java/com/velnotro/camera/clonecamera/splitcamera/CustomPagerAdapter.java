/*
 * Feeds the help guide's pager one full-size image page per entry in pages. It creates a page when
 * the pager asks for it and removes it when the pager drops it, with the page view itself as the
 * item key.
 */
package com.velnotro.camera.clonecamera.splitcamera;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The help guide's pages, one picture each.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private static final int[] pages = new int[]{R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

    private final Context context;

    public CustomPagerAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return pages.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so identity is the match.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        // FIT_XY stretches each guide picture to fill the page, whatever its aspect ratio.
        page.setScaleType(ImageView.ScaleType.FIT_XY);
        page.setImageResource(pages[position]);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
