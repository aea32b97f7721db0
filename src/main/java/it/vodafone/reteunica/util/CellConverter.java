package it.vodafone.reteunica.util;

import android.telephony.gsm.GsmCellLocation;

public class CellConverter {

    /**
     * Builds a cell string from the LAC's first digit, a remapped second digit, "999" and the
     * 16-bit cell id; a one-digit LAC counts as two digits, "0" first. Returns "" when the LAC
     * is -1 or 0.
     */
    public static String getAdjustedCellId (GsmCellLocation gsmCellLocation){
        String result = "";

        if ((gsmCellLocation.getLac()!=-1)&&(gsmCellLocation.getLac()!=0)){
            String lac = String.format("%02d", gsmCellLocation.getLac());
            // A one-digit LAC is padded with a leading zero, so it has a second digit too.
            String sub = lac.substring(1,2);
            // Order matters: "0" becomes "1" first, and a later step never maps "1" again, so at
            // most one replacement hits the single digit.
            sub = sub.replace("0","1");
            sub = sub.replace("2","3");
            sub = sub.replace("7","3");
            sub = sub.replace("5","2");
            sub = sub.replace("6","2");
            // Example: LAC 45123 with cid 70000 gives "42999" plus "04464", since 70000 keeps only
            // its low 16 bits (4464).
            result = lac.substring(0,1) + sub + "999";
            // the cell id is truncated to its lower 16 bits
            result = result + String.format("%05d", (int) (char) gsmCellLocation.getCid());
        }
        else {
            return "";
        }
        return result;
    }


    /**
     * Same layout as getAdjustedCellId but with a different digit mapping, where 1, 2 and 7 all
     * become 3.
     */
    public static String getAdjustedCellId20150210 (GsmCellLocation gsmCellLocation){
        String result = "";

        if ((gsmCellLocation.getLac()!=-1)&&(gsmCellLocation.getLac()!=0)){
            String lac = String.format("%02d", gsmCellLocation.getLac());
            String sub = lac.substring(1,2);
            sub = sub.replace("1", "3");
            sub = sub.replace("2", "3");
            sub = sub.replace("7", "3");
            result = lac.substring(0,1) + sub + "999";
            // the cell id is truncated to its lower 16 bits
            result = result + String.format("%05d", (int) (char) gsmCellLocation.getCid());
        }
        else {
            return "";
        }
        return result;
    }
}
