/*
 * Inflates one row layout and caches its child views by id, so a row can be refilled without new
 * inflation or repeated lookups. get either builds a holder, which inflates the layout and stores
 * itself as the root view's tag, or reads that tag back from a recycled view; getView and setText
 * then work on the cached children.
 */
package alrato.com.customui.adapter.com;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomUIViewHolder {
    private Context mContext;
    private SparseArray<View> mViews;
    private int mPosition;
    private View mConvertView;
    public View getConvertView() {
        return mConvertView;
    }

    public CustomUIViewHolder(Context mContext,
                              ViewGroup parent, int layoutId,
                              int position) {
        this.mContext = mContext;
        this.mViews = new SparseArray<>();
        this.mPosition = position;
        mConvertView = LayoutInflater.from(mContext).inflate(
                layoutId, parent, false);
        // The tag is what lets get recover this holder when the same row view is passed back in.
        mConvertView.setTag(this);

    }

    public static CustomUIViewHolder get(Context context, View convertView,
                                       ViewGroup parent, int layoutId,
                                       int position) {
        if (convertView == null) {
            return new CustomUIViewHolder(context, parent, layoutId, position);
        }

        // A recycled view keeps its inflated children and its cache; only the position is updated.
        CustomUIViewHolder holder = (CustomUIViewHolder) convertView.getTag();
        holder.mPosition = position;
        return holder;

    }

    public <T extends View> T getView(int viewId) {
        View convertView = mViews.get(viewId);
        if (convertView == null) {
            convertView = mConvertView.findViewById(viewId);
            mViews.put(viewId, convertView);
        }

        // T is inferred from the caller's target type, so asking for the wrong view type fails
        // with ClassCastException at the caller's assignment.
        return (T) convertView;
    }

    public CustomUIViewHolder setText(int viewId, String text) {
        TextView textView = getView(viewId);
        textView.setText(text);
        return this;
    }

}
