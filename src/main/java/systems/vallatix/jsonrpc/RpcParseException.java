/*
 * Error carrying the JSON-RPC parse error code, -32700, built by RpcException.create.
 */
package systems.vallatix.jsonrpc;

public final class RpcParseException extends RpcException {

  RpcParseException(final String message, final ResultOverlay data, final int offset) {
    super(PARSE_ERROR, message, data, offset);
  }
}
