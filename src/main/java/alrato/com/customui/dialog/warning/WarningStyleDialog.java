/*
 * Shows a single-button warning dialog with optional title and button text colors. Setters store
 * text, colors and a click listener; onCreate inflates the layout, finds the three views, applies
 * each stored value that is not null, and wires the button to the listener, which is read at click
 * time. Text and colors set after the dialog's first onCreate therefore do not reach the views.
 */
package alrato.com.customui.dialog.warning;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import alrato.com.customui.R;

public class WarningStyleDialog extends Dialog {
    private Button positiveBt;
    private TextView mTitleTv, mMessageTv;
    private String titleStr, messageStr, positiveStr;
    private onPositiveOnclickListener positiveOnclickListener;
    /**
     * Integer rather than int so that null means the layout's own color is kept.
     */
    private Integer positiveButtonColor, titleColor;

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public WarningStyleDialog(Context context) {
        super(context, R.style.dialog_warning);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_warning);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        positiveBt = (Button) this.findViewById(R.id.custom_dialog_style_warning_bt_positive);
        mTitleTv = (TextView) this.findViewById(R.id.custom_dialog_style_warning_tv_title);
        mMessageTv = (TextView) this.findViewById(R.id.custom_dialog_style_warning_tv_message);
    }

    private void initData() {
        if (titleStr != null) {
            mTitleTv.setText(titleStr);
        }
        if (messageStr != null) {
            mMessageTv.setText(messageStr);
        }
        if (positiveStr != null) {
            positiveBt.setText(positiveStr);
        }
        if (titleColor != null) {
            mTitleTv.setTextColor(titleColor);
        }
        if (positiveButtonColor != null) {
            positiveBt.setTextColor(positiveButtonColor);
        }
    }

    private void initEvent() {
        positiveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking without a listener neither calls anything nor dismisses the dialog.
                if (positiveOnclickListener != null) {
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });

    }

    public void setTitle(String title) {
        this.titleStr = title;
    }

    /**
     * Color.parseColor accepts forms such as #RRGGBB or a known color name and throws
     * IllegalArgumentException otherwise, so a bad string fails here rather than when the dialog
     * is shown.
     */
    public void setTitleColor(String color) {
        this.titleColor = Color.parseColor(color);
    }

    public void setPositiveButtonColor(String color) {
        this.positiveButtonColor = Color.parseColor(color);
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    /**
     * Label and listener are replaced together; a null label keeps the layout's text and a null
     * listener makes the button do nothing.
     */
    public void setPositiveButton(String str, WarningStyleDialog.onPositiveOnclickListener onPositiveOnclickListener) {
        this.positiveStr = str;
        this.positiveOnclickListener = onPositiveOnclickListener;
    }
}
