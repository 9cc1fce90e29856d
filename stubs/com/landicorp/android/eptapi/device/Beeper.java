/*
 * Stand-in for the Landi EPT SDK's beeper (com.landicorp.android.eptapi.device.Beeper): logs the beep through
 * standin.card.Terminal.beep, makes no sound.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

import standin.card.Terminal;

public class Beeper {

    public static void startBeep(int ms) throws RequestException {
        Terminal.beep(ms);
    }
}
