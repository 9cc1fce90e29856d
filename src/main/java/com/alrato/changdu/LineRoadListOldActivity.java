/*
 * Shows the bus line list, lets the user check one line, and then opens the station screen for
 * that line. On creation, a worker thread compares the remote line version with the stored one. If
 * they differ, it downloads fixed-size line records, replaces the line table and stores the new
 * version; if not, it reads the table. Pressing OK loads that line's stations in one of two ways:
 * a download of key=value text that is parsed and saved to the station table, or a read from the
 * database. Both loads run on a cached thread pool, share one progress dialog and post UI work
 * through runOnUiThread.
 */
package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.alrato.changdu.adapter.LineRoadListAdapter;
import com.alrato.changdu.core.RemoteVersionInfo;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.SPHelper;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.StationInfo;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.ui.StationOldActivity;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.MyToastUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrato.com.toolbar.ToolBarActivity;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class LineRoadListOldActivity extends ToolBarActivity {

    private final static String TAG = "LineRoadList";
    /**
     * Code of the line last confirmed with OK; getStationInfo receives the same value as a
     * parameter.
     */
    private String code;
    private com.alrato.changdu.adapter.LineRoadListAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private Button mBtnOk;
    private ComIso8583 comIso8583;
    /**
     * Shared by the line load and the station load; each load sets its own message before showing
     * it.
     */
    private ProgressDialog progressDialog;
    private DaoUtils<StationInfo> stationInfoDaoUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_road_list);
        comIso8583 = new ComIso8583(this);
        // Must run before initData, which shows progressDialog and later fills mAdapter, both
        // created in initView.
        initView();
        setTitle(getString(R.string.bus_line_list));
        initData();
        // Only getStationInfo uses this DAO, and that runs only after an OK click, so creating it
        // after initData starts is enough.
        stationInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), StationInfo.class);

        isShowBackButton(true);

        // Registers an app-wide listener: a received event shows the re-sign dialog over this
        // screen, and a re-login request exits the app and opens the welcome screen.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(LineRoadListOldActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(LineRoadListOldActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * A field initializer, so the pool exists before onCreate calls initData; each load gets its
     * own worker thread.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    /**
     * Runs the line load off the UI thread; errors end in errorNote, whose dialog finishes the
     * activity.
     */
    private void initData() {
        progressDialog.setMessage(getString(R.string.line_geting));
        progressDialog.show();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String remoteLineVer = RemoteVersionInfo.getInstance().getLineVersionString();
                    String localLineVer = SPHelper.getInstance().getBusLineVersion();
                    DaoUtils<BusLineInfo> busLineInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusLineInfo.class);
                    final List<BusLineInfo> simpleBusInfoList;
                    // Any mismatch, including an empty stored version, triggers a download; if the
                    // download yields no lines, nothing is saved, so the stored version stays old
                    // and the next visit downloads again.
                    if (!remoteLineVer.equals(localLineVer)) {
                        simpleBusInfoList = dealLineRoad(localLineVer, remoteLineVer,
                                RemoteVersionInfo.getInstance().getLineSize());
                        if (!simpleBusInfoList.isEmpty()) {
                            saveLine2DB(simpleBusInfoList, remoteLineVer, busLineInfoDaoUtils);
                        }
                    } else {
                        // Versions match, so the table is taken as already holding the current
                        // lines.
                        simpleBusInfoList = busLineInfoDaoUtils.getAllData();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The adapter is updated on the UI thread; a download that returned
                            // nothing gives an empty list here.
                            mAdapter.setNewData(simpleBusInfoList);
                        }
                    });
                } catch (SQLException e) {
                    // On a database error the adapter is never filled, and the error dialog says so.
                    Log.e(TAG, "run: " + e.getSQLState());
                    errorNote(getString(R.string.init_line_data_err));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    // Encoding errors come from decoding line names as GB2312 and get their own
                    // message.
                    errorNote(getString(R.string.init_line_data_bm_err));
                    e.printStackTrace();
                } finally {
                    // Runs on success and on both error paths; isShowing is checked because the
                    // dialog is cancelable and may already be closed.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /*****
     * 错误提示
     */
    void errorNote(final String noteStr) {
        // Callers are worker threads, so the toast and the dialog are built on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                MyToastUtil.showToast(LineRoadListOldActivity.this, noteStr);
                // The dialog can't be cancelled, so its only button, which finishes the activity,
                // is the only way to close it.
                new AlertDialog.Builder(LineRoadListOldActivity.this)
                        .setTitle(getResources().getString(R.string.prompt))
                        .setMessage(noteStr)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LineRoadListOldActivity.this.finish();
                            }
                        }).show();
            }
        });
    }

    /**
     * Replaces the whole line table, then saves the version last, so a failed insert leaves the
     * old version stored and forces a new download next time.
     */
    private void saveLine2DB(List<BusLineInfo> simpleBusInfoList, String busLineVer, DaoUtils<BusLineInfo> busLineInfoDaoUtils) throws SQLException {
        busLineInfoDaoUtils.cleanTable("table_bus_line");
        busLineInfoDaoUtils.insertData(simpleBusInfoList);
        SPHelper.getInstance().saveBusLineVersion(busLineVer);
    }

    /**
     * The request field packs the local version, remote version, a zero value and the line count
     * as BCD; the response is a 2-byte BCD length followed by one 37-byte record per line.
     */
    private List<BusLineInfo> dealLineRoad(String busLineVersion, String remoteLineVer, int remoteBusLineNum) throws UnsupportedEncodingException {
        List<BusLineInfo> list = new ArrayList<>();
        // 消息体
        byte[] field63 = Field48Util.lineVersion(BcdUtil.stringToBcd(busLineVersion),
                BcdUtil.stringToBcd(remoteLineVer),
                BcdUtil.intToBcd(0, 4),
                BcdUtil.intToBcd(RemoteVersionInfo.getInstance().getLineSize(), 2));

        byte[] busLineData = null;
        try {
            // A channel exception is only logged, and busLineData stays null so the check below
            // handles it.
            busLineData = comIso8583.downloadFile(field63);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "dealLineRoad: " + e.getMessage());
        }

        if (busLineData == null) {
            errorNote(getString(R.string.init_line_data_null));
            // Returns an empty list, so initData saves nothing; the error dialog then closes the
            // screen.
            return list;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(busLineData);
        byte[] lineDataLenBytes = new byte[2];
        // Reads the 2-byte BCD length prefix to move past it; parsing relies on remoteBusLineNum,
        // not on this value.
        byteBuffer.get(lineDataLenBytes, 0, 2);
        int entranceLength = BcdUtil.bcdToInt(lineDataLenBytes);
        // The loop reads remoteBusLineNum records, so the buffer must hold 37 bytes per line.
        if (byteBuffer.remaining() < remoteBusLineNum * 37) {
            errorNote(getString(R.string.init_line_data_err));
            return list;
        }
        // Each record is a 5-byte BCD code and a 32-byte GB2312 name; for 3 lines, 111 bytes must
        // follow the prefix, and any extra bytes are ignored.
        for (int i = 0; i < remoteBusLineNum; i++) {
            byte[] lineCodeBytes = new byte[5];
            byteBuffer.get(lineCodeBytes, 0, 5);
            String lineCodeBcd = BcdUtil.bytesToBcdString(lineCodeBytes);
            byte[] lineNameBytes = new byte[32];
            byteBuffer.get(lineNameBytes, 0, 32);
            String lineName = new String(lineNameBytes, "GB2312");
            Log.d("线路", "线路编码：" + lineCodeBcd + "-----线路名称：" + lineName);
            // trim strips the space or NUL padding of the fixed 32-byte name field.
            list.add(new BusLineInfo(lineCodeBcd, lineName.trim(), false));
        }
        if (list.size() > 0) {
            // Pre-checks the first line, so a single line can be confirmed without tapping it.
            list.get(0).setCheck(true);
        }
        return list;
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new LineRoadListAdapter();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping the line that is already checked changes nothing.
                if (position == mAdapter.getSelectPosition()) {
                    return;
                }
                ((BusLineInfo) mAdapter.getItem(mAdapter.getSelectPosition())).setCheck(false);
                ((BusLineInfo) mAdapter.getItem(position)).setCheck(true);
                mAdapter.setSelectPosition(position);
                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);
        mBtnOk = findViewById(R.id.btn_line_road_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BaseQuickAdapter.getItem returns null for a position outside the data, for
                // example when the list is empty, and then OK does nothing.
                BusLineInfo busLineInfo = mAdapter.getItem(mAdapter.getSelectPosition());
                if (busLineInfo == null) {
                    return;
                }
                code = busLineInfo.getCode();
                String name = busLineInfo.getName();
                getStationInfo(busLineInfo, code, name);
            }
        });
        progressDialog = new ProgressDialog(this);
        // Cancelable, so the user can hide the spinner while a worker thread keeps running; later
        // dismiss calls check isShowing.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));

    }

    /**
     * Stations are downloaded when the remote station version differs from the stored one, or when
     * the table holds none of the selected line (it keeps only the last line downloaded).
     * Otherwise the selected line's stations come from the database.
     */
    private void getStationInfo(final BusLineInfo busLineInfo, final String code, final String lineName) {
        progressDialog.setMessage(getString(R.string.station_geting));
        progressDialog.show();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                String localStationVer = SPHelper.getInstance().getStationVersion();
                Log.d(TAG, "站点远程版本：" + RemoteVersionInfo.getInstance().getStationVersionString() + "--本地版本：" + localStationVer);
                Map<String, Object> line = new HashMap<>();
                line.put("lineId_code", code);
                boolean stored = false;
                try {
                    // If the query fails, stored stays false, which forces a download.
                    stored = !stationInfoDaoUtils.getDataEqByClause(line).isEmpty();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (!RemoteVersionInfo.getInstance().getStationVersionString().equals(localStationVer) || !stored) {
                    try {
                        int packageRemote = RemoteVersionInfo.getInstance().getStationSize(); //分包总数
                        String packageLocal = localStationVer; //本地版本号
                        String versionRemote = RemoteVersionInfo.getInstance().getStationVersionString(); //远程版本号
                        byte[] field63 = makeField63(code);

                        // Downloads the station file in packages, using the remote package count,
                        // local and remote versions and the request field built for this line.
                        byte[] dataByte = comIso8583.subpackageDownload((byte) 0x08, packageRemote, packageLocal, versionRemote, field63);
                        // The station file is text decoded as GBK, then parsed line by line.
                        String stationInfo = BytesUtil.getGBKString(dataByte);
                        // Parsing also replaces the station table and saves the station version.
                        ArrayList<StationInfo> stationInfoArrayList = analysisStationInfo(busLineInfo, stationInfo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        // Called from the worker thread; it is passed the parsed stations, line
                        // code and name, and then the menu and other ticket screens are finished.
                        StationOldActivity.start(LineRoadListOldActivity.this, stationInfoArrayList, code, lineName);
                        MyApplication.getInstance().finishMenuOldAndTicketOtherActivity();
                    } catch (ComIso8583Exception | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        // String.valueOf turns a null exception message into the text "null"
                        // rather than failing.
                        final String msg = String.valueOf(e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MyToastUtil.showToast(LineRoadListOldActivity.this, msg);
                            }
                        });
                    }
                } else {
                    Map<String, Object> where = new HashMap<>();
                    where.put("lineId_code", code);
                    try {
                        List<StationInfo> stationInfoList = stationInfoDaoUtils.getDataEqByClause(where);
                        // Reads only the selected line's stations, matched on the lineId_code
                        // column.
                        StationOldActivity.start(LineRoadListOldActivity.this, (ArrayList<StationInfo>) stationInfoList, code, lineName);
                        MyApplication.getInstance().finishMenuOldAndTicketOtherActivity();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // Closes the spinner after either branch; on download success it is already
                // closed, which isShowing covers.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Parses the station text and saves it; each save clears the whole station table first, so the
     * table only ever holds the stations of the last line downloaded.
     */
    private ArrayList<StationInfo> analysisStationInfo(BusLineInfo busLineInfo, String stationInfo) {
        ArrayList<StationInfo> stationInfoList = new ArrayList<>();
        // getBytes and InputStreamReader both use the default charset, so the text survives the
        // round trip unchanged.
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(stationInfo.getBytes());
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(byteArrayInputStream));
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                StationInfo s = null;
                // These header lines are only logged and produce no StationInfo.
                if (line.startsWith("StationNum_Up=")) {
                    Log.d(TAG, "上行站点总数：" + line.split("=")[1]);
                } else if (line.startsWith("StationNum_Down=")) {
                    Log.d(TAG, "线路版本号：" + line.split("=")[1]);
                } else if (line.startsWith("LineVER=")) {
                    Log.d(TAG, "下行站点总数：" + line.split("=")[1]);
                } else if (line.startsWith("Station_Up_")) {
                    s = new StationInfo();
                    String[] info = line.split("=");
                    int start = 11;
                    String n = line.substring(start, line.indexOf("="));
                    Log.d(TAG, "站点索引：" + n);
                    s.setIndex(Integer.parseInt(n));
                    String[] d = info[1].split(",");
                    Log.d(TAG, "经纬度：" + d[0] + "," + d[1] + "  站点名称：" + d[2]);
                    s.setLatitude(Double.parseDouble(d[1]) / 100);
                    s.setLongitude(Double.parseDouble(d[0]) / 100);
                    s.setName(d[2]);
                    s.setDirection(0);
                } else if (line.startsWith("Station_Down_")) {
                    s = new StationInfo();
                    String[] info = line.split("=");
                    int start = 13;
                    String n = line.substring(start, line.indexOf("="));
                    Log.d(TAG, "站点索引：" + n);
                    s.setIndex(Integer.parseInt(n));
                    String[] d = info[1].split(",");
                    Log.d(TAG, "经纬度：" + d[0] + "," + d[1] + "  站点名称：" + d[2]);
                    s.setLatitude(Double.parseDouble(d[1]) / 100);
                    s.setLongitude(Double.parseDouble(d[0]) / 100);
                    s.setName(d[2]);
                    s.setDirection(1);
                }
                if (s != null) {
                    // Only the station lines create an entry, and each entry is linked to the
                    // selected line.
                    s.setLineId(busLineInfo);
                    stationInfoList.add(s);
                }
            }
            DaoUtils<StationInfo> stationInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), StationInfo.class);
            // The station version is saved only after the insert succeeds, so a failed insert
            // leaves the old version and the next OK downloads again.
            stationInfoDaoUtils.cleanTable("table_station");
            stationInfoDaoUtils.insertData(stationInfoList);
            SPHelper.getInstance().saveStationVersion(RemoteVersionInfo.getInstance().getStationVersionString());
        } catch (IOException | SQLException e) {
            // On an IO or SQL error the parsed list is still returned, so the station screen opens
            // even though nothing was saved.
            e.printStackTrace();
        }
        return stationInfoList;
    }

    //拼接63域
    private byte[] makeField63(String code) {
        // Pads a line code shorter than 10 bytes with spaces to exactly 10, so "123" becomes "123"
        // plus 7 spaces; longer codes are left as they are.
        if (code.getBytes().length < 10) {
            StringBuilder builder = new StringBuilder(code);
            for (int i = 0; i < 10 - code.getBytes().length; i++) {
                builder.append(" ");
            }
            code = builder.toString();
        }
        String field63TranCode = "0000";
        String field63Code = "06"; // 站点提取
        // The device part is "00" followed by the window number, so its length depends on how many
        // digits that number has.
        String field63DeviceNo = "00" + RunParamsManager.window_number; // 窗口号
        String field63DriverNo = "000000000000";// 驾驶员号
        String field63LineNo = code;
        // Left-justifies the IMEI in a 32-character field padded with spaces.
        String field63Filling = String.format("%1$-32s", RunParamsManager.m_imei);
        String field63Reserve = "00000000000000000000"; // 预留20位，目前取 0

        // Joined in this order: 4 + 2 + (2 + window digits) + 12 + 10 + 32 + 20 characters; a
        // 2-digit window number gives 84 bytes.
        return stringsTobyte(field63TranCode, field63Code, field63DeviceNo,
                field63DriverNo, field63LineNo, field63Filling, field63Reserve);
    }

    private byte[] stringsTobyte(String... strings) {
        // Scratch buffer of 100 bytes; a total longer than that makes arraycopy throw instead of
        // building the field.
        byte[] field63Temp = new byte[100];
        int index = 0;
        for (String string : strings) {
            System.arraycopy(string.getBytes(), 0, field63Temp, index, string.getBytes().length);
            index = index + string.length();
        }
        // Copies out only the bytes that were filled, so the result has no trailing zero bytes.
        byte[] field63 = new byte[index];
        System.arraycopy(field63Temp, 0, field63, 0, index);
        return field63;
    }
}
