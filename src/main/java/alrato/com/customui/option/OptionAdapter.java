/*
 * Binds each Option to a row by writing its src string into the row's option TextView, using the
 * view holder's cached lookup.
 */
package alrato.com.customui.option;

import android.content.Context;

import java.util.List;

import alrato.com.customui.R;
import alrato.com.customui.adapter.com.CustomUICommonAdapter;
import alrato.com.customui.adapter.com.CustomUIViewHolder;

public class OptionAdapter extends CustomUICommonAdapter<Option>{

    public OptionAdapter(Context context, List<Option> datas, int layoutId) {
        super(context, datas, layoutId);
    }

    @Override
    public void convert(CustomUIViewHolder holder, Option data, int position) {
        holder.setText(R.id.bottom_popup_option_tv_option,data.src);
    }
}
