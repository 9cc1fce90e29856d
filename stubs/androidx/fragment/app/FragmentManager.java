// Stand-in for androidx.fragment.app.FragmentManager (androidx fragment library):
// keeps the fragments of one FragmentActivity and attaches them to it.
package androidx.fragment.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final List<Fragment> mFragments = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
    }

    void add(Fragment fragment) {
        if (!mFragments.contains(fragment)) {
            mFragments.add(fragment);
            fragment.attach(mActivity);
        }
    }
}
