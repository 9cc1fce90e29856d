/*
 * Serves as the main menu after login. initView builds the toolbar with one settings entry, a
 * two-column grid and the logout button. initData then reads the intent extras and the stored
 * operator name, and fills the grid with four inspection entries. A tapped item's position chooses
 * the target activity and its "type" extra. Pressing back twice within two seconds exits the app,
 * but only when the recharge and refund totals in RunParamsManager are both zero or less. The
 * application event listener is set in onCreate and cleared in onDestroy, which also calls
 * AppUtil.loginByStatus.
 */
package com.alrato.changdu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Button;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.adapter.MenuBulgariaListAdapter;
import com.alrato.changdu.core.model.ManagerQianDaoParams;
import com.alrato.changdu.core.model.MenuBean;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.view.SpaceItemDecoration;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import alrato.com.customui.dialog.loading.LoadingDialog;
import alrato.com.toolbar.AppManager;
import alrato.com.toolbar.ToolBarActivity;
import alrato.com.toolbar.ToolBarMenu;

/**
 * 主菜单页面
 */
public class MenuBulgariaActivity extends ToolBarActivity {
    private static final String TAG = "MenuBulgariaActivity";
    private Button btnLoginOut;
    private RecyclerView recyclerView;
    /**
     * Replaced in initData by the "lines" extra, so it becomes null if the intent has no such
     * extra.
     */
    private List<BusLineInfo> lines = new ArrayList<>();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private String user_name;
    /**
     * The stored user name encoded with the platform default charset.
     */
    private byte[] managerID;
    private MenuBulgariaListAdapter menuAdapter;
    private List<MenuBean> menuList;
    private ManagerQianDaoParams managerQianDaoParams;
    private LoadingDialog dialog;
    /**
     * Holds the time of the last back press that showed the exit hint. Because it starts at 0, the
     * first press always shows the hint.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_bulgaria);
        // initView must run first, because initData calls setNewData on the adapter that initView
        // creates.
        initView();
        // 初始化界面数据
        initData();
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(MenuBulgariaActivity.this);

            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(MenuBulgariaActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }


    /**
     * 初始化界面数据
     */

    private void initData() {
        // Both extras are cast without checks. getSerializableExtra gives null when a key is
        // absent.
        managerQianDaoParams = (ManagerQianDaoParams) getIntent().getSerializableExtra("managerQianDaoParams");
        lines = (List<BusLineInfo>) getIntent().getSerializableExtra("lines");
        try {

            String uid = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            // An empty name, which is what a missing key gives, closes the screen with an error.
            // The catch handles failures such as a stored value that is not a String.
            if (uid.isEmpty()) {
                MyToastUtil.showToast(this, this.getString(R.string.get_operator_id_error));
                this.finish();
                return;
            }
            managerID = uid.getBytes();
        } catch (Exception e) {
            MyToastUtil.showToast(this, this.getString(R.string.get_operator_id_error));
            this.finish();
            return;
        }
        // The same preference key is read again. After the check above, this value is non-empty.
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        menuList = new ArrayList<>();
        // The ids run from 1 to 4, but the click handler switches on the adapter position, 0 to 3,
        // in this same order.
        menuList.add(new MenuBean(1, getString(R.string.ticket_fast_inspection)));
        menuList.add(new MenuBean(2, getString(R.string.ticket_full_inspection)));
        menuList.add(new MenuBean(3, getString(R.string.card_fast_inspection)));
        menuList.add(new MenuBean(4, getString(R.string.card_full_inspection)));

        menuAdapter.setNewData(menuList);
        menuAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: a first press at time t shows the hint and stores t. A second press at
            // t+1500 reaches the else branch, while one at t+2500 shows the hint again and resets
            // the timer.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                MyToastUtil.showToast(this, getString(R.string.exit_app));
                exitTime = System.currentTimeMillis();
            } else {
                // If either total is above zero, the second press does nothing, and the key is
                // still consumed below.
                if (RunParamsManager.total_recharge_money <= 0 && RunParamsManager.total_refund_money <= 0) {
                    AppManager.getAppManager().AppExit(this);
                }
            }
            // Returning true consumes the back key, so the activity's default back handling does
            // not run.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 初始化view
     */
    private void initView() {
        setTitle(getString(R.string.title_menu));
        setLeftIconClick(v -> {
            this.onBackPressed();
        });
        List<ToolBarMenu> menuList = new ArrayList<>();
        menuList.add(new ToolBarMenu(getString(R.string.settings), R.drawable.ic_setting));
        setShowMenuLogo(true);
        setMenus(menuList);
        // Position 0 is the only toolbar menu entry, the settings item, and it opens
        // BindDeviceActivity.
        setMenuChooseListener(position -> {
            if (position == 0) {
                startActivity(new Intent(MenuBulgariaActivity.this, BindDeviceActivity.class));
            }
        });
        btnLoginOut = findViewById(R.id.btnLoginOut);
        recyclerView = findViewById(R.id.recyclerview);
        menuAdapter = new MenuBulgariaListAdapter();
        // With two columns, the four entries form a two-by-two grid.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
        gridLayoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(2));
        recyclerView.setAdapter(menuAdapter);
        //条目的点击事件
        menuAdapter.setOnItemClickListener((adapter, view, position) -> {
            Intent intent = null;
            int type = 0;
            // Positions 0 and 1 open CheckQRCodeTicket, and positions 2 and 3 open
            // CheckCardActivity. Even positions pass type 0 and odd positions pass type 1, which
            // matches the fast and full labels from initData.
            switch (position) {
                case 0:
                    intent = new Intent(this, CheckQRCodeTicket.class);
                    type=0;
                    break;
                case 1:
                    intent = new Intent(this, CheckQRCodeTicket.class);
                    type=1;
                    break;
                case 2:
                    intent = new Intent(this, CheckCardActivity.class);
                    type=0;
                    break;
                case 3:
                    intent = new Intent(this, CheckCardActivity.class);
                    type=1;
                    break;
            }
            intent.putExtra("type",type);
            startActivity(intent);
        });


        //退出登陆
        btnLoginOut.setOnClickListener(view -> {
            // Opens the login screen and finishes this one, which leads to onDestroy and its
            // loginByStatus call.
            startActivity(new Intent(this, UserLoginActivity.class));
            MenuBulgariaActivity.this.finish();
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This runs after super.onDestroy, on each destruction of this activity, whatever the
        // cause.
        AppUtil.loginByStatus(this, 1);
        MyApplication.getInstance().setEventReceiveListener(null);
        Log.e(TAG, "onDestroy: ");
    }
}
