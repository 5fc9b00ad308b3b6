package systems.vallatix.jsonrpc;

/**
 * Result parsing accepts only STRING, NULL, NUMBER, ARRAY and OBJECT; TRUE and FALSE raise a parse
 * exception.
 */
public enum ResultType {
  STRING, NULL, NUMBER, OBJECT, TRUE, FALSE, ARRAY
}
