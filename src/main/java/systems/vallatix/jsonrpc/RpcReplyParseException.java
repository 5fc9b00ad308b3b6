/*
 * Signals a malformed reply body; its code is Integer.MIN_VALUE, with no data.
 */
package systems.vallatix.jsonrpc;

public class RpcReplyParseException extends RpcException {

  RpcReplyParseException(final String message) {
    super(Integer.MIN_VALUE, message, null, -1);
  }
}
