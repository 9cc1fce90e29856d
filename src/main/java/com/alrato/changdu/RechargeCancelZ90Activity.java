package com.alrato.changdu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.M1_CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.card.MAC2;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.card.CardInfoEntity;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import com.fentavel.sdk.listener.OnSearchCardListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import person.hbl.ormlitelibrary.utils.DaoUtils;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.CardUtils;
import com.alrato.changdu.utils.M1CardUtils;
import com.alrato.changdu.utils.StructUtil;
import com.fentavel.sdk.util.StringUtils;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import android.text.Layout;
import com.alrato.changdu.utils.LogUtil;
import com.fentavel.sdk.print.PrnStrFormat;
import com.fentavel.sdk.print.PrnTextStyle;

/**
 * Screen for cancelling a recharge. It checks the card's replies to commands and prints one or
 * more receipts for the cancellation.
 * Cancels a stored recharge by debiting the same amount back from the card wallet. It then reports
 * the cancel online, stores it and prints it.
 */
public class RechargeCancelZ90Activity extends MyBaseLanDiApiActivity {
	/**
	 * Time of the last accepted tap on the cancel button, in milliseconds; onRechargeCancel
	 * ignores a second tap that arrives less than 1200 ms after it.
	 */
	private long lastTimeClick = 0;
	private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();
	/**
	 * Newest row of the recharge table, loaded once in onCreate; it stays null when the table is
	 * empty or the query throws. Its cardNo, beforeBalance, otherInfo, PSAM and chargeDate drive
	 * the checks in both cancel paths, and on success the same object is changed to tranType "1"
	 * with jiSuanStatus true and written back through the DAO.
	 */
	private RechargeRecord rechargeRecords;
	/**
	 * Formats rechargeDate for the date line of every receipt; both cancel paths set rechargeDate
	 * before printing starts, so the receipt shows the time of the cancel, not of the original
	 * recharge.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;

	/**
	 * progressDialog is the cancelable spinner shown while a card is processed and while receipts
	 * print; worker code dismisses it on each exit. progressReChargeDialog cannot be dismissed by
	 * back or outside taps and is shown while a half-written M1 card waits for a reswipe; its
	 * negative button prints a type-3 receipt.
	 */
	private ProgressDialog progressDialog, progressReChargeDialog;
	/**
	 * Prompt asking the operator to tap a card; it is dismissed when a card is found, on a search
	 * error, when the reader reset fails, when the worker starts and in onPause.
	 */
	private AlertDialog rechargeDialog;

	/**
	 * Fixed command whose reply rechare_2 reads: the first four bytes of the answer are taken as a
	 * big-endian wallet balance and the last two as the status word.
	 */
	public final static byte[] GET_BALANCE = {(byte) 0x80, 0x5C, 0x0, 0x2, 0x4};

	/**
	 * Operator id bytes taken from the "user_name" preference in onCreate; they go into the MAC2
	 * request and every cancel message, and reRecharge_M1 overwrites the first three bytes in
	 * place from the same preference.
	 */
	private byte[] managerID;
	/**
	 * Terminal number hex-decoded with "0000" in front; recharge_M1 rebuilds it right before each
	 * MAC2 request.
	 */
	private byte[] pasm_no;
  	/**
  	 * Transaction sequence number copied from RunParamsManager.count; it is BCD-encoded into the
  	 * MAC2 request and the M1 cancel messages and printed as an eight-digit serial on receipts.
  	 * Only rechare_2 advances it after a success, saving the new value under the "count"
  	 * preference.
  	 */
  	private int count;
	/**
	 * Worker running the current card session; rechargeMoney refuses a new card while it is still
	 * alive, so two sessions never touch the reader at once.
	 */
	private Thread recharegeParasThread;
	/**
	 * Amount being taken back. rechare_2 parses it from characters 12 to 19 of otherInfo; the M1
	 * paths decode it from the three little-endian rechargeMoney bytes of the card snapshot saved
	 * under the card number plus "01".
	 */
	private int cancelMoney;
	/**
	 * rechargeDate is the time stamp of the cancellation used in messages, the card log entry, the
	 * record and receipts. rechargeDateTemp is a clone taken before the MAC2 request so that
	 * reRecharge_M1 can restore the same time on a reswipe instead of taking a new one.
	 */
	private Date rechargeDate, rechargeDateTemp;
	/**
	 * Operator account from the "user_name" preference; it keys the saved running recharge total
	 * and is printed on receipts.
	 */
	private String user_name;
	/**
	 * appInfoM1 is the parsed view of 18 card blocks concatenated in a fixed order; its serialNum
	 * lets recharge_M1 recognise a reswipe of the card whose write was interrupted. appInfoM1Temp
	 * is parsed from the same bytes at read time and is not edited afterwards.
	 */
	M1_CARD_PUBLIC_APP_INFO appInfoM1, appInfoM1Temp;
	/**
	 * Copies of each M1 block as read before any write, one per block number in the name.
	 * reRecharge_M1 uses them instead of reading the card again, so a retry always starts from the
	 * pre-write bytes; after a successful retry they are reset to empty arrays.
	 */
	byte[] blockData2Temp, blockData4Temp, blockData5Temp, blockData6Temp,
			blockData8Temp, blockData9Temp, blockData10Temp, blockData12Temp,
			blockData13Temp, blockData14Temp, blockData16Temp, blockData17Temp,
			blockData18Temp, blockData20Temp, blockData21Temp, blockData22Temp,
			blockData24Temp, blockData25Temp;

	/**
	 * Builds the screen, loads the newest record, prepares both progress dialogs and reads the
	 * keys and operator data that the cancel paths need; several missing values end with a toast
	 * and finish().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout wires the cancel button to onRechargeCancel, which is why that method is
		// public and takes a View.
		setContentView(R.layout.activity_recharge_cancel);
		setTitle(getString(R.string.revocation_recharge));
		BaseAppManager.getInstance().addActivity(this);

		isShowBackButton(true);
		// initDevice runs before any card or printer field is used; every later reader, printer
		// and beeper call goes through the references it stores.
		initDevice();
		no_data = (TextView) this.findViewById(R.id.no_data);
		cardNo = (TextView) this.findViewById(R.id.cardNo);
		beforeBalance = (TextView) this.findViewById(R.id.beforeBalance);
		recharge_money = (TextView) this.findViewById(R.id.recharge_money);
		managerId = (TextView) this.findViewById(R.id.managerId);
		pingzhengHao = (TextView) this.findViewById(R.id.pingzhengHao);
		keyCenterId = (TextView) this.findViewById(R.id.keyCenterId);
		keyCenterCount = (TextView) this.findViewById(R.id.keyCenterCount);
		btnRechargeCancel = (Button) this.findViewById(R.id.btn_recharge_cancel);
		// db
		rechargeRecordDaoUtils = new DaoUtils<>(MyDataBaseHelper.getSingleton(), RechargeRecord.class);
		try {
			// Orders by id descending and takes the first row, which is the most recently inserted
			// record; an empty table yields null and an exception is only logged, leaving
			// rechargeRecords null.
			rechargeRecords = rechargeRecordDaoUtils.getDao().queryBuilder().orderBy("id", false).queryForFirst();
		} catch (Exception e) {
			Log.d("RrcharegeRecordAdapter", "查询数据失败：" + e);
		}


		// Only a record whose jiSuanStatus is still false is offered; a successful cancel sets
		// jiSuanStatus to true before storing the record, so reopening the screen afterwards shows
		// the no-record message instead.
		if (rechargeRecords != null && !rechargeRecords.jiSuanStatus) {
			no_data.setVisibility(View.GONE);
			updateCardQueryInfo(rechargeRecords);
			Log.e(TAG, "rechargeRecords: "+ rechargeRecords.toString() );

		} else {
			// Without an offerable record only the message is shown; the detail views keep their
			// layout defaults.
			no_data.setVisibility(View.VISIBLE);
			no_data.setText(getString(R.string.revocation_no_record));

		}
		// Local copy of the global sequence counter, taken once when the screen opens.
		count = RunParamsManager.count;
		// Spinner for card and print work; cancelling it only hides the dialog, since nothing here
		// ties it to the worker thread.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.transcationing));


		// Shown while a half-finished M1 cancel waits for the same card to be tapped again; it
		// cannot be cancelled, so besides a successful retry its button is the only way to close
		// it.
		progressReChargeDialog = new ProgressDialog(this);
		progressReChargeDialog.setCancelable(false);
		progressReChargeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressReChargeDialog.setMessage(getString(R.string.revoke_again));
		// The button closes the wait dialog and prints a receipt of type 3, which adds the
		// check_error line in startPrint's first two layouts.
		progressReChargeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.revocation), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
					progressReChargeDialog.dismiss();

					preparePrint(3);
				}
			}
		});

		// Without both the stored consume key and a derived key no card can be debited, so the
		// screen is closed with a message.
		if (RunParamsManager.consumeKey == null) {
			MyToastUtil.showToast(this, getString(R.string.revocation_unable_comsup));
			finish();
		}
		mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
		if (null == mConsumeKey) {
			MyToastUtil.showToast(this, getString(R.string.revocation_unable_work));
			finish();
		}
		try {
			// The operator id and user_name come from the same preference key; an empty value or
			// any exception closes the screen before a card session can start.
			String opr_id = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
			if (opr_id.isEmpty()) {
				MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
				finish();
				return;
			} else {
				this.managerID = opr_id.getBytes();
				Log.d(TAG, "操作员IDmanagerID:" + opr_id);
			}
		} catch (Exception e) {
			MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
			finish();
			return;
		}

		// Read again so user_name is available to the total and receipt code; an empty value
		// closes the screen.
		user_name = (String) SharedPreferencesUtil.obtainData(this,
				"user_name", "");
		if (user_name.isEmpty()) {
			MyToastUtil.showToast(this, getString(R.string.fail_to_get_operator_account));
			finish();
			return;
		}
		// Running total of recharges for this operator; each successful cancel subtracts
		// cancelMoney from it and saves it back under the same account.
		current_total_recharge_money = ServerParamsManager
				.getCurrentTotalRechargeMoney(this, user_name);
		// App-wide events: a sign-in prompt is shown on this screen, and a re-login request closes
		// the app and opens WelcomeActivity.
		MyApplication.getInstance().setEventReceiveListener(new MyApplication.onEventReceiveListener() {
			@Override
			public void onEventReceived() {
				MyApplication.getInstance().showReSignDialog(RechargeCancelZ90Activity.this);
			}

			@Override
			public void onReLogin() {
				MyApplication.getInstance().exitApp();
				Intent intent = new Intent(RechargeCancelZ90Activity.this, WelcomeActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Fetches the reader manager, RF card, printer, beeper and a single-thread executor from the
	 * shared driver manager; all card and print calls in this class go through these references.
	 */
	private void initDevice() {
		mDriverManager = CardReader.getInstance().getDriverManager();
		mCardReadManager = mDriverManager.getCardReadManager();
		mRfCard = mCardReadManager.getRFCard();
		mPrinter = mDriverManager.getPrinter();
		mBeeper = mDriverManager.getBeeper();
		mExecutorService = mDriverManager.getSingleThreadExecutor();
	}

	/**
	 * Views filled by updateCardQueryInfo; the field names do not match what they show, for
	 * example managerId shows the amount and beforeBalance shows the transaction type.
	 */
	Button btnRechargeCancel;
	TextView cardNo, beforeBalance, recharge_money, managerId, pingzhengHao,
			keyCenterId, keyCenterCount;

	private TextView no_data;

	/**
	 * Starts at 1; recharge_M1 performs its block reads and writes only while it is non-zero and
	 * increments it in the branches taken when it is zero.
	 */
	private int testParams = 1;
	private byte[] mConsumeKey;// 消费密钥
	/**
	 * Set to true once an M1 attempt has MAC2 data but fails during block reads or writes. While
	 * true, a tap of the same card goes to reRecharge_M1, and reader errors, reset failures and
	 * request failures restart the card search automatically; reRecharge_M1 sets it back to false
	 * after it completes.
	 */
	private boolean reswipeCardisRechargeSuccess = false;
	/**
	 * 当前TAC
	 */
	private String printTac;
	/**
	 * Recharge amount parsed from otherInfo in updateCardQueryInfo; it stays 0 if parsing fails.
	 * The M1 paths require the card balance to equal this plus beforeBalance.
	 */
	private int rechargeMoney = 0 ;// 交易金额
	/**
	 * Device objects filled by initDevice; they are shared between the UI thread, the card worker
	 * and the print thread.
	 */
	private DriverManager mDriverManager;
	private CardReaderManager mCardReadManager;
	private RfCard mRfCard;
	private Printer mPrinter;
	private Beeper mBeeper;
	private ExecutorService mExecutorService;
	/**
	 * Server reply to the MAC2 request in recharge_M1; its mac2 bytes are the material for every
	 * sector key B, and reRecharge_M1 reuses it on a reswipe. It is set to null after a successful
	 * reswipe.
	 */
	private MAC2 mac2;

	private String driverName;
	/**
	 * Card type label; recharge_M1 sets it from the card and replaces it with the server's card
	 * type when that is not blank.
	 */
	private String mCardType;
	/**
	 * True between onResume and onPause; searchCard starts a search only while it is true, so no
	 * search begins while the screen is in the background.
	 */
	private boolean isCanSearCard = true;

	@Override
	protected void onResume() {
		super.onResume();
		isCanSearCard = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		isCanSearCard = false;
		// Stops any pending search so the listener cannot fire while the screen is paused, and
		// closes the tap prompt.
		mCardReadManager.cancelSearchCard();
		if (rechargeDialog != null) {
			rechargeDialog.dismiss();
		}
	}

	/**
	 * 显示最近一条充值记录；充值记录可撤销时显示撤销按钮，否则隐藏并且不允许点击
	 *
	 * @param recharges 最近一条充值记录
	 */
	private void updateCardQueryInfo(RechargeRecord recharges) {
		// Fills the views from the record. The transaction type "0" is the only one that leaves
		// the cancel button usable.
		cardNo.setText(getString(R.string.card_number) + recharges.cardNo);
		// tranType "0" shows the getDealType(2) label with the button visible and clickable; any
		// other value, including the "1" written after a cancel, shows the revocation label and
		// hides the button.
		if (recharges.tranType.equals("0")) {
			beforeBalance.setText(getString(R.string.trans_type)
					+ getDealType(2));
			btnRechargeCancel.setClickable(true);
			btnRechargeCancel.setBackgroundResource(R.drawable.button_normal_background);
			btnRechargeCancel.setVisibility(View.VISIBLE);
		} else {

			beforeBalance.setText(getString(R.string.trans_type)
					+ getDealType(6));
			btnRechargeCancel.setClickable(false);
			btnRechargeCancel.setBackgroundResource(R.drawable.button_enable_background);
			btnRechargeCancel.setVisibility(View.GONE);
		}
		// The count line is filled but kept hidden.
		recharge_money.setVisibility(View.GONE);
		recharge_money.setText(getString(R.string.trans_count)
				+ recharges.rhargeCount);
		String moneyStr = "";
		try {

			// Characters 12 to 19 of otherInfo hold the amount as eight digits in the smallest
			// unit; for example "00001000" becomes 1000, which MoneyUtil formats for display. A
			// short or non-numeric otherInfo is swallowed, leaving moneyStr empty and
			// rechargeMoney unchanged.
			moneyStr = recharges.otherInfo.substring(12, 20);    //交易金额
			this.rechargeMoney = Integer.valueOf(moneyStr);
			moneyStr = MoneyUtil.intToMoneyFormat(this.rechargeMoney);
		} catch (Exception e) {

		}
		// The amount line uses the currency symbol and the yuan format string with the formatted
		// amount, or an empty amount when parsing failed.
		managerId.setText(getString(R.string.trans_amount)
				+ String.format(Constant.CurrencySymbol+getString(R.string.yuan), moneyStr));
		pingzhengHao.setText(getString(R.string.terminal_number) + recharges.PSAM);

		// chargeDate is parsed by DateUtil and shown as separate time and date lines.
		Date sDate = DateUtil.stringToDate(recharges.chargeDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		keyCenterId.setText(getString(R.string.trans_time) + sdf2.format(sDate));
		keyCenterCount.setText(getString(R.string.trans_date) + sdf.format(sDate));

	}

	/**
	 * Maps an internal type number to a label: 2 is recharge, 6 and 9 are revocation, any other
	 * number yields an empty string.
	 */
	private String getDealType(int transType) {
		switch (transType) {
			case 2:
				return getString(R.string.recharge);
			case 9:
			case 6:
				return getString(R.string.revocation);
			default:
				return "";
		}
	}



	/**
	 * Click handler of the cancel button. Taps closer than 1200 ms apart are dropped: a tap at
	 * 5000 ms followed by one at 5800 ms gives a difference of 800, so the second returns early
	 * without updating lastTimeClick.
	 */
	public void onRechargeCancel(View view) {
		long currentTimeMillis = System.currentTimeMillis();
		if (currentTimeMillis - lastTimeClick < 1200) {
			return;
		} else lastTimeClick = currentTimeMillis;
		// The prompt cannot be dismissed by touching outside; both its Cancel button and a
		// back-key cancel stop the card search.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(getString(R.string.revocation_recharge))
				.setMessage(getString(R.string.revocation_swipe_card))
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mCardReadManager.cancelSearchCard();
					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mCardReadManager.cancelSearchCard();
						Log.d(TAG, "取消寻卡成功");
					}
				});
		// Kept in a field so the listener, dealCard, rechargeMoney and onPause can close it.
		rechargeDialog = builder.create();
		rechargeDialog.show();
		// The search begins after the prompt is visible; the listener closes the prompt once a
		// card is found.
		searchCard();
	}

	/**
	 * Cancels any running search first so that only one search with mListener is pending, then
	 * starts an RF-only search if the screen is in the foreground; 0 is passed as the timeout
	 * argument.
	 */
	public void searchCard() {
		mCardReadManager.cancelSearchCard();
		if (isCanSearCard) {
			mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
			Log.d(TAG, "开始寻卡2");
		}
	}

	/**
	 * Resets the RF field for a CPU card; rfReset must return 0 before any APDU is exchanged,
	 * otherwise the operator sees code 06 and, if a reswipe is pending, the search restarts.
	 */
	private void dealCard(final byte[] uuid) {
		int rc = mRfCard.rfReset();
		Log.d(TAG, "重置卡片状态");
		if (rc == 0) {
			rechargeMoney(uuid, 0); // rechargeMoney0 表示CPU卡，1:表示M1卡
		} else {
			Log.d(TAG, "重置卡片状态：" + rc);
			MyToastUtil
					.showToast(RechargeCancelZ90Activity.this, getString(R.string.activate_card_failed) + " Code: 06");
			if (rechargeDialog != null) {
				if (rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
			}
			// Restarting the search keeps the reswipe loop alive after a failed reset.
			if (true == reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}
	}

	/**
	 * M1 cards skip the reset and go straight to the worker with chip type 1.
	 */
	private void readM1Card(final byte[] uuid) {
		rechargeMoney(uuid, 1); // rechargeMoney0 表示CPU卡，1:表示M1卡

	}

	/**
	 * 最后一次充值的旧余额
	 */
	private int recharge_old_balance;
	/**
	 * Retries left when restarting the search throws: each retry rebinds the device service and
	 * decrements it, so from 3 at most three rebinds happen before a dialog tells the operator the
	 * card cannot be handled.
	 */
	private int reStartWaitCardTimes = 3;

	/**
	 * 重新寻卡；寻卡出错时重新绑定设备服务后重试
	 */
	public void findCardExistAfterReSwipeCard() {
		Log.d(TAG, "重刷 -- 判断卡是否存在");
		// Restarts the search on a new thread so it can be called from the reader and worker
		// threads alike; nothing is done once the activity is finishing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (isFinishing()) {
						return;
					} else {
							searchCard();
							Log.d(TAG, "开始寻卡1");
							return;
					}

				} catch (Exception e) {
					// 重试次数用完后认为设备故障
					if (reStartWaitCardTimes > 0) {
						// Rebinds the reader service and calls this method again, which starts
						// another thread for the retry.
						bindDeviceService();
						reStartWaitCardTimes--;
						findCardExistAfterReSwipeCard();
					} else runOnUiThread(() -> {
						new AlertDialog.Builder(RechargeCancelZ90Activity.this)
								.setTitle(R.string.wait_move_card)
								.setMessage(R.string.wait_move_card_unable_remove)
								.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					});

				}
				return;
			}
		}).start();
	}

	private int current_total_recharge_money;// 账户当前总充值额度
	/**
	 * Number of the receipt copy being printed, shown as index/printerNum; QueryPrintThread raises
	 * it after each finished copy while it is below RunParamsManager.printerNum.
	 */
	private int printerIndex = 1;

	/**
	 * Starts the worker for a found card. The int parameter is the chip type, not an amount: 0
	 * runs rechare_2 for CPU cards and 1 runs recharge_M1. While a previous worker is alive, the
	 * tap only produces a wait message.
	 */
	private void rechargeMoney(final byte[] csn, int rechargeMoney) {
		if (recharegeParasThread != null && recharegeParasThread.isAlive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_wait));
				}
			});

			return;
		}
		// The tap prompt closes and the spinner opens before the worker starts, so the operator
		// sees the transaction running.
		if (rechargeDialog != null && true == rechargeDialog.isShowing()) {
			rechargeDialog.dismiss();
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		// Copied to a final local so the anonymous Runnable can read it.
		final int chipType = rechargeMoney;
		recharegeParasThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					// Failures surface as exceptions: M1RechargeException from the M1 path and
					// RequestException from CPU APDU exchanges; the CPU path otherwise reports its
					// own errors and returns.
					if (chipType == 0) {
						rechare_2(csn);
					} else {
						try {
							recharge_M1(csn);
						} catch (MainNewActivity.M1RechargeException e) {
							// When the M1 attempt left the card half-written, the non-cancelable
							// wait dialog is brought up and the search restarts so the same card
							// can be tapped again.
							if (true == reswipeCardisRechargeSuccess) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (progressReChargeDialog != null) {
											if (progressReChargeDialog.isShowing()) {
												progressReChargeDialog.dismiss();
											}
										}
										if (progressReChargeDialog != null) {
											progressReChargeDialog.show();
										}
									}
								});
								findCardExistAfterReSwipeCard();
							}
						}
					}
				} catch (RequestException e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyToastUtil
									.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_fail_again));
						}
					});
					// A failed APDU exchange also restarts the search when a reswipe is pending.
					if (true == reswipeCardisRechargeSuccess) {
						findCardExistAfterReSwipeCard();
					}
				}
			}

		});
		recharegeParasThread.start();
	}

	/**
	 * Trims the reader's fixed-size buffer to the reply length written into length[0] by
	 * rfExchangeAPDU; a 300-byte buffer with length[0] equal to 6 yields a 6-byte array.
	 */
	private byte[] dealByte(byte[] src, int[] length) {
		byte[] desc = new byte[length[0]];
		System.arraycopy(src, 0, desc, 0, length[0]);
		return desc;
	}


	/**
	 * Closes the spinner and shows error, or the generic cancel-failed text when error is null or
	 * empty. It only posts to the UI thread; callers still throw M1RechargeException themselves to
	 * stop the attempt.
	 */
	void cancelRecharge_M1(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
				if (error != null && error.length() > 0) {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, error);
				} else {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_fail));
				}
			}
		});

	}

	/**
	 * Card number read from the card in the current attempt as hex text; it must equal
	 * rechargeRecords.cardNo and is printed on receipts.
	 */
	private String recharge_card_no = "";
	/**
	 * Card number saved just before the MAC2 request; on a later tap it identifies the same card
	 * when appInfoM1 has no serial yet, and it is cleared after a successful reswipe.
	 */
	private String recharge_card_no_temp = "";

	/**
	 * Card search callbacks arrive off the UI thread, so each one posts its UI work with
	 * runOnUiThread.
	 */
	OnSearchCardListener mListener = new OnSearchCardListener() {
		@Override
		public void onCardInfo(final CardInfoEntity mCardInfoEntity) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only an RF card is handled; reader type 4 is routed to the M1 path and every
					// other type to the CPU path.
					if (mCardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
						byte[] uuid = mCardInfoEntity.getRFuid();
						Log.d(TAG, "csn：" + HexUtil.bytesToHexString(uuid));
						byte cardType = mCardInfoEntity.getRfCardType();
						if (cardType == 4) {
							String cardTypeStr = "card type :" + cardType + " M1 Card";
							Log.d(TAG, cardTypeStr);
							readM1Card(uuid);
						} else {
							String cardTypeStr = "card type :" + cardType + " CPU Card";
							Log.d(TAG, cardTypeStr);
							dealCard(uuid);
						}
					} else {
						Log.d(TAG, "Search card fail, unknown card type!");
						// Any other slot is refused with code 04 and the prompt closes.
						MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_error_04));
						if (rechargeDialog != null) {
							if (rechargeDialog.isShowing()) rechargeDialog.dismiss();
						}
					}
				}
			});

		}

		// A search error shows code 03 and, when a reswipe is pending, restarts the search so the
		// operator can tap again.
		@Override
		public void onError(int errorCode) {
			Log.d("MainActivity", "SEARCH ERROR - " + getErrorDescription(errorCode));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.search_card_failed) + "Code: 03");
					if (rechargeDialog != null) {
						if (rechargeDialog.isShowing()) rechargeDialog.dismiss();
					}
				}
			});
			if (true == reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}

		// No-card events are ignored; the prompt stays open until a card, an error or a cancel.
		@Override
		public void onNoCard(CardReaderTypeEnum paramCardReaderTypeEnum, boolean paramBoolean) {

		}

	};



    /**
     * Cancels a recharge on an M1 card. It checks card status, the validity date and the card
     * number, asks the server for MAC2 data, derives key B for sectors 0, 1, 2, 3 and 6 and reads
     * 18 blocks. After confirming the balance equals beforeBalance plus the recharge amount, it
     * writes the old balance, a log entry and a counter block, reports the cancel and prints.
     * Every stop throws M1RechargeException; failures after the MAC2 step set
     * reswipeCardisRechargeSuccess so the next tap goes to reRecharge_M1.
     */
    private void recharge_M1(byte[] block1Data) throws MainNewActivity.M1RechargeException {
        Log.d(TAG, "rechare_2  1  " + reswipeCardisRechargeSuccess);
        // Re-read on the worker so a cleared account is caught; an empty value closes the screen.
        user_name = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
        if (user_name.isEmpty()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.fail_to_get_operator_account));
                    finish();
                }
            });
            throw new MainNewActivity.M1RechargeException("error");
        }
        // Key material is checked again here; a missing consume key or a failed derivation stops
        // before any card access.
        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.revocation_fail));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] consumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        this.mConsumeKey = consumeKey;
        if (consumeKey == null) {
            cancelRecharge_M1(getString(R.string.revocation_fail));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 由block1的前4字节和前2字节拼成扇区1的key A
        byte[] key0a = new byte[6];
        // For a UID u0 u1 u2 u3 the key becomes u0 u1 u2 u3 u0 u1.
        System.arraycopy(block1Data, 0, key0a, 0, 4);
        System.arraycopy(block1Data, 0, key0a, 4, 2);
        try {
            // Sector 1 blocks 0 and 1, which are card blocks 4 and 5, read with that key A; a
            // block of all zero bytes is treated as an invalid card.
            byte[] block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(key0a), (byte) 0);
            byte[] block5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(key0a), (byte) 0);

            Log.d(TAG, "读取block: 4:" + StringUtils.convertBytesToHex(block4));
            Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(block5));

            if (BytesUtil.isZero(block4) || BytesUtil.isZero(block5)) {
                cancelRecharge_M1(getString(R.string.invalid_card));
                throw new MainNewActivity.M1RechargeException("error");
            }

            // Byte 11 of block 4 is the status: 0x02 continues, 0x01 and 0x04 give the not-in-use
            // message, 0x03 and every other value give the disabled message.
            byte[] cardStatus = new byte[2];
            System.arraycopy(block4, 11, cardStatus, 0, 2);
            if (cardStatus[0] == 0x02) {
                // 状态正常，继续
            } else if (cardStatus[0] == 0x01 || cardStatus[0] == 0x04) {
                cancelRecharge_M1(getString(R.string.card_not_use));
                throw new MainNewActivity.M1RechargeException("error");
            } else if (cardStatus[0] == 0x03) {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new MainNewActivity.M1RechargeException("error");
            } else {
                cancelRecharge_M1(getString(R.string.card_disable));
                throw new MainNewActivity.M1RechargeException("error");
            }

            // 读取卡片有效日期
            byte[] mValidDate = new byte[4];
            // Bytes 4 to 7 of block 5 are turned into eight-digit yyyyMMdd hex text; comparing it
            // as a string with today's date in the same format orders dates correctly because both
            // have the same length and field positions.
            System.arraycopy(block5, 4, mValidDate, 0, 4);

            Log.d(TAG, "读取卡片有效日期:" + StringUtils.convertBytesToHex(mValidDate));
            SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            String currentDate = time.format(new java.util.Date());

            String StartStopDate = HexUtil.bytesToHexString(mValidDate);

            // The expiry check is skipped for one package name and for the general version;
            // otherwise a today later than the card date stops with card_expired.
            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain") && !AppUtil.isVersionGeneral() && ((currentDate.compareTo(StartStopDate)) > 0)) {
                cancelRecharge_M1(getString(R.string.card_expired));
                throw new MainNewActivity.M1RechargeException("" + StartStopDate);
            }


        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.invalid_card));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // On a reswipe the spinner is hidden here; the wait dialog shown by rechargeMoney stays in
        // front.
        if (reswipeCardisRechargeSuccess) {
            Log.d(TAG, "progressDialog.isShowing():" + progressDialog.isShowing());
            RechargeCancelZ90Activity.this.dismissDialog();
        }

        // 验证扇区0的块3
        new M1_CARD_PUBLIC_APP_INFO();
        // Authenticates card block 3 with a fixed key so block 1 can be read; each reader call
        // returns non-zero on failure.
        byte[] b3 = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, b3) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }

        // 读取块1
        byte[] cardTAC_A = new byte[4];
        byte[] cardHEAD_A = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, cardHEAD_A) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // Bytes 8 to 11 of block 1 are copied into cardTAC_A.
        System.arraycopy(cardHEAD_A, 8, cardTAC_A, 0, 4);
        BytesUtil.bcd2Str(cardTAC_A).getBytes();

        // 读取块2
        byte[] debitCode = new byte[8];
        byte[] cardHEAD_B = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 2, cardHEAD_B) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // Block 2 holds debitCode in bytes 0 to 7 and industry_code in bytes 8 to 15; ambump is
        // the BCD text of industry_code and goes into the MAC2 request.
        System.arraycopy(cardHEAD_B, 0, debitCode, 0, 8);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitCode));

        byte[] industry_code = new byte[8];
        System.arraycopy(cardHEAD_B, 8, industry_code, 0, 8);
        Log.d(TAG, "读取行业代码:" + StringUtils.convertBytesToHex(industry_code));
        byte[] ambump = BytesUtil.bcd2Str(industry_code).getBytes();

        // 验证扇区1的块7
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 读取块4 获取卡号
        byte[] cardNO = new byte[8];
        byte[] cardHEADB = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 4, cardHEADB) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // Bytes 0 to 7 of block 4 are the card number; its hex text is compared with the record,
        // and its BCD text card_NO is sent in the MAC2 request.
        System.arraycopy(cardHEADB, 0, cardNO, 0, 8);

        recharge_card_no = StringUtils.convertBytesToHex(cardNO);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardNO));
        // 卡号
        byte[] card_NO = BytesUtil.bcd2Str(cardNO).getBytes();

        byte[] cardStatus = new byte[2];
        // Bytes 12 and 13 of block 4 choose a card-type label, with a separate set of labels for
        // the general version; the server's card type may replace it later.
        System.arraycopy(cardHEADB, 12, cardStatus, 0, 2);
        Log.d(TAG, "" + StringUtils.convertBytesToHex(cardStatus));

        if (AppUtil.isVersionGeneral()) {
            if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.disable_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card_bhutan);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.driver_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        } else {
            if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.adult_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.counting_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.student_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.old_card);
            } else if (Arrays.equals(cardStatus, new byte[]{})) {
                mCardType = getResources().getString(R.string.staff_card);
            } else {
                mCardType = getResources().getString(R.string.other_card);
            }
        }

        // 验证扇区0的块3
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, b3) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // 卡号后两位
        byte[] cardNONo = new byte[2];
        // The last two card number bytes feed every key derivation below, for both key A and key
        // B.
        System.arraycopy(cardNO, 6, cardNONo, 0, 2);
        byte[] debitKeyA = new byte[4];
        byte[] debitKeyB = new byte[4];
        byte[] debit_key = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, debit_key) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        // Block 1 bytes 0 to 3 are debitKeyA and bytes 4 to 7 debitKeyB; the first byte of each is
        // passed into the key A and key B derivations.
        System.arraycopy(debit_key, 0, debitKeyA, 0, 4);
        System.arraycopy(debit_key, 4, debitKeyB, 0, 4);

        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitKeyA));
        Log.d(TAG, "" + StringUtils.convertBytesToHex(debitKeyB));

        // 计算扇区2的key A
        byte[] debit_sector_0_key = new byte[1];
        System.arraycopy(debitKeyA, 0, debit_sector_0_key, 0, 1);

        // Derives key A for sector 2 from the consume key, the UID, the last two card number
        // bytes, the first debitKeyA byte and sector number 2; only the first six bytes form the
        // key, and a null result stops the attempt.
        byte[] sectorKeyA = ConsumeKey.getM1SensorKeyA(consumeKey, block1Data, cardNONo, debit_sector_0_key, new byte[]{0x02});
        if (sectorKeyA == null) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] keyA2 = new byte[6];
        System.arraycopy(sectorKeyA, 0, keyA2, 0, 6);

        byte[] block8;
        try {
            // Sector 2 blocks 0 and 1 are card blocks 8 and 9; all-zero data means the key or the
            // card is wrong.
            block8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            if (BytesUtil.isZero(block8)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new MainNewActivity.M1RechargeException("error");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d("block 8", HexUtil.bytesToHexString(block8));

        byte[] block9;
        try {
            block9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyA2), (byte) 0);
            if (BytesUtil.isZero(block9)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                throw new MainNewActivity.M1RechargeException("error");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d("block 9", HexUtil.bytesToHexString(block9));

        byte[] tradingKey = new byte[2];
        // Block 8 bytes 10 and 11 hold a big-endian counter; tradingIndex is that value plus 1, so
        // 0x00 0x05 becomes 5, then 6, then 0x00 0x06. money is bytes 2 to 5 of the same block.
        System.arraycopy(block8, 10, tradingKey, 0, 2);
        byte[] tradingIndex = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(tradingKey) + 1);
        Log.d(TAG, BytesUtil.twoBytesOfBigEndianToInt(tradingKey) + "");
        byte[] money = new byte[4];
        System.arraycopy(block8, 2, money, 0, 4);
        Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(money) + "");

        // Switch back to sector 1 before the card number check and the later reads there.
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }


        String cardNO1 = "";
        // The tapped card must be the one in the record, compared as hex text.
        if (!recharge_card_no.equals(rechargeRecords.cardNo)) {
            cancelRecharge_M1(getString(R.string.revocation_card_not));
            throw new MainNewActivity.M1RechargeException("error");
        }

        // Picks the card number seen on an earlier attempt: the serial parsed into appInfoM1 if it
        // is not all zero, else recharge_card_no_temp.
        if (appInfoM1 != null && !BytesUtil.isZero(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))) {
            cardNO1 = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum));
        } else if (recharge_card_no_temp != null && recharge_card_no_temp.length() > 0) {
            cardNO1 = recharge_card_no_temp;
        }

        // Same card with a pending reswipe: finish the interrupted cancel from the cached blocks.
        // reRecharge_M1 clears the reswipe flag on success, and the exception thrown afterwards
        // only keeps this method from running the full path again; the catch in rechargeMoney then
        // sees the flag false and does nothing more.
        if (cardNO1.length() > 0 && cardNO1.equals(recharge_card_no) && reswipeCardisRechargeSuccess) {
            Log.e(TAG, cardNO1 + "");
            Log.e(TAG, count + "");
            try {
                reRecharge_M1(block1Data);
                if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
                    progressReChargeDialog.dismiss();
                }
            } catch (MainNewActivity.M1RechargeException e) {
                e.printStackTrace();
                throw new MainNewActivity.M1RechargeException(e.toString());
            }
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.e(TAG, cardNO1 + "");

        // A failed re-authentication here hides the spinner without a message.
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, key0a) != 0) {
            Log.d(TAG, "");
            RechargeCancelZ90Activity.this.dismissDialog();
            throw new MainNewActivity.M1RechargeException("error");
        }

        byte[] money1 = new byte[4];
        byte[] bytes = new byte[4];
        // Block 9 bytes 0 to 3 hold the balance little-endian; bytes is the same value reversed to
        // big-endian. For 10 27 00 00, bytes becomes 00 00 27 10 and recharge_old_balance is
        // 10000.
        System.arraycopy(block9, 0, money1, 0, 4);
        System.arraycopy(money1, 3, bytes, 0, 1);
        System.arraycopy(money1, 2, bytes, 1, 1);
        System.arraycopy(money1, 1, bytes, 2, 1);
        System.arraycopy(money1, 0, bytes, 3, 1);

        recharge_old_balance = BytesUtil.fourBytesOfLittleEndianToInt(money1);
        Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(money1) + "");

        byte[] block5 = new byte[16];
        // Block 5 is read again under the current sector 1 authentication.
        if (mRfCard.m1ReadBlock((byte) 5, block5) != 0) {
            cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
            throw new MainNewActivity.M1RechargeException("error");
        }
        Log.d(TAG, "读取block: 5:" + StringUtils.convertBytesToHex(block5));

        byte[] track2 = new byte[4];
        // track2 is rechargeMoney as four big-endian bytes, part of the MAC2 request.
        System.arraycopy(BytesUtil.intToFourBytesOfBigEndian(rechargeMoney), 0, track2, 0, 4);

        // Terminal number bytes for the request; pasm_no puts two zero bytes in front via the
        // "0000" prefix.
        byte[] terminal_number = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        pasm_no = HexUtil.hexStringToBytes("0000" + RunParamsManager.terminal_number);
        //时间
        byte[] cardValidDate = new byte[8];
        // Only the first four of the eight bytes are filled, from block 8 bytes 12 to 15; the
        // remaining four stay zero.
        System.arraycopy(block8, 12, cardValidDate, 0, 4);
        Log.d(TAG, HexUtil.bytesToHexString(cardValidDate));
        // Time stamp of this cancel; the clone lets a reswipe reuse it.
        rechargeDate = new Date();
        rechargeDateTemp = (Date) rechargeDate.clone();
        //日期
        byte[] cardID = new byte[7];
        SimpleDateFormat times = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        String currentDates = times.format(rechargeDate);
        // The 14-digit yyyyMMddHHmmss text is hex-decoded so each pair of digits becomes one byte,
        // giving the 7 bytes of cardID.
        System.arraycopy(HexUtil.hexStringToBytes(currentDates), 0, cardID, 0, 7);
        Log.d(TAG, currentDates);
        // mac2_flage and tran_sector are single bytes set to 0x01, both sent in the request.
        byte[] mac2_flage = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, mac2_flage, 0, 1);
        byte[] tran_sector = new byte[1];
        System.arraycopy(new byte[]{0x01}, 0, tran_sector, 0, 1);

        // Remembered before the server call so a reswipe after any later failure can be matched to
        // this card.
        recharge_card_no_temp = StringUtils.convertBytesToHex(cardNO);
        ComIso8583 iso8583 = new ComIso8583(this);

        // count, the center count and rechargeMoney are BCD-encoded at widths of 4, 3 and 4 bytes.
        byte[] b_count = BcdUtil.intToBcd(count, 4);
        byte[] b_t_center_num = managerID;
        byte[] b_center_count = BcdUtil.intToBcd(RunParamsManager.center_count, 3);
        byte[] amount = BcdUtil.intToBcd(this.rechargeMoney, 4);

        CardUtils cardUtils = CardUtils.getInstance();

        // CardUtils packs the card fields into for9F28, and Field48Util.getMac2 wraps it with the
        // card number, counters, operator id and amount into the MAC2 request payload.
        byte[] for9F28 = cardUtils.GET_FOR_9F28_M1(debitCode, industry_code, cardNO, cardStatus, debitKeyB, tradingIndex, money, bytes, track2, terminal_number, cardValidDate, cardID, mac2_flage);
        byte[] data = Field48Util.getMac2(card_NO, b_count, b_t_center_num, b_center_count, ambump, amount, for9F28,
                cardStatus, pasm_no, block1Data, mac2_flage, tran_sector);

        try {
            // Online request for the MAC2 data. FIELD_39_9A shows a dialog that closes this screen
            // and opens WelcomeActivity; FIELD_34_31 shows the card-lock message; any other error
            // shows its own message. All three stop before any key B exists, so no reswipe is
            // armed.
            mac2 = iso8583.getMac2(data, 1);
        } catch (ComIso8583Exception e) {
            e.printStackTrace();
            if (e.getErrorEvent().equals("FIELD_39_9A")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                .setTitle(R.string.operator_error)
                                .setCancelable(false)
                                .setMessage(e.getMessage())
                                .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        RechargeCancelZ90Activity.this.finish();
                                        startActivity(new Intent(RechargeCancelZ90Activity.this, WelcomeActivity.class));
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        RechargeCancelZ90Activity.this.finish();
                                        startActivity(new Intent(RechargeCancelZ90Activity.this, WelcomeActivity.class));
                                    }
                                }).show();
                    }
                });
                throw new MainNewActivity.M1RechargeException("error");
            } else if (e.getErrorEvent().equals("FIELD_34_31")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.failed_to_card_lock));
                    }
                });
                throw new MainNewActivity.M1RechargeException("error");
            }
            cancelRecharge_M1(e.getMessage());
            throw new MainNewActivity.M1RechargeException("error");
        }
        // A non-blank card type from the server replaces the label read from the card.
        String castType1 = new String(mac2.mCardType, StandardCharsets.UTF_8).trim();
        if (castType1.length() > 0) {
            mCardType = castType1;
        }
        // Key material is re-checked after the server call; if it is gone the method returns
        // without touching the card.
        if (RunParamsManager.consumeKey == null) {
            return;
        }
        this.mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (this.mConsumeKey == null) {
            return;
        }

        byte[] sectorNum = new byte[1];
        // Key B for sectors 0, 1, 2, 3 and 6 comes from the server's mac2 bytes, the UID, the last
        // two card number bytes, the first debitKeyB byte and the sector number; only the first
        // six bytes of each result are used. Sector 3's key also opens sectors 4 and 5 below.
        System.arraycopy(debitKeyB, 0, sectorNum, 0, 1);

        byte[] mac2mac2 = this.mac2.mac2;

        StringUtils.convertHexToBytes("");
        byte[] sectorKeyB0 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x00});
        byte[] keyB0 = new byte[6];
        System.arraycopy(sectorKeyB0, 0, keyB0, 0, 6);

        byte[] sectorKeyB1 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x01});
        byte[] keyB1 = new byte[6];
        System.arraycopy(sectorKeyB1, 0, keyB1, 0, 6);

        byte[] sectorKeyB2 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x02});
        byte[] keyB2 = new byte[6];
        System.arraycopy(sectorKeyB2, 0, keyB2, 0, 6);

        byte[] sectorKeyB3 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x03});
        byte[] keyB3 = new byte[6];
        System.arraycopy(sectorKeyB3, 0, keyB3, 0, 6);

        byte[] sectorKeyB6 = ConsumeKey.getM1SensorKeyB(mac2mac2, block1Data, cardNONo, sectorNum, new byte[]{0x06});
        byte[] keyB6 = new byte[6];
        System.arraycopy(sectorKeyB6, 0, keyB6, 0, 6);

        // The write sequence runs only while testParams is non-zero; the else branch at the end
        // asks for a reswipe instead.
        if (testParams != 0) {
            byte[] block2;
            byte[] block4;
            byte[] block5_1;
            byte[] block6_0;
            byte[] block8_2;
            byte[] block9_2;
            byte[] block10_2;
            byte[] block12_3;
            byte[] block13_3;
            byte[] block14_3;
            byte[] block16_4;
            byte[] block17_4;
            byte[] block18_4;
            byte[] block20_5;
            byte[] block21_5;
            byte[] block22_5;
            byte[] block24_6;
            byte[] block25_6;
            // 读块2
            try {
                // Reads 18 blocks with key B (flag 0x01). The first two arguments are sector and
                // block within the sector, so the card block is sector times 4 plus the index: (2,
                // 1) is block 9 and (6, 1) is block 25. Trailer blocks such as 3, 7 and 11 are not
                // read.
                block2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyB0), (byte) 0x01);
                Log.d("block 2", HexUtil.bytesToHexString(block2));

                // 读块4
                block4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 4", HexUtil.bytesToHexString(block4));

                // 读块5
                block5_1 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 5", HexUtil.bytesToHexString(block5_1));

                // 读块6
                block6_0 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01);
                Log.d("block 6", HexUtil.bytesToHexString(block6_0));

                // 读块8
                block8_2 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 8", HexUtil.bytesToHexString(block8_2));

                // 读块9
                block9_2 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 9", HexUtil.bytesToHexString(block9_2));

                // 读块10
                block10_2 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                Log.d("block 10", HexUtil.bytesToHexString(block10_2));

                // 读块12
                block12_3 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 12", HexUtil.bytesToHexString(block12_3));

                // 读块13
                block13_3 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 13", HexUtil.bytesToHexString(block13_3));

                // 读块14
                block14_3 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 14", HexUtil.bytesToHexString(block14_3));

                // 读块16
                block16_4 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 16", HexUtil.bytesToHexString(block16_4));

                // 读块17
                block17_4 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 17", HexUtil.bytesToHexString(block17_4));

                // 读块18
                block18_4 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 18", HexUtil.bytesToHexString(block18_4));

                // 读块20
                block20_5 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 20", HexUtil.bytesToHexString(block20_5));

                // 读块21
                block21_5 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 21", HexUtil.bytesToHexString(block21_5));

                // 读块22
                block22_5 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01);
                Log.d("block 22", HexUtil.bytesToHexString(block22_5));

                // 读块24
                block24_6 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01);
                Log.d("block 24", HexUtil.bytesToHexString(block24_6));

                // 读块25
                block25_6 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01);
                Log.d("block 25", HexUtil.bytesToHexString(block25_6));

                // Only blocks 2, 4, 5, 8, 9, 10, 24 and 25 must be non-zero; block 6 and the log
                // blocks 12 to 22 may be all zero. A failure from here on arms the reswipe.
                if (BytesUtil.isZero(block2) || BytesUtil.isZero(block4) || BytesUtil.isZero(block5_1) || BytesUtil.isZero(block8_2) || BytesUtil.isZero(block9_2) || BytesUtil.isZero(block10_2) || BytesUtil.isZero(block24_6) || BytesUtil.isZero(block25_6)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException("");
                }
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }

            Log.e("", "");
            // Pre-write copies for reRecharge_M1; every copy is sized from block2 and filled from
            // its own block.
            blockData2Temp = new byte[block2.length];
            blockData4Temp = new byte[block2.length];
            blockData5Temp = new byte[block2.length];
            blockData6Temp = new byte[block2.length];
            blockData8Temp = new byte[block2.length];
            blockData9Temp = new byte[block2.length];
            blockData10Temp = new byte[block2.length];
            blockData12Temp = new byte[block2.length];
            blockData13Temp = new byte[block2.length];
            blockData14Temp = new byte[block2.length];
            blockData16Temp = new byte[block2.length];
            blockData17Temp = new byte[block2.length];
            blockData18Temp = new byte[block2.length];
            blockData20Temp = new byte[block2.length];
            blockData21Temp = new byte[block2.length];
            blockData22Temp = new byte[block2.length];
            blockData24Temp = new byte[block2.length];
            blockData25Temp = new byte[block2.length];
            System.arraycopy(block2, 0, blockData2Temp, 0, block2.length);
            System.arraycopy(block4, 0, blockData4Temp, 0, block4.length);
            System.arraycopy(block5_1, 0, blockData5Temp, 0, block5_1.length);
            System.arraycopy(block6_0, 0, blockData6Temp, 0, block6_0.length);
            System.arraycopy(block8_2, 0, blockData8Temp, 0, block8_2.length);
            System.arraycopy(block9_2, 0, blockData9Temp, 0, block9_2.length);
            System.arraycopy(block10_2, 0, blockData10Temp, 0, block10_2.length);
            System.arraycopy(block12_3, 0, blockData12Temp, 0, block12_3.length);
            System.arraycopy(block13_3, 0, blockData13Temp, 0, block13_3.length);
            System.arraycopy(block14_3, 0, blockData14Temp, 0, block14_3.length);
            System.arraycopy(block16_4, 0, blockData16Temp, 0, block16_4.length);
            System.arraycopy(block17_4, 0, blockData17Temp, 0, block17_4.length);
            System.arraycopy(block18_4, 0, blockData18Temp, 0, block18_4.length);
            System.arraycopy(block20_5, 0, blockData20Temp, 0, block20_5.length);
            System.arraycopy(block21_5, 0, blockData21Temp, 0, block21_5.length);
            System.arraycopy(block22_5, 0, blockData22Temp, 0, block22_5.length);
            System.arraycopy(block24_6, 0, blockData24Temp, 0, block24_6.length);
            System.arraycopy(block25_6, 0, blockData25Temp, 0, block25_6.length);

            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            // The concatenation order 2, 4, 5, 6, 8, 9, 10, 24, 25, 12, 13, 14, 16, 17, 18, 20,
            // 21, 22 is the layout putData reads; the same order is used everywhere the blocks are
            // parsed or saved.
            byte[] bytes1 = BytesUtil.concatArrays(block2, block4, block5_1, block6_0, block8_2, block9_2, block10_2, block24_6, block25_6, block12_3, block13_3, block14_3, block16_4, block17_4, block18_4, block20_5, block21_5, block22_5);
            appInfoM1.putData(bytes1);
            appInfoM1Temp.putData(bytes1);

            // The card must still hold exactly beforeBalance plus the recharge amount: with
            // beforeBalance 5000 and an amount of 1000 the card must show 6000, otherwise the
            // cancel is refused.
            int money_l = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            int moneyNew = Integer.valueOf(rechargeRecords.beforeBalance);
            if (money_l != rechargeMoney + moneyNew) {
                cancelRecharge_M1(getString(R.string.revocation_amount_cannot));
                throw new MainNewActivity.M1RechargeException("");
            }
            // The balance kept as before the cancel: the card balance in the general version,
            // otherwise beforeBalance. With the numbers above, startPrint's general layout prints
            // 6000 and 6000 minus 1000, and its last layout adds 1000 to 5000, so both read 6000
            // before and 5000 after.
            recharge_old_balance = AppUtil.isVersionGeneral() ? money_l : moneyNew;
            Log.d(TAG, recharge_old_balance + "");
            // The main wallet and its copy are each checked; the cancel proceeds if either passes
            // validWalletMoney.
            boolean insUsePurse = validWalletMoney(appInfoM1, false);
            boolean insLock = validWalletMoney(appInfoM1, true);
            if (!insUsePurse && !insLock) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_error));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException("error");
            }

            if (!Arrays.equals(block9_2, block10_2)) {
                int money1_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
                int money2_2 = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));

            }

            // logCount is the slot of the newest log entry on the card.
            byte logCount = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
            Log.d(TAG, logCount + "");

            // Snapshot saved under the card number hex plus "01"; its newMoney and rechargeMoney
            // fields supply the log entry and cancelMoney below.
            String TestSharedStringCardClient1 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "01", "");
            M1_CARD_PUBLIC_APP_INFO m1_card_public_app_info_recharge = new M1_CARD_PUBLIC_APP_INFO();
            m1_card_public_app_info_recharge.putData(HexUtil.hexStringToBytes(TestSharedStringCardClient1));
            Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.money)));

            // Next log slot: counts below 9 advance by one and 9 or more wrap to 1, so 3 gives 4
            // and 9 gives 1.
            int logNumber = 0;
            if (logCount < 0x09) {
                logNumber = logCount + 1;
            } else {
                logNumber = 1;
            }
            Log.d(TAG, logNumber + "");

            Log.d(TAG, HexUtil.bytesToHexString(block5_1));
            // Bytes 12 to 15 of block 5 take the terminal number.
            byte[] terminalCode = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
            writeBytes(block5_1, terminalCode, 12, 4);
            Log.d(TAG, HexUtil.bytesToHexString(block5_1));

            Log.d(TAG, HexUtil.bytesToHexString(block6_0));

            // Characters 4 to 11 of the yyMMddHHmmss text are day, hour, minute and second;
            // hex-decoding them gives the four time bytes of the log entry.
            SimpleDateFormat rechargeDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
            String oldRechargeDate = rechargeDateFormat.format(rechargeDate);

            Log.d(TAG, HexUtil.bytesToHexString(block6_0));

            Log.d(TAG, HexUtil.bytesToHexString(block8_2));

            Log.d(TAG, HexUtil.bytesToHexString(block8_2));

            Log.d(TAG, HexUtil.bytesToHexString(block9_2));
            // Block 9 is rewritten with the old balance: bytes 0 to 3 little-endian, 4 to 7 its
            // bitwise complement, 8 to 11 the value again; bytes 12 to 15 keep their content. For
            // 5000 this is 88 13 00 00, then 77 EC FF FF, then 88 13 00 00.
            byte[] newBalanceBytes = BytesUtil.intToFourBytesOfLittleEndian(moneyNew);

            writeBytes(block9_2, newBalanceBytes, 0, 4);
            byte[] bytes1y = BytesUtil.intToFourBytesOfLittleEndian(~moneyNew);
            writeBytes(block9_2, bytes1y, 4, 4);
            boolean b = compareMoney(newBalanceBytes, bytes1y);
            writeBytes(block9_2, newBalanceBytes, 8, 4);
            Log.d(TAG, HexUtil.bytesToHexString(block9_2));

            Log.d(TAG, HexUtil.bytesToHexString(block10_2));

            // Block 10 becomes an exact copy of block 9.
            writeBytes(block10_2, block9_2, 0, 16);

            Log.d(TAG, HexUtil.bytesToHexString(block10_2));

            // Log entry layout: bytes 0 to 3 the time, 4 to 7 the snapshot's three-byte newMoney
            // widened to four bytes, 8 to 10 the snapshot's rechargeMoney, 11 the type byte 0x02,
            // 12 to 15 the terminal number.
            byte[] logContent = new byte[16];
            System.arraycopy(HexUtil.hexStringToBytes(oldRechargeDate.substring(4, 12)), 0, logContent, 0, 4);
            System.arraycopy(BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.newMoney))), 0, logContent, 4, 4);
            System.arraycopy(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.rechargeMoney), 0, logContent, 8, 3);
            System.arraycopy(new byte[]{(byte) 0x02}, 0, logContent, 11, 1);
            System.arraycopy(terminalCode, 0, logContent, 12, 4);
            Log.d(TAG, HexUtil.bytesToHexString(logContent));

            byte[] sector = new byte[1];
            // Slots 1 to 9 map to blocks 12, 13, 14, 16, 17, 18, 20, 21 and 22, skipping the
            // trailers 15 and 19; sector records the slot number for block 24.
            switch (logNumber) {
                case 1:
                    Log.d(TAG, HexUtil.bytesToHexString(block12_3));
                    writeBytes(block12_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block12_3));
                    System.arraycopy(new byte[]{(byte) 0x01}, 0, sector, 0, 1);
                    break;
                case 2:
                    Log.d(TAG, HexUtil.bytesToHexString(block13_3));
                    writeBytes(block13_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block13_3));
                    System.arraycopy(new byte[]{(byte) 0x02}, 0, sector, 0, 1);
                    break;
                case 3:
                    Log.d(TAG, HexUtil.bytesToHexString(block14_3));
                    writeBytes(block14_3, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block14_3));
                    System.arraycopy(new byte[]{(byte) 0x03}, 0, sector, 0, 1);
                    break;
                case 4:
                    Log.d(TAG, HexUtil.bytesToHexString(block16_4));
                    writeBytes(block16_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block16_4));
                    System.arraycopy(new byte[]{(byte) 0x04}, 0, sector, 0, 1);
                    break;
                case 5:
                    Log.d(TAG, HexUtil.bytesToHexString(block17_4));
                    writeBytes(block17_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block17_4));
                    System.arraycopy(new byte[]{(byte) 0x05}, 0, sector, 0, 1);
                    break;
                case 6:
                    Log.d(TAG, HexUtil.bytesToHexString(block18_4));
                    writeBytes(block18_4, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block18_4));
                    System.arraycopy(new byte[]{(byte) 0x06}, 0, sector, 0, 1);
                    break;
                case 7:
                    Log.d(TAG, HexUtil.bytesToHexString(block20_5));
                    writeBytes(block20_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block20_5));
                    System.arraycopy(new byte[]{(byte) 0x07}, 0, sector, 0, 1);
                    break;
                case 8:
                    Log.d(TAG, HexUtil.bytesToHexString(block21_5));
                    writeBytes(block21_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block21_5));
                    System.arraycopy(new byte[]{(byte) 0x08}, 0, sector, 0, 1);
                    break;
                case 9:
                    Log.d(TAG, HexUtil.bytesToHexString(block22_5));
                    writeBytes(block22_5, logContent, 0, 16);
                    Log.d(TAG, HexUtil.bytesToHexString(block22_5));
                    System.arraycopy(new byte[]{(byte) 0x09}, 0, sector, 0, 1);
                    break;
            }

            Log.d(TAG, HexUtil.bytesToHexString(block24_6));
            // Block 24: byte 0 gets the new slot, bytes 1 and 2 the release count plus one as
            // big-endian, byte 3 the value 0x01, and byte 15 the XOR of the block's bytes.
            writeBytes(block24_6, sector, 0, 1);
            // The release count comes from appInfoM1, which still holds the unedited blocks at
            // this point, so it is the card's current count.
            int AllofRechargeCount = BytesUtil.twoBytesOfBigEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.releaseCount));
            int nextAllofRechargeCount = AllofRechargeCount + 1;
            byte[] next_m_allRechargeCount = BytesUtil.intToTwoBytesOfBigEndian(nextAllofRechargeCount);
            writeBytes(block24_6, next_m_allRechargeCount, 1, 2);

            writeBytes(block24_6, new byte[]{(byte) 0x01}, 3, 1);
            byte[] xor = new byte[]{(byte) (block24_6[0] ^ block24_6[1] ^ block24_6[2] ^ block24_6[3] ^ block24_6[4] ^ block24_6[5] ^ block24_6[6] ^ block24_6[7] ^ block24_6[8] ^ block24_6[9] ^ block24_6[10] ^ block24_6[11] ^ block24_6[12] ^ block24_6[13] ^ block24_6[14] ^ block24_6[15])};
            writeBytes(block24_6, xor, 15, 1);
            Log.d(TAG, HexUtil.bytesToHexString(block24_6));

            Log.d(TAG, HexUtil.bytesToHexString(block25_6));
            // Block 25 is made an exact copy of block 24.
            writeBytes(block25_6, block24_6, 0, 16);

            Log.d(TAG, HexUtil.bytesToHexString(block25_6));

            //更新数据
            new M1_CARD_PUBLIC_APP_INFO();
            // appInfoM1 is reparsed from the edited blocks and the hex image is saved under the
            // card number plus "03".
            byte[] bytes2 = BytesUtil.concatArrays(block2, block4, block5_1, block6_0, block8_2, block9_2, block10_2, block24_6, block25_6, block12_3, block13_3, block14_3, block16_4, block17_4, block18_4, block20_5, block21_5, block22_5);
            appInfoM1.putData(bytes2);

            String s = HexUtil.bytesToHexString(bytes2);
            SharedPreferencesUtil.saveData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "03", s);
            String TestSharedStringCardClient1_after = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(cardNO) + "03", "");
            M1_CARD_PUBLIC_APP_INFO m1_card_public_app_info_recharge_after = new M1_CARD_PUBLIC_APP_INFO();
            m1_card_public_app_info_recharge.putData(HexUtil.hexStringToBytes(TestSharedStringCardClient1_after));
            Log.d(TAG, "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge_after.mCardId)) + "" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge_after.money)));

            Log.d(TAG, "" + current_total_recharge_money + "" + this.cancelMoney + " 加宽后余额：" + (current_total_recharge_money - this.cancelMoney));
            try {
                // Write order: blocks 24 and 25 with byte 3 at 0x01, then 5, 6, 8, 9 and 10, then
                // the one log block for the slot, and last 24 and 25 again with byte 3 at 0x02.
                // Any failure arms the reswipe so the next tap of the same card runs
                // reRecharge_M1.
                M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block24_6);
                M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block25_6);
                M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01, block5_1);
                M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 0x01, block6_0);
                M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block8_2);
                M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block9_2);
                M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01, block10_2);

                switch (logNumber) {
                    case 1:
                        // 块 12
                        M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block12_3);
                        break;
                    case 2:
                        // 块 13
                        M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block13_3);
                        break;
                    case 3:
                        // 块 14
                        M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block14_3);
                        break;
                    case 4:
                        // 块 16
                        M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block16_4);
                        break;
                    case 5:
                        // 块 17
                        M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block17_4);
                        break;
                    case 6:
                        // 块 18
                        M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block18_4);
                        break;
                    case 7:
                        // 块 20
                        M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block20_5);
                        break;
                    case 8:
                        // 块 21
                        M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block21_5);
                        break;
                    case 9:
                        // 块 22
                        M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 0x01, block22_5);
                        break;
                }
                // Byte 3 of block 24 changes from 0x01 to 0x02 only after every data block has
                // been written; block 25 is refreshed to match.
                writeBytes(block24_6, new byte[]{(byte) 0x02}, 3, 1);
                M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block24_6);
                System.arraycopy(block24_6, 0, block25_6, 0, 16);
                M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 0x01, block25_6);
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                RechargeCancelZ90Activity.this.dismissDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }

            if (testParams != 0) {
                // 读块9
                byte[] block6_1;
                try {
                    // Reads sector 2 block 1, card block 9, back after the writes; an unreadable
                    // or all-zero block arms the reswipe. Bytes 12 to 14 are copied into deposit
                    // for logging.
                    block6_1 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 0x01);
                    if (BytesUtil.isZero(block6_1)) {
                        cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                        reswipeCardisRechargeSuccess = true;
                        throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
                    }
                } catch (M1CardUtils.M1OperationException e) {
                    e.printStackTrace();
                    RechargeCancelZ90Activity.this.dismissDialog();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                        }
                    });
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException(e.toString());
                }

                Log.d(TAG, "读取block: 6:" + StringUtils.convertBytesToHex(block6_1));
                byte[] deposit = new byte[4];
                System.arraycopy(block6_1, 12, deposit, 0, 3);
                Log.d(TAG, BytesUtil.fourBytesOfLittleEndianToInt(deposit) + "");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
                    }
                });
                // The amount undone comes from the "01" snapshot; the operator total drops by it
                // and is saved, mirrored in RunParamsManager, and the recharge tally is
                // decremented.
                cancelMoney = BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(m1_card_public_app_info_recharge.rechargeMoney));

                this.current_total_recharge_money = current_total_recharge_money - cancelMoney;
                ServerParamsManager.saveCurrentTotalRechargeMoney(RechargeCancelZ90Activity.this, user_name, current_total_recharge_money);
                RunParamsManager.total_recharge_money = current_total_recharge_money;
                ServerParamsManager.subRechargeBiShu(this);

                String oldRechargeDate1 = rechargeRecords.chargeDate;

                // The new release count as a four-byte big-endian value serves as the TAC; a count
                // of 7 becomes 8 and prints as 00000008.
                byte[] bytes3 = BytesUtil.intToFourBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(next_m_allRechargeCount));
                Log.e(TAG, "充值时的日期时间:" + oldRechargeDate1);
                Log.e(TAG, "撤销交易日期时间:" + rechargeDateFormat.format(rechargeDate));
                Log.e(TAG, "重刷充值1上报记录serialNum:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)) + "\n" +
                        "mCardType" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)) + "" + BytesUtil.twoBytesOfBigEndianToInt(next_m_allRechargeCount) + "" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase() + "" +
                        "count" + count + "\n" +
                        "center_count" + RunParamsManager.center_count + "" + user_name + "\n" + "cancelMoney:" + cancelMoney + "\n" + "moneyNew:" + moneyNew + "\n" + "oldRechargeDate:" + oldRechargeDate1 + "\n" + "rechargeDate:" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate) + "");

                // Cancel message: serial, UID, card type, operator id, BCD count and center count,
                // card id, four zero bytes, BCD amount and old balance, the original and new
                // times, and the TAC. A send failure is only logged; the card is already changed.
                byte[] data1 = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes(), block1Data, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)), managerID, BcdUtil.intToBcd(count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3), HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes(), HexUtil.hexStringToBytes("00000000"), BcdUtil.intToBcd(cancelMoney, 4), BcdUtil.intToBcd(moneyNew, 4), HexUtil.hexStringToBytes(oldRechargeDate1), HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)), bytes3);
                try {
                    iso8583.cancelRecharge(data1);
                } catch (ComIso8583Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "撤销报文发送失败");
                }
                // The record becomes a cancel, with tranType "1", jiSuanStatus true, the new time
                // and the TAC, and is stored through insertData; a database error shows a dialog
                // but does not stop printing.
                rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
                rechargeRecords.tranType = "1";
                rechargeRecords.jiSuanStatus = true;
                String tac = HexUtil.bytesToHexString(bytes3);
                rechargeRecords.tac = tac;
                printTac = tac;


                try {
                    rechargeRecordDaoUtils.insertData(rechargeRecords);
                } catch (SQLException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            new AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                    .setTitle(R.string.save_failed)
                                    .setMessage(getString(R.string.revocation_save_fail))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });

                }
                // Success ends with a beep, one receipt of type 1 and the no-record message.
                mBeeper.beep(50);
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                preparePrint(1);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        no_data.setVisibility(View.VISIBLE);
                        no_data.setText(getString(R.string.revocation_no_record));
                    }
                });
            } else {
                // Reached only when testParams is 0: no card write happens, the counter is raised
                // and a reswipe is armed.
                dismissDialog();
                testParams++;
                reswipeCardisRechargeSuccess = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                    }
                });
                throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
            }
        } else {
            // Same outcome as the inner branch when testParams is 0 at the outer check.
            dismissDialog();
            testParams++;
            reswipeCardisRechargeSuccess = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
        }
    }

    /**
     * M1卡重刷充值
     **/
    private boolean reRecharge_M1(byte[] uid) throws MainNewActivity.M1RechargeException {
        // Finishes an M1 cancel whose writes were interrupted. It needs mac2 from the earlier
        // attempt, rebuilds the same key B values, takes the block images from the Temp copies
        // when present or else reads and caches them, applies the same edits as recharge_M1 and
        // writes them, then reports, stores, prints and clears all reswipe state. It returns true
        // on success; every failure throws M1RechargeException.
        byte[] keyM0B = new byte[4];
        byte[] managerIdByte_length4 = new byte[4];
        try {
            String managerIdString = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
            if (!managerIdString.isEmpty()) {
                byte[] memberCodeBytes = managerIdString.getBytes();
                // Overwrites the first three bytes of managerID with the operator name; a name
                // shorter than three bytes makes arraycopy throw, which ends the retry.
                System.arraycopy(memberCodeBytes, 0, managerIdByte_length4, 0, 3);
                byte[] byte00 = new byte[]{0x00};
                // keyM0B ends up as the first three name bytes followed by one zero byte.
                System.arraycopy(byte00, 0, managerIdByte_length4, 3, 1);
                System.arraycopy(managerIdByte_length4, 0, keyM0B, 0, 4);
                System.arraycopy(memberCodeBytes, 0, managerID, 0, 3);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        // mac2 must still hold the reply from the earlier attempt; its card type replaces the
        // label when not blank.
        String mCardName = new String(mac2.mCardType, StandardCharsets.UTF_8);
        String mCardNameTRIM = mCardName.trim();
        if (mCardNameTRIM.length() > 0) {
            mCardType = mCardNameTRIM;
            Log.d(TAG, "update mCardType:" + mCardType);
        }
        byte[] keyM = new byte[6];
        // Same sector 1 key A as recharge_M1, built from the UID; keyA here is the server's mac2
        // bytes, the input for every key B.
        System.arraycopy(uid, 0, keyM, 0, 4);
        System.arraycopy(uid, 0, keyM, 4, 2);
        byte[] keyA = mac2.mac2;
        if (mRfCard.m1VerifyKey((byte) 7, (byte) 0, keyM) != 0) {
            //校验密码失败
            Log.d(TAG, "M1卡第1分区验证失败");
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        byte[] tempCardNo = new byte[8];
        byte[] state_M0B = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 4, state_M0B) != 0) {
            //读取状态块失败
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        //读取出的卡号
        System.arraycopy(state_M0B, 0, tempCardNo, 0, 8);
        recharge_card_no = StringUtils.convertBytesToHex(tempCardNo);
        Log.d(TAG, "读取卡号:" + StringUtils.convertBytesToHex(tempCardNo));
        byte[] High32CardNumberBytes = BytesUtil.bcd2Str(tempCardNo).getBytes();
        byte[] m0KeyApassword = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        // Sector 0 is authenticated to read block 1, whose byte 4 becomes revisionByte for the key
        // B derivation.
        if (mRfCard.m1VerifyKey((byte) 3, (byte) 0, m0KeyApassword) != 0) {
            //校验初始密码失败
            Log.d(TAG, "M1卡第0分区验证失败");
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        byte[] uidLastTwoBytes = new byte[2];
        System.arraycopy(tempCardNo, 6, uidLastTwoBytes, 0, 2);
        byte[] keyPasswordAuth = new byte[4];
        byte[] consumeAuthByte = new byte[4];
        byte[] m1State = new byte[16];
        if (mRfCard.m1ReadBlock((byte) 1, m1State) != 0) {
            dismissDialog();
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        System.arraycopy(m1State, 0, keyPasswordAuth, 0, 4);
        System.arraycopy(m1State, 4, consumeAuthByte, 0, 4);
        Log.d(TAG, "读取KeyA认证码:" + StringUtils.convertBytesToHex(keyPasswordAuth));
        Log.d(TAG, "读取KeyB认证码:" + StringUtils.convertBytesToHex(consumeAuthByte));
        byte[] revisionByte = new byte[1];
        System.arraycopy(consumeAuthByte, 0, revisionByte, 0, 1);
        // The consume key is checked here as in recharge_M1, though the key B values below are
        // derived from mac2.
        if (RunParamsManager.consumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new MainNewActivity.M1RechargeException("error");
        }
        mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey, RunParamsManager.workKey);
        if (mConsumeKey == null) {
            cancelRecharge_M1(getString(R.string.recharge_error_title));
            throw new MainNewActivity.M1RechargeException("error");
        }
        byte[] _0;
        byte[] _1;
        byte[] _2;
        byte[] _3;
        byte[] _6;
        byte[] blockData2 = null;
        byte[] blockData4 = null;
        byte[] blockData5 = null;
        byte[] blockData6 = null;
        byte[] blockData8 = null;
        byte[] blockData9 = null;
        byte[] blockData10 = null;
        byte[] blockData12 = null;
        byte[] blockData13 = null;
        byte[] blockData14 = null;
        byte[] blockData16 = null;
        byte[] blockData17 = null;
        byte[] blockData18 = null;
        byte[] blockData20 = null;
        byte[] blockData21 = null;
        byte[] blockData22 = null;
        byte[] blockData24 = null;
        byte[] blockData25 = null;
        byte[] mSensorIdByte = StringUtils.convertHexToBytes("A5A4A3A2A1A0");
        // Same derivation as recharge_M1, so each key equals the one used before the failure as
        // long as mac2 and block 1 are unchanged.
        _0 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x00});
        byte[] keyB0 = new byte[6];
        System.arraycopy(_0, 0, keyB0, 0, 6);
        Log.d(TAG, "读取分区0keyB:" + HexUtil.bytesToHexString(keyB0));
        _1 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x01});
        byte[] keyB1 = new byte[6];
        System.arraycopy(_1, 0, keyB1, 0, 6);
        Log.d(TAG, "读取分区1keyB:" + HexUtil.bytesToHexString(keyB1));
        _2 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x02});
        byte[] keyB2 = new byte[6];
        System.arraycopy(_2, 0, keyB2, 0, 6);
        Log.d(TAG, "读取分区2keyB:" + HexUtil.bytesToHexString(keyB2));
        _3 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x03});
        byte[] keyB3 = new byte[6];
        System.arraycopy(_3, 0, keyB3, 0, 6);
        Log.d(TAG, "读取分区3keyB:" + HexUtil.bytesToHexString(keyB3));
        _6 = ConsumeKey.getM1SensorKeyB(keyA, uid, uidLastTwoBytes, revisionByte, new byte[]{(byte) 0x06});
        byte[] keyB6 = new byte[6];
        System.arraycopy(_6, 0, keyB6, 0, 6);
        Log.d(TAG, "读取分区6keyB:" + HexUtil.bytesToHexString(keyB6));
        // No cached image: read all 18 blocks with key B and cache them. A failure here arms the
        // reswipe again.
        if (BytesUtil.isZero(blockData2Temp)) {
            //没有缓存 从卡中读取各块数据并缓存
            Log.e(TAG, "重刷充值1未缓存");
            if (mac2.mac2 == null) {
                throw new MainNewActivity.M1RechargeException("重刷失败");
            }
            try {
                blockData2 = M1CardUtils.readM1Card(0, 2, mRfCard, HexUtil.bytesToHexString(keyB0), (byte) 1);
                Log.d("block 2", HexUtil.bytesToHexString(blockData2));
                blockData4 = M1CardUtils.readM1Card(1, 0, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 4", HexUtil.bytesToHexString(blockData4));
                blockData5 = M1CardUtils.readM1Card(1, 1, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 5", HexUtil.bytesToHexString(blockData5));
                blockData6 = M1CardUtils.readM1Card(1, 2, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1);
                Log.d("block 6", HexUtil.bytesToHexString(blockData6));
                blockData8 = M1CardUtils.readM1Card(2, 0, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 8", HexUtil.bytesToHexString(blockData8));
                blockData9 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 9", HexUtil.bytesToHexString(blockData9));
                blockData10 = M1CardUtils.readM1Card(2, 2, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
                Log.d("block 10", HexUtil.bytesToHexString(blockData10));
                blockData12 = M1CardUtils.readM1Card(3, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 12", HexUtil.bytesToHexString(blockData12));
                blockData13 = M1CardUtils.readM1Card(3, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 13", HexUtil.bytesToHexString(blockData13));
                blockData14 = M1CardUtils.readM1Card(3, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 14", HexUtil.bytesToHexString(blockData14));
                blockData16 = M1CardUtils.readM1Card(4, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 16", HexUtil.bytesToHexString(blockData16));
                blockData17 = M1CardUtils.readM1Card(4, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 17", HexUtil.bytesToHexString(blockData17));
                blockData18 = M1CardUtils.readM1Card(4, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 18", HexUtil.bytesToHexString(blockData18));
                blockData20 = M1CardUtils.readM1Card(5, 0, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 20", HexUtil.bytesToHexString(blockData20));
                blockData21 = M1CardUtils.readM1Card(5, 1, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 21", HexUtil.bytesToHexString(blockData21));
                blockData22 = M1CardUtils.readM1Card(5, 2, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1);
                Log.d("block 22", HexUtil.bytesToHexString(blockData22));
                blockData24 = M1CardUtils.readM1Card(6, 0, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1);
                Log.d("block 24", HexUtil.bytesToHexString(blockData24));
                blockData25 = M1CardUtils.readM1Card(6, 1, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1);
                Log.d("block 25", HexUtil.bytesToHexString(blockData25));
                if (BytesUtil.isZero(blockData2) || BytesUtil.isZero(blockData4) || BytesUtil.isZero(blockData5)
                        || BytesUtil.isZero(blockData8)
                        || BytesUtil.isZero(blockData9) || BytesUtil.isZero(blockData10) || BytesUtil.isZero(blockData24) || BytesUtil.isZero(blockData25)) {
                    cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                    reswipeCardisRechargeSuccess = true;
                    throw new MainNewActivity.M1RechargeException("读卡异常");
                }
            } catch (M1CardUtils.M1OperationException e) {
                e.printStackTrace();
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException(e.toString());
            }
            // The freshly read blocks become the cache, so a further retry reuses them.
            blockData2Temp = new byte[blockData2.length];
            blockData4Temp = new byte[blockData2.length];
            blockData5Temp = new byte[blockData2.length];
            blockData6Temp = new byte[blockData2.length];
            blockData8Temp = new byte[blockData2.length];
            blockData9Temp = new byte[blockData2.length];
            blockData10Temp = new byte[blockData2.length];
            blockData12Temp = new byte[blockData2.length];
            blockData13Temp = new byte[blockData2.length];
            blockData14Temp = new byte[blockData2.length];
            blockData16Temp = new byte[blockData2.length];
            blockData17Temp = new byte[blockData2.length];
            blockData18Temp = new byte[blockData2.length];
            blockData20Temp = new byte[blockData2.length];
            blockData21Temp = new byte[blockData2.length];
            blockData22Temp = new byte[blockData2.length];
            blockData24Temp = new byte[blockData2.length];
            blockData25Temp = new byte[blockData2.length];
            System.arraycopy(blockData2, 0, blockData2Temp, 0, blockData2.length);
            System.arraycopy(blockData4, 0, blockData4Temp, 0, blockData4.length);
            System.arraycopy(blockData5, 0, blockData5Temp, 0, blockData5.length);
            System.arraycopy(blockData6, 0, blockData6Temp, 0, blockData6.length);
            System.arraycopy(blockData8, 0, blockData8Temp, 0, blockData8.length);
            System.arraycopy(blockData9, 0, blockData9Temp, 0, blockData9.length);
            System.arraycopy(blockData10, 0, blockData10Temp, 0, blockData10.length);
            System.arraycopy(blockData12, 0, blockData12Temp, 0, blockData12.length);
            System.arraycopy(blockData13, 0, blockData13Temp, 0, blockData13.length);
            System.arraycopy(blockData14, 0, blockData14Temp, 0, blockData14.length);
            System.arraycopy(blockData16, 0, blockData16Temp, 0, blockData16.length);
            System.arraycopy(blockData17, 0, blockData17Temp, 0, blockData17.length);
            System.arraycopy(blockData18, 0, blockData18Temp, 0, blockData18.length);
            System.arraycopy(blockData20, 0, blockData20Temp, 0, blockData20.length);
            System.arraycopy(blockData21, 0, blockData21Temp, 0, blockData21.length);
            System.arraycopy(blockData22, 0, blockData22Temp, 0, blockData22.length);
            System.arraycopy(blockData24, 0, blockData24Temp, 0, blockData24.length);
            System.arraycopy(blockData25, 0, blockData25Temp, 0, blockData25.length);
            // Both app info objects are parsed from the fresh image.
            appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
            appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
            byte[] blockData_all = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8,
                    blockData9, blockData10, blockData24, blockData25,
                    blockData12, blockData13, blockData14, blockData16, blockData17, blockData18, blockData20, blockData21, blockData22);
            appInfoM1.putData(blockData_all);
            appInfoM1Temp.putData(blockData_all);
        } else {
            //已有缓存 使用缓存的块数据
            Log.e(TAG, "重刷充值1有缓存");
            // Cached image: work on fresh copies because writeBytes edits arrays in place; the
            // Temp arrays keep the pre-write bytes for any further retry.
            blockData2 = new byte[blockData2Temp.length];
            blockData4 = new byte[blockData4Temp.length];
            blockData5 = new byte[blockData5Temp.length];
            blockData6 = new byte[blockData6Temp.length];
            blockData8 = new byte[blockData8Temp.length];
            blockData9 = new byte[blockData9Temp.length];
            blockData10 = new byte[blockData10Temp.length];
            blockData12 = new byte[blockData12Temp.length];
            blockData13 = new byte[blockData13Temp.length];
            blockData14 = new byte[blockData14Temp.length];
            blockData16 = new byte[blockData16Temp.length];
            blockData17 = new byte[blockData17Temp.length];
            blockData18 = new byte[blockData18Temp.length];
            blockData20 = new byte[blockData20Temp.length];
            blockData21 = new byte[blockData21Temp.length];
            blockData22 = new byte[blockData22Temp.length];
            blockData24 = new byte[blockData24Temp.length];
            blockData25 = new byte[blockData25Temp.length];
            System.arraycopy(blockData2Temp, 0, blockData2, 0, blockData2Temp.length);
            System.arraycopy(blockData4Temp, 0, blockData4, 0, blockData4Temp.length);
            System.arraycopy(blockData5Temp, 0, blockData5, 0, blockData5Temp.length);
            System.arraycopy(blockData6Temp, 0, blockData6, 0, blockData6Temp.length);
            System.arraycopy(blockData8Temp, 0, blockData8, 0, blockData8Temp.length);
            System.arraycopy(blockData9Temp, 0, blockData9, 0, blockData9Temp.length);
            System.arraycopy(blockData10Temp, 0, blockData10, 0, blockData10Temp.length);
            System.arraycopy(blockData12Temp, 0, blockData12, 0, blockData12Temp.length);
            System.arraycopy(blockData13Temp, 0, blockData13, 0, blockData13Temp.length);
            System.arraycopy(blockData14Temp, 0, blockData14, 0, blockData14Temp.length);
            System.arraycopy(blockData16Temp, 0, blockData16, 0, blockData16Temp.length);
            System.arraycopy(blockData17Temp, 0, blockData17, 0, blockData17Temp.length);
            System.arraycopy(blockData18Temp, 0, blockData18, 0, blockData18Temp.length);
            System.arraycopy(blockData20Temp, 0, blockData20, 0, blockData20Temp.length);
            System.arraycopy(blockData21Temp, 0, blockData21, 0, blockData21Temp.length);
            System.arraycopy(blockData22Temp, 0, blockData22, 0, blockData22Temp.length);
            System.arraycopy(blockData24Temp, 0, blockData24, 0, blockData24Temp.length);
            System.arraycopy(blockData25Temp, 0, blockData25, 0, blockData25Temp.length);
        }
        byte[] allBlocksExceptBlock0 = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8, blockData9, blockData10,
                blockData24, blockData25,
                blockData12, blockData13, blockData14, blockData16, blockData17, blockData18,
                blockData20, blockData21, blockData22);
        // appInfoM1 is parsed from the working blocks, and rechargeDate is restored so the retry
        // carries the time of the first attempt.
        appInfoM1.putData(allBlocksExceptBlock0);
        rechargeDate = (Date) rechargeDateTemp.clone();
        // Same wallet check as recharge_M1: main or copy must pass.
        boolean tag_temp = validWalletMoney(appInfoM1, false);
        boolean tag = validWalletMoney(appInfoM1, true);
        if (!tag && !tag_temp) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_error));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new MainNewActivity.M1RechargeException("error");
        }
        int moneyBase = 0;
        int moneyCopyBase = 0;
        if (!Arrays.equals(blockData9, blockData10)) {
            moneyBase = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
            moneyCopyBase = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.moneyCopy));
        }
        byte logCountByte = StructUtil.Unsigned8ToBytes(appInfoM1.logCount)[0];
        Log.d(TAG, "修改前 计算充值记录位置:" + logCountByte);

        // The "01" snapshot supplies the log entry values and cancelMoney; the "00" snapshot is
        // only logged.
        String strData_01 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "01", "");
        //将获取的数据转换为字节数组
        byte[] byteData01 = HexUtil.hexStringToBytes(strData_01);
        //读取出来的缓存数据
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_tempCache_01 = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache_01.putData(byteData01);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.money)));
        //获取缓存
        String strData = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "00", "");
        //将获取的数据转换为字节数组
        byte[] byteData = HexUtil.hexStringToBytes(strData);
        //读取出来的缓存数据
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_tempCache = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache.putData(byteData);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache.money)));
        // When cached copies are used this compares the pre-write image, not the card's current
        // contents, so a card already partly written still passes; beforeBalance 5000 and an
        // amount of 1000 require 6000 in the image.
        int bigTimes = BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.money));
        //卡内余额须等于充值前余额加充值金额 才可撤销
        if (bigTimes != (rechargeMoney + Integer.valueOf(rechargeRecords.beforeBalance))) {
            cancelRecharge_M1(getString(R.string.revocation_amount_cannot));
            throw new MainNewActivity.M1RechargeException("重刷失败");
        }
        //充值记录 下一笔的位置 -- 接下来的充值数据要从这里开始写
        int newNextLogOffset = 0;
        // Slot rule as in recharge_M1: below 9 advances by one, otherwise wraps to 1.
        if (logCountByte < 9) {
            newNextLogOffset = logCountByte + 1;
        } else {
            //如果记录到第9个时，则重新记录最新的一笔记录，后面充值的数据即从第一块的第一个位置开始
            newNextLogOffset = 1;
        }
        Log.d(TAG, "修改后 计算充值记录位置:" + newNextLogOffset);
        //充值之后
        Log.d(TAG, "修改前 block5:" + HexUtil.bytesToHexString(blockData5));
        //终端号
        byte[] posCodeByte = HexUtil.hexStringToBytes(RunParamsManager.terminal_number);
        //写入block5
        writeBytes(blockData5, posCodeByte, 12, 4);
        Log.d(TAG, "修改后 block5:" + HexUtil.bytesToHexString(blockData5));
        Log.d(TAG, "修改前 block6:" + HexUtil.bytesToHexString(blockData6));
        SimpleDateFormat rechargeSDTF = new SimpleDateFormat("yyMMddHHmmss", Locale.getDefault());
        String rechargeTime = rechargeSDTF.format(rechargeDate);
        Log.d(TAG, "修改后 block6:" + HexUtil.bytesToHexString(blockData6));
        Log.d(TAG, "修改前 block8:" + HexUtil.bytesToHexString(blockData8));
        Log.d(TAG, "修改后 block8:" + HexUtil.bytesToHexString(blockData8));
        Log.d(TAG, "修改前 block9:" + HexUtil.bytesToHexString(blockData9));
        //整数转4字节小端返回
        byte[] moneyNewBytes_LittleEndian = BytesUtil.intToFourBytesOfLittleEndian(Integer.valueOf(rechargeRecords.beforeBalance));
        //钱包额取反
        byte[] moneyNewBytesReversal_LittleEndian = BytesUtil.intToFourBytesOfLittleEndian(~Integer.valueOf(rechargeRecords.beforeBalance));
        //money
        writeBytes(blockData9, moneyNewBytes_LittleEndian, 0, 4);//写入余额
        //moneyRevert
        writeBytes(blockData9, moneyNewBytesReversal_LittleEndian, 4, 4);//写入余额取反
        //判断新余额是否合法
        compareMoney(moneyNewBytes_LittleEndian, moneyNewBytesReversal_LittleEndian);
        //moneyCopy
        writeBytes(blockData9, moneyNewBytes_LittleEndian, 8, 4);
        Log.d(TAG, "修改后 block9:" + HexUtil.bytesToHexString(blockData9));
        Log.d(TAG, "修改前 block10:" + HexUtil.bytesToHexString(blockData10));
        //money
        writeBytes(blockData10, blockData9, 0, 16);
        Log.d(TAG, "修改后 block10:" + HexUtil.bytesToHexString(blockData10));
        // Same log entry layout, built from the "01" snapshot and the restored time.
        byte[] currentRechargeInfo = new byte[16];
        byte[] rechargeTimeByte = HexUtil.hexStringToBytes(rechargeTime.substring(4, 12));
        System.arraycopy(rechargeTimeByte, 0, currentRechargeInfo, 0, 4);
        //moneyOld
        byte[] moneyRecharge = BytesUtil.intToFourBytesOfLittleEndian(BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.newMoney)));
        System.arraycopy(moneyRecharge, 0, currentRechargeInfo, 4, 4);
        //充值金额
        System.arraycopy(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.rechargeMoney), 0, currentRechargeInfo, 8, 3);
        System.arraycopy(new byte[]{0x02}, 0, currentRechargeInfo, 11, 1);
        System.arraycopy(posCodeByte, 0, currentRechargeInfo, 12, 4);
        Log.d(TAG, "准备修改 block history:" + HexUtil.bytesToHexString(currentRechargeInfo));
        //记录序号 占一个字节
        byte[] logCountOffsetBlock = new byte[1];
        switch (newNextLogOffset) {
            case 1:
                //1
                Log.d(TAG, "修改前 block12:" + HexUtil.bytesToHexString(blockData12));
                writeBytes(blockData12, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block12:" + HexUtil.bytesToHexString(blockData12));
                System.arraycopy(new byte[]{0x01}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 2:
                //2
                Log.d(TAG, "修改前 block13:" + HexUtil.bytesToHexString(blockData13));
                writeBytes(blockData13, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block13:" + HexUtil.bytesToHexString(blockData13));
                System.arraycopy(new byte[]{0x02}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 3:
                //3
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(blockData14));
                writeBytes(blockData14, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block14:" + HexUtil.bytesToHexString(blockData14));
                System.arraycopy(new byte[]{0x03}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 4:
                //4
                Log.d(TAG, "修改前 block14:" + HexUtil.bytesToHexString(blockData16));
                writeBytes(blockData16, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block14:" + HexUtil.bytesToHexString(blockData16));
                System.arraycopy(new byte[]{0x04}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 5:
                //5
                Log.d(TAG, "修改前 block17:" + HexUtil.bytesToHexString(blockData17));
                writeBytes(blockData17, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block17:" + HexUtil.bytesToHexString(blockData17));
                System.arraycopy(new byte[]{0x05}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 6:
                //6
                Log.d(TAG, "修改前 block18:" + HexUtil.bytesToHexString(blockData18));
                writeBytes(blockData18, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block18:" + HexUtil.bytesToHexString(blockData18));
                System.arraycopy(new byte[]{0x06}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 7:
                //7
                Log.d(TAG, "修改前 block20:" + HexUtil.bytesToHexString(blockData20));
                writeBytes(blockData20, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block20:" + HexUtil.bytesToHexString(blockData20));
                System.arraycopy(new byte[]{0x07}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 8:
                //8
                Log.d(TAG, "修改前 block21:" + HexUtil.bytesToHexString(blockData21));
                writeBytes(blockData21, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block21:" + HexUtil.bytesToHexString(blockData21));
                System.arraycopy(new byte[]{0x08}, 0, logCountOffsetBlock, 0, 1);
                break;
            case 9:
                //扇区内容更新--写
                Log.d(TAG, "修改前 block22:" + HexUtil.bytesToHexString(blockData22));
                writeBytes(blockData22, currentRechargeInfo, 0, 16);
                Log.d(TAG, "修改后 block22:" + HexUtil.bytesToHexString(blockData22));
                System.arraycopy(new byte[]{0x09}, 0, logCountOffsetBlock, 0, 1);
                break;
        }
        //扇区内容更新--写
        Log.d(TAG, "修改前 block24:" + HexUtil.bytesToHexString(blockData24));
        //更新充值记录的序号
        writeBytes(blockData24, logCountOffsetBlock, 0, 1);
        byte[] countRecharge = BytesUtil.intToTwoBytesOfBigEndian(BytesUtil.twoBytesOfBigEndianToInt(StructUtil.Unsigned8ToBytes(appInfoM1.releaseCount)) + 1);
        //计数器
        writeBytes(blockData24, countRecharge, 1, 2);
        //执行
        writeBytes(blockData24, new byte[]{0x01}, 3, 1);
        //异或校验
        byte[] jiaoYanMa = new byte[]{(byte) (blockData24[0] ^ blockData24[1] ^ blockData24[2] ^ blockData24[3] ^ blockData24[4]
                ^ blockData24[5] ^ blockData24[6] ^ blockData24[7] ^ blockData24[8] ^ blockData24[9] ^ blockData24[10] ^ blockData24[11] ^ blockData24[12] ^ blockData24[13] ^ blockData24[14] ^ blockData24[15])};
        writeBytes(blockData24, jiaoYanMa, 15, 1);
        Log.d(TAG, "修改后 block24:" + HexUtil.bytesToHexString(blockData24));
        //备份
        Log.d(TAG, "修改前 block25:" + HexUtil.bytesToHexString(blockData25));
        // Block 25 mirrors the edited block 24.
        writeBytes(blockData25, blockData24, 0, 16);
        Log.d(TAG, "修改后 block25:" + HexUtil.bytesToHexString(blockData25));
        byte[] alldata = BytesUtil.concatArrays(blockData2, blockData4, blockData5, blockData6, blockData8, blockData9,
                blockData10, blockData24, blockData25, blockData12, blockData13, blockData14, blockData16, blockData17, blockData18,
                blockData20, blockData21, blockData22);
        appInfoM1.putData(alldata);
        String strData1 = HexUtil.bytesToHexString(alldata);
        // The edited image is saved under the card number plus "03".
        SharedPreferencesUtil.saveData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "03", strData1);
        String strData_03 = (String) SharedPreferencesUtil.obtainData(RechargeCancelZ90Activity.this, StringUtils.convertBytesToHex(tempCardNo) + "03", "");
        //将获取的数据转换为字节数组
        byte[] byteData_03 = HexUtil.hexStringToBytes(strData_03);
        M1_CARD_PUBLIC_APP_INFO rechargeAPPInfo_03 = new M1_CARD_PUBLIC_APP_INFO();
        rechargeAPPInfo_tempCache_01.putData(byteData_03);
        Log.d(TAG, "取出内容:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_03.mCardId)) + ":" + BytesUtil.fourBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_03.money)));
        Log.d(TAG, "目标： 累计加额：" + current_total_recharge_money + " 减宽额：" + cancelMoney + " 加宽后余额：" + (current_total_recharge_money - cancelMoney));

        try {
            // Same write order as recharge_M1: 24 and 25 with byte 3 at 0x01, data blocks, the log
            // block, then 24 and 25 with 0x02.
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData24);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData25);
            M1CardUtils.writeM1Card(5, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1, blockData5);
            M1CardUtils.writeM1Card(6, mRfCard, HexUtil.bytesToHexString(keyB1), (byte) 1, blockData6);
            M1CardUtils.writeM1Card(8, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData8);
            M1CardUtils.writeM1Card(9, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData9);
            M1CardUtils.writeM1Card(10, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1, blockData10);
            switch (newNextLogOffset) {
                case 1:
                    //1
                    M1CardUtils.writeM1Card(12, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData12);
                    break;
                case 2:
                    //2
                    M1CardUtils.writeM1Card(13, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData13);
                    break;
                case 3:
                    //3
                    M1CardUtils.writeM1Card(14, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData14);
                    break;
                case 4:
                    //4
                    M1CardUtils.writeM1Card(16, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData16);
                    break;
                case 5:
                    //5
                    M1CardUtils.writeM1Card(17, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData17);
                    break;
                case 6:
                    M1CardUtils.writeM1Card(18, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData18);
                    break;
                case 7:
                    M1CardUtils.writeM1Card(20, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData20);
                    break;
                case 8:
                    M1CardUtils.writeM1Card(21, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData21);
                    break;
                case 9:
                    //扇区内容更新--写
                    M1CardUtils.writeM1Card(22, mRfCard, HexUtil.bytesToHexString(keyB3), (byte) 1, blockData22);
                    break;
            }
            writeBytes(blockData24, new byte[]{0x02}, 3, 1);
            M1CardUtils.writeM1Card(24, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData24);
            System.arraycopy(blockData24, 0, blockData25, 0, 16);
            M1CardUtils.writeM1Card(25, mRfCard, HexUtil.bytesToHexString(keyB6), (byte) 1, blockData25);
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new MainNewActivity.M1RechargeException(e.toString());
        }
        byte[] block6 = new byte[0];
        byte[] moneyByte = new byte[4];
        try {
            // Read-back of sector 2 block 1; an unreadable or all-zero block arms the reswipe, and
            // bytes 12 to 14 are only logged.
            block6 = M1CardUtils.readM1Card(2, 1, mRfCard, HexUtil.bytesToHexString(keyB2), (byte) 1);
            if (BytesUtil.isZero(block6)) {
                cancelRecharge_M1(getString(R.string.please_swipe_the_card_correct));
                reswipeCardisRechargeSuccess = true;
                throw new MainNewActivity.M1RechargeException("M1 card recharge fail");
            }
        } catch (M1CardUtils.M1OperationException e) {
            e.printStackTrace();
            dismissDialog();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_swipe_the_card_correct));
                }
            });
            reswipeCardisRechargeSuccess = true;
            throw new MainNewActivity.M1RechargeException(e.toString());
        }
        Log.d(TAG, "读取block: 6:" + StringUtils.convertBytesToHex(block6));
        System.arraycopy(block6, 12, moneyByte, 0, 3);
        Log.d(TAG, "读取余额:" + BytesUtil.fourBytesOfLittleEndianToInt(moneyByte));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
            }
        });
        // Totals and tally as in recharge_M1; the TAC is the release count from block 24 as a
        // four-byte big-endian value.
        cancelMoney = BytesUtil.threeBytesOfLittleEndianToInt(StructUtil.Unsigned8ToBytes(rechargeAPPInfo_tempCache_01.rechargeMoney));
        current_total_recharge_money = current_total_recharge_money - cancelMoney;
        ServerParamsManager.saveCurrentTotalRechargeMoney(this, user_name, current_total_recharge_money);
        RunParamsManager.total_recharge_money = current_total_recharge_money;
        ServerParamsManager.subRechargeBiShu(this);
        //上报数据 该笔充值时间yyyyMMddHHmmss
        String oldRechargeDate = rechargeRecords.chargeDate;
        //上报数据 本次充值交易号
        int counter = BytesUtil.twoBytesOfBigEndianToInt(countRecharge);
        //交易号转4字节上送
        byte[] reviewCancelMoney = BytesUtil.intToFourBytesOfBigEndian(counter);
        Log.e(TAG, "重刷充值1上报记录serialNum:" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum))
                + "\nmCardType" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType))
                + "\nTAC" + counter
                + "\n" + 0
                + "\n" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)
                + "\n\nmCardId" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase()
                + "count" + count
                + "\ncenter_count" + RunParamsManager.center_count
                + "\n" + user_name
                + "\n" + "cancelMoney:" + cancelMoney
                + "\n" + "moneyNew:" + rechargeMoney
                + "\n" + "oldRechargeDate:" + oldRechargeDate
                + "\n" + "rechargeDate:" + DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate));
        SimpleDateFormat revoke_sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        Log.d(TAG, "充值时的日期时间:" + oldRechargeDate);
        Log.d(TAG, "撤销交易日期时间:" + revoke_sdf.format(rechargeDate));
        ComIso8583 comIso8583 = new ComIso8583(RechargeCancelZ90Activity.this);
        // Same cancel message, with the UID passed in and beforeBalance as the balance field; a
        // send failure is only logged.
        byte[] data = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.serialNum)).getBytes(), uid,
                BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(appInfoM1.mCardType)),
                managerID,
                BcdUtil.intToBcd(count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3), HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(appInfoM1.mCardId)).toUpperCase().getBytes(), HexUtil.hexStringToBytes("00000000"),
                BcdUtil.intToBcd(cancelMoney, 4), BcdUtil.intToBcd(Integer.valueOf(rechargeRecords.beforeBalance), 4),
                HexUtil.hexStringToBytes(oldRechargeDate), HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                reviewCancelMoney);
        try {
            comIso8583.cancelRecharge(data);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "撤销报文发送失败");
        }
        // Clears every piece of reswipe state, so the next tap starts a full recharge_M1 attempt.
        reswipeCardisRechargeSuccess = false;
        recharge_card_no_temp = "";
        appInfoM1 = new M1_CARD_PUBLIC_APP_INFO();
        appInfoM1Temp = new M1_CARD_PUBLIC_APP_INFO();
        mac2 = null;
        blockData2Temp = new byte[0];
        blockData4Temp = new byte[0];
        blockData5Temp = new byte[0];
        blockData6Temp = new byte[0];
        blockData8Temp = new byte[0];
        blockData9Temp = new byte[0];
        blockData10Temp = new byte[0];
        blockData12Temp = new byte[0];
        blockData13Temp = new byte[0];
        blockData14Temp = new byte[0];
        blockData16Temp = new byte[0];
        blockData17Temp = new byte[0];
        blockData18Temp = new byte[0];
        blockData20Temp = new byte[0];
        blockData21Temp = new byte[0];
        blockData22Temp = new byte[0];
        blockData24Temp = new byte[0];
        blockData25Temp = new byte[0];
        // Record update and storage as in recharge_M1, with the restored time and the counter TAC.
        rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecords.tranType = "1";
        rechargeRecords.jiSuanStatus = true;
        rechargeRecords.tac = HexUtil.bytesToHexString(reviewCancelMoney);
        printTac = HexUtil.bytesToHexString(reviewCancelMoney);
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecords);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(RechargeCancelZ90Activity.this)
                            .setTitle(R.string.save_failed)
                            .setMessage(getString(R.string.revocation_save_fail))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                }
            });
        }
        // Beep, hide the spinner and print one normal receipt.
        mBeeper.beep(50);
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        preparePrint(1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                no_data.setVisibility(View.VISIBLE);
                no_data.setText(getString(R.string.revocation_no_record));
            }
        });

        // The only normal exit; failures leave by exception.
        return true;
    }

    /**
     * Hides the spinner from any thread by posting to the UI thread.
     */
    public void dismissDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * 撤销充值
     *
     * @param tradeSeq
     */
    private void rechare_2(byte[] tradeSeq) throws RequestException {

        // Cancels on a CPU card through a chain of APDUs; each reply is checked by
        // isCmdSuccess0f9000, which shows its own message, so a failed step simply returns. The
        // steps read the public info file, check status, dates and card number, derive the root
        // key, check the issuer flag and a second date, read the balance, debit the amount with
        // MAC1 and confirm the new balance; only then are totals, the server, the record and the
        // printer updated.
        byte[] selectMF = HexUtil.hexStringToBytes("00A40000023f00");
        byte[] selectDF01 = HexUtil.hexStringToBytes("00B0850000");
        // One 300-byte buffer and one length slot are reused for every exchange; dealByte copies
        // each reply out before the next call overwrites it.
        byte[] apduResponse = new byte[300];
        byte[] resApduData = null;
        int[] resApduLen = new int[1];
        int apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        byte[] MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }
        apduResult = mRfCard.rfExchangeAPDU(selectDF01, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        // The public info reply is parsed into CARD_PUBLIC_APP_INFO. orgVersion 2 continues; 1 or
        // 4 shows not-in-use; 3 and every other value show disabled.
        CARD_PUBLIC_APP_INFO revoationCardInfo = new CARD_PUBLIC_APP_INFO();
        revoationCardInfo.putData(resApduData);

        if (revoationCardInfo.orgVersion.get() != 2) {
            if (revoationCardInfo.orgVersion.get() != 1 && revoationCardInfo.orgVersion.get() != 4) {
                if (revoationCardInfo.orgVersion.get() == 3) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_disable));
                        }
                    });
                    return;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_disable));
                    }
                });

                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_not_use));

                }
            });

            return;
        }
        // startDate and endDate hold yyMMdd in BCD; prefixing "20" gives yyyyMMdd text that
        // compares correctly with today's date as strings.
        String startDateString = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.startDate));
        String endDateString = "20" + HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.endDate));
        String currDateString = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

        // A card whose start date is later than today is treated as not in use yet.
        if (currDateString.compareTo(startDateString) < 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_not_use));
                }
            });

            return;
        }

        // For the com.alrato.spain package the end date is not enforced.
        if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {
            if (currDateString.compareTo(endDateString) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_expired));
                    }
                });
                return;
            }
        }
        //卡号
        recharge_card_no = HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.serialNum));
        if (!recharge_card_no.equals(rechargeRecords.cardNo)) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_card_not));
                }
            });
            return;
        }
        //搞密钥
        byte[] keyTmp0 = new byte[24];
        System.arraycopy(resApduData, 0, keyTmp0, 0, 24);
        //求rootA
        byte[] k1 = new byte[8];
        // Root key derivation in three rounds: reply bytes 0 to 7 with the consume key, bytes 8 to
        // 15 with that result, bytes 16 to 23 with the second result; a null final result stops
        // the cancel.
        System.arraycopy(resApduData, 0, k1, 0, 8);
        byte[] root_xf_a = ConsumeKey.getXfRoot(k1, mConsumeKey);
        //求rootB
        byte[] k2 = new byte[8];
        System.arraycopy(resApduData, 8, k2, 0, 8);
        byte[] root_xf_b = ConsumeKey.getXfRoot(k2, root_xf_a);
        //求rootC
        byte[] k3 = new byte[8];
        System.arraycopy(resApduData, 16, k3, 0, 8);
        byte[] root_xf_c = ConsumeKey.getXfRoot(k3, root_xf_b);
        if (root_xf_c == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_consum_key_error));
                }
            });
            return;
        }
        //求证卡商
        selectMF = HexUtil.hexStringToBytes("00A40000023f00");
        // Select again, then read a four-byte flag. isCmdSuccessFalse shows nothing, so a failed
        // read leaves the flag as four zero bytes before the comparison.
        apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }

        byte[] KD3F00 = HexUtil.hexStringToBytes("00B0860000");
        apduResult = mRfCard.rfExchangeAPDU(KD3F00, apduResponse, resApduLen);
        byte[] K3F00Data = dealByte(apduResponse, resApduLen);
        byte[] systemFlag = new byte[4];
        if (!isCmdSuccessFalse(apduResult, K3F00Data)) {
            for (int i = 0; i < 4; i++) {

                systemFlag[i] = 0;

            }
        } else {

            System.arraycopy(K3F00Data, 0, systemFlag, 0, 4);

        }
        // The flag's hex text must equal RunParamsManager.cardCode; otherwise a dialog reports the
        // issuer problem and nothing is debited.
        int card_issuer_check = RunParamsManager.cardCode.equals(HexUtil.bytesToHexString(systemFlag)) ? 1 : 0;
        if (card_issuer_check == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    new AlertDialog.Builder(RechargeCancelZ90Activity.this).setTitle(R.string.prompt)
                            .setMessage(getString(R.string.revocation_card_issuer))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
            });
            return;
        }

        //找到15文件
        selectMF = HexUtil.hexStringToBytes("00A40000023F01");
        // Selects a second file and reads it; bytes 22 to 24 of its reply carry a date checked
        // below.
        apduResult = mRfCard.rfExchangeAPDU(selectMF, apduResponse, resApduLen);
        MFData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, MFData)) {
            return;
        }

        //读15文件
        byte[] readF1 = HexUtil.hexStringToBytes("00b095000000");
        apduResult = mRfCard.rfExchangeAPDU(readF1, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        Log.d("MainActivity", "读卡15 == " + HexUtil.bytesToHexString(resApduData) + "  ApduResult:" + apduResult);
        //检查卡内日期
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String dateString = sdf.format(new Date());

        boolean card_date_check;
        // The date in bytes 22-24 is checked only if the reply has at least 25 bytes, the package
        // is not com.alrato.spain and isVersionGeneral is false. The card is still valid on
        // that date itself.
        if (resApduData.length >= 25) {
            String cardDateA = "20" + HexUtil.bytesToHexString(BytesUtil.subBytes(resApduData, 22, 3));
            if (!AppUtil.getPackageName(getApplicationContext()).equals("com.alrato.spain")) {

                if (!AppUtil.isVersionGeneral()) {
                    if (dateString.compareTo(cardDateA) <= 0) {
                        card_date_check = true;
                    } else {
                        card_date_check = false;
                    }
                    if (!card_date_check) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_expired));
                            }
                        });
                        return;
                    }
                }
            }
        }
        //读余额
        byte[] money_begin = GET_BALANCE;
        // Balance before the debit, big-endian in reply bytes 0 to 3.
        apduResult = mRfCard.rfExchangeAPDU(money_begin, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        int current_wallet_money = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(resApduData, 0, 4));

        //校验余额
        recharge_old_balance = Integer.parseInt(rechargeRecords.beforeBalance);

        cancelMoney = Integer.parseInt(rechargeRecords.otherInfo.substring(12, 20));
        if (current_wallet_money != recharge_old_balance + cancelMoney) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_amount_cannot));
                }
            });
            return;
        }
        //扣款初始化
        byte[] debit = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805001020B01"), BytesUtil.intToFourBytesOfBigEndian(cancelMoney), HexUtil.hexStringToBytes(rechargeRecords.PSAM), HexUtil.hexStringToBytes("0F"));
        apduResult = mRfCard.rfExchangeAPDU(debit, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        byte[] apdu_04 = new byte[4];
        System.arraycopy(resApduData, 0, apdu_04, 0, 4);
        byte[] c_rancard = new byte[2];
        System.arraycopy(resApduData, 4, c_rancard, 0, 2);
        byte[] tac_offapdu = new byte[3];
        System.arraycopy(resApduData, 6, tac_offapdu, 0, 3);
        byte[] reserve_padding00 = new byte[2];
        System.arraycopy(resApduData, 9, reserve_padding00, 0, 2);
        byte[] PRAPDU = new byte[4];
        System.arraycopy(resApduData, 11, PRAPDU, 0, 4);
        //搞工作密钥
        byte[] xfKeyOri = root_xf_c;
        // Session key from the final root key, PRAPDU, c_rancard and two zero bytes; a null result
        // stops the cancel.
        byte[] keyxf_e = ConsumeKey.getCourseKey(xfKeyOri, PRAPDU, c_rancard, HexUtil.hexStringToBytes("0000"));
        if (keyxf_e == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_process));
                }
            });
            return;
        }
        //算MAC1
        int fa_mac1_money = cancelMoney;
        byte[] f_mac1_TradeNum = BytesUtil.intToFourBytesOfBigEndian(fa_mac1_money);
        byte[] f_TradeTypeTag_06 = HexUtil.hexStringToBytes("06");
        byte[] f_TerminalNum = HexUtil.hexStringToBytes(rechargeRecords.PSAM);
        rechargeDate = new Date();
        String tradeTime = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        byte[] f_TerminalTime = HexUtil.hexStringToBytes(tradeTime);
        byte[] mac0Key = HexUtil.hexStringToBytes("0000000000000000");
        byte[] tach2 = ConsumeKey.getMac1(keyxf_e, f_mac1_TradeNum, f_TradeTypeTag_06, f_TerminalNum, f_TerminalTime, mac0Key);
        if (tach2 == null) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_mac1_pars));
                }
            });
            return;
        }

        //从钱包取钱
        int mac1off_offset = 0;


        // Debit command: fixed header, four zero bytes, the seven-byte time and MAC1. The first
        // four bytes of its reply become tachB1, stored and printed as the TAC.
        byte[] mac1off = BytesUtil.concatArrays(HexUtil.hexStringToBytes("805401000F"), HexUtil.hexStringToBytes("00000000"),
                HexUtil.hexStringToBytes(tradeTime), tach2);

        apduResult = mRfCard.rfExchangeAPDU(mac1off, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        byte[] tachB1 = BytesUtil.subBytes(resApduData, mac1off_offset, 4);

        //比较余额
        byte[] queryBalance = HexUtil.hexStringToBytes("805C000204");
        apduResult = mRfCard.rfExchangeAPDU(queryBalance, apduResponse, resApduLen);
        resApduData = dealByte(apduResponse, resApduLen);
        if (!isCmdSuccess0f9000(apduResult, resApduData)) {
            return;
        }
        int ques_current_money = BytesUtil.fourBytesOfBigEndianToInt(BytesUtil.subBytes(resApduData, 0, 4));
        if (ques_current_money != recharge_old_balance) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_fail));
                }
            });
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_succ));
            }
        });

        // Lowers the operator total by the amount, saves it, mirrors it in RunParamsManager and
        // decrements the recharge tally.
        current_total_recharge_money -= cancelMoney;
        ServerParamsManager.saveCurrentTotalRechargeMoney(this, user_name, current_total_recharge_money);
        RunParamsManager.total_recharge_money = current_total_recharge_money;
        ServerParamsManager.subRechargeBiShu(this);
        String oldTime = rechargeRecords.chargeDate;
        //联机记录处理
        ComIso8583 iso8583 = new ComIso8583(this);
        // Cancel message built like the M1 one, but with RunParamsManager.count, the balance read
        // after the debit and tachB1; a send failure is only logged.
        byte[] mesg48 = Field48Util.cancelRecharge(HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.serialNum)).getBytes(),
                tradeSeq, BytesUtil.concatArrays(StructUtil.Unsigned8ToBytes(revoationCardInfo.mCardType)),
                managerID, BcdUtil.intToBcd(RunParamsManager.count, 4), BcdUtil.intToBcd(RunParamsManager.center_count, 3),
                HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(revoationCardInfo.mCardId)).toUpperCase().getBytes(),
                HexUtil.hexStringToBytes("00000000"), BcdUtil.intToBcd(cancelMoney, 4),
                BcdUtil.intToBcd(ques_current_money, 4),
                HexUtil.hexStringToBytes(oldTime),
                HexUtil.hexStringToBytes(DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate)),
                tachB1);
        try {
            iso8583.cancelRecharge(mesg48);
        } catch (ComIso8583Exception e) {
            Log.e(TAG, "撤销报文发送失败");
        }

        //记录更新
        rechargeRecords.chargeDate = DateUtil.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
        rechargeRecords.tranType = "1";

        rechargeRecords.jiSuanStatus = true;

        rechargeRecords.tac = HexUtil.bytesToHexString(tachB1);
        printTac = HexUtil.bytesToHexString(tachB1);
        try {
            rechargeRecordDaoUtils.insertData(rechargeRecords);
        } catch (SQLException e) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    new AlertDialog.Builder(RechargeCancelZ90Activity.this).setTitle(R.string.save_failed)
                            .setMessage(getString(R.string.revocation_save_fail))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();

                                }
                            }).show();
                }
            });

        }

        mBeeper.beep(50);

        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // In the general version the stored old balance is raised by the amount, so startPrint's
        // general layout shows 6000 before and 5000 after, matching the last layout, which adds
        // the amount itself.
        if (AppUtil.isVersionGeneral()) {
            recharge_old_balance += cancelMoney;
        }
        preparePrint(1);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                no_data.setVisibility(View.VISIBLE);
                no_data.setText(getString(R.string.revocation_no_record));
            }
        });
        // Only this path advances the sequence number, locally and globally, and saves it under
        // "count".
        count++;
        RunParamsManager.count++;
        SharedPreferencesUtil.saveData(this, "count", count);
    }


    /**
     * Checks a reader result and reply and posts its own message on every false outcome except an
     * exception. A non-zero result shows card-lock when the reply ends in 6a81 and otherwise the
     * invalid-reply text with suffix 1; a zero result with a reply shorter than two bytes gives
     * suffix 2; a reply ending in 9000 returns true; any other status goes to dealError.
     */
    private boolean isCmdSuccess0f9000(int code, byte[] bytesRet) {
        try {
            if (code != 0) {
                if (bytesRet != null && bytesRet.length <= 2
                        || !HexUtil.bytesToHexString(BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2)).equals("6a81")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                    getString(R.string.revocation_return_invalid) + "1");
                        }
                    });
                    return false;
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                    getString(R.string.failed_revocation_card_lock));
                        }
                    });
                    return false;
                }
            } else if (null == bytesRet || bytesRet.length < 2) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                                getString(R.string.revocation_return_invalid) + "2");
                    }
                });
                return false;
            } else {
                // The status word is the last two bytes: a reply 00 00 17 70 90 00 ends in 9000
                // and passes.
                byte[] ret9000 = BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2);
                String retStr0f9000 = HexUtil.bytesToHexString(ret9000);
                if (retStr0f9000.equals("9000")) {
                    return true;
                } else {
                    dealError(retStr0f9000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Shows card-lock for status 6a81 and otherwise the retry message with the status text
     * appended, closing the spinner in both cases.
     */
    private void dealError(final String retStr0f9000) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (retStr0f9000.equals("6a81")) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                            getString(R.string.failed_revocation_card_lock));
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    MyToastUtil.showToast(RechargeCancelZ90Activity.this,
                            getString(R.string.revocation_fail_again) + retStr0f9000);
                }
            }
        });
    }

    /**
     * Silent version of the check: true only for result 0 and a reply of at least two bytes ending
     * in 9000; no message is shown, so the caller decides what a failure means.
     */
    private boolean isCmdSuccessFalse(int code, byte[] bytesRet) {
        if (code != 0) {
            return false;
        } else {
            try {
                if (bytesRet == null || bytesRet.length < 2) {
                    return false;
                }
                byte[] ret9000 = BytesUtil.subBytes(bytesRet, bytesRet.length - 2, 2);
                String retStr0f9000 = HexUtil.bytesToHexString(ret9000);
                if (retStr0f9000.equals("9000")) {
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }


    /**
     * Appends one receipt copy to the printer buffer and starts printing. Three layouts exist:
     * general version with Api.version not 2, Api.version 2, and the rest; type 3 adds the
     * check_error line in the first two only. Balances come from recharge_old_balance and
     * cancelMoney, so both cancel paths set them before calling preparePrint.
     */
    private void startPrint(int type) {
        PrnStrFormat format = new PrnStrFormat();
        format.setTextSize(25);
        format.setAli(Layout.Alignment.ALIGN_CENTER);
        mPrinter.setPrintAppendString(" ", format);
        format.setStyle(PrnTextStyle.BOLD);
        mPrinter.setPrintAppendString(RunParamsManager.title, format);
        format.setStyle(PrnTextStyle.NORMAL);

        // The copy counter, such as 1/2, is printed except when Api.version is 2.
        if (2 != Api.version) {
            mPrinter.setPrintAppendString(printerIndex + "/" + RunParamsManager.printerNum, format);
        }

        format.setAli(Layout.Alignment.ALIGN_NORMAL);

        if (AppUtil.isVersionGeneral() && 2 != Api.version) {
            mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.revocation_recharge), format);
            // General layout: the before line is recharge_old_balance and the after line is that
            // minus cancelMoney.
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance - cancelMoney)), format);
            // The batch number is zero-padded to six digits and the serial to eight, so 45 prints
            // as 000045 and 123 as 00000123.
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", count), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        } else if (2 == Api.version) {
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance - cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);

            if (type == 3) {
                mPrinter.setPrintAppendString(getString(R.string.check_error), format);
            }
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        } else {
            mPrinter.setPrintAppendString(getString(R.string.merchant_name) + RunParamsManager.mMerchant, format);
            mPrinter.setPrintAppendString(getString(R.string.net_name) + RunParamsManager.mDot, format);
            mPrinter.setPrintAppendString(getString(R.string.terminal_non) + RunParamsManager.terminal_number, format);
            mPrinter.setPrintAppendString(getString(R.string.operrator_no) + user_name, format);
            mPrinter.setPrintAppendString(getString(R.string.card_no) + recharge_card_no, format);
            mPrinter.setPrintAppendString(getString(R.string.card_type) + rechargeRecords.cardTypeName, format);
            mPrinter.setPrintAppendString(getString(R.string.trans_type) + getString(R.string.revocation_recharge), format);
            // This layout adds cancelMoney back for the before line and prints
            // recharge_old_balance as the after line.
            mPrinter.setPrintAppendString(getString(R.string.trans_type_acount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance + cancelMoney)), format);

            mPrinter.setPrintAppendString(getString(R.string.trancation_amount) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(cancelMoney)), format);
            mPrinter.setPrintAppendString(getString(R.string.present_balance) + String.format(Constant.CurrencySymbol +
                    getString(R.string.yuan), MoneyUtil.intToMoneyFormat(recharge_old_balance)), format);
            mPrinter.setPrintAppendString(getString(R.string.batch_number) + String.format("%06d", RunParamsManager.center_count), format);
            mPrinter.setPrintAppendString(getString(R.string.serial_no) + String.format(Locale.getDefault(), "%08d", count), format);
            mPrinter.setPrintAppendString(getString(R.string.verf_code) + printTac, format);
            mPrinter.setPrintAppendString(getString(R.string.date_time) + dateFormat.format(rechargeDate), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(getString(R.string.check), format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
            mPrinter.setPrintAppendString(" ", format);
        }
        // Printing starts only after all lines are appended; QueryPrintThread then polls the
        // printer status.
        mPrinter.setPrintStart();

        LogUtil.d(TAG, "startPrint");
    }

    /**
     * Prints one copy, then polls the printer once a second. Idle with all copies done closes the
     * spinner; idle with copies left waits 3 s, raises printerIndex and prints the next; any
     * status other than idle or busy shows a failure dialog whose OK button calls preparePrint
     * again. With printerNum 2 the loop prints copy 1, then copy 2, then stops.
     */
    private class QueryPrintThread extends Thread {

        /**
         * Receipt type: 1 for the normal receipt, 3 from the wait dialog's button.
         */
        private int type = 1;

        public void setType(int type) {
            this.type = type;
        }

        @Override
        public void run() {
            startPrint(this.type);
            while (!isInterrupted()) {

                // The loop ends if the printer reference is gone.
                if (mPrinter == null)
                    return;
                // 0: idle, -1406: still printing, anything else: failure
                int status = mPrinter.getPrinterStatus();
                if (status == 0) {

                    // Compares the copy just finished with the configured number of copies.
                    if (RunParamsManager.printerNum == printerIndex) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        break;
                    } else if (RunParamsManager.printerNum > printerIndex) {
                        try {
                            // Three seconds pass between copies before the next one is queued.
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        printerIndex++;
                        startPrint(this.type);
                    }
                } else if (status != -1406) {
                    // The failure dialog's OK button starts a new preparePrint of the same type;
                    // this thread ends either way.
                    Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(status));

                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                            new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                                    .setTitle(getString(R.string.print_failed))
                                    .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(status) + " \n"
                                            + getString(R.string.reprint))
                                    .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            preparePrint(type);
                                        }
                                    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                    break;
                }
                try {
                    // Poll interval of one second while the printer is busy.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Starts printing only when the printer reports idle (0): it shows the spinner with the
     * printing message and starts a QueryPrintThread of the given type. Busy (-1406) only logs, so
     * no receipt is queued; any other status shows a dialog whose OK button tries again.
     */
    private void preparePrint(int type) {


        int printStatus = mPrinter.getPrinterStatus();
        if (printStatus == 0) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.setMessage(getString(R.string.pringing_the_receipt));
                        progressDialog.show();
                    }
                }
            });

            QueryPrintThread queryPrintThread = new QueryPrintThread();
            queryPrintThread.setType(type);
            queryPrintThread.start();

        } else if (printStatus == -1406) {
            Log.d(TAG, "打印机打印中...");
        } else {
            Log.d(TAG, getString(R.string.print_failed) + getErrorDescription(printStatus));
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d("MainActivity", getString(R.string.receipt_printing_failed));
                    new androidx.appcompat.app.AlertDialog.Builder(RechargeCancelZ90Activity.this)
                            .setTitle(getString(R.string.print_failed))
                            .setMessage(getString(R.string.failed_to_print_refill_receipt) + getErrorDescription(printStatus) + " \n"
                                    + getString(R.string.reprint))
                            .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    preparePrint(type);
                                }
                            }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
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
     * -1403 and -1404 get their own texts; any other code gets a generic text prefixed with the
     * code, so -1405 becomes "-1405-" followed by that text.
     */
    private String getErrorDescription(int code) {
        String errorDescription;
        switch (code) {
            case -1403:
                errorDescription = getString(R.string.out_of_paper);
                break;
            case -1404:
                errorDescription = getString(R.string.z90_print_too_heat);
                break;
            default:
                errorDescription = getString(R.string.z90_pos_other_error);
                errorDescription = code + "-" + errorDescription;
        }
        return errorDescription;
    }

    /**
     * Copies length bytes from the start of writeBytes into originBytes starting at index,
     * changing originBytes in place and returning it. For index 12 and length 4, bytes 12 to 15
     * are replaced; a range beyond either array throws ArrayIndexOutOfBoundsException.
     */
    private byte[] writeBytes(byte[] originBytes, byte[] writeBytes, int index, int length) {
        for (int i = index; i < index + length; i++) {
            originBytes[i] = writeBytes[i - index];
        }
        return originBytes;
    }


    /**
     * A wallet is valid when its value equals its second copy, its inverse field is the bitwise
     * complement checked by compareMoney, and its place field matches the fixed hex text; isDouble
     * selects the backup set of fields.
     */
    private boolean validWalletMoney(M1_CARD_PUBLIC_APP_INFO publicAppInfo, boolean isDouble) {
        if (isDouble) {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.money2Copy))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoneyCopy))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2Copy)).equals("09f609f6");
        } else {
            return  Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.money2))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoney))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2)).equals("09f609f6");
        }
    }


    /**
     * Same three checks as validWalletMoney, comparing the place field with the constant in upper
     * case.
     */
    private boolean validPublicInfo(M1_CARD_PUBLIC_APP_INFO publicAppInfo, boolean isDouble) {
        if (isDouble) {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.money2Copy))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.moneyCopy), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoneyCopy))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2Copy)).equals("09F609F6");
        } else {
            return Arrays.equals(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.money2))
                    && compareMoney(StructUtil.Unsigned8ToBytes(publicAppInfo.money), StructUtil.Unsigned8ToBytes(publicAppInfo.inverseMoney))
                    && HexUtil.bytesToHexString(StructUtil.Unsigned8ToBytes(publicAppInfo.place2)).equals("09F609F6");
        }
    }

    // The stored inverse value must be the bitwise complement of the amount.
    private boolean compareMoney(byte[] moneyBytes, byte[] inverseMoneyBytes) {
        // Both values are read little-endian; money 5000 must pair with inverse -5001, since ~5000
        // equals -5001.
        int money = BytesUtil.fourBytesOfLittleEndianToInt(moneyBytes);
        int inverseMoney = BytesUtil.fourBytesOfLittleEndianToInt(inverseMoneyBytes);
        Log.d(TAG, "原码:" + money);
        Log.d(TAG, "反码:" + ~money);
        Log.d(TAG, "反码校验:" + inverseMoney);
        if (~money == inverseMoney) {
            return true;
        }
        return false;
    }
}
