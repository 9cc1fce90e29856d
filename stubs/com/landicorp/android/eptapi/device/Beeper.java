/*
 * Stand-in for the Landi EPT SDK's beeper (com.landicorp.android.eptapi.device.Beeper): records the beep in
 * standin.card.Terminal.beeps, makes no sound.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.exception.RequestException;

import standin.card.Terminal;

public class Beeper {

    public static void startBeep(int ms) throws RequestException {
        Terminal.beep(ms);
    }
}
