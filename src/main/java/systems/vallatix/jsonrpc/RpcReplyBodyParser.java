/*
 * Parses JSON-RPC reply bodies as raw bytes without building a tree: each result comes back as a
 * ResultOverlay, an offset and length into the original array. The public entry points prepare a
 * result array and hand it to the offset-based parseResult, which walks one reply object field by
 * field and returns an index just past it. Field values are located with continueToVal and
 * classified by getValueType; nested arrays and objects are skipped by bracket counting, and an
 * error object goes to parseRpcError, whose exception is thrown once the reply object closes. In a
 * batch, the slot a result fills comes from the numeric prefix of its id, so replies may arrive in
 * any order.
 */
package systems.vallatix.jsonrpc;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class RpcReplyBodyParser {

  private static final byte[] RESULT_FIELD = "result".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ERROR_FIELD = "error".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ERROR_CODE_FIELD = "code".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ERROR_MESSAGE_FIELD = "message".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ERROR_DATA_FIELD = "data".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] ID_FIELD = "id".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] VERSION_FIELD = "jsonrpc".getBytes(StandardCharsets.US_ASCII);

  private static final byte[] TRUE = "true".getBytes(StandardCharsets.US_ASCII);
  private static final byte[] FALSE = "false".getBytes(StandardCharsets.US_ASCII);

  /**
   * Length of the literal null, skipped whenever a field value is null.
   */
  private static final int NULL_OFFSET = 4;

  /**
   * A single-request reply may carry this prefix before its id, as a batch of one does, since a
   * one-slot result array takes the non-batch id check.
   */
  private static final byte[] SINGLE_ELEMENT_BATCH_PREFIX = "0-".getBytes(StandardCharsets.US_ASCII);

  private RpcReplyBodyParser() {
  }

  /**
   * Parses the reply body from a non-batched request.
   * <p>
   * If the body contains an error, that object will be parsed and thrown as the appropriate to specific JSON RPC Exception instance.
   *
   * @param body          of the HTTP reply.
   * @param expectedId    of the JSON RPC request.
   * @return the result byte range overlayed on the original response body.
   * @throws RpcException if this reply indicates an error.
   */
  public static ResultOverlay parseResult(final byte[] body, final byte[] expectedId) {
    // A one-slot array makes the id check take the non-batch path: index 0, with the id either
    // bare or prefixed by 0-.
    final var results = new ResultOverlay[1];
    parseResult(body, 0, expectedId, results);
    return results[0];
  }

  /**
   * Parses the reply body from a batch request.
   * <p>
   * Sets the correlating elements in a result array to:
   * <ol>
   * <li>The successful JSON RPC result wrapped in a {@link ResultOverlay} instance.</li>
   * <li>{@code null}, in the case of a succeeded result that contains the JSON literal `null` or does not contain a result or error object.</li>
   * </ol>
   * If the body contains any errors, the first one encountered will be parsed and thrown as the appropriate to specific JSON RPC Exception instance.
   *
   * @param body          of the HTTP reply.
   * @param expectedId    of the JSON RPC request.
   * @param numRequests   originally in the batched request.
   * @return the result byte ranges overlayed on the original response body, indexed by request.
   * @throws RpcException if the reply indicates an error, or RpcEmptyBatchException if numRequests is 0.
   */
  public static ResultOverlay[] parseResultBatch(final byte[] body, final byte[] expectedId, final int numRequests) {
    // Checked before the body is touched, so an empty batch fails with the shared exception.
    if (numRequests == 0) {
      throw RpcEmptyBatchException.singleton;
    }
    final var results = new ResultOverlay[numRequests];
    int offset = 0;
    // Leaves offset just past the first '[', so the first element parse starts inside the array;
    // reaching the end without one throws.
    while (body[offset++] != '[') {
      if (offset == body.length) {
        throw new RpcReplyParseException("Opening bracket for batch not found: " + new String(body));
      }
    }
    // Each call consumes one reply object; the slot it fills comes from the reply's id prefix, not
    // from i. A reply with a null or missing result leaves its slot null, and the first reply
    // carrying an error throws, so later elements are not parsed.
    for (int i = 0; i < numRequests; i++) {
      offset = parseResult(body, offset, expectedId, results);
    }
    return results;
  }

  /**
   * Parses one reply object from offset and stores its result in results at the index read from
   * the id. Bytes other than a quote or a closing brace, such as the opening brace, commas and
   * whitespace, are stepped over. Nested results and the error object are consumed whole by
   * helpers, so the first closing brace seen here is the reply's own.
   */
  public static int parseResult(final byte[] body, int offset, final byte[] expectedId, final ResultOverlay[] results) {
    ResultOverlay result = null;
    int resultIndex = -1;
    // Held until the reply closes rather than thrown at once.
    RpcException error = null;
    obj:
    while (offset < body.length) {
      byte bite = body[offset++];
      if (bite == '}') {
        // Thrown only when the reply object closes, so the id has been read wherever it appears
        // among the fields and the exception can carry the id and request index.
        if (error != null) {
          throw error.setRequestId(new String(expectedId), resultIndex);
        }
        results[resultIndex] = result;
        // Two past the brace steps over one separator byte, such as the comma between batch
        // elements.
        return offset + 2;
      } else if (bite == '"') {
        if (equalsField(body, offset, RESULT_FIELD)) {
          // Skips the name, its closing quote and one more byte, then continueToVal moves to the
          // value. For '"result": 5' with offset on the r, offset + 8 lands on the space and
          // continueToVal stops at the 5.
          offset = continueToVal(body, offset + RESULT_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING:
              result = getStringOverlay(body, offset);
              // The length includes both quotes, so this lands one past the closing quote.
              offset += result.getResultLength();
              continue obj;
            case NULL:
              // Skips the literal; result stays null, so the slot receives null.
              offset += NULL_OFFSET;
              continue obj;
            case NUMBER:
              result = getNumberOverlay(body, offset);
              offset += result.getResultLength();
              continue obj;
            case TRUE:
              // getValueType has already matched the full literal, so the length is fixed.
              result = new ResultOverlay(body, offset, TRUE.length);
              offset += TRUE.length;
              continue obj;
            case FALSE:
              result = new ResultOverlay(body, offset, FALSE.length);
              offset += FALSE.length;
              continue obj;
            case ARRAY: {
              // Counting starts after the '[', and the overlay spans through its matching ']'. For
              // '[1,[2]]' at offset 0 skipObject returns 7, giving length 7.
              final int onePastSquare = skipObject(body, offset + 1, '[', ']');
              result = new ResultOverlay(body, offset, onePastSquare - offset);
              offset = onePastSquare;
              continue obj;
            }
            case OBJECT: {
              // Same as arrays but with braces; any '}' inside the result is consumed here and
              // cannot end the reply early.
              final int onePastCurly = skipObject(body, offset + 1, '{', '}');
              result = new ResultOverlay(body, offset, onePastCurly - offset);
              offset = onePastCurly;
              continue obj;
            }
            default:
              throw new RpcReplyParseException(String.format(
                  "Unsupported rpc result type '%s' at index %d in response body '%s'", getValueType(body, offset), offset, new String(body)));
          }
        } else if (equalsField(body, offset, ERROR_FIELD)) {
          offset = continueToVal(body, offset + ERROR_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case OBJECT:
              // parseRpcError reads the whole error object and records the index past its closing
              // brace, which is where this loop resumes.
              error = parseRpcError(body, offset);
              offset = error.getOffset();
              continue obj;
            case NULL:
              // A null error is skipped, leaving the reply treated as a success.
              offset += NULL_OFFSET;
              continue obj;
            default:
              throw new RpcReplyParseException("Invalid response error format: " + new String(body));
          }
        } else if (equalsField(body, offset, ID_FIELD)) {
          offset = continueToVal(body, offset + ID_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING:
              // stringOffset is the first byte of the id's contents, past its opening quote.
              final int stringOffset = ++offset;
              for (int j = stringOffset; ; j++) {
                // j stops at the id's closing quote, so the contents span stringOffset up to j.
                if (body[j] == '"') {
                  // Only result arrays of two or more slots parse an index prefix.
                  if (results.length > 1) {
                    // batch ids are prefixed with the request index followed by '-'
                    for (int k = stringOffset + 1; ; k++) {
                      if (body[k] == '-') {
                        // For id '2-abc', resultIndex becomes 2 and offset moves to the a, so only
                        // the part after the prefix is compared with expectedId.
                        resultIndex = Integer.parseInt(new String(body, stringOffset, k - stringOffset));
                        offset = k + 1;
                        break;
                      }
                    }
                  } else {
                    // A single request always fills slot 0.
                    resultIndex = 0;
                  }
                  // Matches either the bare expected id or "0-" plus it. For batches, offset
                  // already sits past the index prefix. The prefix is checked before the id past it.
                  if (!Arrays.equals(expectedId, 0, expectedId.length, body, offset, j)
                      && (!Arrays.equals(SINGLE_ELEMENT_BATCH_PREFIX, 0, SINGLE_ELEMENT_BATCH_PREFIX.length, body, offset, offset + SINGLE_ELEMENT_BATCH_PREFIX.length)
                      || !Arrays.equals(expectedId, 0, expectedId.length, body, offset + SINGLE_ELEMENT_BATCH_PREFIX.length, j)
                  )) {
                    // The message shows the id from offset, so for a batch it omits the index
                    // prefix.
                    throw new RpcReplyParseException(String.format(
                        "Invalid request id, expected '%s', received '%s'.", new String(expectedId), new String(body, offset, j - offset)
                    ));
                  }
                  // Resumes one past the id's closing quote.
                  offset = j + 1;
                  continue obj;
                }
              }
            case NULL:
              offset += NULL_OFFSET;
              continue obj;
            default:
              throw new RpcReplyParseException("Invalid response id format: " + new String(body));
          }
        } else if (equalsField(body, offset, VERSION_FIELD)) {
          offset = continueToVal(body, offset + VERSION_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING:
              // Steps past the opening quote, then consumes bytes through the closing quote; the
              // version value is not checked.
              ++offset;
              while (body[offset++] != '"') {
                // Ignore version value.
              }
              continue obj;
            default:
              throw new RpcReplyParseException("Invalid jsonrpc field value format: " + new String(body));
          }
        }
        // Reached when a quoted name matches none of the known fields; the message shows the body
        // from just after that quote.
        throw new RpcReplyParseException(String.format(
            "Unknown response object field at index %d in response body '%s'.", offset, new String(body, offset, body.length - offset)));
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * Returns an overlay from the opening quote through the next quote, so the length counts both.
   * For '"ab"' at offset 10 the scan ends with j at 14, giving length 4; a body ending first
   * throws.
   */
  private static ResultOverlay getStringOverlay(final byte[] body, final int offset) {
    for (int j = offset + 1; j < body.length; ) {
      if (body[j++] == '"') {
        return new ResultOverlay(body, offset, j - offset);
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * The length counts the bytes before the first terminator. For '42}' at offset 0 the length is
   * 2; a body ending first throws.
   */
  private static ResultOverlay getNumberOverlay(final byte[] body, final int offset) {
    for (int j = offset; j < body.length; j++) {
      final byte numByte = body[j];
      // A comma, a closing brace or whitespace ends a number.
      if (numByte == ',' || numByte == '}' || Character.isWhitespace(numByte)) {
        return new ResultOverlay(body, offset, j - offset);
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * offset must be just past the opening byte, since the depth starts at 1; every open and close
   * byte met changes the depth. Returns the index one past the matching close, or throws if the
   * body ends first.
   */
  private static int skipObject(final byte[] body, int offset, final char open, final char close) {
    for (int numOpen = 1; offset < body.length; ) {
      final byte resultByte = body[offset++];
      if (resultByte == close) {
        if (--numOpen == 0) {
          return offset;
        }
      } else if (resultByte == open) {
        ++numOpen;
      }
    }
    throw new RpcReplyParseException("Unexpected end of response body: " + new String(body));
  }

  /**
   * Starts at the error object's opening brace, which the loop steps over like any byte other than
   * a quote or '}'. Code defaults to 0, and message and data to null, when absent. On the closing
   * brace, RpcException.create picks the subclass from the code and stores the index past the
   * brace as the exception's offset.
   */
  private static RpcException parseRpcError(final byte[] body, int offset) {
    int code = 0;
    String msg = null;
    ResultOverlay data = null;
    err:
    while (offset < body.length) {
      byte bite = body[offset++];
      if (bite == '}') {
        return RpcException.create(code, msg, data, offset);
      } else if (bite == '"') {
        if (equalsField(body, offset, ERROR_CODE_FIELD)) {
          offset = continueToVal(body, offset + ERROR_CODE_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case NUMBER:
              final ResultOverlay codeOverlay = getNumberOverlay(body, offset);
              // Integer.parseInt decodes the overlay text, so a fractional or out-of-range code
              // throws NumberFormatException.
              code = Integer.parseInt(codeOverlay.asString());
              offset += codeOverlay.getResultLength();
              continue err;
            default:
              throw new RpcReplyParseException("Invalid error code field value format: " + new String(body));
          }
        } else if (equalsField(body, offset, ERROR_MESSAGE_FIELD)) {
          offset = continueToVal(body, offset + ERROR_MESSAGE_FIELD.length + 2);
          switch (getValueType(body, offset)) {
            case STRING:
              for (int stringOffset = ++offset, j = stringOffset; ; j++) {
                if (body[j] == '"') {
                  // The message is the raw bytes between the quotes, decoded as UTF-8.
                  msg = new String(body, stringOffset, j - stringOffset, StandardCharsets.UTF_8);
                  offset = j + 1;
                  continue err;
                }
              }
            case NULL:
              offset += NULL_OFFSET;
              continue err;
            default:
              throw new RpcReplyParseException("Invalid error code message value format: " + new String(body));
          }
        } else if (equalsField(body, offset, ERROR_DATA_FIELD)) {
          offset = continueToVal(body, offset + ERROR_DATA_FIELD.length + 2);
          // Data may be any value except a boolean, which falls to the default and throws; the
          // overlay keeps it undecoded in the body.
          switch (getValueType(body, offset)) {
            case STRING:
              data = getStringOverlay(body, offset);
              offset += data.getResultLength();
              break;
            case NUMBER:
              data = getNumberOverlay(body, offset);
              offset += data.getResultLength();
              break;
            case NULL:
              offset += NULL_OFFSET;
              break;
            case ARRAY: {
              final int onePastSquare = skipObject(body, offset + 1, '[', ']');
              data = new ResultOverlay(body, offset, onePastSquare - offset);
              offset = onePastSquare;
              break;
            }
            case OBJECT: {
              final int onePastCurly = skipObject(body, offset + 1, '{', '}');
              data = new ResultOverlay(body, offset, onePastCurly - offset);
              offset = onePastCurly;
              break;
            }
            default:
              throw new RpcReplyParseException(String.format(
                  "Unsupported rpc result type '%s' at index %d in response body '%s'", getValueType(body, offset), offset, new String(body)));
          }
          // Every data case ends with break, so this resumes the field loop.
          continue;
        }
        throw new RpcReplyParseException(String.format(
            "Unknown error object field at index %d in response body '%s'.", offset, new String(body, offset, body.length - offset)));
      }
    }
    throw new RpcReplyParseException("Unexpected end while parsing error object: " + new String(body));
  }

  /**
   * Returns the first index at or after offset that is neither a colon nor a space; other
   * whitespace such as tabs or newlines is not skipped.
   */
  private static int continueToVal(final byte[] body, int offset) {
    for (; offset < body.length; offset++) {
      final byte bite = body[offset];
      if (!(bite == ':' || bite == ' ')) {
        return offset;
      }
    }
    throw new RpcReplyParseException("Invalid result body format: " + new String(body));
  }

  /**
   * Classifies a value by its first byte. A 't' or 'f' must spell the full literal; otherwise the
   * switch falls through to the number check, which such a byte fails, and the method throws. A
   * digit, '-' or '.' counts as NUMBER without further checks.
   */
  static ResultType getValueType(final byte[] body, final int offset) {
    final int typeByte = body[offset];
    switch (typeByte) {
      case '"':
        return ResultType.STRING;
      case '{':
        return ResultType.OBJECT;
      case '[':
        return ResultType.ARRAY;
      case 'n':
        return ResultType.NULL;
      case 't':
        if (Arrays.equals(TRUE, 0, TRUE.length, body, offset, offset + TRUE.length)) {
          return ResultType.TRUE;
        }
      case 'f':
        if (Arrays.equals(FALSE, 0, FALSE.length, body, offset, offset + FALSE.length)) {
          return ResultType.FALSE;
        }
      default:
        if (Character.isDigit(typeByte) || typeByte == '-' || typeByte == '.') {
          return ResultType.NUMBER;
        }
        throw new RpcReplyParseException(String.format("Invalid value type at index %d:%n '%s'.", offset, new String(body)));
    }
  }

  /**
   * Compares the field's bytes with the body from offset and ignores whatever follows them.
   */
  private static boolean equalsField(final byte[] body, int offset, final byte[] field) {
    for (final byte bite : field) {
      if (body[offset++] != bite) {
        return false;
      }
    }
    return true;
  }
}
