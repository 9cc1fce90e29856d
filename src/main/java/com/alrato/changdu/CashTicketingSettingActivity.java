/*
 * Shows the stored cash ticket prices in a list, lets the user switch an edit mode from the
 * toolbar subtitle, and adds new prices through an input dialog. Prices are loaded once from
 * SPHelper into mList, which backs the adapter. From then on, the adapter's list is the working
 * copy that duplicate checks and saves read. The edit flag lives in isEdit and is passed to the
 * touch-helper callback on each switch. Leaving edit mode saves the whole list, while each added
 * price is saved at once.
 */
package com.alrato.changdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrato.changdu.adapter.ItemTouchHelperCallback;
import com.alrato.changdu.adapter.RecyclerViewAdapter;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.utils.MyToastUtil;

import java.util.ArrayList;
import java.util.List;

import alrato.com.toolbar.ToolBarActivity;

/**
 * 现金售票设置
 */
public class CashTicketingSettingActivity extends ToolBarActivity implements View.OnClickListener {


    /**
     * Prices as strings, copied from storage in initData and handed to the adapter in initView.
     */
    private List<String> mList;
    private RecyclerViewAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Starts false, so the add button starts hidden and the callback starts with editing off.
     */
    private boolean isEdit = false;
    private ItemTouchHelperCallback callback;
    private Button mBtnAdd;
    /**
     * Kept so that a dialog still showing can be dismissed before a new one is built, and so that
     * the button handlers can reach it.
     */
    AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_ticketing_setting);
        setTitle(getString(R.string.cash_ticketing_settings));
        setSubTitle(getString(R.string.edit));
        setSubTileClick(this);
        isShowBackButton(true);
        // initData must run before initView, because the adapter is built from mList.
        initData();
        initView();
        // One app-wide event shows the re-sign dialog over this screen. The other exits the app
        // and then opens WelcomeActivity.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(CashTicketingSettingActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CashTicketingSettingActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }


    private void initData() {
        List<String> dataList = SPHelper.getInstance().getCashTicketPrices();
        // Wrapped in a new ArrayList, so this screen adds to a list it owns rather than the one
        // SPHelper returned.
        mList = new ArrayList<>(dataList);
    }

    /**
     * 保存票价设置数据
     */
    private void updateData() {
        // Saved ';'-joined, the form getCashTicketPrices reads back, e.g. prices 5 and 10 as 5;10.
        SPHelper.getInstance().saveCashTicketPrices(TextUtils.join(";", adapter.getList()));
    }
    /**
     * 添加价格
     */
    private void addData(int price) {
        // Appends to the adapter's list, saves the joined list at once, then refreshes the rows.
        // For example, adding 12 to 5;10 stores 5;10;12.
        List<String> list = adapter.getList();
        list.add(String.valueOf(price));
        SPHelper.getInstance().saveCashTicketPrices(TextUtils.join(";", list));
        adapter.notifyDataSetChanged();
    }

    private void initView() {

        recyclerView = findViewById(R.id.recycler_view);
        adapter = new RecyclerViewAdapter(mList);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        //创建并设置Adapter
        recyclerView.setAdapter(adapter);

        // Given the starting flag here and kept in a field, so onClick can pass each new mode
        // through setEdit.
        callback = new ItemTouchHelperCallback(adapter,isEdit);
        //用Callback构造ItemtouchHelper
        mItemTouchHelper = new ItemTouchHelper(callback);
        //调用ItemTouchHelper的attachToRecyclerView方法建立联系
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        mBtnAdd = findViewById(R.id.btn_add);
        mBtnAdd.setVisibility(View.GONE);
        mBtnAdd.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_subtitle:
                // The flag flips only after this branch, so this check reads the old mode: leaving
                // edit mode hides the add button and saves, entering it shows the button.
                if (isEdit) {
                    setSubTitle(getString(R.string.edit));
                    mBtnAdd.setVisibility(View.GONE);
                    updateData();
                } else {
                    setSubTitle(getString(R.string.complete));
                    mBtnAdd.setVisibility(View.VISIBLE);
                }
                isEdit = !isEdit;
                callback.setEdit(isEdit);
                adapter.notifyDataSetChanged();
                recyclerView.setLayoutManager(linearLayoutManager);

                break;
            case R.id.btn_add://添加
                EditText et = new EditText(this);
                // Numeric input type plus the five-character filter keep entries to values such as
                // 99999.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setMaxLines(1);
                InputFilter[] filters = {new InputFilter.LengthFilter(5)};
                et.setFilters(filters);
                inputSomeThingDialog(et, getString(R.string.set_price), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        String input = et.getText().toString();
                        // An empty entry shows a toast and leaves the dialog open, since this
                        // handler dismisses only after a successful add.
                        if (input.isEmpty()) {
                            MyToastUtil.showToast(CashTicketingSettingActivity.this,getString(R.string.data_is_empty));
                            return;
                        }
                        // Parsing then printing normalises the text, so 007 is compared and stored
                        // as 7 and matches an existing 7.
                        boolean isContain = isContainSamePrice(String.valueOf(Integer.parseInt(input)));
                        if (isContain) {//包含相同票价
                            MyToastUtil.showToast(CashTicketingSettingActivity.this,getString(R.string.same_price_tips));
                        } else {
                            addData(Integer.parseInt(input));
                            dialog.dismiss();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * 输入是否包含相同票价
     */
    private boolean isContainSamePrice(String input) {
        // Exact string comparison, which is why the caller passes the normalised form from
        // Integer.parseInt.
        List<String> list = adapter.getList();
        for (String string : list) {
            if (string.equals(input)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 标题，确定，取消的弹窗
     */
    private void inputSomeThingDialog(EditText input, String title, final DialogInterface.OnClickListener sureClickListener) {
        //如果已存在dialog并且属于显示状态，先消失
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        // The positive button gets a null listener here and its real handler in onShow, so tapping
        // confirm does not close the dialog by itself; sureClickListener decides when to dismiss.
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button button1 = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sureClickListener != null) {
                            // Hands mDialog to the caller so it can dismiss after a valid entry;
                            // the which argument is always 0.
                            sureClickListener.onClick(mDialog, 0);
                        }
                    }
                });
                button1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without touching the price list.
                        mDialog.dismiss();
                    }
                });
            }
        });
        mDialog.show();
    }

}
