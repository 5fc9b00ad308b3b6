package systems.vallatix.jsonrpc;

import java.nio.charset.StandardCharsets;

/**
 * A view over a byte range of the reply body. It does not copy, so later writes to the body array
 * show through.
 */
public final class ResultOverlay {

  private final byte[] response;
  private final int offset;
  private final int length;

  ResultOverlay(final byte[] response, final int offset, final int length) {
    this.response = response;
    this.offset = offset;
    this.length = length;
  }

  public byte[] getResponse() {
    return response;
  }

  public int getResultOffset() {
    return offset;
  }

  public int getResultLength() {
    return length;
  }

  /**
   * Extracts the contents of a result string overlay into a standalone byte array.
   *
   * @return extracted byte array.
   */
  public byte[] extractStringBytes() {
    // copy the string contents into the inner result without the leading or trailing quotes.
    final var value = new byte[length - 2];
    // The offset + 1 skips the opening quote. An overlay of "ab" has length 4 and yields the 2
    // bytes between the quotes.
    System.arraycopy(response, offset + 1, value, 0, value.length);
    return value;
  }

  /**
   * Extracts the contents of a result string overlay into a standalone String instance.
   *
   * @return extracted String instance.
   */
  public String extractString() {
    // Decodes as UTF-8 and drops both quotes.
    return new String(response, offset + 1, length - 2, StandardCharsets.UTF_8);
  }

  /**
   * Decodes the backing array of this result into a String instance.
   *
   * @return decoded String.
   */
  public String asString() {
    // Includes any quotes or brackets, because the range starts at the value's first byte.
    return new String(response, offset, length, StandardCharsets.UTF_8);
  }

  /**
   * Returns the tokenized type of the result overlay.
   *
   * @return tokenized type of the result overlay.
   */
  public ResultType getResultType() {
    // The type is read from the first byte of the range.
    return RpcReplyBodyParser.getValueType(response, offset);
  }
}
