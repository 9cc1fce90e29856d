package com.alrato.changdu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.allenliu.versionchecklib.core.http.HttpRequestMethod;
import com.allenliu.versionchecklib.v2.AllenVersionChecker;
import com.allenliu.versionchecklib.v2.builder.DownloadBuilder;
import com.allenliu.versionchecklib.v2.builder.UIData;
import com.allenliu.versionchecklib.v2.callback.RequestVersionListener;
import com.landicorp.android.eptapi.exception.RequestException;
import com.alrato.changdu.base.MyBaseLanDiApiActivity;
import com.alrato.changdu.core.iso8583msg.ComIso8583;
import com.alrato.changdu.core.iso8583msg.ComIso8583Exception;
import com.alrato.changdu.core.model.RunParamsManager;
import com.alrato.changdu.core.model.ServerParams;
import com.alrato.changdu.core.model.ServerParamsManager;
import com.alrato.changdu.utils.CardReader;
import com.alrato.changdu.utils.Constant;
import com.alrato.changdu.utils.MoneyUtil;
import com.alrato.changdu.utils.MyToastUtil;
import com.fentavel.sdk.Beeper;
import com.fentavel.sdk.DriverManager;
import com.fentavel.sdk.Printer;
import com.fentavel.sdk.Sys;
import com.fentavel.sdk.card.CardReaderManager;
import com.fentavel.sdk.card.CardReaderTypeEnum;
import com.fentavel.sdk.card.RfCard;
import java.math.BigDecimal;

import alrato.com.customui.dialog.loading.LoadingDialog;

public class MainNewActivity extends MyBaseLanDiApiActivity{

	private final static String TAG = MainNewActivity.class.getSimpleName();

	private AlertDialog rechargeDialog;
	private TextView textAmount;
	private TextView limitRechargeMoney;
	private LoadingDialog dialog;

	private String user_name;

    private ServerParams serverParams = new ServerParams();
    private Thread serverParasThread;
    private Thread recharegeParasThread;

    private ProgressDialog progressDialog;
    private ProgressDialog progressReChargeDialog;

    /**
     * Gates searchCard(). It is cleared in onPause.
     */
    private boolean isCanSearCard = true;

    //充值成功后再次寻卡标志
    private boolean reswipeCardisRechargeSuccess;

    private Context mContext;

	/**
	 * The amount validated by recharge(), in hundredths of the currency unit.
	 */
	private int rechargeMoney;

	//智能POS机器
	private Sys mSys;
	private DriverManager mDriverManager;
	private RfCard mRfCard;
	private Printer mPrinter;
	private Beeper mBeeper;
	private CardReaderManager mCardReadManager;

	/**
	 * Thrown by recharge_M1 and caught in rechargeMoney, where the re-swipe check may follow.
	 */
	public static class M1RechargeException extends Exception {
		private static final long serialVersionUID = 1L;

		public M1RechargeException(String s) {
			super(s);
		}
	}


	private void checkVersion(){
		RequestVersionListener listener;
		listener = new RequestVersionListener() {

			@Override
			public UIData onRequestVersionSuccess(DownloadBuilder downloadBuilder, String result) {

				return null;
			}

			@Override
			public void onRequestVersionFailure(String message) {

			}

		};

		AllenVersionChecker
				.getInstance()
				.requestVersion()
				.setRequestMethod(HttpRequestMethod.POST)
				.setRequestUrl("")
				.request(listener);
	}

	private void initZ90Device(){
		mDriverManager = CardReader.getInstance().getDriverManager();
		mSys = mDriverManager.getBaseSysDevice();
		mCardReadManager = mDriverManager.getCardReadManager();
		mRfCard = mCardReadManager.getRFCard();
		mPrinter = mDriverManager.getPrinter();
		mBeeper = mDriverManager.getBeeper();

		// The hardware start-up runs on the driver manager's single-thread executor, off the UI
		// thread. Results reach the user only through runOnUiThread.
		mDriverManager.getSingleThreadExecutor().execute(new Runnable() {
			@Override
			public void run() {
				try {
					//先检测一遍是否已初始化
					String[] versionInfo = new String[1];
					// A non-zero result from the firmware query is treated as the device not yet
					// being powered. It is then powered on and given 1 s before sdkInit().
					int checkrand = mSys.getFirmwareVer(versionInfo);
					if (checkrand !=0) {
						checkrand = mSys.sysPowerOn();
						Log.i(TAG, "sysPowerOn: " + checkrand);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					//初始化SDK服务
					int state = mSys.sdkInit();
					if (state == 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this,getResources().getString(R.string.z90_init_success));
							}
						});
					}else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this,getResources().getString(R.string.z90_init_error));
							}
						});
					}

				}catch (Exception e){
                    e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MyToastUtil.showToast(MainNewActivity.this, "初始化失败");
						}
					});

				}
			}
		});


	}



    /**
     * Time of the last back press, used for the 2000 ms double-press exit.
     */
    private long exitTime = 0;


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 处理按键事件
		if (KeyEvent.KEYCODE_BACK == keyCode
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// When Api.version is 6, back is passed on unchanged. Otherwise the first press only
			// shows a toast and is consumed, and a second press within 2000 ms runs settle().
			if (6 != Api.version) {
				if (System.currentTimeMillis() - exitTime > 2000) {
					MyToastUtil.showToast(this, getString(R.string.exit_recharge));
					exitTime = System.currentTimeMillis();
				} else {
					settle();
				}
			}
			if (6 != Api.version)
				return true;
			else
				return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}


    /**
     * 查询服务器参数（充值交易限额）
     */
    private void queryServerParas(){

		// Only one parameter query may run at a time. A second call returns while the first thread
		// is alive.
		if (serverParasThread != null  && serverParasThread.isAlive()) {
			Log.d("WelcomeActivity","qianDaoThread is alive");
			return;
		}

		dialog = new LoadingDialog();
		dialog.showLoading(this,getString(R.string.get_parameters));
		dialog.setCancelable(false);

       serverParasThread = new Thread(new Runnable() {
		   @Override
		   public void run() {
			   ComIso8583 iso = new ComIso8583(MainNewActivity.this);
			   try {
				   serverParams = iso.runParaFromServer();
				   Log.d(TAG,"serverParams: "+serverParams.toString());

				   // The total limit is stored under user_name. recharge() reads it back from
				   // there, not from serverParams.
				   ServerParamsManager.saveTotalRechargeMoney(MainNewActivity.this,user_name, serverParams.totalRechargeMoney);

				   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
						   dialog.cancel();
						   resetUI();
					   }
				   });
			   } catch (ComIso8583Exception e) {
				   runOnUiThread(new Runnable() {
					   @Override
					   public void run() {
						   if(dialog!=null){
							   dialog.cancel();
						   }
						   MyToastUtil.showToast(MainNewActivity.this, e.getMessage());

						   // Without the server parameters the screen cannot work. Both the button
						   // and cancelling close the activity.
						   new AlertDialog.Builder(MainNewActivity.this)
								   .setTitle(R.string.prompt)
								   .setMessage(R.string.failed_to_get_the_necessary_parameters)
								   .setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int which) {
										   MainNewActivity.this.finish();
									   }
								   })
								   .setCancelable(false)
								   .setOnCancelListener(new DialogInterface.OnCancelListener()
								   {
									   public void onCancel(DialogInterface arg0)
									   {
										   MainNewActivity.this.finish();
									   }
								   })
								   .show();
					   }
				   });

			   }
		   }
	   });
       serverParasThread.start();

    }


	void resetUI() {
		//充值限额
		limitRechargeMoney.setText(getString(R.string.recharge_limit)+String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(serverParams.rechargeMoneyOnly)));

	}

	/**
	 * The sum recharged so far, in hundredths. It is checked against the stored total limit.
	 */
	private int current_total_recharge_money = 0;

	//是否可以打印
	private boolean isCanPrint = true;

    private long lastRechargeTimeMillis = 0;

    private int printerIndex = 1;

	/**
	 * 充值
	 * @param view
	 */
	public void recharge(View view) {


		// Taps within 2000 ms of the previous one are ignored. The timestamp is updated before the
		// other checks, so a rejected tap also restarts the window.
		if(System.currentTimeMillis() - lastRechargeTimeMillis < 2000){
			return;
		}
		lastRechargeTimeMillis = System.currentTimeMillis();
		if(!isCanPrint){
			return;
		}
		// While the terminal needs settling, no recharge is allowed. Both confirming and
		// cancelling the prompt lead to settle().
		if (ServerParamsManager.posIsJieSuan(this,user_name)) {

			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.must_be_settled)+"\n"+getString(R.string.settlement_amount)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))+"\n"+getString(R.string.all_account)+String.format(Constant.CurrencySymbol+getString(R.string.yuan),MoneyUtil.intToMoneyFormat(current_total_recharge_money)))
					.setPositiveButton(R.string.determine, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							settle();
						}
					})
					.setCancelable(false)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							arg0.dismiss();
							settle();
						}
					})
					.show();
			return;
		}

		//验证金额
		String money = textAmount.getText().toString();
		if (money.startsWith(Constant.CurrencySymbol)) {
			money = money.substring(Constant.CurrencySymbol.length(), money.length());
		}
		if (money.isEmpty()) {
			MyToastUtil.showToast(this, getString(R.string.amount_is_0_input_again));
			return;
		}
		// Converts the typed amount to hundredths through BigDecimal, so "12.34" becomes exactly
		// 1234 with no float rounding. intValue() drops anything past two decimals, so "0.005"
		// becomes 0 and is rejected as a zero amount below.
		int iMoney = new BigDecimal(money).multiply(new BigDecimal(Float.toString(100))).intValue();
        Log.d(TAG, "money:" + iMoney);
        if (iMoney == 0) {
            MyToastUtil.showToast(this,getString(R.string.amount_is_0_input_again));
            return;
        }
		rechargeMoney = iMoney;
		// Single-recharge limit. Both values are in hundredths.
		if (iMoney > serverParams.rechargeMoneyOnly) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.not_recharge_single_limit)+ MoneyUtil.intToMoneyFormat(serverParams.rechargeMoneyOnly))
					.setCancelable(false)
					.setPositiveButton(R.string.determine, (dialog, which) -> {
						dialog.dismiss();
					})
					.show();
			return;
		}

		int total = ServerParamsManager.getTotalRechargeMoney(MainNewActivity.this, user_name);
		// The running total plus this amount must not exceed the per-user total stored when
		// parameters were loaded. For example, with a total of 50000, 49000 already recharged and
		// 2000 requested, 51000 is over the total and the recharge is refused.
		if ((current_total_recharge_money + rechargeMoney) > total) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.settlement_prompt)
					.setMessage(getString(R.string.not_recharge_total_limit)+ MoneyUtil.intToMoneyFormat(serverParams.totalRechargeMoney))
					.setCancelable(false)
					.setPositiveButton(R.string.determine, (dialog, which) -> {
						dialog.dismiss();
					})
					.show();
			return;
		}


		//上一笔写卡是否正常
        Log.d(TAG,"recharegeParasThread != null:"+(recharegeParasThread!=null));
        if(recharegeParasThread!= null)
            Log.d(TAG,"recharegeParasThread.isAlive():"+recharegeParasThread.isAlive());

        // A new recharge may not start while the previous card write thread is still running.
        if (recharegeParasThread!= null    && recharegeParasThread.isAlive()) {
            MyToastUtil.showToast(this, getString(R.string.wait_is_excute_pre_transation));
            return;
        }

		//打印机不是第一个默认回到默认1
        if(RunParamsManager.printerNum == printerIndex){
            printerIndex = 1;
        }


		// 提示对话框
		rechargeDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.recharge_prompt)
						.setMessage(getString(R.string.recharge_amount) + String.format(Constant.CurrencySymbol+getString(R.string.yuan), MoneyUtil.intToMoneyFormat(iMoney))+"\n"+getString(R.string.recharing))
                .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reswipeCardisRechargeSuccess = false;
						mCardReadManager.cancelSearchCard();
                    }
                })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mCardReadManager.cancelSearchCard();
					}
				})
				.setCancelable(false)
						.create();
		rechargeDialog.show();

		// 寻卡
		searchCard();
	}


	public void searchCard() {
   		// Any pending search is cancelled first, so at most one search uses mListener. No new
   		// search starts after onPause has cleared isCanSearCard.
   		mCardReadManager.cancelSearchCard();

		if (isCanSearCard)  {
			mCardReadManager.searchCard(CardReaderTypeEnum.RF_CARD, 0, mListener);
            Log.d(TAG, "开始寻卡2");
		}
	}

	private void toast(String string) {
		MyToastUtil.showToast(this, string);
	}

	/**
	 * 处理CPU卡片
	 */
	public void dealCard(byte[] uid){

		//重置卡片状态
		int state = mRfCard.rfReset();
		Log.d(TAG,"重置卡片状态");

		if (state == 0) {
			//充值
			rechargeMoney(uid,0);
		}else {
			Log.d(TAG,"重置卡片状态："+state);
			MyToastUtil.showToast(this,getString(R.string.activate_card_failed)+" Code: 06");

			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			if (reswipeCardisRechargeSuccess) {
				findCardExistAfterReSwipeCard();
			}
		}
	}


	/**
	 * M1卡充值
	 */
	private void readM1Card(byte[] uid) {
		//充值
		rechargeMoney(uid,1);
	}



	@Override
	protected void onPause() {
		// Searching is stopped while the activity is not in the foreground.
		isCanSearCard = false;
		if (mCardReadManager != null) {
			mCardReadManager.cancelSearchCard();
		}
        super.onPause();
	}


	@Override
	protected void onDestroy() {
		if (mCardReadManager != null) {
			mCardReadManager.closeCard();
		}
		// The running total is kept in RunParamsManager after this screen is gone.
		RunParamsManager.total_recharge_money = current_total_recharge_money;
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		super.onDestroy();
	}


	/**
	 * type 0 writes a CPU card through rechare_2 and type 1 an M1 card through recharge_M1. Either
	 * runs on its own thread, so only one write is in progress at a time.
	 */
	private void rechargeMoney(final byte[] csn,final int type) {
		Log.d(TAG,"rechargeMoney 1");
		if (recharegeParasThread!=null && recharegeParasThread.isAlive()) {
			Log.d(TAG,"recharegeParasThread is alive");
			MyToastUtil.showToast(this, getString(R.string.please_wait));
			return;
		}
		Log.d(TAG,"rechargeMoney 2");
		// A zero amount means no validated amount is pending, so the card is not touched.
		if(rechargeMoney==0){
			MyToastUtil.showToast(this, getString(R.string.recharge_00));
			if (rechargeDialog != null && rechargeDialog.isShowing()) {
				rechargeDialog.dismiss();
			}
			return;
		}
		Log.d(TAG,"rechargeMoney 3");

		if(rechargeDialog!=null && rechargeDialog.isShowing()){
			rechargeDialog.dismiss();
		}
		// The progress dialog is shown only when mContext is set.
		if(progressDialog!=null){
			progressDialog.setMessage(getString(R.string.transcationing));
			progressDialog.setCancelable(false);
			if (mContext != null)
				progressDialog.show();
		}
		Log.d(TAG,"rechargeMoney 4");
		recharegeParasThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG,"rechargeMoney 6");
				if (type==0){
					try {
						rechare_2(csn);
					} catch (RequestException e) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error));
							}
						});
						// When the card is being swiped again after a successful recharge, its
						// presence is checked again even though this write failed.
						if (reswipeCardisRechargeSuccess) {
							findCardExistAfterReSwipeCard();
						}
					}
				}else {
					try {
						recharge_M1(csn);

					} catch (M1RechargeException e) {
						Log.d(TAG,"M1RechargeException "+e.getMessage());
						if (reswipeCardisRechargeSuccess) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(progressReChargeDialog!=null && progressReChargeDialog.isShowing()){
										progressReChargeDialog.dismiss();
									}
									if(progressReChargeDialog!=null)
										progressReChargeDialog.show();
								}
							});
							findCardExistAfterReSwipeCard();
						}
					}
				}
			}
		});
		Log.d(TAG,"rechargeMoney 5");
		recharegeParasThread.start();
	}

	/**
	 * This may be called from a worker thread, because all UI work is posted to the UI thread. A
	 * null or empty tips falls back to the generic error text.
	 */
	void cancelRecharge_M1(final String tips) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				if (tips != null && tips.length() > 0)
					MyToastUtil.showToast(MainNewActivity.this, tips);
				else
					MyToastUtil.showToast(MainNewActivity.this, getString(R.string.recharge_error_title));
			}
		});
	}

}
