/*
 * Binds each MenuBean's name into the item_menu layout. MenuBulgariaListAdapter uses this
 * unchanged.
 */
package com.alrato.changdu.adapter;

import com.alrato.changdu.R;
import com.alrato.changdu.core.model.MenuBean;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Menu tiles: one tile per MenuBean, showing its name.
 */
public class MenuListAdapter extends BaseQuickAdapter<MenuBean, BaseViewHolder> {

    public MenuListAdapter() {
        super(R.layout.item_menu);
    }

    @Override
    protected void convert(BaseViewHolder helper, MenuBean item) {
        helper.setText(R.id.tv_menu_name, item.getName());
    }
}
