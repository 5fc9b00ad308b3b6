package systems.vallatix.jsonrpc;

public final class RpcServerErrorException extends RpcException {

  RpcServerErrorException(final int code, final String message, final ResultOverlay data, final int offset) {
    // Created for error codes -32099 to -32000 in a reply's error object.
    super(code, message, data, offset);
  }
}
