package com.alrato.changdu;

/**
 * The "new version" recharge screen that tv_qiehuan switches to with the sign-in extra. No such
 * screen stands in the tree, so it is the cash-recharge screen itself.
 */
public class MainActivity extends MainNewActivity {
}
