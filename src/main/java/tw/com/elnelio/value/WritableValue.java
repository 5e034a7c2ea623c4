/*
 * Marker type for values that may be written; it adds no methods to Value.
 */
package tw.com.elnelio.value;

public interface WritableValue extends Value {

}
