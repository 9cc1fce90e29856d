/*
 * Stand-in for the Z90 SDK's print text style (com.fentavel.sdk.print.PrnTextStyle).
 */
package com.fentavel.sdk.print;

public enum PrnTextStyle {
    NORMAL, BOLD
}
