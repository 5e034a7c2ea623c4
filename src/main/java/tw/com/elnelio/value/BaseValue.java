/*
 * Holds a 16-bit value as two big-endian bytes; getValue reads them as unsigned 0..65535, and
 * setValue keeps only the low 16 bits, so 300 becomes 0x01, 0x2C.
 */
package tw.com.elnelio.value;

public abstract class BaseValue implements WritableValue {
    protected byte[] bytes = new byte[2];

    @Override
    public int getValue() {
        return ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
    }

    public synchronized final void setValue(int newValue) {
        bytes[0] = (byte) ((newValue >> 8) & 0xff);
        bytes[1] = (byte) (newValue & 0xff);
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
