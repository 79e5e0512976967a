// Stand-in for Firebase transport's LogEventDropped.Reason.
package app.payload;

public enum PayloadType {
    REASON_UNKNOWN, MESSAGE_TOO_OLD, CACHE_FULL, PAYLOAD_TOO_BIG, MAX_RETRIES_REACHED, INVALID_PAYLOD, SERVER_ERROR
}
