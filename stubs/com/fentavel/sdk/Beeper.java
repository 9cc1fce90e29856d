/*
 * Stand-in for the Z90 SDK's beeper (com.fentavel.sdk.Beeper): logs the beep through
 * standin.card.Terminal.beep, makes no sound.
 */
package com.fentavel.sdk;

import standin.card.Terminal;

public class Beeper {

    public int beep(int ms) {
        Terminal.beep(ms);
        return 0;
    }
}
