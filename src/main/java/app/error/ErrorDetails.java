/*
 * Flattens an exception, plus an optional error code, into one Object array of alternating keys
 * and values. Keys are the exception's simple name, its message (which may be null), the stack
 * trace when non-empty, and the source's error code when a source is given.
 */
package app.error;

import android.text.TextUtils;
import android.util.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import codes.ErrorCodeSource;

public abstract class ErrorDetails {

  public static Object[] buildErrorDetails(Exception e, ErrorCodeSource source) {
    List<Pair<String, Object>> details = new ArrayList<>(3);
    details.add(new Pair<>("exception_name", e.getClass().getSimpleName()));
    details.add(new Pair<>("description", e.getMessage()));
    StringWriter errors = new StringWriter();
    e.printStackTrace(new PrintWriter(errors));
    String stackTrace = errors.getBuffer().toString();
    if (!TextUtils.isEmpty(stackTrace)) {
      details.add(new Pair<>("stack_trace", stackTrace));
    }
    if (source != null) {
      details.add(new Pair<>("error_code", source.getErrorCode()));
    }
    // Two slots per pair; with a stack trace and a source there are 4 pairs, giving 8 entries:
    // even indexes hold keys, odd indexes their values.
    Object[] params = new Object[details.size() * 2];
    int i = 0;
    int j = 1;
    for (int d = 0 ; d < details.size() ; d++) {
      Pair<String, Object> item = details.get(d);
      params[i] = item.first;
      params[j] = item.second;
      i += 2;
      j += 2;
    }
    return params;
  }
}
