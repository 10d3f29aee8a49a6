package com.google.firebase.perf.session;

/**
 * Stand-in for Firebase Performance's PerfSession, which the code only names as a type
 * (perf/listener/PerfSessionListener). Nothing creates sessions here.
 */
public class PerfSession {
}
