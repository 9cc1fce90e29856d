package com.alrato.changdu.adapter;

/**
 * Tiles of the inspection menu (MenuBulgariaActivity): one tile per MenuBean, as the main menu's.
 */
public class MenuBulgariaListAdapter extends MenuListAdapter {
}
