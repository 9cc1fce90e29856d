/*
 * Lets the user bind this device to a bus by picking an 8-character bus number from a list fetched
 * over the edge-compute ISO 8583 channel. On start, a background thread sends message type "0000"
 * with the stored bus_version, and the reply gives the current version and the total bus count. If
 * the version matches, bus records come from the local bus_info table; otherwise the table is
 * emptied and records are paged from the server with message type "0001". Bus numbers are appended
 * to the autocomplete list on the UI thread, and a valid entry is saved under "busNo" before the
 * screen closes.
 */
package com.alrato.changdu;

import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alrato.changdu.adapter.CustomAdapter;
import com.alrato.changdu.core.RemoteVersionInfo;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.BusVer;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.core.model.record.BusInfoDownload;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class BindDeviceActivity extends ToolBarActivity {
    private ComIso8583 comIso8583;
    private DaoUtils<BusInfoDownload> dao;
    private Gson gson;
    private LinearLayout llParent;
    private TextView tvBindSuccess;
    private Spinner spinner;
    private AutoCompleteTextView autoCompleteTextView;
    private ArrayAdapter<String> adapterBusLine;
    private CustomAdapter<String> busVerInfoAdapter;
    /**
     * Page size asked for in the next "0001" request; set from totalSize after the version reply
     * and capped at MAX_COUNT_BUS_INFO.
     */
    private int expSize = 30;
    /**
     * Bus count from the version reply; paging stops once alreadySize reaches it.
     */
    private int totalSize = 0;
    /**
     * Running count of records received so far, sent as the starting offset of the next page.
     */
    private int alreadySize = 0;
    /**
     * Backing list of the autocomplete adapter; changed only on the UI thread, and used by
     * checkNext to validate input.
     */
    private ArrayList<String> arrayBusInfoList = new ArrayList<>();
    private final int MAX_COUNT_BUS_INFO = 30;

    private int selectedBusLinePosition = 0;
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_device);
        initView();
        initData();
    }


    private void initView() {
        setTitle(getString(R.string.device_asssignment));
        isShowBackButton(true);
        llParent = findViewById(R.id.llParent);
        tvBindSuccess = findViewById(R.id.tvBindSuccess);
        autoCompleteTextView = findViewById(R.id.autoCompleteTextView);
        // Caps typing at 8 characters, the exact length checkNext requires.
        InputFilter[] filters = {new InputFilter.LengthFilter(8)};
        autoCompleteTextView.setFilters(filters);
        busVerInfoAdapter = new CustomAdapter<>(this, android.R.layout.simple_dropdown_item_1line,
                arrayBusInfoList);
        autoCompleteTextView.setAdapter(busVerInfoAdapter);
        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(v -> checkNext());
    }


    private void checkNext() {
        String input = autoCompleteTextView.getText().toString();
        // 验证长度和是否在列表中
        if (input.length() == 8 && arrayBusInfoList.contains(input)) {
            hideKeyboard();
            llParent.setVisibility(View.GONE);
            tvBindSuccess.setVisibility(View.VISIBLE);
            SharedPreferencesUtil.saveData(this, "busNo", input);
            // The success text stays visible for 1500 ms before the activity finishes.
            tvBindSuccess.postDelayed(this::finish, 1500);
        } else {
            MyToastUtil.showToast(this, getString(R.string.pls_input_right_bus_id));
        }
    }

    /**
     * 隐藏键盘
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void initData() {
        type = getIntent().getIntExtra("type", 0);
        comIso8583 = new ComIso8583(this);
        dao = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusInfoDownload.class);
        gson = new Gson();
        getBusVerData();// 获取车辆版本
    }

    /**
     * On a worker thread, compares the remote line version with the stored one. A mismatch
     * downloads and stores the line list; otherwise lines are read from the local BusLineInfo
     * table. The names then reach adapterBusLine through the spinner's message queue.
     */
    private void getBusLineData() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                List<BusLineInfo> allData;
                List<String> busLineList = new ArrayList<>();

                String remoteVer = RemoteVersionInfo.getInstance().getLineVersionString();
                String localVer = SPHelper.getInstance().getBusLineVersion();
                DaoUtils<BusLineInfo> busLineInfoDaoUtils = new DaoUtils<>(
                        MyDataBaseHelper.getSingleton(), BusLineInfo.class);

                Log.d("StationActivity", "线路远程版本：" + remoteVer + "-----线路本地版本：" + localVer);

                if (remoteVer != null && !remoteVer.equals(localVer)) {
                    allData = dealLineRoad(localVer, remoteVer, RemoteVersionInfo.getInstance().getLineSize());
                    saveLine2DB(allData, remoteVer, busLineInfoDaoUtils);
                } else {
                    allData = busLineInfoDaoUtils.getAllData();
                }

                for (BusLineInfo busLineInfo : allData) {
                    Log.e("Chigo", "busLineInfo: " + busLineInfo);
                    busLineList.add(busLineInfo.getName());
                }
                spinner.postDelayed(() -> {
                    adapterBusLine.addAll(busLineList);
                    adapterBusLine.notifyDataSetChanged();
                }, 0);

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        });
        // shutdown lets the queued task finish and then ends the single thread, so each call
        // creates and discards one executor.
        executor.shutdown();

    }


    /**
     * With query false, reads the local table and falls back to a server fetch when it is empty.
     * With query true, requests one page of up to expSize records starting at alreadySize, stores
     * it, and recurses while more remain; e.g. totalSize 75 gives pages of 30, 30 and 15
     * (alreadySize 30, 60, 75). Each call posts only its own page to the UI list, so every page is
     * added once.
     */
    private void getBusInfoDownloadData(boolean query) throws ComIso8583Exception, SQLException {
        ArrayList<BusInfoDownload> list;
        if (!query) {
            Log.e("Chigo", "getBusInfoDownloadData: " + dao.getAllData().size());
            if (dao.getAllData().size() == 0) {
                getBusInfoDownloadData(true);
                return;
            }
            list = (ArrayList<BusInfoDownload>) dao.getAllData();
        } else {
            EdgeComput edgeComput = new EdgeComput();
            edgeComput.setMessageType("0001");//车辆基础信息
            EdgeComput.object object = new EdgeComput.object();
            object.setAlreadySize(alreadySize);
            object.setExpSize(expSize);
            edgeComput.setObject(object);
            String json = gson.toJson(edgeComput);
            Log.e("Chigo", "getBusInfoDownloadData: " + json);
            byte[] data = StringUtils.stringToByteArray(json);
            byte[] respData = comIso8583.edgeComputRequest(data);
            String jsonData = new String(respData, StandardCharsets.UTF_8);
            // The reply is cut to the span from the last "[" to the last "]", so only that JSON
            // array is parsed and any bytes around it are dropped.
            int start = jsonData.lastIndexOf("[");
            int end = jsonData.lastIndexOf("]");
            jsonData = jsonData.substring(start, end + 1);
            list = gson.fromJson(jsonData, new TypeToken<List<BusInfoDownload>>() {
            }.getType());
            dao.insertData(list);
            if (list.size() > 0) {
                // The offset advances by the curSize value of the first record, so the server's
                // count, not list.size(), drives paging.
                alreadySize = alreadySize + list.get(0).getCurSize();
                if (alreadySize < totalSize) {
                    // Next page size is the remaining count capped at 30; e.g. 45 remaining asks
                    // for 30, and 15 remaining asks for 15.
                    expSize = (totalSize - alreadySize) > MAX_COUNT_BUS_INFO ? MAX_COUNT_BUS_INFO :
                            totalSize - alreadySize;
                    getBusInfoDownloadData(true);
                }
            }
        } //结果存放List中
        List<String> busNos = new ArrayList<>();
        for (BusInfoDownload busInfoDownload : list) {
            busNos.add(busInfoDownload.getBusNo());
            Log.e("Chigo", "getBusInfoDownloadData: " + busInfoDownload);
        }
        // This method runs on the executor thread, so adapter data is changed only inside this
        // main-thread post.
        runOnUiThread(() -> {
            arrayBusInfoList.addAll(busNos);
            busVerInfoAdapter.notifyDataSetChanged();
        });
    }


    private void getBusVerData() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                EdgeComput edgeComput = new EdgeComput();
                edgeComput.setMessageType("0000");//车辆版本
                EdgeComput.object object = new EdgeComput.object();
                // "00000000" is sent as the stored version when none has been saved yet.
                String oldBusVer = (String) SharedPreferencesUtil.obtainData(this, "bus_version",
                        "00000000");
                object.setBusVer(oldBusVer);
                edgeComput.setObject(object);
                String json = gson.toJson(edgeComput);
                Log.e("Chigo", "getBusVerData: " + json);
                byte[] data = StringUtils.stringToByteArray(json);
                byte[] respData = comIso8583.edgeComputRequest(data);
                String jsonData = new String(respData, StandardCharsets.UTF_8);
                // The reply is cut from the first "{" to the first "}", so the version object
                // cannot contain nested braces; if no "{" is present, substring throws and the
                // generic catch below shows the message and closes the screen.
                int start = jsonData.indexOf("{");
                int end = jsonData.indexOf("}");
                jsonData = jsonData.substring(start, end + 1);
                BusVer busVer = gson.fromJson(jsonData, BusVer.class);
                totalSize = busVer.getTotalSize();
                // First page size: 30 when more than 30 buses exist, otherwise the whole total;
                // e.g. totalSize 12 gives expSize 12.
                expSize = totalSize > MAX_COUNT_BUS_INFO ? MAX_COUNT_BUS_INFO : totalSize;
                Log.e("Chigo", "busVer: " + busVer.getBusVer() + "|" + oldBusVer);
                if (oldBusVer.equals(busVer.getBusVer())) {
                    //版本未变，读取本地数据库
                    getBusInfoDownloadData(false);
                } else {
                    // A changed version empties bus_info before refetching, so old buses do not
                    // remain alongside the new list.
                    dao.cleanTable("bus_info");
                    getBusInfoDownloadData(true);
                }
                //保存新版本号
                SharedPreferencesUtil.saveData(this, "bus_version", busVer.getBusVer());
            } catch (ComIso8583Exception e) {
                e.printStackTrace();
                Log.e("Chigo", "获取车辆版本: " + e.getMessage());
                // Toast and finish must run on the main thread; the screen closes because no bus
                // list can be offered without this reply.
                runOnUiThread(() -> {
                    MyToastUtil.showToast(this, e.getMessage());
                    finish();
                });
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("Chigo", "printStackTrace: " + e.getMessage());
                runOnUiThread(() -> {
                    MyToastUtil.showToast(this, e.getMessage());
                    finish();
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Requests the line file with field 48 built from both versions, offset 0 and the expected
     * line count. The reply is parsed as a 2-byte BCD length followed by size records of 37 bytes
     * each (a 5-byte BCD line code plus a 32-byte name). A failed download or a too-short buffer
     * yields an empty list; otherwise the first line is marked checked.
     */
    private List<BusLineInfo> dealLineRoad(String localVer, String remoteVer, int size) throws UnsupportedEncodingException {
        List<BusLineInfo> busLineList = new ArrayList<>();
        byte[] field48 = Field48Util.lineVersion(BcdUtil.stringToBcd(localVer),
                BcdUtil.stringToBcd(remoteVer), BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(RemoteVersionInfo.getInstance().getLineSize(), 2));
        byte[] sTlv = null;
        try {
            sTlv = comIso8583.downloadFile(field48);
        } catch (ComIso8583Exception e) {
        }
        if (sTlv == null)
            return busLineList;
        ByteBuffer buffer = ByteBuffer.wrap(sTlv);
        byte[] lenByte = new byte[2];
        buffer.get(lenByte, 0, 2);

        int bcdToInt = BcdUtil.bcdToInt(lenByte);
        // e.g. size 10 needs at least 370 bytes after the length prefix, or nothing is parsed.
        if (buffer.remaining() < size * 37) {
            return busLineList;
        }

        for (int i = 0; i < size; i++) {
            byte[] off = new byte[5]; //线路编码的BCD码 5字节
            buffer.get(off, 0, off.length);
            String lineCode = BcdUtil.bytesToBcdString(off);
            byte[] name = new byte[32]; //线路名称 32字节
            buffer.get(name, 0, name.length);
            // Names are decoded with RunParamsManager.encodingType and trimmed of surrounding
            // whitespace before being stored.
            String lineName = new String(name, RunParamsManager.encodingType);
            Log.d("LineRoadListActivity", "线路编码：" + lineCode + "-----线路名称：" + lineName);
            busLineList.add(new BusLineInfo(lineCode, lineName.trim(), false));
        }
        if (busLineList.size() > 0)
            busLineList.get(0).setCheck(true);

        return busLineList;
    }

    /**
     * Replaces the stored lines wholesale and records remoteVer only after the insert, so a failed
     * insert leaves the old version in place and the versions still differ on the next check.
     */
    private void saveLine2DB(List<BusLineInfo> lineInfoList, String remoteVer,
                             DaoUtils<BusLineInfo> busLineInfoDaoUtils) throws SQLException {
        busLineInfoDaoUtils.cleanTable("table_bus_line");
        busLineInfoDaoUtils.insertData(lineInfoList);
        SPHelper.getInstance().saveBusLineVersion(remoteVer);
    }
}
