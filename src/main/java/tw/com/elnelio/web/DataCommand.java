/*
 * Runs text commands against one static key-value map that every call shares. The first character
 * selects R or W, and the rest is a list of segments separated by ';'. execute passes the text to
 * dispatchCommand, which calls buildResponse. buildResponse stores each "key=value" segment and
 * answers every other segment with the stored value formatted by its suffix, using normalizeKey so
 * that "t1p2" and "t1" name the same entry. Replies begin with a timestamp, and a write is cut
 * down to one status word.
 */
package tw.com.elnelio.web;

import tw.com.elnelio.log.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class DataCommand {

    private static HashMap<String, String> values = new HashMap<String, String>();

    public static String execute(String parms) {
        return dispatchCommand(parms);
    }

    private static String buildResponse(String dataUrl, boolean isWrite) {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String userID = "";
        // Text before the first ';' is taken as the user ID whenever a ';' is present, even in a
        // write, so "a=5;b=6" stores only b.
        int pos = dataUrl.indexOf(";");
        if (pos > 0) {
            userID = dataUrl.substring(0, pos);
            dataUrl = dataUrl.substring(pos + 1);
        }
        String[] a = dataUrl.split(";");
        String result = "DT=" + sdf.format(c.getTime()) + ";";
        for (String s : a) {
            // A segment that starts with '=' has pos 0 and is handled as a read.
            pos = s.indexOf("=");
            if (pos > 0) {	//更新資料
                String data = s.substring(pos + 1);
                String key = normalizeKey(s.substring(0, pos));
                values.put(key, data);
                result += "Ok;";
                continue;
            }
            //讀取資料
            String key = normalizeKey(s);
            String val = values.get(key);
            if (val == null) {
                val = "0";
            }
            // A missing key reads as 0, and text that is not a number also leaves n at 0.
            float n = 0;
            try {
                n = Float.parseFloat(val);
            } catch (NumberFormatException e) {
                Logger.logWarning("buildResponse", e.toString());
            }

            // The suffix is checked on the raw segment, not on the normalized key; p0 and segments
            // with no suffix fall through to whole-number rounding.
            if (s.endsWith("p1")) {
                val = String.format("%.1f", n);
            } else if (s.endsWith("p2")) {
                val = String.format("%.2f", n);
            } else if (s.endsWith("p3")) {
                val = String.format("%.3f", n);
            } else if (s.endsWith("p4")) {
                val = String.format("%.4f", n);
            } else if (s.endsWith("p5")) {
                val = String.format("%.5f", n);
            } else if (s.endsWith("p6")) {
                val = String.format("%.6f", n);
            } else if (s.endsWith("p7")) {
                val = String.format("%.7f", n);
            } else if (s.endsWith("p8")) {
                // p8 splits the number into hundreds and remainder, so 1305 gives "13:05".
                int hh = (int)n / 100;
                int mm = (int)n % 100;
                val = String.format("%02d", hh) + ":" + String.format("%02d", mm);
            } else if (s.endsWith("p9")) {
                // p9 prints "12/25" for 1225, and any value under 101 prints "--/--".
                if (n < 101) {
                    val = "--/--";
                } else {
                    int hh = (int)n / 100;
                    int mm = (int)n % 100;
                    val = String.format("%02d", hh) + "/" + String.format("%02d", mm);
                }
            } else {
                val = String.format("%.0f", n);
            }

            result += s + "=" + val + ";";
        }
        if (!isWrite) {		//讀取資料
            // With no user ID this still adds a leading ';', so R with an empty parameter reads
            // key "any" and gives ";DT=...;any=0;" when that key is unset.
            result = userID + ";" + result;
        }
        return result;
    }

    // Strips a trailing precision suffix (p0..p9) and a trailing "u"
    private static String normalizeKey(String key) {
        // The precision suffix is stripped before the "u", so "t1up2" becomes "t1u" and then "t1".
        if( ! key.isEmpty() && (key.endsWith("p0") || key.endsWith("p1") || key.endsWith("p2") || key.endsWith("p3") || key.endsWith("p4")
                || key.endsWith("p5") || key.endsWith("p6") || key.endsWith("p7") || key.endsWith("p8") || key.endsWith("p9")) ) {
            key = key.substring(0, key.length() - 2);
        }
        if( ! key.isEmpty() && key.endsWith("u") ) {
            key = key.substring(0, key.length() - 1);
        }
        return key;
    }

    private static String dispatchCommand(String dataUrl) {
        String result = "Data Err!";
        String cmdID, parameter;
        dataUrl = dataUrl.trim();
        if (dataUrl.isEmpty()) {
            return result;
        }

        // The command letter is case-sensitive, and anything other than R or W leaves "Data Err!".
        cmdID = dataUrl.substring(0, 1);
        parameter = dataUrl.substring(1);
        switch (cmdID) {
            case "R":
                if (parameter.isEmpty()) {
                    parameter = "any";
                }
                result = DataCommand.buildResponse(parameter, false);
                break;

            case "W":
                result = DataCommand.buildResponse(parameter, true);
                // Cuts "DT=...;Ok;Ok;" down to "Ok", so a write reports only on its first segment.
                int pos = result.indexOf(";");
                if( pos > 0 ) {
                    result = result.substring(pos + 1);
                }
                pos = result.indexOf(";");
                if( pos > 0 ) {
                    result = result.substring(0, pos);
                }
                break;

            default:
                // unknown command: the error text is returned
                break;
        }
        return result;
    }

}
