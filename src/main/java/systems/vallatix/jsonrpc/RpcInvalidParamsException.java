/*
 * Error carrying the JSON-RPC invalid params code, -32602, built by RpcException.create.
 */
package systems.vallatix.jsonrpc;

public final class RpcInvalidParamsException extends RpcException {

  RpcInvalidParamsException(final String message, final ResultOverlay data, final int offset) {
    super(INVALID_PARAMS, message, data, offset);
  }
}
