/*
 * Creates values from a high and a low byte, either read-only or writable.
 */
package tw.com.elnelio.value;

public interface ValueFactory {
    Value createFixedValue(byte msb, byte lsb);
    WritableValue createWritableValue(byte msb, byte lsb);
}
