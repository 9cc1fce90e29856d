/*
 * Lets the user view, drag-reorder and extend the list of fixed recharge amounts kept through
 * SPHelper. onCreate loads the stored amounts into mList, builds the RecyclerViewAdapter and drag
 * callback over them, and registers session-event handling with MyApplication. Tapping the toolbar
 * subtitle toggles edit mode: entering it shows the add button, and leaving it saves the adapter's
 * current list. The add button opens a numeric dialog whose confirm handler validates the entry
 * and appends it, saving at once.
 */
package com.alrato.changdu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import alrato.com.toolbar.ToolBarActivity;

public class RechargeAmountSettingActivity extends ToolBarActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    /**
     * Starts false, so the screen opens in view mode; only the subtitle click flips it, and each
     * flip is pushed into callback.
     */
    private boolean isEdit = false;
    /**
     * Amounts held as strings; the adapter is constructed over this list.
     */
    private List<String> mList;
    private RecyclerViewAdapter adapter;
    private ItemTouchHelper mItemTouchHelper;
    private Button mBtnAdd;
    /**
     * Kept so an open dialog can be dismissed before a new one replaces it, and so the button
     * listeners can reach the dialog.
     */
    AlertDialog mDialog;
    private ItemTouchHelperCallback callback;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_ticketing_setting);
        setTitle(getString(R.string.recharge_amount_settings));
        setSubTitle(getString(R.string.edit));
        setSubTileClick(this);
        isShowBackButton(true);

        // Must run before initView, because the adapter is built from mList and would otherwise
        // receive null.
        initData();

        initView();

        // On an event the re-sign dialog is shown over this activity; on re-login the app is
        // exited and the welcome screen is started.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(RechargeAmountSettingActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(RechargeAmountSettingActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    private void initData() {
        List<String> rechargeFixedAmount = SPHelper.getInstance().getRechargeFixedAmount();
        // Copying into a new ArrayList keeps later edits from changing the list object that
        // SPHelper returned.
        mList = new ArrayList<>(rechargeFixedAmount);
    }

    /**
     * Stores whatever order the adapter holds now; it runs only when leaving edit mode, so drag
     * reorders are persisted at that point.
     */
    private void updateData() {
        SPHelper.getInstance().saveRechargeFixedAmount(adapter.getList());

    }

    /**
     * mPosition carries the amount, not a position: an entry of "00050" arrives as 50 and is
     * stored as "50", saved immediately even though edit mode is still on.
     */
    private void addData(int mPosition) {
        List<String> list = adapter.getList();
        list.add(String.valueOf(mPosition));
        SPHelper.getInstance().saveRechargeFixedAmount(list);
        adapter.notifyDataSetChanged();
    }

    private void initView() {
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler_view);
        adapter = new RecyclerViewAdapter(mList);
        linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        //拖拽回调
        callback = new ItemTouchHelperCallback(adapter, isEdit);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        mBtnAdd = (Button) findViewById(R.id.btn_add);
        // Hidden until edit mode is entered.
        mBtnAdd.setVisibility(View.GONE);
        mBtnAdd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_subtitle:
                if (isEdit) {
                    //完成
                    setSubTitle(getString(R.string.edit));
                    mBtnAdd.setVisibility(View.GONE);
                    // Leaving edit mode persists the list, including any drag reordering.
                    updateData();
                } else {
                    //编辑
                    setSubTitle(getString(R.string.complete));
                    mBtnAdd.setVisibility(View.VISIBLE);
                }
                // Flipped after the branch, so the branch above tests the previous mode.
                isEdit = !isEdit;
                //刷新ItemTouchHelperCallback的编辑状态
                callback.setEdit(isEdit);
                // Rebinds every row so they reflect the new mode.
                adapter.notifyDataSetChanged();
                recyclerView.setLayoutManager(linearLayoutManager);
                break;
            case R.id.btn_add:
                final EditText et = new EditText(RechargeAmountSettingActivity.this);
                // Number input without the signed flag, and the five-character length filter means
                // a digit-only entry is at most 99999, within int range.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.setMaxLines(1);

                et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
                // Each rejected case returns without dismissing, so the dialog stays open for
                // another try.
                inputSomeThingDialog(et, getString(R.string.set_price), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String amount = et.getText().toString();
                        if (amount.isEmpty()){
                            MyToastUtil.showToast(RechargeAmountSettingActivity.this, getString(R.string.data_is_empty));
                            return;
                        }
                        String priceString = amount;
                        int amount0 = Integer.parseInt(priceString);
                        // Catches "0" as well as "000" or "00000", since the check uses the parsed
                        // value.
                        if (amount0 == 0){
                            MyToastUtil.showToast(RechargeAmountSettingActivity.this, getString(R.string.amount_is_0_input_again));
                            return;
                        }
                        // Done on the raw text but compared after normalising, so "050" matches a
                        // stored "50".
                        boolean isContainSamePrice = isContainSamePrice(amount);
                        if (isContainSamePrice){
                            MyToastUtil.showToast(RechargeAmountSettingActivity.this, getString(R.string.same_price_tips));
                            return;
                        }
                        // Dismissed only after the amount has been added and saved.
                        addData(Integer.parseInt(amount));
                        dialog.dismiss();
                    }
                });
                break;
            default:
                break;
        }
    }



    /**
     * Parses and re-stringifies the price so it matches the form addData stores; the set is
     * rebuilt from the adapter's list on each call.
     */
    private boolean isContainSamePrice(String price) {
        int amount = Integer.parseInt(price);

        Set<String> set = new HashSet<String>(adapter.getList());
        boolean isFind = set.contains(String.valueOf(amount));
        return isFind;
    }

    /**
     * The buttons are created with null listeners and then given their own click handlers once
     * shown, because the buttons exist only after show; this replaces the default auto-dismiss,
     * leaving dismissal to sureClickListener.
     */
    private void inputSomeThingDialog(final EditText et, String title, final DialogInterface.OnClickListener sureClickListener) {
        // Closes a dialog still on screen before mDialog is overwritten.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setView(et)
                .setPositiveButton(getString(R.string.confirm), null)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                Button btnOK = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button btnCancel = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (sureClickListener != null) {
                            // Passes mDialog and 0 as which, so the caller can dismiss it on
                            // success.
                            sureClickListener.onClick(mDialog, 0);
                        }
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
            }
        });
        mDialog.show();
    }

}
