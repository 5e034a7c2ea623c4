/*
 * Parses a register description string into a unit id, address, register type, data type, display
 * format and, when it has an '=' part, a value to write, which it encodes into two 16-bit words.
 * formatValue() goes the other way: it decodes words read from the device into a number and then
 * into text. The constructor works in a fixed order: strip the ';', split off the value, read the
 * unit id and the divisor, detect the address, then match the type and format names. The value is
 * divided by the divisor before encodeWords() runs, and getWord() exposes the result.
 */
package tw.com.elnelio.modbus.register;

import java.nio.ByteBuffer;
import tw.com.elnelio.log.Logger;

public class RegisterValue {
    private int address;
    private SlaveUnit.RegisterType registerType;
    private int lowWord;
    private int highWord;
    private DisplayFormat format;
    private DataType dataType;
    private boolean hasValue;
    private int unitId;
    private double value;
    private String text;

    // Constant names are matched against the register text, so they must stay as written.
    public enum DataType {
        Usw,
        Ssw,
        Fsw,
        U,
        S,
        F,
        u,
        s,
        d1,
        d2,
        bcd
    }

    // Constant names are matched against the register text, so they must stay as written.
    public enum DisplayFormat {
        p0,
        p1,
        p2,
        p3,
        p4,
        p5,
        p6,
        p7,
        p8,
        p9
    }

    public RegisterValue(String strText) {
        dataType = DataType.u;
        unitId = 1;
        address = 0;
        registerType = SlaveUnit.RegisterType.coil;
        format = DisplayFormat.p0;
        hasValue = false;
        lowWord = 0;
        highWord = 0;
        value = 0.0;
        text = "";
        float divisor = 1.0F;
        // Removes a trailing ';' so it does not stay in text when there is no '=' part.
        if (strText.endsWith(";")) {
            strText = strText.substring(0, strText.length() - 1);
        }
        // An '=' at position 0 is not taken as a value. For "X=12.5", text becomes "X" and value
        // becomes 12.5.
        if (strText.indexOf("=") > 0) {
            hasValue = true;
            text = strText.substring(0, strText.indexOf("="));
            value = parseFloatAt(strText, strText.indexOf("=") + 1);
        } else {
            text = strText;
        }
        if (text.contains("#"))
            unitId = parseIntAt(text, text.indexOf("#") + 1);
        if (text.indexOf("*") > 0)
            divisor = parseFloatAt(text, text.indexOf("*") + 1);
        if (text.contains("")) {
            address = parseIntAt(text, text.indexOf("") + 2);
            registerType = SlaveUnit.RegisterType.coil;
        } else if (text.contains("")) {
            address = parseIntAt(text, text.indexOf("") + 2);
            registerType = SlaveUnit.RegisterType.input;
        } else if (text.contains("")) {
            address = parseIntAt(text, text.indexOf("") + 2);
            registerType = SlaveUnit.RegisterType.hold_reg;
        } else if (text.contains("")) {
            address = parseIntAt(text, text.indexOf("") + 2);
            registerType = SlaveUnit.RegisterType.input_reg;
        }
        // The first constant in declaration order whose name appears after position 0 wins, which
        // is why Usw, Ssw and Fsw come before U, S and F. d1 and d2 also set default formats of p1
        // and p2.
        DataType[] dataTypes = DataType.values();
        for (int i = 0; i < dataTypes.length; i++) {
            if (text.indexOf(dataTypes[i].toString()) > 0) {
                dataType = dataTypes[i];
                if (dataType == DataType.d1) {
                    format = DisplayFormat.p1;
                    break;
                }
                if (dataType == DataType.d2) {
                    format = DisplayFormat.p2;
                    break;
                }
                break;
            }
        }
        // An explicit pN in the text overrides the default format set by d1 or d2.
        DisplayFormat[] displayFormats = DisplayFormat.values();
        for (int j = 0; j < displayFormats.length; j++) {
            if (text.indexOf(displayFormats[j].toString()) > 0) {
                format = displayFormats[j];
                break;
            }
        }
        // Only a description with an '=' part has words to encode; otherwise lowWord and highWord
        // stay 0.
        if (hasValue) {
            if (divisor != 0.0F)
                value /= divisor;
            encodeWords();
        }
    }

    /**
     * Rounds the value and clamps it to 0..65535, so 70000 gives 65535 and -3 gives 0.
     */
    private int toWord(double inputValue) {
        int intVal = (int) Math.round(inputValue);
        if (intVal > 65535)
            return 65535;
        if (intVal < 0)
            return 0;
        return intVal;
    }

    /**
     * Reads only plain digits, so signs are not accepted. It returns 0 when there are no digits,
     * or when the digits overflow int, in which case it logs a warning.
     */
    private int parseIntAt(String str, int nIndex) {
        int theIndex = nIndex;
        for (; theIndex < str.length(); theIndex++) {
            char c = str.charAt(theIndex);
            if (c < '0' || c > '9')
                break;
        }
        if (theIndex > nIndex)
            try {
                return Integer.parseInt(str.substring(nIndex, theIndex));
            } catch (NumberFormatException e) {
                Logger.logWarning("atoi", e.toString());
            }
        return 0;
    }

    /**
     * The single-word types read only wordHigh. For s, 0xFFFF gives -1; for d1, 251 gives 25.1.
     * For U, wordHigh 1 and wordLow 2 give 65538.
     */
    private double decodeValue(int wordHigh, int wordLow) {
        switch (dataType) {
            case u:
                return wordHigh;
            case s:
                return (short) (wordHigh & 0xFFFF);
            case d1:
                return (short) (wordHigh & 0xFFFF) / 10.0D;
            case d2:
                return (short) (wordHigh & 0xFFFF) / 100.0D;
            case U:
                return ((long) wordHigh << 16 | wordLow);
            case Usw:
                return ((long) wordLow << 16 | wordHigh);
            case S:
                return (wordHigh << 16 | wordLow);
            case Ssw:
                return (wordLow << 16 | wordHigh);
            case F: {
                // ByteBuffer reads big-endian, so the high word supplies the float's first two
                // bytes.
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{(byte) (wordHigh >> 8), (byte) wordHigh,
                        (byte) (wordLow >> 8), (byte) wordLow});
                return byteBuffer.getFloat();
            }
            case Fsw: {
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[]{(byte) (wordLow >> 8), (byte) wordLow,
                        (byte) (wordHigh >> 8), (byte) wordHigh});
                return byteBuffer.getFloat();
            }
            case bcd:
                return fromBcd(wordHigh);
        }
        return 0.0D;
    }

    /**
     * Accepts digits, '.' and '-' in any order up to the first other character; a run that is not
     * a valid number, such as "1-2", logs a warning and yields 0.
     */
    private float parseFloatAt(String str, int nIndex) {
        int theIndex = nIndex;
        for (; theIndex < str.length(); theIndex++) {
            char c = str.charAt(theIndex);
            if ((c < '0' || c > '9') && c != '.' && c != '-')
                break;
        }
        if (theIndex > nIndex) {
            try {
                return Float.parseFloat(str.substring(nIndex, theIndex));
            } catch (NumberFormatException e) {
                Logger.logWarning("atof", e.toString());
            }
        }
        return 0.0F;
    }

    /**
     * Clamps to -32768..32767; callers mask the result with 0xFFFF, so -1 becomes 0xFFFF.
     */
    private int toSignedWord(double inputValue) {
        int nInt = (int) Math.round(inputValue);
        if (nInt > 32767)
            return Short.MAX_VALUE;
        if (nInt < -32768)
            return -32768;
        return nInt;
    }

    // Packs the lowest four decimal digits into BCD nibbles.
    private int toBcd(int inputValue) {
        // For 1234: the low byte is (3 << 4) | 4 = 0x34, the remaining value is 12, and (2 | 0x10)
        // << 8 = 0x1200, for a total of 0x1234.
        int value = (inputValue / 10 % 10) << 4 | inputValue % 10;
        inputValue /= 100;
        int high = (inputValue / 10 % 10) << 4;
        return value + ((inputValue % 10 | high) << 8);
    }

    private int fromBcd(int inputValue) {
        // Each nibble is taken as one decimal digit, so 0x1234 gives 1234; nibbles above 9 are not
        // checked.
        int nValue = ((0xF000 & inputValue) >> 12) * 1000;
        nValue += ((0xF00 & inputValue) >> 8) * 100;
        nValue += ((0xF0 & inputValue) >> 4) * 10;
        nValue += 0xF & inputValue;
        return nValue;
    }

    /**
     * For the 32-bit types, lowWord (getWord(0)) holds the word that decodeValue() takes as
     * wordHigh. For U, 65538 gives lowWord 1 and highWord 2, while the sw variants swap the two
     * words.
     */
    private void encodeWords() {
        long v;
        switch (dataType) {
            case u:
                lowWord = toWord(value);
                return;
            case s:
                lowWord = toSignedWord(value) & 0xFFFF;
                return;
            case d1:
                // Scales up before rounding, so 25.1 is stored as 251.
                lowWord = toSignedWord(value * 10.0D) & 0xFFFF;
                return;
            case d2:
                lowWord = toSignedWord(value * 100.0D) & 0xFFFF;
                return;
            case U:
                v = Math.round(value);
                if (v < 0L)
                    v = 0L;
                if (v > 4294967295L)
                    v = 4294967295L;
                lowWord = (int) (v >> 16L & 0xFFFFL);
                highWord = (int) (v & 0xFFFFL);
                return;
            case Usw:
                v = Math.round(value);
                if (v < 0L)
                    v = 0L;
                if (v > 4294967295L)
                    v = 4294967295L;
                highWord = (int) (v >> 16L & 0xFFFFL);
                lowWord = (int) (v & 0xFFFFL);
                return;
            case S:
                v = Math.round(value);
                if (v < -2147483648L)
                    v = -2147483648L;
                if (v > 2147483647L)
                    v = 2147483647L;
                lowWord = (int) (v >> 16L & 0xFFFFL);
                highWord = (int) (v & 0xFFFFL);
                return;
            case Ssw:
                v = Math.round(value);
                if (v < -2147483648L)
                    v = -2147483648L;
                if (v > 2147483647L)
                    v = 2147483647L;
                highWord = (int) (v >> 16L & 0xFFFFL);
                lowWord = (int) (v & 0xFFFFL);
                return;
            case F: {
                // Stores the IEEE bit pattern of the float, with its upper half in lowWord, to
                // match the U layout.
                int intVal = Float.floatToIntBits((float) value);
                lowWord = intVal >> 16 & 0xFFFF;
                highWord = intVal & 0xFFFF;
                return;
            }
            case Fsw: {
                int intVal = Float.floatToIntBits((float) value);
                highWord = intVal >> 16 & 0xFFFF;
                lowWord = intVal & 0xFFFF;
                return;
            }
            case bcd:
                // Clamps to 0..65535 before packing, and only the last four decimal digits
                // survive, so 12345 becomes 0x2345.
                lowWord = toBcd(toWord(value));
                return;
        }
    }

    public int getWord(int nIndex) {
        // Index 0 gives lowWord and any other index gives highWord.
        return (nIndex == 0) ? lowWord : highWord;
    }

    public String formatValue(int nWordHigh, int nWordLow) {
        double num = decodeValue(nWordHigh, nWordLow);
        switch (format) {
            case p1:
                return String.format("", num);
            case p2:
                return String.format("", num);
            case p3:
                return String.format("", num);
            case p4:
                return String.format("", num);
            case p5:
                return String.format("", num);
            case p6:
                return String.format("", num);
            case p7:
                return String.format("", num);
            case p8: {
                // p8 splits the integer part into hundreds and remainder, so 1230 gives 12 and 30,
                // which are joined with ':'.
                int h = (int) num / 100;
                int m = (int) num % 100;
                return String.format("", h) + ":" + String.format("", m);
            }
            case p9: {
                // p9 shows a placeholder below 101; otherwise, like p8, it splits the value into
                // hundreds and remainder, joined with '/'.
                if (num < 101.0D)
                    return "--/--";
                int p = (int) num / 100;
                int f = (int) num % 100;
                return String.format("", p) + "/" + String.format("", f);
            }
        }
        if (dataType == DataType.Fsw || dataType == DataType.F)
            return String.format("", num);
        return String.format("", num);
    }

    public boolean isDoubleWord() {
        // These six types span two registers, so both words have to be read or written.
        return (dataType == DataType.F || dataType == DataType.U || dataType == DataType.S || dataType == DataType.Ssw || dataType == DataType.Usw || dataType == DataType.Fsw);
    }

    public String getText() {
        return text;
    }

    public int getUnitId() {
        return unitId;
    }

    public SlaveUnit.RegisterType getRegisterType() {
        return registerType;
    }

    public int getAddress() {
        return address;
    }

    public boolean isValued() {
        return hasValue;
    }
}
