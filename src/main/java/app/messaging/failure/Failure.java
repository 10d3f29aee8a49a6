/*
 * Immutable record of a failure with a timestamp and a Reason, created through Builder. A Builder
 * left untouched produces timestamp 0 and REASON_UNKNOWN.
 */
package app.messaging.failure;

import proto.CodedEnum;

public final class Failure {

  private final long timestamp;
  private final Reason reason;

  /**
   * Package-private, so code outside this package obtains instances only through the Builder.
   */
  Failure(long timestamp, Reason reason) {
    this.timestamp = timestamp;
    this.reason = reason;
  }

  /** Constructs a new builder. */
  public static Builder newBuilder() {
    return new Builder();
  }

  /**
   * Built with the Builder defaults, so it holds timestamp 0 and REASON_UNKNOWN.
   */
  private static final Failure DEFAULT = newBuilder().build();

  public long getTimestamp() {
    return timestamp;
  }

  public Reason getReason() {
    return reason;
  }

  /** Builder for {@link Failure}. */
  public static final class Builder {
    private long timestamp = 0L;
    private Reason reason = Reason.REASON_UNKNOWN;

    Builder() {}

    /** Builds the {@link Failure}. */
    public Failure build() {
      return new Failure(timestamp, reason);
    }

    public Builder setTimestamp(long value) {
      this.timestamp = value;
      return this;
    }

    public Builder setReason(Reason value) {
      this.reason = value;
      return this;
    }
  }

  /**
   * Each reason carries a numeric code returned by getCode; the codes run 0 to 6 in declaration
   * order.
   */
  public enum Reason implements CodedEnum {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1),
    CACHE_FULL(2),
    PAYLOAD_TOO_BIG(3),
    MAX_RETRIES_REACHED(4),
    INVALID_PAYLOD(5),
    SERVER_ERROR(6),
    ;

    private final int code;

    Reason(int code) {
      this.code = code;
    }

    @Override
    public int getCode() {
      return code;
    }
  }
}
