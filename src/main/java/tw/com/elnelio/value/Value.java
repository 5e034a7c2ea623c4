/*
 * Read access to a two-byte value, both as an int and as its bytes.
 */
package tw.com.elnelio.value;

public interface Value {
    int getValue();
    byte[] getBytes();
}
