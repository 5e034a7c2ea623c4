/*
 * Two-byte value whose constructor stores the given high and low bytes directly.
 */
package tw.com.elnelio.value;

public class FixedValue extends BaseValue implements Value {
    public FixedValue() {
    }

    public FixedValue(byte msb, byte lsb) {
        super.bytes[0] = msb;
        super.bytes[1] = lsb;
    }
}
