/*
 * Hosts the scan screen's overlay views inside a RelativeLayout. Caller views are kept in a static
 * list shared by all instances, so setViewList must run before the layout is inflated for
 * initScanView to add them. When preview is off and the GIF is off, the layout shows those views
 * if any exist, or, for the front camera, a full-screen "please_scan" image. The views are removed
 * again on detach, and on window focus changes while the static removeViewFlag is true; adding
 * them clears that flag.
 */
package com.landicorp.android.scanview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.landicorp.android.scan.scanDecoder.GlobalState;
import com.landicorp.android.scan.scanDecoder.PreferencesManager;
import com.landicorp.android.scan.util.Util;

import java.util.ArrayList;

public class ScanLayout extends RelativeLayout {
	private static final String TAG = "ScanDecoder_ScanLayout";

	private Context mContext;

	// 用户视图
	private static ArrayList<View> userViewList = new ArrayList<>();

	/**
	 * Static flag read by every instance in onWindowFocusChanged; reset to false whenever user
	 * views are added.
	 */
	private static boolean removeViewFlag = false;

	private boolean bNoPreview = true; // 是否不打开预览

	private boolean bUseGifPicture = true; // 是否使用GIF动画

	private Paint paint;

	private int mScreenWidth = 0;

	private int mScreenHeight = 0;

	// 扫描路径
	private ImageView mScanView;
	private LayoutParams mParam;

	// 截图大小
	private int cropWidth;

	private int cropHeight;

	private Rect mRect;

	public ScanLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;

		// Needed because a ViewGroup skips onDraw by default.
		setWillNotDraw(false);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		// Screen size from the default display sizes the full-screen placeholder image.
		WindowManager manager = (WindowManager) this.getContext()
				.getSystemService(Context.WINDOW_SERVICE);

		// 屏幕宽度
		mScreenWidth = manager.getDefaultDisplay().getWidth();
		// 屏幕高度
		mScreenHeight = manager.getDefaultDisplay().getHeight();

		initCropRect();

		initScanView(context, attrs);
	}

	/**
	 * 设置用户define view
	 * @param viewList
	 */
	public static void setViewList(ArrayList<View> viewList) {
		Log.i(TAG, Util.getMethodLine() + "setView");
		// Stores the caller's list reference itself, so clearViewList also empties the caller's
		// list.
		userViewList = viewList;
	}

	/**
	 * 清除UserView
	 */
	public static void clearViewList() {
		Log.i(TAG, Util.getMethodLine() + "clearViewList");
		userViewList.clear();
	}

	/**
	 * 移除界面View
	 */
	private void removeViewForScanLayout() {
		Log.i(TAG, Util.getMethodLine() + "removeViewForScanLayout");
		if (!userViewList.isEmpty()) {
			for (int i = 0; i < userViewList.size(); i++) {
				Log.i(TAG, "remove userView, i=" + i + ",userView=" + userViewList.get(i));
				removeView(userViewList.get(i));
			}
		}
	}

	/**
	 * 设置是否移除View标志
	 *
	 * @param enable
	 *            true 移除 false 不移除
	 */
	public static void setRemoveViewFlag(boolean enable) {
		Log.i(TAG, Util.getMethodLine() + "setRemoveViewFlag, enable=" + enable);
		removeViewFlag = enable;
	}

	/**
	 * 初始化截取的矩形区域
	 */
	private void initCropRect() {
		// The preference is read as width x height, e.g. "640x480" gives cropWidth 640 and
		// cropHeight 480; a value without "x" or with non-numeric parts throws during
		// construction.
		String cutSize = PreferencesManager.getPreviewCutSize();
		String cutSizeArray[] = cutSize.split("x");
		cropWidth = Integer.parseInt(cutSizeArray[0]);
		cropHeight = Integer.parseInt(cutSizeArray[1]);
	}

	/**
	 * 开始扫描动画
	 */
	public void startScanViewAnimation() {
		// Scales only vertically, from 0 to full height about the top edge, restarting every 1200
		// ms so the image reveals downward in a loop. mScanView exists only after the front-camera
		// branch of initScanView has created it.
		ScaleAnimation sa = new ScaleAnimation(1.0F, 1.0F, 0F, 1.0F);
		sa.setRepeatCount(Animation.INFINITE);
		sa.setRepeatMode(Animation.RESTART);
		sa.setInterpolator(new LinearInterpolator());
		sa.setDuration(1200);
		mScanView.startAnimation(sa);
	}

	private void initScanView(Context context, AttributeSet attrs) {
		bNoPreview = PreferencesManager.getNoPreview();
		bUseGifPicture = PreferencesManager.getUseGifPicture();

		// Nothing is added when preview is on or the GIF is used; both camera branches give user
		// views priority and return after adding them.
		if (bNoPreview && !bUseGifPicture) {
			// 如果设置不打开预览,且不显示GIF动画(系统不提供)
			if (!PreferencesManager.getFrontFaceCamera()) {
				// 打开默认的后置摄像头,则要显示打开预览的界面
				Log.i(TAG, "back camera open preview default");
				if (!userViewList.isEmpty()) {
					// 添加userView
					for (int i = 0; i < userViewList.size(); i++) {
						Log.i(TAG, "add userView, i=" + i + ",childView=" + userViewList.get(i));
						addView(userViewList.get(i));
					}
					setRemoveViewFlag(false);
					return;
				}
			} else {
				// 如果不打开预览,则不能显示打开预览的界面,应该显示指定的图片
				Log.i(TAG, "front camera do not open preview");
				if (!userViewList.isEmpty()) {
					// 添加userView
					for (int i = 0; i < userViewList.size(); i++) {
						Log.i(TAG, "add userView, i=" + i + ",childView=" + userViewList.get(i));
						addView(userViewList.get(i));
					}
					setRemoveViewFlag(false);
					return;
				}
				mScanView = new ImageView(context);
				mScanView.setBackgroundResource(GlobalState.getResId(mContext, "drawable","please_scan"));

				// Zero margins and the screen size make the image cover the whole layout from the
				// top-left corner.
				mParam = new LayoutParams(mScreenWidth,mScreenHeight);
				mParam.leftMargin = 0;
				mParam.topMargin = 0;
				addView(mScanView, mParam);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onDetachedFromWindow() {
		Log.i(TAG, "onDetachedFromWindow");
		// Removal runs before super so the user views leave this layout as it detaches; because
		// the list is static, the same views can then be added to the next instance.
		removeViewForScanLayout();
		super.onDetachedFromWindow();
	}

	@Override
	public void onFocusChanged(boolean gainFocus, int direction,
			Rect previouslyFocusedRect) {
		Log.i(TAG, "onFocusChanged");
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		Log.i(TAG, "onWindowFocusChanged--removeViewFlag=" + removeViewFlag);
		// Removes only when the flag is set; otherwise the views stay through focus changes.
		if (removeViewFlag) {
			removeViewForScanLayout();
		}
		super.onWindowFocusChanged(hasWindowFocus);
	}
}
