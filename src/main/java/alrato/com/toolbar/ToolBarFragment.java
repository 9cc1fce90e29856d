/*
 * Abstract fragment that inflates the layout id supplied by its subclass and requires that layout
 * to include a toolbar. It installs that toolbar as the host activity's action bar and then hands
 * the root view to initView. The host must be an AppCompatActivity, since it is cast to one. The
 * title, subtitle and back-button helpers work on views bound in onCreateView, so they are only
 * usable from initView onward.
 */
package alrato.com.toolbar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

public abstract class ToolBarFragment extends Fragment {
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    protected TextView mToolbarSubTitle;
    private AppCompatActivity appCompatActivity;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Here setContentView() only returns the subclass's layout id; it is not an activity
        // method.
        View root=inflater.inflate(setContentView(), container, false);
        mToolbar = root.findViewById(R.id.toolbar);

        if (mToolbar == null) {
            throw new IllegalArgumentException("请先在布局文件中include toolbar");
        } else {
            // The cast throws ClassCastException if the host activity is not an AppCompatActivity.
            appCompatActivity= (AppCompatActivity) getActivity();
            //替换当前 activity 的toolbar
            appCompatActivity.setSupportActionBar(mToolbar);
            //自定义标题
            if (appCompatActivity.getSupportActionBar() != null) {
                appCompatActivity.getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            mToolbarTitle = root.findViewById(R.id.toolbar_title);

            mToolbarSubTitle = root.findViewById(R.id.toolbar_subtitle);
            // Starts hidden, and only setSubTitle makes it visible.
            mToolbarSubTitle.setVisibility(View.GONE);
        }

        // Called last, so a subclass can already use setTitle and the other helpers inside
        // initView.
        initView(root);
        return root;
    }


    /**
     * fragment 的布局资源 id
     */
    public abstract int setContentView();

    protected abstract void initView(View root);
    protected void setTitle(String title) {
        mToolbarTitle.setText(title);
    }

    protected void setSubTitle(String subTitle) {
        mToolbarSubTitle.setText(subTitle);
        mToolbarSubTitle.setVisibility(View.VISIBLE);
    }

    protected void setSubTileClick(View.OnClickListener listener) {
        mToolbarSubTitle.setOnClickListener(listener);
    }

    /**
     * 设置返回键
     */
    protected void isShowBackButton(boolean isShow) {
        // False is a no-op and does not undo an earlier true.
        if (!isShow) {
            return;
        }
        //让导航按钮显示出来
        if (appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //点击导航按钮关闭当前页面
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

}
