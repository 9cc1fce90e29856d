// Stand-in for androidx.fragment.app.Fragment (androidx fragment library):
// a piece of screen whose view is made by onCreateView inside its FragmentActivity.
package androidx.fragment.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    private FragmentActivity mActivity;
    private Bundle mArguments;
    private View mView;

    public Fragment() {
    }

    void attach(FragmentActivity activity) {
        mActivity = activity;
    }

    /** Makes (once) and returns this fragment's view inside container. */
    View createView(ViewGroup container) {
        if (mView == null) {
            mView = onCreateView(LayoutInflater.from(mActivity), container, null);
        }
        return mView;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public final FragmentActivity getActivity() {
        return mActivity;
    }

    public View getView() {
        return mView;
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    public final String getString(int resId) {
        return mActivity.getString(resId);
    }
}
