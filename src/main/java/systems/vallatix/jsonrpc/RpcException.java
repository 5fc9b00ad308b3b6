/*
 * Unchecked exception for a JSON-RPC error reply. It holds the error code, an optional data
 * overlay into the reply body, and the body index just past the error object. create maps a code
 * to its subclass, and setRequestId later attaches the reply's id and request index before the
 * exception is thrown.
 */
package systems.vallatix.jsonrpc;

public class RpcException extends RuntimeException {

  /**
   * JSON-RPC 2.0 reserved codes; create maps the first five of them to dedicated subclasses.
   */
  static final int PARSE_ERROR = -32700;
  static final int INVALID_REQUEST = -32600;
  static final int METHOD_NOT_FOUND = -32601;
  static final int INVALID_PARAMS = -32602;
  static final int INTERNAL_ERROR = -32603;
  static final int SERVER_ERROR_LOWER = -32099;
  static final int SERVER_ERROR_UPPER = -32000;

  private final int code;
  private final ResultOverlay data;
  /**
   * Index one past the error object's closing brace, where parsing resumes; -1 when the exception
   * is not built from a body.
   */
  private final int offset;

  private String id;
  private int requestIndex;

  RpcException(final int code, final String msg, final ResultOverlay data, final int offset) {
    super(msg);
    this.code = code;
    this.data = data;
    this.offset = offset;
  }

  static RpcException create(final int code, final String msg, final ResultOverlay data, final int offset) {
    switch (code) {
      case INTERNAL_ERROR:
        return new RpcInternalErrorException(msg, data, offset);
      case PARSE_ERROR:
        return new RpcParseException(msg, data, offset);
      case INVALID_REQUEST:
        return new RpcInvalidRequestException(msg, data, offset);
      case METHOD_NOT_FOUND:
        return new RpcMethodNotFoundException(msg, data, offset);
      case INVALID_PARAMS:
        return new RpcInvalidParamsException(msg, data, offset);
      default:
        // Both bounds are inclusive: -32050 yields a server error, while -31999 yields a plain
        // RpcException.
        if (code >= SERVER_ERROR_LOWER && code <= SERVER_ERROR_UPPER) {
          return new RpcServerErrorException(code, msg, data, offset);
        }
        return new RpcException(code, msg, data, offset);
    }
  }

  RpcException setRequestId(final String id, final int requestIndex) {
    this.id = id;
    this.requestIndex = requestIndex;
    return this;
  }

  int getOffset() {
    return offset;
  }

  public final int getCode() {
    return code;
  }

  public final ResultOverlay getData() {
    return data;
  }

  public final String getId() {
    return id;
  }

  public final int getRequestIndex() {
    return requestIndex;
  }
}
