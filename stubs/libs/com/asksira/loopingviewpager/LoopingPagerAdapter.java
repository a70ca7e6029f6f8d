// Stand-in for com.asksira.android:loopingviewpager (no registry serves it): a PagerAdapter over a list whose
// pages repeat without end when isInfinite is set; subclasses inflate and bind each page.
package com.asksira.loopingviewpager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

public abstract class LoopingPagerAdapter<T> extends PagerAdapter {

    static final int LOOPS = 1000;

    protected Context context;
    protected ArrayList<T> itemList;
    protected boolean isInfinite;

    public LoopingPagerAdapter(Context context, ArrayList<T> itemList, boolean isInfinite) {
        this.context = context;
        this.itemList = itemList;
        this.isInfinite = isInfinite;
    }

    protected abstract View inflateView(int viewType, int listPosition);

    protected abstract void bindView(View convertView, int listPosition, int viewType);

    protected int getItemViewType(int listPosition) {
        return 0;
    }

    int getListCount() {
        return itemList == null ? 0 : itemList.size();
    }

    boolean loops() {
        return isInfinite && getListCount() > 1;
    }

    int toListPosition(int position) {
        return getListCount() == 0 ? 0 : position % getListCount();
    }

    @Override
    public int getCount() {
        // Looping is imitated with LOOPS copies of the list, so 3 items give 3000 pages, while the
        // library adds one page at each end and jumps across it.
        return loops() ? getListCount() * LOOPS : getListCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int listPosition = toListPosition(position);
        int viewType = getItemViewType(listPosition);
        View view = inflateView(viewType, listPosition);
        bindView(view, listPosition, viewType);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
