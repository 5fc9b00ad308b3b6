/*
 * Error carrying the JSON-RPC invalid request code, -32600, built by RpcException.create.
 */
package systems.vallatix.jsonrpc;

public final class RpcInvalidRequestException extends RpcException {

  RpcInvalidRequestException(final String message, final ResultOverlay data, final int offset) {
    super(INVALID_REQUEST, message, data, offset);
  }
}
