/*
 * Shows a two-button prompt dialog whose title, message, button labels and click callbacks are
 * supplied through setters. The setters only store values in fields; onCreate inflates the layout,
 * looks up the views, copies each non-null stored text onto them and attaches click handlers that
 * forward to the stored listeners. Because the copy happens once in onCreate, text set after the
 * dialog was first created is not displayed, while a listener can still be replaced later since
 * the handlers read the field at click time.
 */
package alrato.com.customui.dialog.prompt;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import alrato.com.customui.R;

public class PromptStyleDialog extends Dialog {
    private Button positiveBt, negativeBt;
    private TextView mTitleTv, mMessageTv;
    private String titleStr, messageStr, positiveStr, negativeStr;
    private PromptStyleDialog.onPositiveOnclickListener positiveOnclickListener;
    private PromptStyleDialog.onNegativeOnclickListener negativeOnclickListener;

    public interface onPositiveOnclickListener {
        void onPositiveClick();
    }

    public interface onNegativeOnclickListener {
        void onNegativeClick();
    }

    public PromptStyleDialog(Context context) {
        super(context, R.style.dialog_prompt);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before initData and initEvent use them, so this order is
        // required.
        setContentView(R.layout.custom_dialog_style_prompt);
        initView();
        initData();
        initEvent();
    }

    private void initView() {
        positiveBt = (Button) this.findViewById(R.id.custom_dialog_style_prompt_bt_positive);
        negativeBt = (Button) this.findViewById(R.id.custom_dialog_style_prompt_bt_negative);
        mTitleTv = (TextView) this.findViewById(R.id.custom_dialog_style_prompt_tv_title);
        mMessageTv = (TextView) this.findViewById(R.id.custom_dialog_style_prompt_tv_message);
    }

    private void initData() {
        // A null field leaves whatever text the layout already defines.
        if (titleStr != null) {
            mTitleTv.setText(titleStr);
        }
        if (messageStr != null) {
            mMessageTv.setText(messageStr);
        }
        if (positiveStr != null) {
            positiveBt.setText(positiveStr);
        }
        if (negativeStr != null) {
            negativeBt.setText(negativeStr);
        }
    }

    private void initEvent() {
        positiveBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a click does nothing, and this handler never dismisses the
                // dialog itself.
                if (positiveOnclickListener != null) {
                    positiveOnclickListener.onPositiveClick();
                }
            }
        });
        negativeBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (negativeOnclickListener != null) {
                    negativeOnclickListener.onNegativeClick();
                }
            }
        });
    }

    /**
     * Overloads Dialog.setTitle with a String version that only stores the text for initData to
     * apply.
     */
    public void setTitle(String title) {
        this.titleStr = title;
    }

    public void setMessage(String message) {
        this.messageStr = message;
    }

    public void setPositiveButton(String str, PromptStyleDialog.onPositiveOnclickListener onPositiveOnclickListener) {
        this.positiveStr = str;
        this.positiveOnclickListener = onPositiveOnclickListener;
    }

    public void setNegativeButton(String str, PromptStyleDialog.onNegativeOnclickListener onNegativeOnclickListener) {
        this.negativeStr = str;
        this.negativeOnclickListener = onNegativeOnclickListener;
    }
}
