/*
 * Base activity that wires an included toolbar layout into the action bar and gives subclasses
 * setters for its title, subtitle, left icon, back button and options menu. Subclasses must call
 * setContentView(int) first, because it binds the view fields that every other setter uses. Until
 * then those setters hit null fields. Each instance registers with AppManager once its toolbar is
 * found and unregisters in onDestroy. Menu entries handed to setMenus become options items whose
 * ids are their list positions. onOptionsItemSelected passes that id to the ToolBarListener.
 */
package alrato.com.toolbar;

import android.app.AlarmManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.List;

public class ToolBarActivity extends AppCompatActivity {
    protected Toolbar mToolbar;
    private TextView mToolbarTitle;
    protected TextView mToolbarSubTitle;
    protected ImageButton mLeftIconButton;
    private AlarmManager mAlarmManager;
    /**
     * Read only by onCreateOptionsMenu, and only when isSetMenu is true.
     */
    protected List<ToolBarMenu> menus;
    private ToolBarListener mToolBarListener;
    private boolean isSetMenu = false;
    private boolean isShowMenuLogo;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must contain a view with id toolbar, or the next check throws before anything
        // is registered.
        mToolbar = findViewById(R.id.toolbar);

        if (mToolbar == null) {
            throw new IllegalArgumentException("请先在布局文件中include toolbar");
        } else {
            // Registration happens only on this success path, and onDestroy removes the activity
            // again.
            AppManager.getAppManager().addActivity(this);


            //把 toolbar 设置到Activity 中
            setSupportActionBar(mToolbar);
            //自定义标题
            if (getSupportActionBar() != null) {
                // Hides the action bar's built-in title so that only the toolbar_title TextView
                // shows text.
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }

            mToolbarTitle = findViewById(R.id.toolbar_title);
            mToolbarSubTitle = findViewById(R.id.toolbar_subtitle);
            // The subtitle and left icon start hidden, and stay hidden until setSubTitle or
            // setLeftIconImageResource makes them visible.
            mToolbarSubTitle.setVisibility(View.GONE);

            mLeftIconButton = findViewById(R.id.toolbar_left_icon);
            mLeftIconButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppManager.getAppManager().removeActivity(this);
    }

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
        // Passing false leaves the toolbar unchanged and does not hide a back button that was
        // shown earlier.
        if (!isShow) {
            return;
        }
        //让导航按钮显示出来
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        //点击导航按钮关闭当前页面
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the navigation icon closes this activity.
                finish();
            }
        });
    }

    protected void setLeftIconImageResource(int resId) {
        mLeftIconButton.setVisibility(View.VISIBLE);
        mLeftIconButton.setImageResource(resId);
    }

    protected void setLeftIconClick(View.OnClickListener listener) {
        mLeftIconButton.setOnClickListener(listener);
    }

    protected void setMenus(List<ToolBarMenu> menus) {
        // The flag lets onCreateOptionsMenu tell whether menus were supplied. Menus must be set
        // before the framework builds the options menu, or they are not shown until the menu is
        // recreated.
        isSetMenu = true;
        this.menus = menus;
    }

    protected void setMenuChooseListener(ToolBarListener listener) {
        this.mToolBarListener = listener;
    }

    /**
     * @param isShowMenuLogo 是否是显示menu 图标(即只显示图标,不显示文字)
     */
    protected void setShowMenuLogo(boolean isShowMenuLogo) {
        this.isShowMenuLogo = isShowMenuLogo;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isSetMenu && menus != null) {
            // Item ids are list positions in order, so three menus get ids 0, 1 and 2. Those
            // positions are what MenuChoose receives.
            int i = 0;
            for (ToolBarMenu bean : menus) {
                // SHOW_AS_ACTION_IF_ROOM puts items on the bar when space allows. Without it,
                // items keep the default placement in the overflow menu.
                if (isShowMenuLogo) {
                    menu.add(0, i++, 0, bean.title)
                            .setIcon(bean.icon)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                } else {
                    menu.add(0, i++, 0, bean.title)
                            .setIcon(bean.icon);
                }
            }
        } else {
            //未设置 menu 时交给父类处理
            return super.onCreateOptionsMenu(menu);
        }
        return true;
    }

    //menu的点击事件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With no listener, selections fall back to the default handling.
        if (mToolBarListener == null) {
            return super.onOptionsItemSelected(item);
        }
        // The id forwarded here is the list index assigned in onCreateOptionsMenu.
        mToolBarListener.MenuChoose(item.getItemId());
        return true;
    }

    public interface ToolBarListener {
        void MenuChoose(int index);
    }

}
