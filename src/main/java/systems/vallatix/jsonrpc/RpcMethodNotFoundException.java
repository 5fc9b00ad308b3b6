/*
 * Error carrying the JSON-RPC method not found code, -32601, built by RpcException.create.
 */
package systems.vallatix.jsonrpc;

public final class RpcMethodNotFoundException extends RpcException {

  RpcMethodNotFoundException(final String message, final ResultOverlay data, final int offset) {
    super(METHOD_NOT_FOUND, message, data, offset);
  }
}
