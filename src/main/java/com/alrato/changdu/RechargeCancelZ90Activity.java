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

public class RechargeCancelZ90Activity extends MyBaseLanDiApiActivity {
	private long lastTimeClick = 0;
	private static final String TAG = RechargeCancelZ90Activity.class.getSimpleName();
	private RechargeRecord rechargeRecords;
	private DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
	private DaoUtils<RechargeRecord> rechargeRecordDaoUtils;

	private ProgressDialog progressDialog, progressReChargeDialog;
	private AlertDialog rechargeDialog;

	public final static byte[] GET_BALANCE = {(byte) 0x80, 0x5C, 0x0, 0x2, 0x4};

	private byte[] managerID;
	private byte[] pasm_no;
  	private int count;
	private Thread recharegeParasThread;
	private int cancelMoney;
	private Date rechargeDate, rechargeDateTemp;
	private String user_name;
	M1_CARD_PUBLIC_APP_INFO appInfoM1, appInfoM1Temp;
	byte[] blockData2Temp, blockData4Temp, blockData5Temp, blockData6Temp,
			blockData8Temp, blockData9Temp, blockData10Temp, blockData12Temp,
			blockData13Temp, blockData14Temp, blockData16Temp, blockData17Temp,
			blockData18Temp, blockData20Temp, blockData21Temp, blockData22Temp,
			blockData24Temp, blockData25Temp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_cancel);
		setTitle(getString(R.string.revocation_recharge));
		BaseAppManager.getInstance().addActivity(this);

		isShowBackButton(true);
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
			// Newest record by descending id. On a query error rechargeRecords stays null and the
			// no-record branch below is taken.
			rechargeRecords = rechargeRecordDaoUtils.getDao().queryBuilder().orderBy("id", false).queryForFirst();
		} catch (Exception e) {
			Log.d("RrcharegeRecordAdapter", "查询数据失败：" + e);
		}


		// Only the newest record is offered, and only while jiSuanStatus is false; otherwise the
		// no-record text is shown and the cancel button keeps its layout state.
		if (rechargeRecords != null && !rechargeRecords.jiSuanStatus) {
			no_data.setVisibility(View.GONE);
			updateCardQueryInfo(rechargeRecords);
			Log.e(TAG, "rechargeRecords: "+ rechargeRecords.toString() );

		} else {
			no_data.setVisibility(View.VISIBLE);
			no_data.setText(getString(R.string.revocation_no_record));

		}
		count = RunParamsManager.count;
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.transcationing));


		progressReChargeDialog = new ProgressDialog(this);
		// Not cancelable: its own button is the only way to close it, which then calls
		// preparePrint(3).
		progressReChargeDialog.setCancelable(false);
		progressReChargeDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressReChargeDialog.setMessage(getString(R.string.revoke_again));
		progressReChargeDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.revocation), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (progressReChargeDialog != null && progressReChargeDialog.isShowing()) {
					progressReChargeDialog.dismiss();

					preparePrint(3);
				}
			}
		});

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
			// The operator id and user_name below are read from the same "user_name" preference;
			// an empty value closes the screen.
			String opr_id = (String) SharedPreferencesUtil.obtainData(this, "user_name", "");
			if (opr_id.isEmpty()) {
				MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
				finish();
				return;
			} else {
				// getBytes() uses the platform default charset.
				this.managerID = opr_id.getBytes();
				Log.d(TAG, "操作员IDmanagerID:" + opr_id);
			}
		} catch (Exception e) {
			MyToastUtil.showToast(this, getString(R.string.get_operator_id_error));
			finish();
			return;
		}

		user_name = (String) SharedPreferencesUtil.obtainData(this,
				"user_name", "");
		if (user_name.isEmpty()) {
			MyToastUtil.showToast(this, getString(R.string.fail_to_get_operator_account));
			finish();
			return;
		}
		current_total_recharge_money = ServerParamsManager
				.getCurrentTotalRechargeMoney(this, user_name);
		// A server event asks the operator to sign in again; a re-login request exits the app and
		// reopens WelcomeActivity.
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

	private void initDevice() {
		mDriverManager = CardReader.getInstance().getDriverManager();
		mCardReadManager = mDriverManager.getCardReadManager();
		mRfCard = mCardReadManager.getRFCard();
		mPrinter = mDriverManager.getPrinter();
		mBeeper = mDriverManager.getBeeper();
		mExecutorService = mDriverManager.getSingleThreadExecutor();
	}

	Button btnRechargeCancel;
	TextView cardNo, beforeBalance, recharge_money, managerId, pingzhengHao,
			keyCenterId, keyCenterCount;

	private TextView no_data;

	private int testParams = 1;
	private byte[] mConsumeKey;// 消费密钥
	private boolean reswipeCardisRechargeSuccess = false;
	private String printTac;
	private int rechargeMoney = 0 ;// 交易金额
	private DriverManager mDriverManager;
	private CardReaderManager mCardReadManager;
	private RfCard mRfCard;
	private Printer mPrinter;
	private Beeper mBeeper;
	private ExecutorService mExecutorService;
	private MAC2 mac2;

	private String driverName;
	private String mCardType;
	private boolean isCanSearCard = true;

	@Override
	protected void onResume() {
		super.onResume();
		isCanSearCard = true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stop searching and close the swipe dialog when leaving, so a card read cannot start a
		// transaction on a hidden screen.
		isCanSearCard = false;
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
		cardNo.setText(getString(R.string.card_number) + recharges.cardNo);
		// Only tranType "0" is shown as a recharge (type 2) with an active cancel button; any
		// other value is labelled as a revocation (type 6) and the button is hidden and made
		// unclickable.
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
		recharge_money.setVisibility(View.GONE);
		recharge_money.setText(getString(R.string.trans_count)
				+ recharges.rhargeCount);
		String moneyStr = "";
		try {

			// Characters 12 to 19 of otherInfo hold the amount as eight decimal digits, e.g.
			// "00001000" gives 1000 before MoneyUtil formats it. If otherInfo is too short the
			// amount shows empty; if the digits don't parse, the raw substring is shown and
			// rechargeMoney keeps its earlier value.
			moneyStr = recharges.otherInfo.substring(12, 20);    //交易金额
			this.rechargeMoney = Integer.valueOf(moneyStr);
			moneyStr = MoneyUtil.intToMoneyFormat(this.rechargeMoney);
		} catch (Exception e) {

		}
		managerId.setText(getString(R.string.trans_amount)
				+ String.format(Constant.CurrencySymbol+getString(R.string.yuan), moneyStr));
		pingzhengHao.setText(getString(R.string.terminal_number) + recharges.PSAM);

		// One timestamp feeds both fields: the time goes to keyCenterId, the date to
		// keyCenterCount.
		Date sDate = DateUtil.stringToDate(recharges.chargeDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
		keyCenterId.setText(getString(R.string.trans_time) + sdf2.format(sDate));
		keyCenterCount.setText(getString(R.string.trans_date) + sdf.format(sDate));

	}

	/**
	 * Types 6 and 9 both read as a revocation; unknown types give an empty label.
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



	public void onRechargeCancel(View view) {
		long currentTimeMillis = System.currentTimeMillis();
		// Taps less than 1200 ms after the last accepted tap are dropped, so one press cannot open
		// two dialogs and searches.
		if (currentTimeMillis - lastTimeClick < 1200) {
			return;
		} else lastTimeClick = currentTimeMillis;
		// setCancelable(false) means back and outside taps don't close the dialog; the Cancel
		// button is the way to stop the search.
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
		rechargeDialog = builder.create();
		rechargeDialog.show();
		searchCard();
	}

	public void searchCard() {
		// Any pending search is cancelled first so only one search with mListener is active; while
		// paused, isCanSearCard blocks a new search.
		mCardReadManager.cancelSearchCard();
		if (isCanSearCard) {
			mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
			Log.d(TAG, "开始寻卡2");
		}
	}

	private void dealCard(final byte[] uuid) {
		int rc = mRfCard.rfReset();
		Log.d(TAG, "重置卡片状态");
		// rfReset returning 0 means the card answered and the CPU-card flow starts; any other code
		// is reported as "Code: 06".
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
			// A failed reset restarts the search only when reswipeCardisRechargeSuccess is set;
			// otherwise the user must tap the button again.
			if (true == reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}
	}

	private void readM1Card(final byte[] uuid) {
		rechargeMoney(uuid, 1); // rechargeMoney0 表示CPU卡，1:表示M1卡

	}

	private int recharge_old_balance;
	private int reStartWaitCardTimes = 3;

	/**
	 * 重新寻卡；寻卡出错时重新绑定设备服务后重试
	 */
	public void findCardExistAfterReSwipeCard() {
		Log.d(TAG, "重刷 -- 判断卡是否存在");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Stop re-searching once the activity is finishing, so no search outlives the
					// screen.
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
						bindDeviceService();
						reStartWaitCardTimes--;
						findCardExistAfterReSwipeCard();
					} else {
						new AlertDialog.Builder(RechargeCancelZ90Activity.this)
								.setTitle(R.string.wait_move_card)
								.setMessage(R.string.wait_move_card_unable_remove)
								.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();
					}

				}
				return;
			}
		}).start();
	}

	private int current_total_recharge_money;// 账户当前总充值额度
	private int printerIndex = 1;

	private void rechargeMoney(final byte[] csn, int rechargeMoney) {
		// Only one transaction thread may run at a time; a card presented while one is alive just
		// gets a "please wait" toast and is ignored.
		if (recharegeParasThread != null && recharegeParasThread.isAlive()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.please_wait));
				}
			});

			return;
		}
		if (rechargeDialog != null && true == rechargeDialog.isShowing()) {
			rechargeDialog.dismiss();
		}
		if (progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
		// The parameter shadows the rechargeMoney field and only selects the path: 0 runs the
		// CPU-card flow, any other value the M1 flow.
		final int chipType = rechargeMoney;
		recharegeParasThread = new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					if (chipType == 0) {
						rechare_2(csn);
					} else {
						try {
							recharge_M1(csn);
						} catch (MainNewActivity.M1RechargeException e) {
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
					if (true == reswipeCardisRechargeSuccess) {
						findCardExistAfterReSwipeCard();
					}
				}
			}

		});
		recharegeParasThread.start();
	}

	/**
	 * Copies the first length[0] bytes of src; throws if length[0] is negative or larger than src.
	 */
	private byte[] dealByte(byte[] src, int[] length) {
		byte[] desc = new byte[length[0]];
		System.arraycopy(src, 0, desc, 0, length[0]);
		return desc;
	}


	void cancelRecharge_M1(final String error) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
				// A null or empty message falls back to the generic revocation failure text.
				if (error != null && error.length() > 0) {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, error);
				} else {
					MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.revocation_fail));
				}
			}
		});

	}

	private String recharge_card_no = "";
	private String recharge_card_no_temp = "";

	OnSearchCardListener mListener = new OnSearchCardListener() {
		@Override
		public void onCardInfo(final CardInfoEntity mCardInfoEntity) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mCardInfoEntity.getCardExistslot() == CardReaderTypeEnum.RF_CARD) {
						byte[] uuid = mCardInfoEntity.getRFuid();
						Log.d(TAG, "csn：" + HexUtil.bytesToHexString(uuid));
						byte cardType = mCardInfoEntity.getRfCardType();
						// Card type 4 goes down the M1 path; every other RF type is treated as a
						// CPU card and reset first.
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
						MyToastUtil.showToast(RechargeCancelZ90Activity.this, getString(R.string.card_error_04));
						if (rechargeDialog != null) {
							if (rechargeDialog.isShowing()) rechargeDialog.dismiss();
						}
					}
				}
			});

		}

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

		@Override
		public void onNoCard(CardReaderTypeEnum paramCardReaderTypeEnum, boolean paramBoolean) {

		}

	};

}
