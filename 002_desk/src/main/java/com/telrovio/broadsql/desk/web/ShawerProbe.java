/*
 * Probes, on every call, whether ShaWeR can carry the Desk: its jar is on the class path and it
 * provides the ShaWeR Web API this Desk requires. ShaWeR runs in the console's process, so what can
 * be loaded can be reached; whether it runs is DeskShawer's question.
 */
package com.telrovio.broadsql.desk.web;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.tools.release.DeskReleaseTool;
import com.telrovio.shawer.Shawer;

/** Whether ShaWeR, the web server that carries BroadSQL Desk, can be used. */
final class ShawerProbe {

  /** The ShaWeR Web API this Desk is built for, MAJOR.MINOR (its manifest's ShaWeR-Required-Web-Api). */
  static final String REQUIRED_WEB_API = "1.0";

  private static final String SHAWER_CLASS = "com.telrovio.shawer.Shawer";

  private ShawerProbe() {
  }

  /** Why ShaWeR cannot carry the Desk, or {@code null} when it can. */
  static String problem() {
    try {
      // Only looked up, not initialised, so a missing jar is a sentence rather than an error.
      Class.forName(SHAWER_CLASS, false, ShawerProbe.class.getClassLoader());
    } catch (ClassNotFoundException | LinkageError e) {
      return "ShaWeR, the web server that carries BroadSQL Desk, is not installed: put broadsql-shawer.jar"
          + " in the extensions folder, on the class path (extensions/*).";
    }
    // The rule of the release tools: the same major, and at least the required minor.
    String provided = Shawer.webApi();
    if (!DeskReleaseTool.webApiSatisfies(provided, REQUIRED_WEB_API)) {
      return "The installed ShaWeR provides Web API " + provided + ", and BroadSQL Desk requires "
          + REQUIRED_WEB_API + ": install the ShaWeR that comes with this BroadSQL Desk.";
    }
    return null;
  }

  /** Throws the {@link #problem()} when there is one. */
  static void check() throws BroadSQLException {
    String problem = problem();
    if (problem != null) {
      throw new BroadSQLException(problem);
    }
  }
}
