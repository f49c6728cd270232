/*
 * Stand-in for the billing SDK's launch trial, kept in force: every check counts one launch in
 * a record store of its own, and past MasUrl.MAS_EXPIRATION_LAUNCHES launches it shows
 * MasUrl.DISPLAY_MESSAGE and refuses the game.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches {

    private static final String STORE = "trial_launches";

    private static boolean checkedExpiration = false;

    /**
     * Returns true, after showing the expiry message, when this launch is past the allowed
     * count or the count cannot be kept; false otherwise.
     */
    public static boolean expirationOnLaunches(MIDlet midlet) {
        int launches;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            try {
                if (rs.getNumRecords() == 0) {
                    launches = 1;
                    rs.addRecord(new byte[] {0, 0, 0, 1}, 0, 4);
                } else {
                    byte[] b = rs.getRecord(1);
                    launches = ((b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF) + 1;
                    rs.setRecord(1, new byte[] {(byte) (launches >> 24), (byte) (launches >> 16), (byte) (launches >> 8), (byte) launches}, 0, 4);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            launches = Integer.MAX_VALUE;
        }
        if (launches <= MasUrl.MAS_EXPIRATION_LAUNCHES) {
            return false;
        }
        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    /** Notes that this run passed the check. */
    public static void setIsCheckedExpiration() {
        checkedExpiration = true;
    }
}
