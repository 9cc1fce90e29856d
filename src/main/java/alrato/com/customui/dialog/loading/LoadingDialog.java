package alrato.com.customui.dialog.loading;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Spinner with a message, built when showLoading is called. setCancelable may come before or
 * after showLoading; cancel and isShowing are safe before the first show.
 */
public class LoadingDialog {
    private ProgressDialog mDialog;
    private boolean cancelable = true;

    public LoadingDialog() {
    }

    public void showLoading(Context context, String message) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new ProgressDialog(context);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setMessage(message);
        mDialog.setCancelable(cancelable);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (mDialog != null) {
            mDialog.setCancelable(cancelable);
        }
    }

    public boolean isShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    public void cancel() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }
}
