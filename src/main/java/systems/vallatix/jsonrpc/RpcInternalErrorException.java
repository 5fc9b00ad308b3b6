/*
 * Error carrying the JSON-RPC internal error code, -32603, built by RpcException.create.
 */
package systems.vallatix.jsonrpc;

public final class RpcInternalErrorException extends RpcException {

  RpcInternalErrorException(final String message, final ResultOverlay data, final int offset) {
    super(INTERNAL_ERROR, message, data, offset);
  }
}
