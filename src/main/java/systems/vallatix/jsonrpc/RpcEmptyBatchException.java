/*
 * Thrown when a batch expects zero requests; one shared instance, with no data, is reused.
 */
package systems.vallatix.jsonrpc;

public final class RpcEmptyBatchException extends RpcException {

  static final RpcEmptyBatchException singleton = new RpcEmptyBatchException();

  private RpcEmptyBatchException() {
    super(Integer.MIN_VALUE, "Empty batch request not allowed.", null, -1);
  }
}
