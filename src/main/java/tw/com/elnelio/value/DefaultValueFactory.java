/*
 * Creates FixedValue objects typed as Value and MutableValue objects typed as WritableValue, each
 * from a most and a least significant byte.
 */
package tw.com.elnelio.value;

public class DefaultValueFactory implements ValueFactory {
    @Override
    public Value createFixedValue(byte msb, byte lsb) {
        return new FixedValue(msb, lsb);
    }

    @Override
    public WritableValue createWritableValue(byte msb, byte lsb) {
        return new MutableValue(msb, lsb);
    }
}
