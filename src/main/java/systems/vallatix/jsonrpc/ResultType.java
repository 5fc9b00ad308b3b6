package systems.vallatix.jsonrpc;

/**
 * The type of a result value, read from its first byte.
 */
public enum ResultType {
  STRING, NULL, NUMBER, OBJECT, TRUE, FALSE, ARRAY
}
