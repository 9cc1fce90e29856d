/*
 * Lets the user pick a bus line and then opens the station screen for it, loading both lists
 * either from the local database or from the server through ComIso8583, depending on stored
 * version strings. On creation, initData runs on the executor: when the remote line version is
 * null or equal to the saved one it reads table_bus_line, otherwise it downloads fixed-width line
 * records, parses them and replaces the table. Tapping a row moves the check flag, and the OK
 * button passes the checked line to getStationInfo, which either downloads and parses a text
 * station list or reads stored stations before starting StationActivity. The shared progress
 * dialog is shown on the UI thread before each background task and dismissed through
 * runOnUiThread, while errorNote shows a blocking dialog whose button closes the activity.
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
import com.alrato.changdu.ui.StationActivity;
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

/**
 * Screen holding the line list; network and database work runs on executorService, and view
 * updates are posted back with runOnUiThread.
 */
public class LineRoadListActivity extends ToolBarActivity {

    private RecyclerView mRecyclerView;

    /**
     * Holds the BusLineInfo rows and the selected position, which the item click handler and the
     * OK button both read; the handler keeps the position in step with the rows' check flags.
     */
    private LineRoadListAdapter mAdapter;

    private Button mBtnOk;

    /**
     * One dialog shared by the line load and the station load; its message is replaced before each
     * show.
     */
    private ProgressDialog progressDialog;

    private static final String TAG = "LineRoadList";

    /**
     * Server client created in onCreate with this activity and used for both the line download and
     * the station download.
     */
    private ComIso8583 comIso8583;

    /**
     * Access to table_station, used by getStationInfo to find stations stored under a line code.
     */
    private DaoUtils<StationInfo> stationInfoDaoUtils;

    /**
     * Cached pool, so each load runs off the main thread; loads started close together can run at
     * the same time.
     */
    private ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_line_road_list);
        // Created before initData, because the background task started there may call it for the
        // line download.
        comIso8583 = new ComIso8583(this);

        // initView must come first: initData shows progressDialog and later fills mAdapter, and
        // both are created in initView.
        initView();
        setTitle(getString(R.string.bus_line_list));
        initData();
        // Only read by getStationInfo, which runs after the OK button is pressed, so assigning it
        // after the line load has started is enough.
        stationInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), StationInfo.class);

        isShowBackButton(true);

        // An event shows the re-sign dialog over this screen; a re-login request exits the app and
        // starts WelcomeActivity again.
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(LineRoadListActivity.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(LineRoadListActivity.this, WelcomeActivity.class);
                startActivity(intent);
            }

        });
    }

    /**
     * Shows the spinner, then decides on a background thread whether the line list comes from the
     * database or from a fresh download, and hands the result to the adapter.
     */
    private void initData() {
        progressDialog.setMessage(getString(R.string.line_geting));
        progressDialog.show();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                List<BusLineInfo> busLineInfoList = null;
                try {
                    String remoteLineVer = RemoteVersionInfo.getInstance().getLineVersionString();
                    String localLineVer = SPHelper.getInstance().getBusLineVersion();

                    DaoUtils<BusLineInfo> daoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BusLineInfo.class);
                    Log.d("LineRoadListActivity", "线路远程版本：" + remoteLineVer + "-----线路本地版本：" + localLineVer);
                    // A null remote version means the server version is unknown, so the stored
                    // lines are used as they are; any difference between the two strings triggers
                    // a full download.
                    if (null == remoteLineVer || remoteLineVer.equals(localLineVer)) {
                        busLineInfoList = daoUtils.getAllData();
                    } else {
                        busLineInfoList = dealLineRoad(localLineVer, remoteLineVer, RemoteVersionInfo.getInstance().getLineSize());
                        // An empty result, from a failed download or from zero lines, is not
                        // saved, so the stored version stays old and the next start tries the
                        // download again.
                        if (!busLineInfoList.isEmpty()) {
                            saveLine2DB(busLineInfoList, remoteLineVer, daoUtils);
                        }
                    }
                    final List<BusLineInfo> data = busLineInfoList;
                    // The adapter is changed only on the UI thread; data is a final copy so the
                    // inner class can read it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.setNewData(data);
                        }
                    });
                } catch (SQLException e) {
                    Log.e(TAG, "run: " + e.getSQLState());
                    // errorNote's dialog finishes the activity, so a database failure ends this
                    // screen.
                    errorNote(getString(R.string.init_line_data_err));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    errorNote(getString(R.string.init_line_data_bm_err));
                    e.printStackTrace();
                } finally {
                    // Runs whatever the outcome, so the spinner is taken down even after an error
                    // dialog has been posted.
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

    /**
     * Can be called from the background task because it posts to the UI thread; shows a toast and
     * a non-cancelable dialog whose only button finishes the activity, so the user cannot stay on
     * a screen without data.
     */
    void errorNote(String noteStr){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(LineRoadListActivity.this,noteStr);
                new AlertDialog.Builder(LineRoadListActivity.this).setTitle(getResources().getString(R.string.prompt))
                        .setMessage(noteStr)
                        .setCancelable(false)
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
            }
        });
    }

    /**
     * Replaces the whole line table, then records the remote version; the version is written last,
     * so if clearing or inserting throws SQLException the old version remains and the next load
     * downloads again.
     */
    private void saveLine2DB(List<BusLineInfo> busLineInfoList, String remoteLineVer, DaoUtils<BusLineInfo> daoUtils) throws SQLException {
        daoUtils.cleanTable("table_bus_line");
        daoUtils.insertData(busLineInfoList);
        SPHelper.getInstance().saveBusLineVersion(remoteLineVer);
    }

    /**
     * 获取线路数据
     * @param lineVer 本地线路版本
     * @param remoteVer 服务器线路版本
     * @param lineNumber 要解析的线路数
     * @return           线路列表，出错时为空列表
     */
    private List<BusLineInfo> dealLineRoad(String lineVer, String remoteVer, int lineNumber) throws UnsupportedEncodingException {
        // Every return path hands back this list, empty on failure, so initData can test isEmpty
        // without a null check.
        List<BusLineInfo> mLineNoList = new ArrayList<>();
        byte[] rsp = null;
        // The request carries the local and remote versions as BCD, a 0 encoded in 4 BCD bytes,
        // and the expected line count in 2 BCD bytes.
        byte[] req63ByData 		= Field48Util.lineVersion(BcdUtil.stringToBcd(lineVer),BcdUtil.stringToBcd(remoteVer),BcdUtil.intToBcd(0, 4)
                ,BcdUtil.intToBcd(RemoteVersionInfo.getInstance().getLineSize(),2));

        try {
            // A ComIso8583Exception is only logged and leaves rsp null, which the next check turns
            // into an error dialog and an empty list.
            rsp =  comIso8583.downloadFile(req63ByData);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "dealLineRoad: " + e.getMessage());
        }

        if(null == rsp) {
            errorNote(getString(R.string.init_line_data_null));
            return mLineNoList;
        }
        ByteBuffer bb = ByteBuffer.wrap(rsp);
        /*************************************
         *	总线路数  bcd	2
         *	lineCode  		5
         *	lineName  		32
         *************************************/
        byte[] total = new byte[2];
        bb.get(total, 0, 2);
        int totalRec = BcdUtil.bcdToInt(total);
        // The bytes after the header are checked against lineNumber records here. The loop below
        // reads lineNumber records of 37 bytes each, and ByteBuffer.get would throw
        // BufferUnderflowException if fewer bytes remained. For example, 3 lines need 2 + 3 * 37 = 113 bytes.
        if(bb.remaining() < lineNumber * 37) {
            errorNote(getString(R.string.init_line_data_err));
            return mLineNoList;
        }

        byte[] tmpCode = null;
        byte[] tmpName = null;
        String  lineCode;
        String  lineName;
        // Each record is 37 bytes: 5 BCD bytes of line code turned into a digit string, then 32
        // bytes of name decoded with RunParamsManager.encodingType and trimmed of padding spaces.
        for(int i = 0; i < lineNumber; ++i)
        {
            tmpCode = new byte[5];
            bb.get(tmpCode, 0, 5);
            lineCode = BcdUtil.bytesToBcdString(tmpCode);

            tmpName = new byte[32];
            bb.get(tmpName, 0, 32);
            lineName = new String(tmpName, RunParamsManager.encodingType);
            Log.d("LineRoadListActivity","线路编码："+lineCode+"-----线路名称："+lineName);

            mLineNoList.add(new BusLineInfo(lineCode,lineName.trim(),false));
        }

        // The first line starts checked, so the list opens with a row already marked for the OK
        // button.
        if(mLineNoList.size() > 0){
            (mLineNoList.get(0)).setCheck(true);
        }
        return mLineNoList;
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new LineRoadListAdapter();
        mAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping the row that is already selected changes nothing.
                if (position == mAdapter.getSelectPosition()) {
                    return;
                }
                // Clears the old row's check, sets the new row's, moves the adapter's selection,
                // then redraws every row so both changed rows refresh.
                BusLineInfo oldItem = (BusLineInfo) mAdapter.getItem(mAdapter.getSelectPosition());
                oldItem.setCheck(false);

                BusLineInfo newItem = (BusLineInfo) mAdapter.getItem(position);
                newItem.setCheck(true);

                mAdapter.setSelectPosition(position);

                mAdapter.notifyDataSetChanged();
            }
        });
        mRecyclerView.setAdapter(mAdapter);

        mBtnOk = (Button) findViewById(R.id.btn_line_road_ok);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null item, as when no lines were loaded, ends the click without any request.
                BusLineInfo selectItem = (BusLineInfo) mAdapter.getItem(mAdapter.getSelectPosition());
                if(selectItem == null){
                    Log.d(TAG, "item == null");
                    return;
                }
                // Kept in the field because startStationActivity reads the line code from there,
                // not from its arguments.
                code = selectItem.getCode();
                Log.d(TAG,"选中确认线路"+code);
                String lineName= selectItem.getName();
                getStationInfo(selectItem, code, lineName);
            }
        });

        // Cancelable, so the user can hide the spinner, although the background task goes on
        // running.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.transcationing));
    }

    /**
     * Line code of the last confirmed selection, set by the OK button and read by
     * startStationActivity.
     */
    private String code;


    /**
     * Chooses between downloading the stations for the chosen line and reading them from
     * table_station, then opens StationActivity with real or placeholder stations.
     */
    private void getStationInfo(final BusLineInfo busLineInfo, final String lineCode, final String lineName) {
        progressDialog.setMessage(getString(R.string.station_geting));
        progressDialog.show();
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG,"比对站点版本");
                String localStationVer = SPHelper.getInstance().getStationVersion();
                Log.d(TAG,"站点远程版本："+RemoteVersionInfo.getInstance().getStationVersionString()+"--本地版本："+localStationVer);

                // Stations already stored under this line code, together with the version, decide
                // whether a download is needed; a failed query leaves stored false and so forces a
                // download.
                Map<String, Object> line = new HashMap<>();
                line.put("lineId_code", lineCode);
                boolean stored = false;
                try {
                    stored = !stationInfoDaoUtils.getDataEqByClause(line).isEmpty();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                // getStationVersionString() must not be null here, because equals is called on it.
                // When the version matches and the table holds the line's stations (it keeps only
                // the last line downloaded), they come from the local table instead of the server.
                if(!RemoteVersionInfo.getInstance().getStationVersionString().equals(localStationVer) || !stored){
                    try {
                        int recordTol = RemoteVersionInfo.getInstance().getStationSize();
                        String remoteStationVer = RemoteVersionInfo.getInstance().getStationVersionString();
                        // Requests recordTol station records, passing both station versions and
                        // the field built by makeField63 for this line, then turns the returned
                        // bytes into text for parsing.
                        byte[] data = comIso8583.subpackageDownload((byte)8, recordTol, localStationVer, remoteStationVer,makeField63(lineCode));
                        String stationInfoStr = BytesUtil.getEncodingString(data);

                        // analysisStationInfo also replaces table_station and saves the station
                        // version, so choosing the same line again reads from the database.
                        final ArrayList<StationInfo> stationInfoList = analysisStationInfo(busLineInfo, stationInfoStr);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                        });
                        // With Api.version 6 an empty station list still opens StationActivity
                        // with placeholder stations; with any other version the screen stays as it
                        // is when no stations arrive.
                        if(Api.version == 6){
                            if(stationInfoList != null && stationInfoList.size() > 0){
                                Log.d(TAG,"版本不同，有站点");
                                StationActivity.start(LineRoadListActivity.this, stationInfoList, lineCode, lineName);
                                MyApplication.getInstance().finishMenuAndTicketOtherActivity();
                            }else{
                                Log.d(TAG,"版本不同，无站点");
                                startStationActivity(lineName);
                            }
                        }else{
                            if(stationInfoList != null && stationInfoList.size() > 0){
                                StationActivity.start(LineRoadListActivity.this, stationInfoList, lineCode, lineName);
                                MyApplication.getInstance().finishMenuAndTicketOtherActivity();
                            }
                        }
                    } catch (ComIso8583Exception | UnsupportedEncodingException e) {
                        e.printStackTrace();
                        startStationActivity(lineName);
                    }
                }else{
                    // Version and stored data both match, so the stations come from table_station.
                    Map<String, Object> map = new HashMap<>();
                    map.put("lineId_code", lineCode);

                    ArrayList<StationInfo> stationInfoList = null;
                    try {
                        stationInfoList = (ArrayList<StationInfo>) stationInfoDaoUtils.getDataEqByClause(map);
                        if(Api.version == 6){
                            if(stationInfoList != null && stationInfoList.size() > 0){
                                Log.d(TAG,"版本相同，有站点");
                                StationActivity.start(LineRoadListActivity.this, stationInfoList, lineCode, lineName);
                                MyApplication.getInstance().finishMenuAndTicketOtherActivity();
                            }else{
                                Log.d(TAG,"版本相同，无站点");
                                startStationActivity(lineName);
                            }
                        }else{
                            if(stationInfoList != null && stationInfoList.size() > 0){
                                StationActivity.start(LineRoadListActivity.this, stationInfoList, lineCode, lineName);
                                MyApplication.getInstance().finishMenuAndTicketOtherActivity();
                            }
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                        startStationActivity(lineName);
                    }
                }
                // Dismisses after either branch; the isShowing check makes this harmless when the
                // download branch has already dismissed the dialog.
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
     * Opens StationActivity with four blank stations, indexes 0 and 1 in direction 0 and indexes 0
     * and 1 in direction 1, so the next screen has entries for both directions; the line code
     * comes from the code field set by the OK button.
     */
    private void startStationActivity(String lineName) {
        ArrayList<StationInfo> stationInfoList = new ArrayList<>();
        StationInfo stationInfo = new StationInfo();
        stationInfo.setId(0);
        stationInfo.setName("");
        stationInfo.setLatitude(0);
        stationInfo.setLongitude(0);
        stationInfo.setLineId(new BusLineInfo());
        stationInfo.setDirection(0);
        stationInfo.setIndex(0);
        stationInfoList.add(stationInfo);

        StationInfo stationInfo1 = new StationInfo();
        stationInfo1.setId(0);
        stationInfo1.setName("");
        stationInfo1.setLatitude(0);
        stationInfo1.setLongitude(0);
        stationInfo1.setLineId(new BusLineInfo());
        stationInfo1.setDirection(0);
        stationInfo1.setIndex(1);
        stationInfoList.add(stationInfo1);

        StationInfo stationInfo2 = new StationInfo();
        stationInfo2.setId(0);
        stationInfo2.setName("");
        stationInfo2.setLatitude(0);
        stationInfo2.setLongitude(0);
        stationInfo2.setLineId(new BusLineInfo());
        stationInfo2.setDirection(1);
        stationInfo2.setIndex(0);
        stationInfoList.add(stationInfo2);

        StationInfo stationInfo3 = new StationInfo();
        stationInfo3.setId(0);
        stationInfo3.setName("");
        stationInfo3.setLatitude(0);
        stationInfo3.setLongitude(0);
        stationInfo3.setLineId(new BusLineInfo());
        stationInfo3.setDirection(1);
        stationInfo3.setIndex(1);
        stationInfoList.add(stationInfo3);

        StationActivity.start(LineRoadListActivity.this, stationInfoList, code, lineName);
        MyApplication.getInstance().finishMenuAndTicketOtherActivity();
    }

    /**
     * Reads the text line by line as key=value pairs; the count and version lines are only logged,
     * and each Station_Up_n or Station_Down_n line becomes one StationInfo linked to busLineInfo.
     */
    private ArrayList<StationInfo> analysisStationInfo(BusLineInfo busLineInfo, String stationInfoStr) {
        StationInfo info = null;
        ArrayList<StationInfo> list = new ArrayList<>();
        BufferedReader br = null;
        InputStreamReader isr;
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(stationInfoStr.getBytes());
        try {
            isr = new InputStreamReader(byteArrayInputStream);
            br = new BufferedReader(isr);
            String mLine, deLine;
            while((mLine = br.readLine())!=null){
                info = null;
                if(mLine.startsWith("StationNum_Up=")){
                    String[] result = mLine.split("=");
                    Log.d(TAG,"上行站点总数："+result[1]);
                }else if(mLine.startsWith("StationNum_Down=")){
                    String[] result = mLine.split("=");
                    Log.d(TAG,"下行站点总数："+result[1]);
                }else if(mLine.startsWith("LineVER=")){
                    String[] result = mLine.split("=");
                    Log.d(TAG,"线路版本号："+result[1]);
                }else if(mLine.startsWith("Station_Up_")){
                    info = new StationInfo();
                    String[] result = mLine.split("=");
                    // 11 is the length of "Station_Up_", so the index is the text before '='; for
                    // "Station_Up_3=11234.5,3012.3,Name" the index is 3.
                    String index = mLine.substring(11, mLine.indexOf("="));
                    Log.d(TAG,"站点索引："+index);
                    info.setIndex(Integer.parseInt(index));

                    deLine = result[1];
                    result = deLine.split(",");
                    Log.d(TAG, "经纬度："+result[0] + "," + result[1] + "  站点名称：" + result[2]);
                    // The first value becomes the longitude and the second the latitude, each
                    // divided by 100, so the example above gives longitude 112.345 and latitude
                    // 30.123.
                    info.setLatitude(Double.parseDouble(result[1])/100);
                    info.setLongitude(Double.parseDouble(result[0])/100);
                    info.setName(result[2]);
                    info.setDirection(0);
                }else if(mLine.startsWith("Station_Down_")){
                    info = new StationInfo();
                    String[] result = mLine.split("=");
                    // 13 is the length of "Station_Down_"; down stations get direction 1, while up
                    // stations get direction 0.
                    String index = mLine.substring(13, mLine.indexOf("="));
                    Log.d(TAG,"站点索引："+index);
                    info.setIndex(Integer.parseInt(index));

                    deLine = result[1];
                    result = deLine.split(",");
                    Log.d(TAG, "经纬度："+result[0] + "," + result[1] + "  站点名称：" + result[2]);
                    info.setLatitude(Double.parseDouble(result[1])/100);
                    info.setLongitude(Double.parseDouble(result[0])/100);
                    info.setName(result[2]);
                    info.setDirection(1);
                }

                // Lines with any other key leave info null and add nothing to the list.
                if(info != null){
                    info.setLineId(busLineInfo);
                    list.add(info);
                }
            }
            // The table is cleared and refilled even when the list is empty, and the version is
            // saved only after the insert, so an SQLException skips the version update while the
            // parsed list is still returned.
            DaoUtils<StationInfo> stationInfoDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(),StationInfo.class);
            stationInfoDaoUtils.cleanTable("table_station");
            stationInfoDaoUtils.insertData(list);
            SPHelper.getInstance().saveStationVersion(RemoteVersionInfo.getInstance().getStationVersionString());
        } catch (IOException | SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds the text field that identifies the line: "0000", "06", "00" plus the window number,
     * twelve zeros, the line number padded to 10, the IMEI left-justified to 32, and twenty zeros.
     */
    private byte[] makeField63(String lineNo){
        // 线路号不足 10 字节时右侧补空格
        if (lineNo.getBytes().length < 10) {
            StringBuilder builder = new StringBuilder();
            builder.append(lineNo);
            for (int i = 0; i < 10 - lineNo.getBytes().length; i++) {
                builder.append(" ");
            }
            lineNo = builder.toString();
        }
        // %1$-32s pads the IMEI with spaces on the right up to 32 characters and keeps longer
        // values whole.
        return stringsTobyte("0000", "06", "00"+ RunParamsManager.window_number, "000000000000", lineNo,
                String.format("%1$-32s", RunParamsManager.m_imei), "00000000000000000000");
    }


    /**
     * Joins the strings' bytes in a 100-byte buffer and copies out only the used length; a total
     * over 100 makes arraycopy throw. With a two-character window number, makeField63 gives 4 + 2
     * + 4 + 12 + 10 + 32 + 20 = 84 bytes.
     */
    private byte[] stringsTobyte(String... strings){
        byte [] temp = new byte[100];
        int len = 0;
        for(String string :strings){
            System.arraycopy(string.getBytes(),0,temp,len,string.getBytes().length);
            // The offset grows by the character count, which equals the byte count only while the
            // text is single-byte.
            len += string.length();
        }
        byte[] bytes = new byte[len];
        System.arraycopy(temp,0,bytes,0,len);
        return bytes;
    }


}
