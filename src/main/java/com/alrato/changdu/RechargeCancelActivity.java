/*
 * Shows the newest stored recharge record and lets the operator reverse it on the contactless CPU
 * card it was made on. onCreate loads that record, the consume key and the operator name, and
 * onRechargeCancel opens a prompt and starts a card search. The search and activation listeners
 * pass a CPU card driver to rechargeMoney, which runs rechare_2 on a worker thread. rechare_2
 * sends a fixed series of card commands: it checks card state, card number, issuer code, expiry
 * and balance, derives a session key and MAC, debits the amount and rechecks the balance. After
 * the debit it updates operator totals, sends a field-48 message, saves the record marked as
 * reversed and prints receipts through prtTranTicket until printerNum copies are done.
 */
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

import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFCpuCardDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.device.Beeper;
import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.iso8583msg.Field48Util;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.core.model.card.CARD_PUBLIC_APP_INFO;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.db.MyDataBaseHelper;
import com.alrato.changdu.encrypt.ConsumeKey;
import com.alrato.changdu.utils.AppUtil;
import com.alrato.changdu.utils.BaseAppManager;
import com.alrato.changdu.utils.BcdUtil;
import com.alrato.changdu.utils.BytesUtil;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.DateUtil;
import com.alrato.changdu.utils.HexUtil;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.alrato.changdu.utils.SharedPreferencesUtil;
import com.alrato.changdu.utils.StructUtil;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import person.hbl.ormlitelibrary.utils.DaoUtils;

public class RechargeCancelActivity extends MyBaseLanDiApiActivity {
	/**
	 * Formats the reversal time on the printed receipt, where doPrint applies it to rechargeDate.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
			Locale.getDefault());// 打印日期格式

	/**
	 * When set, every search or activation failure, and a RequestException in the worker thread,
	 * hands off to findCardExistAfterReSwipeCard so that the card is searched for again once it
	 * has been taken away.
	 */
	private boolean reswipeCardisRechargeSuccess;// 为true时，寻卡/激活失败后检测卡片是否仍在
	private ProgressDialog progressDialog;
	private AlertDialog rechargeDialog;
	/**
	 * Derived in onCreate from RunParamsManager.consumeKey and workKey; it is the root of the
	 * three-level key chain built in rechare_2.
	 */
	private byte[] mConsumeKey;
	/**
	 * Bytes of the stored operator name, passed into field 48 of the reversal message.
	 */
	private byte[] managerID;
	private String printTac;// 写卡后的tac码 打印使用

	/**
	 * Newest row, ordered by id descending. rechare_2 checks its cardNo, beforeBalance, amount in
	 * otherInfo, PSAM and chargeDate against the card, then changes the same object and saves it
	 * again.
	 */
	private RechargeRecord rechargeRecords;// 充值的交易记录
	/**
	 * Set only after the card balance has been confirmed; used for field 48, the new chargeDate of
	 * the saved record and the receipt time.
	 */
	private Date rechargeDate;// 撤销的日期
	private String user_name;// 操作员名
	/**
	 * Decimal value of characters 12 to 19 of the record's otherInfo, in the same units as the
	 * card balance.
	 */
	private int cancelMoney;// 撤销金额

	private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;// 充值数据库

	Button btnRechargeCancel;
	private TextView no_data;// 没有数据显示
	TextView cardNo, beforeBalance, recharge_money, managerId, pingzhengHao,
			keyCenterId, keyCenterCount;

	/**
	 * Five-byte balance command; rechare_2 reads the first four response bytes as a big-endian
	 * balance.
	 */
	public static final byte[] GET_BALANCE = { (byte) 0x80, 0x5C, 0x00, 0x02,
			0x04 };
	/**
	 * Set at the start of rechare_2 and polled later by findCardExistAfterReSwipeCard; while it is
	 * still null, that poll throws and the polling thread falls into its retry branch.
	 */
	private RFCpuCardDriver mCpuCardDriver;

	// 验卡时记录
	private String recharge_card_no = "";// 卡号
	/**
	 * Filled from the record's beforeBalance; after the debit, the card balance must equal this
	 * value again.
	 */
	private int recharge_old_balance = 0;// 撤销前余额，用于判断写卡是否成功
	/**
	 * Copy number being printed; it starts at 1 and rises by one before each further copy, and
	 * onFinish compares it with RunParamsManager.printerNum.
	 */
	private int printerIndex = 1;// 打印第几份

	/**
	 * Loaded per operator in onCreate, lowered by cancelMoney after a confirmed reversal and saved
	 * back under the same operator name.
	 */
	private int current_total_recharge_money;// 总充值金额 金额单位 分

	/**
	 * Each failed prerequisite (consume key, work key, operator name) shows a toast and calls
	 * finish; the card logic needs all of them later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_cancel);
		setTitle(getString(R.string.revocation_recharge));
		BaseAppManager.getInstance().addActivity(this);
		super.isShowBackButton(true);
		// 初始化界面控件
		no_data = (TextView) findViewById(R.id.no_data);
		cardNo = (TextView) findViewById(R.id.cardNo);
		beforeBalance = (TextView) findViewById(R.id.beforeBalance);
		recharge_money = (TextView) findViewById(R.id.recharge_money);
		managerId = (TextView) findViewById(R.id.managerId);
		pingzhengHao = (TextView) findViewById(R.id.pingzhengHao);
		keyCenterId = (TextView) findViewById(R.id.keyCenterId);
		keyCenterCount = (TextView) findViewById(R.id.keyCenterCount);
		btnRechargeCancel = (Button) findViewById(R.id.btn_recharge_cancel);
		// 获取最新一条数据

		rechargeRecordDaoUtils = new DaoUtils<RechargeRecord>(
				MyDataBaseHelper.getSingleton(), RechargeRecord.class);
		// A failed query is only logged and leaves rechargeRecords null, which the check below
		// treats as "no record".
		try {
			rechargeRecords = (RechargeRecord) rechargeRecordDaoUtils
					.getDao().queryBuilder().orderBy("id", false)
					.queryForFirst();
		} catch (Exception e) {
			Log.d("RrcharegeRecordAdapter", "查询数据失败：" + e);
		}
		// jiSuanStatus is set to true once a reversal has been saved, so a reversed record shows
		// the no-record text instead of details; updateCardQueryInfo runs only for a record that
		// is not yet marked.
		if (rechargeRecords == null || rechargeRecords.jiSuanStatus == true) {
			// 显示no_data
			no_data.setVisibility(View.VISIBLE);
			no_data.setText(getString(R.string.revocation_no_record));
		} else {
			// 隐藏no_data显示基本信息
			no_data.setVisibility(View.GONE);
			updateCardQueryInfo(rechargeRecords);
		}
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 样式
		progressDialog.setMessage(getString(R.string.transcationing));
		// 获取消费密钥
		if (RunParamsManager.consumeKey == null) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.revocation_unable_comsup));
			finish();
		}
		mConsumeKey = ConsumeKey.getConsumeKey(RunParamsManager.consumeKey,
				RunParamsManager.workKey);
		if (mConsumeKey == null) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.revocation_unable_work));
			finish();
		}
		// The operator name comes from shared preferences; an empty value or any exception ends
		// the screen before the byte form is kept for field 48.
		try {
			String user = (String) SharedPreferencesUtil.obtainData(
					RechargeCancelActivity.this, "user_name", "");
			if (user.isEmpty()) {
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.get_operator_id_error));
				finish();
				return;
			}
			managerID = user.getBytes();
			Log.d("RechargeCancelActivity", "操作员IDmanagerID:" + user);
		} catch (Exception e) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.get_operator_id_error));
			finish();
			return;
		}
		// Read again for the per-operator totals key and the receipt's operator line.
		user_name = (String) SharedPreferencesUtil.obtainData(
				RechargeCancelActivity.this, "user_name", "");
		if (user_name.isEmpty()) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.fail_to_get_operator_account));
			finish();
			return;
		}
		current_total_recharge_money = ServerParamsManager
				.getCurrentTotalRechargeMoney(RechargeCancelActivity.this,
						user_name);
		// App-wide hooks: an event shows the re-sign dialog on this screen, and a re-login request
		// exits the app and opens WelcomeActivity.
		MyApplication
				.getInstance()
				.setEventReceiveListener(
						new MyApplication.onEventReceiveListener() {

							@Override
							public void onEventReceived() {
								MyApplication.getInstance().showReSignDialog(
										RechargeCancelActivity.this);
							}

							@Override
							public void onReLogin() {
								MyApplication.getInstance().exitApp();
								Intent intent = new Intent(
										RechargeCancelActivity.this,
										WelcomeActivity.class);
								startActivity(intent);
							}
						});
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	/**
	 * Closes the card prompt and releases the device service; the error paths call
	 * bindDeviceService again before the next device call.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (rechargeDialog != null) {
			rechargeDialog.dismiss();
		}
		unbindDeviceService();
	}

	/**
	 * Fills the labels from one record, and several views hold content that differs from their
	 * ids: beforeBalance shows the transaction type, managerId the amount, pingzhengHao the PSAM
	 * as terminal number, keyCenterId the time and keyCenterCount the date. tranType "0" counts as
	 * a recharge and enables and shows the cancel button; any other value is labelled as a
	 * reversal and hides the button.
	 */
	private void updateCardQueryInfo(RechargeRecord rechargeRecord) {
		cardNo.setText(getString(R.string.card_number) + rechargeRecord.cardNo);

		if (rechargeRecord.tranType.equals("0")) {
			beforeBalance.setText(getString(R.string.trans_type)
					+ getDealType(2));
			btnRechargeCancel.setClickable(true);
			btnRechargeCancel
					.setBackgroundResource(R.drawable.button_normal_background);
			btnRechargeCancel.setVisibility(View.VISIBLE);
		} else {
			beforeBalance.setText(getString(R.string.trans_type)
					+ getDealType(6));
			btnRechargeCancel.setClickable(false);
			btnRechargeCancel
					.setBackgroundResource(R.drawable.button_enable_background);
			btnRechargeCancel.setVisibility(View.GONE);
		}
		recharge_money.setVisibility(View.GONE);
		recharge_money.setText(getString(R.string.trans_count)
				+ rechargeRecord.rhargeCount);
		// 交易金额
		String transMoney = "";
		// The amount is the decimal number in characters 12 to 19 of otherInfo; for example
		// "00001500" gives 1500, which MoneyUtil formats. A short or non-numeric otherInfo leaves
		// transMoney empty, and the label shows no amount.
		try {
			transMoney = rechargeRecord.otherInfo.substring(12, 20);
			transMoney = MoneyUtil.intToMoneyFormat(Integer.parseInt(transMoney,
					10));
		} catch (Exception e) {
		}

		managerId
				.setText(getString(R.string.trans_amount)
						+ String.format(Constant.CurrencySymbol
								+ getString(R.string.yuan), transMoney));
		pingzhengHao.setText(getString(R.string.terminal_number)
				+ rechargeRecord.PSAM);
		// The two format names are crossed over: dateFormatDate gives the time of day and
		// dateFormatTime gives the calendar date.
		Date transDate = DateUtil.stringToDate(rechargeRecord.chargeDate);
		SimpleDateFormat dateFormatTime = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dateFormatDate = new SimpleDateFormat("HH:mm:ss");
		keyCenterId
				.setText(getString(R.string.trans_time) + dateFormatDate.format(transDate));
		keyCenterCount.setText(getString(R.string.trans_date)
				+ dateFormatTime.format(transDate));// 交易日期
	}

	/**
	 * Maps a mode to a label: 2 gives recharge, 6 and 9 give revocation, and any other mode gives
	 * an empty string.
	 */
	private String getDealType(int mode) {
		switch (mode) {
		case 2:
			return getString(R.string.recharge);
		case 6:// 撤销交易
		case 9:// 圈存交易
			return getString(R.string.revocation);
		default:
			return "";
		}

	}

	/**
	 * 撤销充值
	 */
	public void onRechargeCancel(View view) {
		// The prompt stays open while the reader searches; both its Cancel button and back-cancel
		// stop the search. The search starts only after show, and its results arrive in
		// onSearchListener.
		rechargeDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.revocation_recharge))
				.setMessage(getString(R.string.revocation_swipe_card))
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								try {
									RFCardReader.getInstance().stopSearch();
								} catch (RequestException e) {
									MyToastUtil.showToast(
											RechargeCancelActivity.this,
											getString(R.string.cancel_error));
								}
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						try {
							RFCardReader.getInstance().stopSearch();
							Log.d("RechargeCancelActivity", "取消寻卡成功");
						} catch (RequestException e) {
							MyToastUtil.showToast(RechargeCancelActivity.this,
									getString(R.string.cancel_error));
						}
					}
				}).create();
		rechargeDialog.show();
		searchCard();
	}

	/**
	 * If starting the search fails, the device service is bound again, and the prompt is closed so
	 * the operator can press the button again.
	 */
	public void searchCard() {
		try {
			RFCardReader.getInstance().searchCard(onSearchListener);
			Log.d("RechargeCancelActivity", "开始寻卡2");
		} catch (RequestException e) {
			bindDeviceService();
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.search_card_error));
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
		}
	}

	/**
	 * 重刷，判断卡片是否存在
	 */
	public void findCardExistAfterReSwipeCard() {
		Log.d("RechargeCancelActivity", "重刷 -- " + "判断卡是否存在");
		// Runs off the UI thread. It polls every 20 ms and counts every poll that finds no card,
		// so misses need not be in a row: present, missing, present, missing, missing restarts the
		// search after five polls. Any exception moves to the retry branch, which rebinds the
		// service and calls this method again while reStartWaitCardTimes is above zero. Once that
		// is used up, a dialog asks the operator to remove the card.
		Thread currentThread = new Thread(new Runnable() {
			@Override
			public void run() {
				int missCount = 0;
				try {
					// 等待卡片移开，累计3次检测不到卡片后重新寻卡
					while (missCount < 3) {
						try {
							Thread.sleep(20);
						} catch (Exception e1) {
						}
						// 探测卡片
						if (mCpuCardDriver.exists()) {
							Log.d("RechargeCancelActivity", "卡片存在");
						} else {// 卡片不存在
							Log.d("RechargeCancelActivity", "卡不存在");
							missCount++;
						}
					}
					// A search is not restarted once the activity is finishing.
					if (!isFinishing()) {
						RFCardReader.getInstance().searchCard(onSearchListener);
						Log.d("RechargeCancelActivity", "开始寻卡1");
					}
					return;
				} catch (Exception ignore) {
				}
				if (reStartWaitCardTimes > 0) {
					// 重新绑定设备服务
					bindDeviceService();
					reStartWaitCardTimes--;
					findCardExistAfterReSwipeCard();
				} else {
					// 提示用户取走卡片
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(RechargeCancelActivity.this)
									.setTitle(R.string.wait_move_card)
									.setMessage(R.string.wait_move_card_unable_remove)
									.setPositiveButton(R.string.determine,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													dialog.dismiss();
												}
											}).show();
						}
					});
				}
			}
		});
		currentThread.start();
	}

	/**
	 * Shared by every call of findCardExistAfterReSwipeCard and only ever counted down here, so
	 * the retries are limited per activity instance.
	 */
	private int reStartWaitCardTimes = 3;// 重启等待寻卡次数，防止出现等待寻卡失败无限循环的问题

	/**
	 * Receives the reader's search result. onCardPass turns the card type into a driver name (0 is
	 * S50, 1 is S70, 2 to 5 are PRO), and any other type is rejected before activation.
	 */
	private RFCardReader.OnSearchListener onSearchListener = new RFCardReader.OnSearchListener() {
		@Override
		public void onCrash() {
			bindDeviceService();
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.search_card_failed) + "Code: 02");
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}

		}

		@Override
		public void onFail(int errorCode) {
			Log.d("RechargeCancelActivity", "SEARCH ERROR - "
					+ getErrorDescription(errorCode));
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.search_card_failed) + "Code: 03");
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}

		@Override
		public void onCardPass(int cardType) {
			String driverName;
			switch (cardType) {
			case 0:
				driverName = "S50";
				break;
			case 1:
				driverName = "S70";
				break;
			case 2:
			case 3:
			case 4:
			case 5:
				driverName = "PRO";
				break;
			default:
				Log.d("RechargeCancelActivity",
						"Search card fail, unknown card type!");
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.card_error_04));// 卡片不符合规范
				if (rechargeDialog != null && rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
				return;
			}
			try {
				RFCardReader.getInstance().activate(driverName,
						onActiveListener);
			} catch (RequestException e) {
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.failed_to_activate_the_card));
				if (rechargeDialog != null && rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
			}
		}

		// Gives text for the log in onFail only; the operator sees just the code suffix in the
		// toast.
		private String getErrorDescription(int errorCode) {
			String description;
			switch (errorCode) {
			case 162:
				description = "Communication error";
				break;
			case 163:
				description = "The card return data does not meet the requirements of the protocal";
				break;
			case 167:
				description = "No response";
				break;
			case 179:
				description = "Pro card or TypeB card is not activated";
				break;
			default:
				description = "unknown error [" + errorCode + "]";
			}
			return description;
		}
	};

	/**
	 * Receives the activation result; only onCardActivate can carry on to the reversal, and every
	 * other outcome closes the prompt.
	 */
	private RFCardReader.OnActiveListener onActiveListener = new RFCardReader.OnActiveListener() {
		@Override
		public void onCrash() {
			bindDeviceService();
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.activate_card_failed) + " Code: 06");
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}

		@Override
		public void onUnsupport(String driver) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.invalid_card) + " Code: 07");
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}

		@Override
		public void onActivateError(int errorCode) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.activate_card_failed) + "Code: 11");
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}

		@Override
		public void onCardActivate(RFDriver driver) {
			// The first four bytes of the last card serial number become csn for field 48; a
			// shorter serial leaves csn as four zero bytes.
			byte[] cardSerialNo = getLastCardSerialNo();
			final byte[] csn = new byte[4];
			if (cardSerialNo.length >= 4)
				System.arraycopy(cardSerialNo, 0, csn, 0, 4);
			// Only a CPU card driver goes on to the reversal; Mifare and other drivers get
			// different invalid-card codes (09 and 10).
			if (driver instanceof RFCpuCardDriver) {
				rechargeMoney((RFCpuCardDriver) driver, csn);

			} else if (driver instanceof MifareDriver) {
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.invalid_card) + " Code: 09");// 卡片不符合需求
				if (rechargeDialog != null && rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
			} else {
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.invalid_card) + " Code: 10");// 卡片不符合需求
				if (rechargeDialog != null && rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
			}
		}

		private String getErrorDescription(int errorCode) {
			String description;
			switch (errorCode) {
			case 162:
				description = "Communication error";
				break;
			case 163:
				description = "The card return data does not meet the requirements of the protocal";
				break;
			case 167:
				description = "No response";
				break;
			default:
				description = "unknown error [" + errorCode + "]";
			}
			return description;
		}
	};

	// " 充值撤销"业务处理
	private void rechargeMoney(final RFCpuCardDriver cpuCardDriver,
			final byte[] csn) {
		// Blocks a second card from starting a reversal while the worker thread of the previous
		// one is still alive.
		if (recharegeParasThread != null && recharegeParasThread.isAlive()) {
			MyToastUtil.showToast(RechargeCancelActivity.this,
					getString(R.string.please_wait));
			return;
		}
		if (rechargeDialog != null && rechargeDialog.isShowing()) {
			rechargeDialog.dismiss();
		}
		progressDialog.show();

		// rechare_2 makes blocking card calls, so it runs here and not on the UI thread; a
		// RequestException from any command closes the progress dialog and shows a generic error.
		recharegeParasThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					rechare_2(cpuCardDriver, csn);
				} catch (RequestException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (progressDialog.isShowing())
								progressDialog.dismiss();
							MyToastUtil.showToast(RechargeCancelActivity.this,
									getString(R.string.recharge_error));
						}
					});
					if (reswipeCardisRechargeSuccess) {
						findCardExistAfterReSwipeCard();
					}
					return;
				}
			}
		});
		recharegeParasThread.start();
	}

	/**
	 * The latest worker thread, kept so rechargeMoney can test isAlive.
	 */
	private Thread recharegeParasThread;

	/**
	 * Runs on the worker thread, and every UI change goes through runOnUiThread. Each failed step
	 * returns early after closing the progress dialog, either inside isCmdSuccess0f9000 or in its
	 * own runnable. All checks come before the debit command, and nothing is saved or sent unless
	 * the balance read after the debit matches.
	 */
	private void rechare_2(RFCpuCardDriver cpuCardDriver, byte[] csn)
			throws RequestException {
		mCpuCardDriver = cpuCardDriver;
		// 验卡

		int ApduResult;
		BytesBuffer buffer = new BytesBuffer();

		// ------------------------------步骤10_1--------------------
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00A40000023f00"), buffer);
		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00B0850000"), buffer);

		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}

		final CARD_PUBLIC_APP_INFO cardPublicAppInfo = new CARD_PUBLIC_APP_INFO();
		cardPublicAppInfo.putData(buffer.getData());

		// Only orgVersion 2 lets the flow continue; 1 and 4 show "not in use", 3 shows "disabled",
		// and every other value also shows "disabled".
		if (cardPublicAppInfo.orgVersion.get() == 2) {
			// The dates become "20" plus the hex digits of the stored bytes and are compared as
			// strings with today's yyyyMMdd. This matches date order only while both strings have
			// the same width and hold only digits.
			String startDate = "20"
					+ HexUtil.bytesToHexString(StructUtil
							.Unsigned8ToBytes(cardPublicAppInfo.startDate));
			String endDate = "20"
					+ HexUtil.bytesToHexString(StructUtil
							.Unsigned8ToBytes(cardPublicAppInfo.endDate));
			String curDate = new SimpleDateFormat("yyyyMMdd", Locale
					.getDefault()).format(new Date());

			if (curDate.compareTo(startDate) < 0) {
				// 未启用
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();

						MyToastUtil
								.showToast(RechargeCancelActivity.this, getString(R.string.card_not_use));
					}
				});
				// The package com.alrato.spain skips the expiry check; the start-date check
				// still applies to every package.
				return;
			} else if (!AppUtil.getPackageName(getApplicationContext())
					.equals("com.alrato.spain")
					&& curDate.compareTo(endDate) > 0) {
				// 过期
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						MyToastUtil.showToast(RechargeCancelActivity.this,
								getString(R.string.card_expired));
					}
				});
				return;
			}
		} else if (cardPublicAppInfo.orgVersion.get() == 1
				|| cardPublicAppInfo.orgVersion.get() == 4) {
			// 未启用
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil
							.showToast(RechargeCancelActivity.this, getString(R.string.card_not_use));
				}
			});
			return;
		} else if (cardPublicAppInfo.orgVersion.get() == 3) {
			// 停用
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil
							.showToast(RechargeCancelActivity.this, getString(R.string.card_disable));
				}
			});
			return;
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil
							.showToast(RechargeCancelActivity.this, getString(R.string.card_disable));
				}
			});
			return;
		}

		// The card must be the one in the newest record: its serial, as a hex string, must equal
		// rechargeRecords.cardNo exactly, including letter case.
		recharge_card_no = HexUtil
				.bytesToHexString(StructUtil
						.Unsigned8ToBytes(cardPublicAppInfo.serialNum));// 卡号

		// 撤销交易时，判断卡号是否与上一条交易记录的卡号一致，一致则向下执行，不一致则提示
		if (!recharge_card_no.equals(rechargeRecords.cardNo)) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil
							.showToast(RechargeCancelActivity.this, getString(R.string.revocation_card_not));
				}
			});
			return;
		}
		// 加载密钥参数
		byte[] cardManagerID = new byte[24];
		// No card command has run since the public-info read, so these bytes still come from it.
		// Its first 24 bytes are split into three 8-byte parts; each part is combined through
		// ConsumeKey.getXfRoot with the key from the level before, starting from mConsumeKey.
		System.arraycopy(buffer.getData(), 0, cardManagerID, 0, 24);
		// 第一级
		byte[] motherKey1 = new byte[8];
		System.arraycopy(buffer.getData(), 0, motherKey1, 0, 8);
		byte[] xyz1 = ConsumeKey.getXfRoot(motherKey1, mConsumeKey);

		// 第二级
		byte[] motherKey2 = new byte[8];
		System.arraycopy(buffer.getData(), 8, motherKey2, 0, 8);
		byte[] xyz2 = ConsumeKey.getXfRoot(motherKey2, xyz1);

		// 第三级
		byte[] motherKey3 = new byte[8];
		System.arraycopy(buffer.getData(), 16, motherKey3, 0, 8);
		byte[] xyz3 = ConsumeKey.getXfRoot(motherKey3, xyz2);

		// Only the last level is checked for null, and it is the key that feeds the session key.
		if (xyz3 == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_consum_key_error));
				}
			});
			return;
		}

		// ------------------------------步骤12_2--------------------
		// 读卡片发行方代码，校验发卡方
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00A40000023f00"), buffer);
		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00B0860000"), buffer);
		// The issuer code read uses the silent check; if the read fails, four zero bytes are used,
		// and the comparison below then decides the outcome.
		byte[] cardPublicAppInfo_cardCode = new byte[4];
		if (!isCmdSuccessFalse(ApduResult, buffer.getData())) {
			for (int i = 0; i < cardPublicAppInfo_cardCode.length; i++) {
				cardPublicAppInfo_cardCode[i] = 0x00;
			}
		} else {
			System.arraycopy(buffer.getData(), 0, cardPublicAppInfo_cardCode, 0,
					4);

		}
		// The code read from the card, as a hex string, must equal RunParamsManager.cardCode; a
		// mismatch shows a dialog and stops before any balance is changed.
		if (!RunParamsManager.cardCode
				.equals(HexUtil.bytesToHexString(cardPublicAppInfo_cardCode))) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new AlertDialog.Builder(RechargeCancelActivity.this)
							.setTitle(R.string.prompt)
							.setMessage(
									getString(R.string.revocation_card_issuer))
							.setPositiveButton(R.string.determine,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();

										}
									}).show();
				}
			});
			return;
		}
		// ------------------------------步骤13_3--------------------
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00A40000023F01"), buffer);
		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("00b095000000"), buffer);

		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		Log.d("MainActivity",
				"读卡15 == " + HexUtil.bytesToHexString(buffer.getData())
						+ "  ApduResult:" + ApduResult);

		// 有效期判断
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd",
				Locale.getDefault());
		String curDate1 = simpleDateFormat.format(new Date());
		// The card's own end date sits at response bytes 22 to 24 and is checked only when the
		// response has at least 25 bytes; the same package exemption applies as in the earlier
		// expiry check.
		if (buffer.getData().length >= 25) {

			String cardEndDate = "20"
					+ HexUtil.bytesToHexString(BytesUtil.subBytes(
							buffer.getData(), 22, 3));// 用户卡有效期

			if (!AppUtil.getPackageName(getApplicationContext()).equals(
					"com.alrato.spain")
					&& curDate1.compareTo(cardEndDate) > 0) {
				// 过期
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						MyToastUtil.showToast(RechargeCancelActivity.this,
								getString(R.string.card_expired));
					}
				});

				return;
			}
		}

		// ------------------------------步骤13_4--------------------
		// 读余额，判断该次是否可以撤销
		ApduResult = cpuCardDriver.exchangeApdu(GET_BALANCE, buffer);
		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		// The card must still hold exactly the balance it had right after the recharge. For
		// example, beforeBalance 5000 and cancelMoney 1500 need a card balance of 6500; any later
		// spending or top-up blocks the reversal.
		int recharge_old_balance_this_count = BytesUtil
				.fourBytesOfBigEndianToInt(BytesUtil.subBytes(buffer.getData(),
						0, 4));

		recharge_old_balance = Integer.parseInt(rechargeRecords.beforeBalance);
		cancelMoney = Integer.parseInt(
				rechargeRecords.otherInfo.substring(12, 20), 10);

		if (recharge_old_balance_this_count != recharge_old_balance
				+ cancelMoney) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_amount_cannot));
				}
			});
			return;
		}
		// ------------------------------步骤14--------------------
		// 撤销交易初始化
		ApduResult = cpuCardDriver.exchangeApdu(
				BytesUtil.concatArrays(
						HexUtil.hexStringToBytes("805001020B01"),
						BytesUtil.intToFourBytesOfBigEndian(cancelMoney),
						HexUtil.hexStringToBytes(rechargeRecords.PSAM),
						HexUtil.hexStringToBytes("0F")), buffer);

		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		// 存储 MyDesFireResult
		byte[] MyDesFireResult_ExchangeKeyIndexNo = new byte[4];
		System.arraycopy(buffer.getData(), 0, MyDesFireResult_ExchangeKeyIndexNo, 0, 4);

		byte[] MyDesFireResult_OrdTycd = new byte[2];
		System.arraycopy(buffer.getData(), 4, MyDesFireResult_OrdTycd, 0, 2);

		byte[] MyDesFireResult_OrdSeq = new byte[3];
		System.arraycopy(buffer.getData(), 6, MyDesFireResult_OrdSeq, 0, 3);

		byte[] MyDesFireResult_Txncd = new byte[2];
		System.arraycopy(buffer.getData(), 9, MyDesFireResult_Txncd, 0, 2);

		byte[] MyDesFireResult_RndNum = new byte[4];

		System.arraycopy(buffer.getData(), 11, MyDesFireResult_RndNum, 0, 4);
		byte[] courseKey = ConsumeKey.getCourseKey(xyz3,
				MyDesFireResult_RndNum, MyDesFireResult_OrdTycd,
				HexUtil.hexStringToBytes("0000"));

		if (courseKey == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_process));
				}
			});
			return;
		}
		// ------------------------------步骤16--------------------
		byte[] offDate_cr = HexUtil.hexStringToBytes("0000000000000000");
		byte[] mac1 = ConsumeKey.getMac1(courseKey,
				BytesUtil.intToFourBytesOfBigEndian(cancelMoney),
				HexUtil.hexStringToBytes("06"),
				HexUtil.hexStringToBytes(rechargeRecords.PSAM),
				HexUtil.hexStringToBytes(rechargeRecords.chargeDate),
				offDate_cr);

		if (mac1 == null) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_mac1_pars));
				}
			});
			return;
		}
		ApduResult = cpuCardDriver.exchangeApdu(
				BytesUtil.concatArrays(
						HexUtil.hexStringToBytes("805401000F"),
						HexUtil.hexStringToBytes("00000000"),
						HexUtil.hexStringToBytes(rechargeRecords.chargeDate),
						mac1), buffer);

		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		// The first four bytes of the debit response are kept as the TAC for the saved record,
		// field 48 and the receipt.
		byte[] tac = BytesUtil.subBytes(buffer.getData(), 0, 4);
		// ------------------------------步骤18--------------------
		// 读余额写卡后需判断余额
		ApduResult = cpuCardDriver.exchangeApdu(
				HexUtil.hexStringToBytes("805C000204"), buffer);
		if (!isCmdSuccess0f9000(ApduResult, buffer.getData())) {
			return;
		}
		int recharge_now_balance = BytesUtil
				.fourBytesOfBigEndianToInt(BytesUtil.subBytes(buffer.getData(),
						0, 4));
		// -----------------------判断余额-------------
		if (recharge_now_balance != recharge_old_balance) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_fail));
				}
			});
			return;
		}

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				MyToastUtil.showToast(RechargeCancelActivity.this,
						getString(R.string.revocation_succ));
			}
		});

		// 存储数据▲
		current_total_recharge_money -= cancelMoney;// 当前总金额=原充值金额-本次撤销金额
		ServerParamsManager.saveCurrentTotalRechargeMoney(
				RechargeCancelActivity.this, user_name,
				current_total_recharge_money);

		// 按笔计数-1
		ServerParamsManager
				.subRechargeBiShu(RechargeCancelActivity.this);

		// The original recharge time is kept before the record is overwritten, so field 48 carries
		// both the original time and the reversal time.
		String ordDt = rechargeRecords.chargeDate;
		rechargeDate = new Date();
		ComIso8583 iso8583 = new ComIso8583(this);

		byte[] field48 = Field48Util.cancelRecharge(HexUtil.bytesToHexString(

		StructUtil.Unsigned8ToBytes(cardPublicAppInfo.serialNum))
				.getBytes(),
				csn,

				BytesUtil.concatArrays(StructUtil
						.Unsigned8ToBytes(cardPublicAppInfo.mCardType)),
				managerID,

				BcdUtil.intToBcd(RunParamsManager.count, 4),
				BcdUtil.intToBcd(RunParamsManager.center_count, 3),

				HexUtil.bytesToHexString(
						StructUtil.Unsigned8ToBytes(cardPublicAppInfo.mCardId))
						.toUpperCase().getBytes(),
				HexUtil.hexStringToBytes("00000000"),
				BcdUtil.intToBcd(cancelMoney, 4),
				BcdUtil.intToBcd(recharge_now_balance, 4),

				HexUtil.hexStringToBytes(ordDt),
				HexUtil.hexStringToBytes(DateUtil
						.obtainDateOfyyyyMMddHHmmssType(rechargeDate)), tac);
		// A failed send is only logged; the record is still saved and the receipt still printed.
		try {
			iso8583.cancelRecharge(field48);
		} catch (ComIso8583Exception e) {
			Log.e("RechargeCancelActivity", "撤销报文发送失败");
		}

		// The same record object is reused: it gets the reversal time, tranType "1", the computed
		// flag and the TAC, and is then passed to insertData. Because jiSuanStatus is now true,
		// the next onCreate shows no reversible record.
		rechargeRecords.chargeDate = DateUtil
				.obtainDateOfyyyyMMddHHmmssType(rechargeDate);
		rechargeRecords.tranType = "1";// 充值撤销交易
		rechargeRecords.jiSuanStatus = true;// 记录已计算
		rechargeRecords.tac = HexUtil.bytesToHexString(tac);
		printTac = HexUtil.bytesToHexString(tac);
		try {
			rechargeRecordDaoUtils.insertData(rechargeRecords);
		} catch (SQLException e) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					new AlertDialog.Builder(RechargeCancelActivity.this)
							.setTitle(R.string.save_failed)
							.setMessage(
									getString(R.string.revocation_save_fail))
							.setPositiveButton(R.string.determine,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									})
							.setOnCancelListener(
									new DialogInterface.OnCancelListener() {

										@Override
										public void onCancel(
												DialogInterface dialog) {
											dialog.dismiss();

										}
									}).show();
				}
			});
		}
		// The progress dialog is closed here, and doPrint opens it again with the printing
		// message.
		Beeper.startBeep(200);
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// 打印凭条
		try {
			prtTranTicket.start();
		} catch (RequestException e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.start_printing_failed));
				}
			});
			bindDeviceService();
		}
		// The screen switches to the no-record text, to match the record that has just been
		// marked.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				no_data.setVisibility(View.VISIBLE);
				no_data.setText(getString(R.string.revocation_no_record));
			}
		});
	}

	/**
	 * Returns true only when apduResult is 0 and the last two response bytes read "9000". Every
	 * false path with a known cause closes the progress dialog and shows a toast: a nonzero result
	 * ending in 6a81 shows the locked-card text, any other nonzero result shows suffix 1, a
	 * missing or too short response shows suffix 2, and any other status word is shown as it
	 * stands. An exception returns false with no toast.
	 */
	private boolean isCmdSuccess0f9000(int apduResult, byte[] mData) {

		try {
			if (apduResult != 0) {

				// 指令执行失败，状态字0x6A81表示卡片锁定

				if (mData != null && mData.length >= 2) {

					byte[] lastBytes = BytesUtil.subBytes(mData,
							mData.length - 2, 2);
					String errcode = HexUtil.bytesToHexString(lastBytes);
					if (errcode.equals("6a81")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								MyToastUtil
										.showToast(RechargeCancelActivity.this,
												getString(R.string.failed_revocation_card_lock));

							}
						});

						return false;
					}
				}
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						MyToastUtil.showToast(RechargeCancelActivity.this,
								getString(R.string.revocation_return_invalid)
										+ "1");
					}
				});

				return false;
			}
			if (mData == null || mData.length < 2) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (progressDialog.isShowing())
							progressDialog.dismiss();
						MyToastUtil.showToast(RechargeCancelActivity.this,
								getString(R.string.revocation_return_invalid)
										+ "2");
					}
				});

				return false;
			}
			byte[] lastBytes = BytesUtil.subBytes(mData, mData.length - 2, 2);
			if (HexUtil.bytesToHexString(lastBytes).equals("9000")) {
				return true;
			}
			final String errcode = HexUtil.bytesToHexString(lastBytes);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
					MyToastUtil.showToast(RechargeCancelActivity.this,
							getString(R.string.revocation_fail_again) + errcode);
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same success test as isCmdSuccess0f9000 but silent, so a failed read can fall back to a
	 * default value instead of ending the flow.
	 */
	private boolean isCmdSuccessFalse(int apduResult, byte[] mData) {
		if (apduResult != 0) {
			return false;
		}
		try {
			if (mData != null && mData.length >= 2) {

				byte[] lastBytes = BytesUtil.subBytes(mData, mData.length - 2,
						2);
				if (HexUtil.bytesToHexString(lastBytes).equals("9000")) {
					return true;
				}

			}
		} catch (Exception e) {

			e.printStackTrace();
		}
		return false;
	}

	// 打印
	private Printer.Progress prtTranTicket = new Printer.Progress() {

		@Override
		public void onCrash() {
			bindDeviceService();
		}

		@Override
		public void doPrint(Printer printer) throws Exception {
			// The printer callback is not on the UI thread, so the progress dialog is reopened
			// through runOnUiThread.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					if (progressDialog == null)
						return;
					{
						progressDialog
								.setMessage(getString(R.string.pringing_the_receipt));
						progressDialog.show();
						progressDialog.setCanceledOnTouchOutside(false);
					}
				}
			});
			Printer.Format fmt = new Printer.Format();
			fmt.setAscSize(Printer.Format.ASC_DOT5x7);
			fmt.setAscScale(Printer.Format.ASC_SC1x2);
			printer.setFormat(fmt);
			printer.printMid(RunParamsManager.title + "\n");
			fmt.setAscScale(Printer.Format.ASC_SC1x1);
			printer.setFormat(fmt);
			printer.printMid(printerIndex + "/" + RunParamsManager.printerNum
					+ "\n");
			printer.printText(getString(R.string.merchant_name)
					+ RunParamsManager.mMerchant + "\n");
			printer.printText(getString(R.string.net_name)
					+ RunParamsManager.mDot + "\n");
			printer.printText(getString(R.string.terminal_non)
					+ RunParamsManager.terminal_number + "\n");

			printer.printText(getString(R.string.operrator_no) + user_name
					+ "\n");
			printer.printText(getString(R.string.card_no) + recharge_card_no
					+ "\n");
			printer.printText(getString(R.string.card_type)
					+ rechargeRecords.cardTypeName + "\n");
			printer.printText(getString(R.string.trans_type)
					+ getString(R.string.revocation_recharge) + "\n");
			// Balance before the reversal is old balance plus amount, and the current balance is
			// the old balance, matching the card checks in rechare_2.
			printer.printText(getString(R.string.trans_type_acount)
					+ String.format(
							Constant.CurrencySymbol + getString(R.string.yuan),
							MoneyUtil
									.intToMoneyFormat(recharge_old_balance
											+ cancelMoney)) + "\n");
			printer.printText(getString(R.string.trancation_amount)
					+ String.format(
							Constant.CurrencySymbol + getString(R.string.yuan),
							MoneyUtil.intToMoneyFormat(cancelMoney)) + "\n");
			printer.printText(getString(R.string.present_balance)
					+ String.format(
							Constant.CurrencySymbol + getString(R.string.yuan),
							MoneyUtil.intToMoneyFormat(recharge_old_balance))
					+ "\n");
			// Zero-padded widths: a center_count of 7 prints as 000007 and a count of 42 prints as
			// 00000042.
			printer.printText(getString(R.string.batch_number)
					+ String.format("%06d", RunParamsManager.center_count)
					+ "\n");
			printer.printText(getString(R.string.serial_no)
					+ String.format(Locale.getDefault(), "%08d",
							RunParamsManager.count) + "\n");
			printer.printText(getString(R.string.verf_code) + printTac + "\n");
			printer.printText(getString(R.string.date_time)
					+ dateFormat.format(rechargeDate) + "\n");

			printer.printText("\n");
			printer.printText(getString(R.string.check));

			printer.feedLine(5);// 走纸5行，即预留5行给打印机切刀
		}

		@Override
		public void onFinish(int errCode) {

			// 最后一份打印完成时关闭进度框
			if (RunParamsManager.printerNum == printerIndex
					&& progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// A nonzero code offers to reprint; the retry keeps the same printerIndex, so the same
			// copy number is printed again.
			if (errCode != 0) {

				if (progressDialog.isShowing())
					progressDialog.dismiss();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(RechargeCancelActivity.this)
								.setTitle(
										getString(R.string.print_failed))
								.setMessage(
										getString(R.string.receipt_printing_failed)
												+ ":"
												+ getErrorDescription(errCode)
												+ " \n"
												+ getString(R.string.reprint))
								.setPositiveButton(
										R.string.determine,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												try {
													prtTranTicket.start();
												} catch (RequestException e) {
													runOnUiThread(new Runnable() {

														@Override
														public void run() {
															MyToastUtil
																	.showToast(
																			RechargeCancelActivity.this,
																			getString(R.string.start_printing_failed));
														}
													});
												}
											}
										})
								.setNegativeButton(
										getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				});
			} else {
				// 判断打印份数
				if (RunParamsManager.printerNum > printerIndex) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							try {
								Thread.sleep(3000);
							} catch (InterruptedException e1) {
								e1.printStackTrace();
							}
							try {
								printerIndex++;
								prtTranTicket.start();
							} catch (RequestException e) {
								if (progressDialog.isShowing())
									progressDialog.dismiss();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										MyToastUtil
												.showToast(
														RechargeCancelActivity.this,
														getString(R.string.start_printing_failed));
									}
								});
							}

						}
					}).start();
				}
			}

		}
	};

	/**
	 * Turns printer error codes into text for the print-failure dialog; codes not listed are shown
	 * in parentheses as unknown.
	 */
	public String getErrorDescription(int errorCode) {
		String description;
		switch (errorCode) {
		case 243:
			description = "Overheat";
			break;
		case 224:
			description = "Printer head lift";
			break;
		case 240:
			description = getString(R.string.out_of_paper);
			break;
		case 245:
			description = "The operation buffer mode position is out of range";
			break;
		case 246:
			description = "Black mark not found";
			break;
		case 242:
			description = "Hardware fault, can not find HP signal";
			break;
		case 248:
			description = "Black label detection to black signal";
			break;
		case 225:
			description = "Low voltage protect";
			break;
		case 227:
			description = "Low temperature protect";
			break;
		case 244:
			description = "Paper-out, permit the latter operation";
			break;
		case 238:
			description = "paper got jammed";
			break;
		case 247:
			description = "The printer is busy";
			break;
		case 230:
			description = "The printer power is open";
			break;
		case 251:
			description = "The printer core fault (too fast or too slow)";
			break;
		case 252:
			description = "Automatic positioning did not find the alignment position, the paper back to its original position";
			break;
		default:
			description = "unknown error (" + errorCode + ")";
			break;

		}
		return description;
	}
}
