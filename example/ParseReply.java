import java.nio.charset.StandardCharsets;
import systems.vallatix.jsonrpc.ResultOverlay;
import systems.vallatix.jsonrpc.RpcException;
import systems.vallatix.jsonrpc.RpcReplyBodyParser;

/**
 * Parses the reply body given as the first argument against the expected request id, the second.
 * A third argument, the number of requests, parses the body as a batch reply.
 */
public final class ParseReply {

  public static void main(final String[] args) {
    final byte[] body = args[0].getBytes(StandardCharsets.UTF_8);
    final byte[] expectedId = args[1].getBytes(StandardCharsets.UTF_8);
    try {
      final ResultOverlay[] results = args.length > 2
          ? RpcReplyBodyParser.parseResultBatch(body, expectedId, Integer.parseInt(args[2]))
          : new ResultOverlay[] {RpcReplyBodyParser.parseResult(body, expectedId)};
      for (final ResultOverlay result : results) {
        System.out.println(result == null ? "null" : result.getResultType() + " " + result.asString());
      }
    } catch (final RpcException e) {
      System.out.println(e.getClass().getSimpleName() + " " + e.getCode() + " " + e.getMessage());
    }
  }
}
