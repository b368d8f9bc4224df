package engine.core;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Anchor arithmetic, digit splitting, and one RMS record per store name. */
public class Layout {
    /** Left edge of a box of width anchored at x. */
    public static int alignX(int x, int width, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - width / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - width;
        }
        return x;
    }

    /** Top edge of a box of height anchored at y; BASELINE uses the font's baseline. */
    public static int alignY(int y, int height, int anchor, Font f) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - height / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - height;
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - f.getBaselinePosition();
        }
        return y;
    }

    /** Length of count items with gap between them (none after the last). */
    public static int cellSize(int item, int gap, int count) {
        return count * item + (count - 1) * gap;
    }

    /** Decimal digits of value, most significant first. */
    public static int[] digits(short value) {
        String s = Integer.toString(value);
        int[] digits = new int[s.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = s.charAt(i) - '0';
        }
        return digits;
    }

    /** Record 1 of the store name, or null when the store is missing or empty. */
    public static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /** Replaces record 1 of the store name with data, creating both when missing. */
    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    public static void report(IOException e) {
        e.printStackTrace();
    }
}
