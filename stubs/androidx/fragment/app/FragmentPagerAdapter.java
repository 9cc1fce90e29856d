// Stand-in for androidx.fragment.app.FragmentPagerAdapter (androidx fragment library):
// pages that are fragments, attached through the FragmentManager and shown by their views.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The library first looks for a fragment already tagged for this position and calls
        // getItem only when there is none; here getItem runs on every instantiation.
        Fragment fragment = getItem(position);
        mFragmentManager.add(fragment);
        View view = fragment.createView(container);
        if (view != null && view.getParent() == null) {
            container.addView(view);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = ((Fragment) object).getView();
        if (view != null) {
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
