/*
 * Shows one terminal's ticket sales from the first day of the current month to the end of today,
 * as totals plus a paged list, and prints a summary receipt. The type given to newInstance picks
 * all sales (1), card (2) or cash (3). initData fills the count and sum fields and loads the first
 * page, and queryData appends later pages. The print button previews those fields, and confirming
 * calls preparePrint, which hands the receipt to a QueryPrintThread that polls the printer. One
 * QueryBuilder is shared by every query and reset before each one.
 */
package com.alrato.changdu.fragment;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.j256.ormlite.stmt.QueryBuilder;
import com.alrato.changdu.R;
import com.alrato.changdu.adapter.SellTicketRecordAdapter;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.LogUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.view.PrintDialog;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class SellTicketRecordFragment extends Fragment {

    /**
     * Rows fetched per page; queryData uses it both as the LIMIT and as the step added to
     * curOffset after a non-empty page.
     */
    private static final int PAGE_SIZE = 5;

    private RecyclerView recyclerView;

    private static final String TAG = "SellTicketRecord";
    private DaoUtils<BuyTicketRecord> recordDaoUtils;
    private TextView tvNum;
    private TextView tvSum;
    private int type;
    /**
     * Counts and amount sums for card and cash sales, filled by initData and read by the preview
     * dialog and printOperatorSettle. For type 2 only the card pair is set and for type 3 only the
     * cash pair; the other pair keeps its earlier value, zero unless set before.
     */
    private long cardNum,cardSum;
    private long cashNum,cashSum;
    /**
     * Inclusive bounds of the queried period as 14-digit yyyyMMddHHmmss strings, set in initData
     * and parsed back with sdf2 for display.
     */
    private String dateStr1, dateStr2;
    /**
     * sdf gives the day part of the bounds, sdf2 parses the full bounds, and dateFormat renders
     * them and the print time for people to read.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
    private SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
    private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());

    private Beeper mBeeper;
    private Printer mPrinter;
    private DriverManager mDriverManager;
    private ProgressDialog progressDialog;
    private SellTicketRecordAdapter adapter;
    private QueryPrintThread queryPrintThread;
    private PrintDialog printDialog;
    private PrintDialog.Builder dialogBuilder;
    private Button btnPrint;
    private String user_name;
    /**
     * Shared by every count, sum and page query; each query starts with reset() so the conditions
     * and raw select of the previous query don't carry over.
     */
    private QueryBuilder queryBuilder = null;
    /**
     * Offset of the next page to load; 0 means the next query replaces the list instead of
     * appending to it.
     */
    private int curOffset = 0;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView;


    /**
     * Stores the ticket type in the arguments under "type", where initData reads it; 1 is all
     * sales, 2 card sales and 3 cash sales, as the queries and labels in initData use them.
     */
    public static SellTicketRecordFragment newInstance(int ticketType) {
        SellTicketRecordFragment fragment = new SellTicketRecordFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", ticketType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run first: initData sets the print button text, and queryData fills the
        // adapter and stops the refresh spinner, all of which initView creates.
        View view = inflater.inflate(R.layout.fragment_sell_ticket_record, null, false);
        initView(view);
        initData();
        initDevice();
        return view;
    }


    /**
     * Takes the printer and beeper from the DriverManager singleton; mPrinter is first used when
     * printing is requested, so setting it after initData is early enough.
     */
    private void initDevice() {
        mDriverManager = DriverManager.getInstance();
        mPrinter = mDriverManager.getPrinter();
        mBeeper = mDriverManager.getBeeper();
    }

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        tvNum = view.findViewById(R.id.tv_ticket_record_num);
        tvSum = view.findViewById(R.id.tv_ticket_record_sum);
        dialogBuilder = new PrintDialog.Builder(getActivity());
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        btnPrint = view.findViewById(R.id.btn_ticket_record_print);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preview text starts with the network point, terminal and operator lines, then
                // adds the totals for the current type, in the same order as the body of the
                // receipt in printOperatorSettle but without the merchant and print-time lines.
                StringBuilder builder = new StringBuilder();
                builder.append(getString(R.string.net_number_lem) + RunParamsManager.mDot + "\n"
                        + getString(R.string.terminal_non_lem) + RunParamsManager.terminal_number + "\n"
                        + getString(R.string.operrator_no_lem) + user_name + "\n"
                );
                // Buttons are set on the shared builder on every click; the cancel handler reads
                // the printDialog field when clicked, which is reassigned below before the dialog
                // is shown.
                dialogBuilder.setButtonLeft(getString(R.string.cancel), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        printDialog.dismiss();
                    }
                }).setButtonRight(getString(R.string.print), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        preparePrint();
                    }
                });
                // Totals come from the fields initData last filled; for type 1 the sum lines add
                // card and cash, e.g. 3 card sales for 450 and 2 cash sales for 200 give 5 sales
                // for 650 before formatting.
                switch (type) {
                    case 1: {
                            dialogBuilder.setTitle(getString(R.string.sell_ticket_all) + getString(R.string.summary));
                            builder.append(getString(R.string.print_sell_card_count) + cardNum  + "\n"
                                    + getString(R.string.print_sell_card_price) + MoneyUtil.intToMoneyFormat((int)cardSum)  + "\n"
                            );
                            builder.append(
                                  getString(R.string.print_sell_cash_count) + cashNum  + "\n"
                                    + getString(R.string.print_sell_cash_price)+  MoneyUtil.intToMoneyFormat((int)cashSum)+"\n"
                            );
                            builder.append(
                                     getString(R.string.print_sell_sum_count) + (cardNum +cashNum)  + "\n"
                                    + getString(R.string.print_sell_sum_price) + MoneyUtil.intToMoneyFormat((int)(cashSum+cardSum))  + "\n"
                            );
                            break;
                        }

                    case 2: {
                            dialogBuilder.setTitle(getString(R.string.sell_ticket_card) + getString(R.string.summary));
                            builder.append(
                                     getString(R.string.print_sell_card_count) + cardNum  + "\n"
                                    +getString(R.string.print_sell_card_price) + MoneyUtil.intToMoneyFormat((int)cardSum)  + "\n"
                            );
                            break;
                        }
                    case 3:
                    {
                            dialogBuilder.setTitle(getString(R.string.sell_ticket_cash) + getString(R.string.summary));
                            builder.append(
                                     getString(R.string.print_sell_cash_count) + cashNum  + "\n"
                                    +getString(R.string.print_sell_cash_price)+ MoneyUtil.intToMoneyFormat((int)cashSum)  + "\n"
                            );
                            break;
                        }
                }
                // If a bound can't be parsed, the period lines show an empty date rather than
                // stopping the dialog.
                String startDate="";
                String endDate = "";
                try {
                    startDate=dateFormat.format(sdf2.parse(dateStr1));
                    endDate =  dateFormat.format(sdf2.parse(dateStr2));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                builder.append( getString(R.string.ticket_record_start_date) + startDate+ "\n"
                                +getString(R.string.ticket_record_end_date)+ endDate + "\n" );

                // create() builds a new dialog from the builder on each click, and printDialog
                // keeps the latest one so its cancel button dismisses the dialog actually shown.
                printDialog = dialogBuilder.setContent(builder.toString()).create();
                printDialog.show();
            }
        });
        refreshLayout = view.findViewById(R.id.refreshLayout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh recomputes the totals and reloads from the first page; initData
                // also sets curOffset to 0, so queryData replaces the list.
                curOffset = 0;
                initData();
            }
        });
        // Shown by queryData when the first page comes back empty.
        emptyView = LayoutInflater.from(getActivity()).inflate(R.layout.view_empty,null);
        adapter = new SellTicketRecordAdapter(getActivity());
        // Load-more requests go to queryData, which appends the page at curOffset and reports back
        // through loadMoreComplete or loadMoreEnd.
        adapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                queryData();
            }
        },recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
    }


    /**
     * Runs from the preview's print button and from the retry button of a failure dialog. A status
     * of 0 starts printing on a new thread, -1406 is treated as busy and only logged, and any
     * other status closes the progress dialog and offers a retry that calls this method again.
     */
    private void preparePrint() {
        int status = mPrinter.getPrinterStatus();
        if (status == 0) {
            //start printing
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is made non-cancelable while printing; QueryPrintThread
                    // dismisses it when the printer reports 0 or an error, or when there is no
                    // printer.
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    }
                }
            });

            // Interrupting makes a running thread leave its polling loop or its sleep, and join
            // waits for it to end, so the old thread has finished before the new one starts.
            if (queryPrintThread != null && queryPrintThread.isAlive()) {
                queryPrintThread.interrupt();
                try {
                    queryPrintThread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // a finished thread cannot be started again, so each print gets a new one
            queryPrintThread = new QueryPrintThread();
            queryPrintThread.start();
        } else if (status == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n"
                                    + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint();
                                }
                            })
                            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            });
        }
    }

    /**
     * Starts from the generic error text; -1404 and -1403 each get their own message, and any
     * other state gets its number prefixed, e.g. 7 becomes "7-" followed by the generic text.
     */
    private String getErrorDescription(int state) {
        String result = getString(R.string.z90_pos_other_error);
        switch (state) {
            case -1404:
                result = getString(R.string.z90_print_too_heat);
                break;
            case -1403:
                result = getString(R.string.out_of_paper);
                break;
            default:
                result = state + "-" + result;
                break;
        }
        return result;
    }


    /**
     * Computes the period, the counts and the sums for the current type into the fields and text
     * views, then loads the first page. Called from onCreateView and on every pull-to-refresh.
     */
    private void initData() {
        // A missing argument defaults to all sales.
        type = getArguments().getInt("type", 1);
        // Operator name for the preview and the receipt; an empty string when none is stored.
        user_name = (String) SharedPreferencesUtil.obtainData(getActivity(), "user_name", "");
        if(type==2) {
            btnPrint.setText(getString(R.string.print)+getString(R.string.sell_ticket_card)+getString(R.string.summary));
        }else
        if(type==3) {
            btnPrint.setText(getString(R.string.print)+getString(R.string.sell_ticket_cash)+getString(R.string.summary));
        }else{
            btnPrint.setText(getString(R.string.print)+getString(R.string.sell_ticket_all)+getString(R.string.summary));
        }
        recordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), BuyTicketRecord.class);
        try {
            queryBuilder = recordDaoUtils.getDao().queryBuilder();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // num is the row count shown in tvNum and sum the amount total shown in tvSum; both start
        // at zero and each branch below adds to them.
        long num = 0;
        int sum = 0;
        // The period starts on the first day of the current month at 000000 and ends today at
        // 235959, so on any day of a month dateStr1 has the form yyyyMM01000000.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, 0);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        String s = sdf.format(calendar.getTime()) + "000000";
        dateStr1 = s;
        dateStr2 = sdf.format(new Date()) + "235959";
        try {
            queryBuilder.reset();
            // Sales are stored with transType "25" (card), "26" (cash) and "27" (QR), so type 2 maps
            // to "25" and type 3 maps to "26"; the all-sales totals count QR with the non-cash sales.
            if(type!=1){
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().eq("transType", type == 2 ? "25" : "26");
                num =  queryBuilder.setCountOf(true).countOf();

                // reset() clears the count setting and the where clause, so the same conditions
                // are built again for the SUM query.
                queryBuilder.reset();
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().eq("transType",type==2?"25":"26");
                queryBuilder.selectRaw("SUM(transAmount) sumPrice");
                // queryRaw returns rows of string arrays, and the first column of the first row is
                // the SUM. SQL gives NULL for SUM over no rows, so null or empty becomes "0"
                // before parsing.
                String  result = ((String[]) queryBuilder.queryRaw().getResults().get(0))[0];
                if(result==null||result.equals("")){
                    result = "0";
                }
                if(type==2){
                    cardNum = num;
                    cardSum = Long.parseLong(result);
                }else{
                    cashNum = num;
                    cashSum = Long.parseLong(result);
                }
                // For type 2 or 3 the view total is the one sum just read, e.g. 2 cash rows of 150
                // and 250 give num 2 and sum 400.
                sum+=Integer.parseInt(result);

            }else {
                // All-sales totals take four queries: the cash count, the non-cash count, the cash
                // sum and the non-cash sum, each on a freshly reset builder.
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().eq("transType", "26");
                // num starts as the cash count and the non-cash count is added below, so tvNum
                // shows cardNum plus cashNum.
                num = cashNum = queryBuilder.setCountOf(true).countOf();
                queryBuilder.reset();
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().in("transType", "25", "27");
                cardNum = queryBuilder.setCountOf(true).countOf();
                num+=cardNum;
                queryBuilder.reset();
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().eq("transType", "26");
                queryBuilder.selectRaw("SUM(transAmount) sumPrice");
                String  result = ((String[]) queryBuilder.queryRaw().getResults().get(0))[0];
                if (result == null||result.equals("")) {
                    result="0";
                }
                cashSum = Long.parseLong(result);
                // sum collects the cash sum here and the non-cash sum below, matching cashSum plus
                // cardSum.
                sum +=Integer.parseInt(result);
                queryBuilder.reset();
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().in("transType", "25", "27");
                queryBuilder.selectRaw("SUM(transAmount) sumPrice");
                result = ((String[]) queryBuilder.queryRaw().getResults().get(0))[0];
                if (result == null||result.equals("")) {
                    result="0";
                }
                cardSum = Long.parseLong(result);
                sum +=Integer.parseInt(result);
            }
            tvSum.setText(MoneyUtil.intToMoneyFormat(sum)+"");
            tvNum.setText(num+"");
            // The counts are fresh, so the list reloads from the first page.
            curOffset = 0;
            queryData();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one page of rows at curOffset, newest transTime first. Type 1 applies no transType
     * filter; types 2 and 3 keep only their own code. At offset 0 the page replaces the adapter
     * data and ends the refresh spinner; later pages are appended, and an empty later page tells
     * the adapter there is nothing more to load.
     */
    private void queryData() {
        try {
            queryBuilder.reset();
            if(type!=1){
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2).and().eq("transType", type == 2 ? "25" : "26");
            }else{
                queryBuilder.where().eq("termID", RunParamsManager.terminal_number)
                        .and().between("transTime", dateStr1, dateStr2);
            }
            // With PAGE_SIZE 5 the first call reads rows 0 to 4 and moves curOffset to 5, the next
            // reads rows 5 to 9, and so on.
            queryBuilder.orderBy("transTime",false).limit((long) PAGE_SIZE).offset((long) curOffset);
            Log.d(TAG,"DataSql："+queryBuilder.prepareStatementString());
            List<BuyTicketRecord> list  = queryBuilder.query();
               // An empty first page leaves curOffset at 0 and shows emptyView, so a later refresh
               // still starts from the top.
               if(curOffset==0){
                   refreshLayout.setRefreshing(false);
                   if(list==null||list.size()==0){
                       adapter.setNewData(null);
                       adapter.setEmptyView(emptyView);
                   }else{
                       adapter.setNewData(list);
                       curOffset+=PAGE_SIZE;
                   }
               }else{
                   // loadMoreComplete ends the adapter's loading state before loadMoreEnd or
                   // addData reports the outcome.
                   adapter.loadMoreComplete();
                   if(list==null||list.size()==0){
                       adapter.loadMoreEnd();
                   }else{
                       adapter.addData(list);
                       curOffset+=PAGE_SIZE;
                   }
               }

        } catch (SQLException e) {
            e.printStackTrace();
        }

    }




    /**
     * Sends the receipt, then polls the printer status until it reads 0, stops on any status other
     * than -1406, or is interrupted by preparePrint starting a new print. UI changes are posted to
     * the UI thread through getActivity().
     */
    private class QueryPrintThread extends Thread {
        @Override
        public void run() {
            printOperatorSettle();
            while (!isInterrupted()) {
                // With no printer there is nothing to poll, so the progress dialog is closed and
                // the thread ends.
                if (mPrinter == null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    return;
                }
                int status = mPrinter.getPrinterStatus();
                Log.d(TAG, "打印状态：" + status);
                if (status == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    });
                    break;
                } else if (status == -1406) {
                    //继续检测状态
                    try {
                        // Polls once a second while the status stays -1406; an interrupt during
                        // the sleep ends the thread.
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    // The same failure handling as preparePrint: close the progress dialog and
                    // offer a retry that goes back through preparePrint.
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n"
                                            + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            preparePrint();
                                        }
                                    })
                                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Builds the receipt line by line with one PrnStrFormat whose alignment and style are changed
     * between appends: a centred bold title between centred blank lines, then left-aligned normal
     * lines with merchant, network point, terminal, operator, the totals for the current type, the
     * period and the print time, and three blank lines before setPrintStart.
     */
    private void printOperatorSettle()  {
        String title ;
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        if(type==2) {
            title = getString(R.string.sell_ticket_card) + getString(R.string.summary);
        }else
        if(type==3) {
            title = getString(R.string.sell_ticket_cash) + getString(R.string.summary);
        }else{
            title = getString(R.string.sell_ticket_all) + getString(R.string.summary);
        }
        mPrinter.setPrintAppendString(title, format);
        format.setStyle(PrnTextStyle.NORMAL);
        mPrinter.setPrintAppendString(" ", format);
        format.setAli(Layout.Alignment.ALIGN_NORMAL);
        mPrinter.setPrintAppendString(getString(R.string.merchant_name_lem) + RunParamsManager.mMerchant, format);
        mPrinter.setPrintAppendString(getString(R.string.net_number_lem) + RunParamsManager.mDot, format);
        mPrinter.setPrintAppendString(getString(R.string.terminal_non_lem) + RunParamsManager.terminal_number, format);
        mPrinter.setPrintAppendString(getString(R.string.operrator_no_lem) + user_name, format);

        // Each type prints only the totals it computed in initData; type 1 adds combined lines
        // whose count and amount are the card and cash values added together.
        if(type==2) {
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_card_count) + cardNum, format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_card_price) + MoneyUtil.intToMoneyFormat((int)cardSum), format);
        }
        if(type==3) {
            mPrinter.setPrintAppendString(
                      getString(R.string.print_sell_cash_count) + cashNum, format);
            mPrinter.setPrintAppendString(
                      getString(R.string.print_sell_cash_price)+   MoneyUtil.intToMoneyFormat((int)cashSum), format);
        }
        if(type==1) {
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_card_count) + cardNum, format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_card_price) + MoneyUtil.intToMoneyFormat((int)cardSum), format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_cash_count)+ cashNum, format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_cash_price) + MoneyUtil.intToMoneyFormat((int)cashSum), format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_sum_count)+ (cardNum+cashNum), format);
            mPrinter.setPrintAppendString(
                    getString(R.string.print_sell_sum_price) + MoneyUtil.intToMoneyFormat((int)(cashSum+cardSum)), format);
        }
        // A parse failure leaves the period dates empty on the receipt instead of stopping the
        // print.
        String startDate="";
        String endDate = "";
        try {
            startDate=dateFormat.format(sdf2.parse(dateStr1));
            endDate =  dateFormat.format(sdf2.parse(dateStr2));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        mPrinter.setPrintAppendString(getString(R.string.ticket_record_start_date) + startDate, format);
        mPrinter.setPrintAppendString(getString(R.string.ticket_record_end_date)+ endDate, format);
        // When Constant.curLanguage is es_US, the print time goes on its own line below the label.
        if (Constant.curLanguage.equals("es_US")) {
            mPrinter.setPrintAppendString(getString(R.string.ticket_record_print_date)+"\n" + dateFormat.format(new Date()), format);
        } else {
            mPrinter.setPrintAppendString(getString(R.string.ticket_record_print_date) + dateFormat.format(new Date()), format);
        }
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        mPrinter.setPrintAppendString(" ", format);
        // setPrintStart is called only after every line is appended; QueryPrintThread then polls
        // the status this produces.
        mPrinter.setPrintStart();
        LogUtil.d(TAG, "startPrint");

    }






}
