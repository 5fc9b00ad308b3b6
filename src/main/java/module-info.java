/**
 * Only the jsonrpc package is exported to other modules.
 */
module systems.vallatix.jsonrpc_overlay {
  requires jdk.incubator.httpclient;

  exports systems.vallatix.jsonrpc;
}
