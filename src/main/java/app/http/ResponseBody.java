package app.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.MediaType;
import okhttp3.internal.Util;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Each body wraps one source, so its content can be read only once: string() closes the source
 * when done, and byteStream() reads from that same source. Callers must close the body, directly
 * or through string(), to release the source.
 */
public abstract class ResponseBody implements Closeable {
  private Charset charset() {
    MediaType contentType = contentType();
    // With no Content-Type the default UTF-8 is used; otherwise the media type's own charset is
    // used, with the same default as fallback.
    return contentType != null ? contentType.charset(StandardCharsets.UTF_8) : StandardCharsets.UTF_8;
  }

  /** Returns a new response body that reads from {@code source}. */
  public static ResponseBody create(final MediaType contentType, final long contentLength,
                                    final BufferedSource source) {
    // Failing here surfaces a null source when the body is created rather than on first read.
    if (source == null) throw new NullPointerException("source == null");
    return new ResponseBody() {
      @Override public MediaType contentType() {
        return contentType;
      }
      @Override public long contentLength() {
        return contentLength;
      }
      @Override public BufferedSource source() {
        return source;
      }
    };
  }

  /** Returns a new response body that transmits {@code bytes}. */
  public static ResponseBody createFromBytes(MediaType contentType, byte[] bytes) {
    Buffer buffer = new Buffer().write(bytes);
    // The declared length is the array length, so contentLength() matches the buffered bytes
    // exactly.
    return create(contentType, bytes.length, buffer);
  }

  /**
   * Returns a new stream that reads the response body. The stream will be closed when the
   * {@link ResponseBody} is closed.
   */
  public final InputStream byteStream() {
    return source().inputStream();
  }

  /** Returns the number of bytes in that will returned by {@link #byteStream}. */
  public abstract long contentLength();

  /**
   * Returns the content type for this body, or null if no content type was specified.
   * e.g. {@code text/plain}.
   */
  public abstract MediaType contentType();

  /** Source of the response body. */
  public abstract BufferedSource source();

  /** Closes the source of this response body. */
  @Override public void close() {
    Util.closeQuietly(source());
  }

  /**
   * Returns the response as a string decoded with the charset of the Content-Type header.
   */
  public final String string() throws IOException {
    BufferedSource source = source();
    try {
      // The finally block closes the source even when reading or decoding throws.
      return source.readString(Util.bomAwareCharset(source, charset()));
    } finally {
      Util.closeQuietly(source);
    }
  }
}
