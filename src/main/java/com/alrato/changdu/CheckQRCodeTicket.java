/*
 * Scans a QR code holding a fiscal device id and a card number, asks the edge service for that
 * card's trade records from the last 60 minutes, shows whether a ticket was found, and reports the
 * check outcome. Control runs onCreate → initView → initData → initPermission, which opens the
 * scanner with request code 0x01. onActivityResult splits the scan and calls sendRequest on a
 * background thread, which hands back to the UI thread to call updateResultUI and then
 * reportVerResult. The fields type (set once in initView) and financialDeviceID (set per scan
 * before sendRequest) are shared across these steps.
 */
package com.alrato.changdu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.king.mlkit.vision.camera.CameraScan;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.TradeRecord;
import com.alrato.changdu.core.model.edge.EdgeComput;
import com.alrato.changdu.qrcode.QRCodeScanningActivity;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StringUtils;
import com.alrato.changdu.view.CustomTextView;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import alrato.com.toolbar.ToolBarActivity;

/**
 * 功能专注：扫码验票
 */
public class CheckQRCodeTicket extends ToolBarActivity{
    private final static String TAG = CheckQRCodeTicket.class.getSimpleName();
    private ComIso8583 comIso8583;
    private Gson gson;
    private Beeper mBeeper;
    private DriverManager mDriverManager;
    private TextView tvCheckStatus;
    private LinearLayout llCheckStatus, llResult;
    private ImageView ivCheckStatus;
    private Button btnNextScan1, btnNextScan2;
    private CustomTextView customTextViewAmount, customTextViewDate, customTextViewTerNo, customTextViewCardNo, customTextViewFinancialNo;
    /**
     * Overwritten by each valid scan before sendRequest runs, and shown in the detailed view only
     * when a record is found.
     */
    private String financialDeviceID = "";
    /**
     * 0 selects the fast view; any other value takes the detailed branch in updateResultUI, but
     * only 1 sets the full-inspection title and hides the detail rows before a new scan.
     */
    private int type = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_qrcode_ticket);
        initView();
        initData();
    }

    private void initView() {
        // Missing extra defaults to 0, the fast inspection mode.
        type = getIntent().getIntExtra("type",0);

        String str_check_type = getString(R.string.ticket_fast_inspection);
        if (type == 1)
            str_check_type = getString(R.string.ticket_full_inspection);

        setTitle(str_check_type);
        isShowBackButton(true);

        tvCheckStatus = findViewById(R.id.tvCheckStatus);
        llCheckStatus = findViewById(R.id.llCheckStatus);
        ivCheckStatus = findViewById(R.id.ivCheckStatus);
        btnNextScan1 = findViewById(R.id.btnNextScan1);
        btnNextScan2 = findViewById(R.id.btnNextScan2);
        llResult = findViewById(R.id.llResult);
        customTextViewAmount = findViewById(R.id.cusTextViewAmount);
        customTextViewDate = findViewById(R.id.cusTextViewDate);
        customTextViewTerNo = findViewById(R.id.cusTextViewTerNo);
        customTextViewCardNo = findViewById(R.id.cusTextViewCardNo);
        customTextViewFinancialNo = findViewById(R.id.cusTextViewFinancialNo);

        // Both buttons reuse request code 0x01, which is the only code onActivityResult acts on.
        btnNextScan1.setOnClickListener(view -> {
            startActivityForResult(new Intent(this, QRCodeScanningActivity.class), 0x01);
        });
        btnNextScan2.setOnClickListener(view -> {
            startActivityForResult(new Intent(this, QRCodeScanningActivity.class), 0x01);
        });

    }
    /**
     * Builds the beeper, the ISO 8583 channel and the Gson instance that every scan result depends
     * on, then checks permissions, which may open the scanner at once. It also registers app-wide
     * callbacks: a re-sign event shows a dialog over this screen, and a re-login exits the app and
     * reopens WelcomeActivity.
     */
    private void initData() {
        mDriverManager = DriverManager.getInstance();
        mBeeper = mDriverManager.getBeeper();

        comIso8583 = new ComIso8583(this);
        gson = new Gson();

        initPermission();
        MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
            @Override
            public void onEventReceived() {
                MyApplication.getInstance().showReSignDialog(CheckQRCodeTicket.this);
            }

            @Override
            public void onReLogin() {
                MyApplication.getInstance().exitApp();
                Intent intent = new Intent(CheckQRCodeTicket.this, WelcomeActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Parses a 14-digit yyyyMMddHHmmss string and reformats the same instant as a yyyy/MM/dd part
     * and a HH:mm:ss part. Parsing and formatting both use the default time zone, so the digits
     * are only rearranged. Malformed text throws ParseException, which updateResultUI catches.
     */
    private String[] transformTime(String str) throws ParseException {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date temp = inputFormat.parse(str);
        SimpleDateFormat outputFormat1 = new SimpleDateFormat("yyyy/MM/dd");
        String str_date = outputFormat1.format(temp);
        SimpleDateFormat outputFormat2 = new SimpleDateFormat("HH:mm:ss");
        String str_time = outputFormat2.format(temp);
        System.out.println(str_date);
        System.out.println(str_time);
        return new String[]{str_date, str_time};
    }

    /**
     * A null record means no matching trade was found. In the fast view a success icon and text
     * are set first and are replaced by the failure pair when the record is null. In the detailed
     * view every row keeps the "——" placeholder unless a record exists.
     */
    private void updateResultUI(TradeRecord last){
        if (type == 0){
            llCheckStatus.setVisibility(View.VISIBLE);
            ivCheckStatus.setVisibility(View.VISIBLE);
            tvCheckStatus.setVisibility(View.VISIBLE);

            String tv_check_status_str = getString(R.string.ticket_validated_suc);
            ivCheckStatus.setImageResource(R.drawable.check_right);
            if (last == null){
                tv_check_status_str = getString(R.string.ticket_validated_failed);
                ivCheckStatus.setImageResource(R.drawable.check_wrong);
            }
            tvCheckStatus.setText(tv_check_status_str);
        }else {
            llCheckStatus.setVisibility(View.GONE);
            String data_time_str = getString(R.string.trans_time);
            String bus_validator_id = getString(R.string.bus_validator_id);
            String trans_amount = getString(R.string.trans_amount);
            String vehicle_id = getString(R.string.vehicle_id);
            String fiscal_device_id = getString(R.string.fiscal_device_id);
            String ter_no_str = "——",amount_str = "——", date_time_str = "——", card_no_str = "——",financial_no_str = "——";
            if (last != null){
                ter_no_str = last.getTermNo();
                // Divides the stored amount by 100 as a float, so a stored 250 shows as 2.5
                // followed by the currency symbol, not 2.50.
                amount_str = (last.getTransAmount() / 100f) + Constant.CurrencySymbol;
                card_no_str = last.getBusNo();
                financial_no_str = financialDeviceID;
                try {
                    String[] str_date = transformTime(last.getTransDateTime());
                    date_time_str = str_date[0] + "\n" + str_date [1];
                }catch (Exception e){
                    // An unparseable trade time shows as blank, not as the placeholder.
                    date_time_str = "";
                }
            }
            customTextViewAmount.setLeftText(trans_amount);
            customTextViewAmount.setRightText(amount_str);

            customTextViewDate.setLeftText(data_time_str);
            customTextViewDate.setRightText(date_time_str);

            customTextViewTerNo.setLeftText(bus_validator_id);
            customTextViewTerNo.setRightText(ter_no_str);

            customTextViewCardNo.setLeftText(vehicle_id);
            customTextViewCardNo.setRightText(card_no_str);

            customTextViewFinancialNo.setLeftText(fiscal_device_id);
            customTextViewFinancialNo.setRightText(financial_no_str);

            llResult.setVisibility(View.VISIBLE);

            customTextViewAmount.setVisibility(View.VISIBLE);
            customTextViewDate.setVisibility(View.VISIBLE);
            customTextViewTerNo.setVisibility(View.VISIBLE);
            customTextViewCardNo.setVisibility(View.VISIBLE);
            customTextViewFinancialNo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ties the request made in initPermission to the check in onRequestPermissionsResult.
     */
    private final int mRequestCode = 100;
    String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.VIBRATE};
    List<String> mPermissionList = new ArrayList<>();

    /**
     * Collects the permissions not yet granted. If any are missing, Android is asked for the whole
     * array. Otherwise the scanner opens right away, so the first scan starts without a button
     * press.
     */
    private void initPermission() {
        mPermissionList.clear();

        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permissions[i]);
            }
        }

        if (mPermissionList.size() > 0) {
            ActivityCompat.requestPermissions(this, permissions, mRequestCode);
        } else {
            startActivityForResult(new Intent(this, QRCodeScanningActivity.class), 0x01);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean hasPermissionDismiss = false;
        if (mRequestCode == requestCode) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == -1) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
        }
        if (hasPermissionDismiss) {
            MyToastUtil.showToast(this, getString(R.string.permission_err));
            finish();
        } else {
            startActivityForResult(new Intent(this, QRCodeScanningActivity.class), 0x01);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (type == 1){
            customTextViewAmount.setVisibility(View.GONE);
            customTextViewDate.setVisibility(View.GONE);
            customTextViewTerNo.setVisibility(View.GONE);
            customTextViewCardNo.setVisibility(View.GONE);
            customTextViewFinancialNo.setVisibility(View.GONE);
        }else {
            ivCheckStatus.setVisibility(View.GONE);
            tvCheckStatus.setVisibility(View.GONE);
        }

        if (requestCode == 0x01 && resultCode == Activity.RESULT_OK) {
            int duration = 50;
            // Beeps before the content is checked, so even a scan that is then rejected gives the
            // sound.
            mBeeper.beep(duration);

            String code = processScanResult(data);
            Log.e(TAG, "onActivityResult: " + code);
            // Null, empty, or text without '*' is rejected with a toast and no request.
            if (TextUtils.isEmpty(code) || !code.contains("*")){
                MyToastUtil.showToast(this, getString(R.string.wrong_fiscal_device_id));
            }else {
                // Scanned content: <fiscal device id>*<card number>
                String[] split = code.split("\\*");
                // Java's split drops trailing empty parts. "A*B*C" sends card B with device A, but
                // "A*" gives one part and nothing happens, with no message.
                if (split.length>1){
                    financialDeviceID = split[0];
                    sendRequest(split[1]);
                }
            }
        }
    }

    /**
     * Delegates to the scanning library's parser, which reads the result from the returned Intent.
     */
    private String processScanResult(Intent data) {
        return CameraScan.parseScanResult(data);
    }

    /**
     * Returns {now, now minus 60 minutes}, both as yyyyMMddHHmmss in the default locale and time
     * zone. Calendar.add rolls across hour and day boundaries, so 00:30 yields 23:30 of the
     * previous day. Both SDK branches build the same format.
     */
    private String[] getTimeDateRecord(){
        Date currentDate = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.MINUTE, -60);
        Date sixtyMinutesAgo = calendar.getTime();
        DateFormat dateTimeFormat;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        } else {
            dateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        }
        String currentDateTime = dateTimeFormat.format(currentDate);
        String sixtyMinutesAgoDateTime = dateTimeFormat.format(sixtyMinutesAgo);
        System.out.println("Current Time: " + currentDateTime);
        System.out.println("60 Minutes Ago: " + sixtyMinutesAgoDateTime);
        return new String[]{currentDateTime, sixtyMinutesAgoDateTime};
    }

    /**
     * Sends message type "1004" with check type "01" and the given status: "00" when sendRequest
     * found a record, "01" when it did not. The check time is the current moment, and the operator
     * is the "user_name" preference, or "" if unset. The reply is only logged, and a failure is
     * only printed. Nothing is shown to the user.
     */
    private void reportVerResult(String cardNo, String busNo, String status, String termNo, String trans_date_time) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            EdgeComput edgeComput = new EdgeComput();
            edgeComput.setMessageType("1004");
            EdgeComput.object requestObj = new EdgeComput.object();
            requestObj.setCheckBusNo(busNo);
            requestObj.setTermNo(termNo);
            requestObj.setCheckTransType("01");
            requestObj.setCheckStatus(status);
            String tms_date_time_report = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            requestObj.setCheckDateTime(tms_date_time_report);
            requestObj.setTransDateTime(trans_date_time);
            String str_check_oper_no = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            requestObj.setCheckOperNo(str_check_oper_no);
            requestObj.setCheckCardNo(cardNo);
            edgeComput.setObject(requestObj);

            String messageReport = gson.toJson(edgeComput);
            Log.e("Marlow", "reportVerResult: messageReport" + messageReport);
            byte[] message = StringUtils.stringToByteArray(messageReport);

            try {
                byte[] respData = comIso8583.edgeComputRequest(message);
                Log.e("Marlow", "reportVerResult: " + new String(respData, StandardCharsets.UTF_8));
            } catch (ComIso8583Exception e) {
                e.printStackTrace();
            }
        });
        executor.shutdown();
    }

    private void sendRequest(String cardNo){
        // The network call runs on a fresh single-thread executor so the UI thread never blocks.
        // A failed request or an unreadable reply is shown as a toast and the previous result stays
        // hidden.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            // Message type "0002" asks for the card's records between begin (index 1, an hour ago)
            // and end (index 0, now) of getTimeDateRecord.
            EdgeComput edgeComput = new EdgeComput();
            edgeComput.setMessageType("0002");
            EdgeComput.object requestObj = new EdgeComput.object();
            requestObj.setCardNo(cardNo);
            String[] timeDateRecord = getTimeDateRecord();
            requestObj.setBeginDateTime(timeDateRecord[1]);
            requestObj.setEndDateTime(timeDateRecord[0]);
            edgeComput.setObject(requestObj);
            String messageRecord = gson.toJson(edgeComput);
            Log.e("Marlow", "messageRecord: " + messageRecord);
            byte[] message = StringUtils.stringToByteArray(messageRecord);

            try {
                byte[] respData = comIso8583.edgeComputRequest(message);

                Type type = new TypeToken<List<TradeRecord>>() {}.getType();
                // ISO-8859-1 maps each byte to one char, so the framed reply can be searched as
                // text. The JSON array is taken from the last '[' to the last ']'. With no '[',
                // lastIndexOf gives -1 and substring throws, which the catch below turns into a
                // toast.
                String s = new String(respData, StandardCharsets.ISO_8859_1);
                int indexStart = s.lastIndexOf("[");
                int indexEnd = s.lastIndexOf("]");
                String substring = s.substring(indexStart, indexEnd+1);
                List<TradeRecord> recordList = gson.fromJson(substring, type);

                // List use and UI updates run on the UI thread, where reportVerResult then starts
                // its own background thread.
                runOnUiThread(()->{
                    int size =  recordList.size();
                    // An empty array "[]" takes the failure path. Otherwise only the last element
                    // of the returned list is displayed and reported.
                    if (size > 0){
                        TradeRecord last = recordList.get(size-1);
                        Log.e("Marlow", "last: " + last);
                        updateResultUI(last);
                        reportVerResult(cardNo, last.getBusNo(), "00", last.getTermNo(), last.getTransDateTime());
                    }else {
                        updateResultUI(null);
                        reportVerResult(cardNo, "", "01", "", "");
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Shows the raw exception text. It catches failures from the request, the
                // extraction and the parse, but not those thrown later inside the runOnUiThread
                // block.
                runOnUiThread(() -> MyToastUtil.showToast(this, e.toString()));
            }
        });
        executor.shutdown();
    }

}
