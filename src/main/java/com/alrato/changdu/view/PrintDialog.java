/*
 * Builds a modal dialog from the dialog_print layout with a title, a message and a left and a
 * right button. The Builder inflates the layout and sizes the dialog window in its constructor.
 * Its setters write text into the views and store click callbacks. create() attaches handlers that
 * close the dialog and then run the stored callback, and returns the dialog.
 */
package com.alrato.changdu.view;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alrato.changdu.R;

public class PrintDialog extends Dialog {


    private PrintDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        private View mLayout;
        private Button mBtnLeft;
        private Button mButnRight;
        private TextView mTvTitle;
        private TextView mTvContent;
        private PrintDialog mDialog;

        public Builder(Context context) {
            // The dialog is created before anything else so that its window exists when its width
            // is set at the end of this constructor.
            mDialog = new PrintDialog(context, R.style.MyDialog);
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mLayout = inflater.inflate(R.layout.dialog_print, null, false);
            mDialog.addContentView(mLayout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            mTvTitle = (TextView) mLayout.findViewById(R.id.tv_title);
            mTvContent = (TextView) mLayout.findViewById(R.id.tv_content);
            mBtnLeft = (Button) mLayout.findViewById(R.id.btn_left);
            mButnRight = (Button) mLayout.findViewById(R.id.btn_right);

            // 对话框宽度为屏幕宽度的80%
            WindowManager.LayoutParams attributes = mDialog.getWindow().getAttributes();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // On a screen 1080 pixels wide this gives 864; the int cast drops any fraction.
            attributes.width = (int) (dm.widthPixels * 0.8);
            mDialog.getWindow().setAttributes(attributes);
        }


        public Builder setTitle(String title) {
            mTvTitle.setText(title);
            // Only this setter changes the title's visibility, so without setTitle the title keeps
            // whatever visibility the layout gives it.
            mTvTitle.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder setContent(String content) {
            mTvContent.setText(content);
            return this;
        }

        private View.OnClickListener leftListener;

        /**
         * The listener is stored, not attached; the handler set up in create() reads this field at
         * click time, so a later call still changes the action.
         */
        public Builder setButtonLeft(String textLeft, final View.OnClickListener leftListener) {
            mBtnLeft.setText(textLeft);
            this.leftListener = leftListener;
            return this;
        }

        private View.OnClickListener rightListener;

        public Builder setButtonRight(String textRight, final View.OnClickListener rightListener) {
            mButnRight.setText(textRight);
            this.rightListener = rightListener;
            return this;
        }


        public PrintDialog create() {
            mBtnLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is dismissed before the caller's listener runs, so the listener
                    // cannot keep it open.
                    mDialog.dismiss();
                    leftListener.onClick(view);
                }
            });
            mButnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDialog.dismiss();
                    rightListener.onClick(v);
                }
            });
            mDialog.setContentView(mLayout);
            // The back key can cancel the dialog, but a touch outside it does not.
            mDialog.setCancelable(true);
            mDialog.setCanceledOnTouchOutside(false);
            return mDialog;
        }

    }
}
