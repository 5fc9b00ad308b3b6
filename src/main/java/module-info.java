/**
 * Module that reads java.net.http and exports the JSON-RPC reply parsing package.
 */
module systems.vallatix.jsonrpc_overlay {
  requires java.net.http;

  exports systems.vallatix.jsonrpc;
}
