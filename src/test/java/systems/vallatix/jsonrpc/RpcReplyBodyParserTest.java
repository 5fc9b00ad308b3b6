/*
 * Tests that RpcReplyBodyParser turns JSON-RPC reply bodies into ResultOverlay views of the raw
 * result, or throws an RpcException subclass. Single replies are checked against the expected id
 * bytes. Batch reply ids take the form "index-id", and each result lands in the slot given by its
 * index, whatever order the members arrive in. Error objects pick the exception class by code and
 * keep message, data, request index and id. Malformed bodies and foreign ids raise
 * RpcReplyParseException.
 */
package systems.vallatix.jsonrpc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class RpcReplyBodyParserTest {

  /**
   * Shared expected id; every body below uses "7" unless it tests a mismatch.
   */
  private static final byte[] ID = bytes("7");

  private static byte[] bytes(final String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Wraps the result text in a full reply with id "7", so only the result value varies between
   * checks.
   */
  private static ResultOverlay single(final String result) {
    return RpcReplyBodyParser.parseResult(bytes("{\"jsonrpc\":\"2.0\",\"result\":" + result + ",\"id\":\"7\"}"), ID);
  }

  @Test
  void singleReplyGivesOverlayOfItsResult() {
    assertEquals("\"abc\"", single("\"abc\"").asString());
    assertEquals("-1.5", single("-1.5").asString());
    assertEquals("[1,[2]]", single("[1,[2]]").asString());
    assertEquals("{\"a\":{\"b\":1}}", single("{\"a\":{\"b\":1}}").asString());
    assertEquals(ResultType.OBJECT, single("{\"a\":1}").getResultType());
    // A JSON null result yields a null overlay, not an overlay of some null type.
    assertNull(single("null"));
    assertEquals(ResultType.TRUE, single("true").getResultType());
    assertEquals("false", single("false").asString());
  }

  @Test
  void batchReplyFillsSlotsByIndexInId() {
    // Members come out of order, with spaces and a newline between them; "0-7" fills slot 0, "1-7"
    // slot 1 (null result) and "2-7" slot 2.
    final ResultOverlay[] results = RpcReplyBodyParser.parseResultBatch(bytes("[{\"jsonrpc\":\"2.0\",\"id\":\"2-7\",\"result\":2\n},"
        + " {\"jsonrpc\":\"2.0\",\"result\":null,\"id\":\"1-7\"},{\"jsonrpc\":\"2.0\",\"id\":\"0-7\",\"result\":\"x\"}]"), ID, 3);
    assertEquals("\"x\"", results[0].asString());
    assertNull(results[1]);
    assertEquals("2", results[2].asString());
    // A lone object is refused as a batch, even with a count of 1.
    assertThrows(RpcReplyParseException.class,
        () -> RpcReplyBodyParser.parseResultBatch(bytes("{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"0-7\"}"), ID, 1));
  }

  @Test
  void errorReplyThrowsClassForItsCode() {
    // Codes -32099 and -32000 bound the server-error range, so -32100 just outside it, like 1,
    // gets the base RpcException.
    final Object[][] cases = {
        {-32700, RpcParseException.class}, {-32600, RpcInvalidRequestException.class},
        {-32601, RpcMethodNotFoundException.class}, {-32602, RpcInvalidParamsException.class},
        {-32603, RpcInternalErrorException.class}, {-32099, RpcServerErrorException.class},
        {-32000, RpcServerErrorException.class}, {-32100, RpcException.class}, {1, RpcException.class}};
    for (final Object[] c : cases) {
      // Message comes before code and holds a non-ASCII letter, so member order and UTF-8 decoding
      // are both exercised.
      final byte[] body = bytes("{\"jsonrpc\":\"2.0\",\"error\":{\"message\":\"f\u00e4iled\",\"code\":" + c[0] + "},\"id\":\"7\"}");
      final RpcException e = assertThrows(RpcException.class, () -> RpcReplyBodyParser.parseResult(body, ID));
      assertSame(c[1], e.getClass());
      assertEquals(c[0], e.getCode());
      assertEquals("f\u00e4iled", e.getMessage());
    }
    final String error = "{\"jsonrpc\":\"2.0\",\"id\":\"7\",\"error\":{\"code\":-32602,\"message\":\"failed\",\"data\":";
    assertEquals("\"x\"", assertThrows(RpcInvalidParamsException.class,
        () -> RpcReplyBodyParser.parseResult(bytes(error + "\"x\"}}"), ID)).getData().asString());
    // A data member of null gives a null getData.
    assertNull(assertThrows(RpcInvalidParamsException.class, () -> RpcReplyBodyParser.parseResult(bytes(error + "null}}"), ID)).getData());
  }

  @Test
  void batchErrorTellsWhichRequestFailed() {
    // An empty array with a count of 0 raises its own exception.
    assertThrows(RpcEmptyBatchException.class, () -> RpcReplyBodyParser.parseResultBatch(bytes("[]"), ID, 0));
    final byte[] body = bytes("[{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"0-7\"},{\"jsonrpc\":\"2.0\","
        + "\"error\":{\"code\":-32602,\"message\":\"bad\",\"data\":{\"arg\":[0]}},\"id\":\"1-7\"}]");
    final RpcException e = assertThrows(RpcInvalidParamsException.class, () -> RpcReplyBodyParser.parseResultBatch(body, ID, 2));
    // Member "1-7" failed, so the index is 1 and the id is reported without its prefix.
    assertEquals(1, e.getRequestIndex());
    assertEquals("7", e.getId());
    assertEquals("{\"arg\":[0]}", e.getData().asString());
  }

  @Test
  void malformedReplyIsRefused() {
    for (final String body : new String[] {
        "{\"jsonrpc\":\"2.0\",\"other\":1,\"id\":\"7\"}",
        "{\"jsonrpc\":\"2.0\",\"result\":\"abc\","}) {
      assertThrows(RpcReplyParseException.class, () -> RpcReplyBodyParser.parseResult(bytes(body), ID));
    }
  }

  @Test
  void replyWithOtherIdIsRefused() {
    // Each of these differs from "7": another digit, another length, or an index prefix with the
    // wrong id.
    for (final String id : new String[] {"8", "12", "0-8"}) {
      final byte[] body = bytes("{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"" + id + "\"}");
      assertThrows(RpcReplyParseException.class, () -> RpcReplyBodyParser.parseResult(body, ID));
    }
    assertThrows(RpcReplyParseException.class,
        () -> RpcReplyBodyParser.parseResultBatch(bytes("[{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"1-8\"}]"), ID, 2));
    // A single reply still accepts "0-7", matching the id after the index prefix.
    assertEquals("1", RpcReplyBodyParser.parseResult(bytes("{\"jsonrpc\":\"2.0\",\"result\":1,\"id\":\"0-7\"}"), ID).asString());
  }

  @Test
  void stringOverlayGivesTextWithAndWithoutQuotes() {
    final ResultOverlay result = single("\"ab\u00e9\"");
    // extractString drops the quotes, extractStringBytes gives the same text as UTF-8 bytes, and
    // asString keeps the raw JSON.
    assertEquals("ab\u00e9", result.extractString());
    assertArrayEquals(bytes("ab\u00e9"), result.extractStringBytes());
    assertEquals("\"ab\u00e9\"", result.asString());
    assertEquals(ResultType.STRING, result.getResultType());
  }
}
