/*
 * Callback contract that hands a Firebase Performance PerfSession to its implementer.
 */
package perf.listener;

import com.google.firebase.perf.session.PerfSession;

public interface PerfSessionListener {
    void onPerfSession(PerfSession sessionInfo);
}
