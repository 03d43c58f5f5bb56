package com.nordavex.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordavex.R;
import com.nordavex.apputils.ImageLoader;
import com.nordavex.model.CategoryPadPlacementImg;

import java.util.ArrayList;

/**
 * One page per image of the list it is given, each loaded from its imgUrl. The list is the
 * caller's own, so refilling it and calling notifyDataSetChanged changes the pages.
 */
public class ViewPagerAdapter extends PagerAdapter {

    private Context mContext;
    private ArrayList<CategoryPadPlacementImg> mImages;

    public ViewPagerAdapter(Context context, ArrayList<CategoryPadPlacementImg> images) {
        this.mContext = context;
        this.mImages = images;
    }

    @Override
    public int getCount() {
        return mImages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(mContext).inflate(R.layout.item_pager_image, container, false);
        ImageLoader.load(mImages.get(position).imgUrl, (ImageView) page.findViewById(R.id.imgPage));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
