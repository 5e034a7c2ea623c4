/*
 * Two-byte value set from raw bytes or from an int, of which only the low 16 bits are kept.
 */
package tw.com.elnelio.value;

public class MutableValue extends BaseValue implements WritableValue {
    public MutableValue() {
    }

    public MutableValue(byte msb, byte lsb) {
        super.bytes[0] = msb;
        super.bytes[1] = lsb;
    }

    public MutableValue(int newValue) {
        super.setValue(newValue);
    }
}
