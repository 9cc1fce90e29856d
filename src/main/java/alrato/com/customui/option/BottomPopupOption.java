/*
 * Builds and shows a full-screen popup anchored at the bottom of an Activity window, listing text
 * options above a cancel button. Callers add labels with setItemText and may set an item click
 * listener, then call showPopupWindow, which inflates the layout, binds the list through
 * OptionAdapter, wires the dismiss handlers and shows the popup on the Activity's decor view.
 * setWindowAlpa separately fades the Activity window's alpha, so dimming and restoring it are left
 * to the caller.
 */
package alrato.com.customui.option;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import alrato.com.customui.R;

public class BottomPopupOption {
    /**
     * Grows with each setItemText call and is handed to the adapter when the popup is built, so
     * labels accumulate across calls.
     */
    private List<Option> options;
    /**
     * Must be an Activity, since showPopupWindow and setWindowAlpa cast it to one.
     */
    private Context mContext;
    private PopupWindow mPopupWindow;
    private AdapterView.OnItemClickListener clickListener;


    public BottomPopupOption(Context context){
        options = new ArrayList<>();
        mContext = context;
    }

    /**
     * 选择项的值
     * @param strings
     */
    public void setItemText(String ...strings){
        for (String s:strings){
            options.add(new Option(s));
        }
    }

    /**
     * 装载View点击事件
     * @param view
     */
    private void addView(View view){
        Button button = (Button) view.findViewById(R.id.bottom_popup_option_tn_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView listView = (ListView) view.findViewById(R.id.bottom_popup_option_lv_options);
        OptionAdapter optionAdapter = new OptionAdapter(mContext,options,R.layout.bottom_popup_option_item);
        listView.setAdapter(optionAdapter);
        // The listener is read only here while the popup is built, so setItemClickListener must be
        // called before showPopupWindow to take effect.
        if (clickListener!=null)
            listView.setOnItemClickListener(clickListener);
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.bottom_popup_option_ll_all);
        // A tap on the surrounding layout closes the popup just as the cancel button does.
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * 隐藏PopupWindow
     */
    public void dismiss(){
        if (mPopupWindow!=null&&mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }

    /**
     * 展示PopupWindow
     */
    public void showPopupWindow(){
        // Each call inflates a fresh view and replaces mPopupWindow, so the previous popup
        // reference is no longer held.
        View view = LayoutInflater.from(mContext).inflate(R.layout.bottom_popup_option,null);
        addView(view);
        mPopupWindow = new PopupWindow(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mPopupWindow.setAnimationStyle(R.style.bottom_popup_option_anim_style);
        mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {

            }
        });
        show(((Activity) mContext).getWindow().getDecorView());
    }

    /**
     * 装载popupwindow
     * @param view
     */
    private void show(View view){
        if (mPopupWindow != null && !mPopupWindow.isShowing()) {
            mPopupWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * 渐变背景透明度
     * @param bol
     */
    public void setWindowAlpa(boolean bol) {
        // ValueAnimator exists only from API level 11, so older devices get no fade.
        if (Build.VERSION.SDK_INT < 11) {
            return;
        }
        final Window window = ((Activity)mContext).getWindow();
        final WindowManager.LayoutParams lp = window.getAttributes();
        window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ValueAnimator valueAnimator;
        // true dims from full opacity 1.0 to 0.5 over 400 ms; false animates back from 0.5 to 1.0.
        if (bol) {
            valueAnimator = ValueAnimator.ofFloat(1.0F, 0.5F);
        } else {
            valueAnimator = ValueAnimator.ofFloat(0.5F, 1.0F);
        }
        valueAnimator.setDuration(400);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = (Float) animation.getAnimatedValue();
                // Each frame writes the animated value into the same LayoutParams and reapplies
                // them to the window.
                lp.alpha = alpha;
                window.setAttributes(lp);
            }
        });
        valueAnimator.start();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener clickListener){
        this.clickListener = clickListener;
    }
}
