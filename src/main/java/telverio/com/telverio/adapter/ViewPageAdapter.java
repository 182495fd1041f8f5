/*
 * Serves a ViewPager pages that are already built views: instantiateItem adds the stored view to
 * the container and returns the view itself as the page key, isViewFromObject compares keys by
 * identity, and destroyItem removes the view again. setViews and removeViews each swap both lists
 * whole and then call notifyDataSetChanged.
 */
package telverio.com.telverio.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

/**
 * Pages of ready-made views (the charts), with one title per page for the tabs.
 */
public class ViewPageAdapter extends PagerAdapter {
    /**
     * views and titles are read by the same index, so both lists must be the same length; a
     * shorter titles list makes getPageTitle throw.
     */
    private ArrayList<View> views = new ArrayList<>();
    private ArrayList<String> titles = new ArrayList<>();

    /**
     * The context is not kept.
     */
    public ViewPageAdapter(Context context) {
    }

    /**
     * Replaces the pages and tells the pager, so the new count is known before the next layout.
     */
    public void setViews(ArrayList<View> views, ArrayList<String> titles) {
        // The lists are kept, not copied, so changing them later changes the pages without telling
        // the pager.
        this.views = views;
        this.titles = titles;
        notifyDataSetChanged();
    }

    /**
     * Drops all pages and tells the pager.
     */
    public void removeViews() {
        views = new ArrayList<>();
        titles = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = views.get(position);
        // A view can have only one parent, so destroyItem must have removed this view before it is
        // added again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    /**
     * Every page is new after setViews, so the pager rebuilds all of them.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
