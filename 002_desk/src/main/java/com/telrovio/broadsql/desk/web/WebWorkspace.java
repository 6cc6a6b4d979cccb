/*
 * Keeps at most one open Desk in the static field current, guarded by the class monitor, and ties
 * its lifetime to the terminal's logout and exit listeners. launch checks the licence, probes and
 * acquires the carrier through ShawerProbe and DeskShawer, then under the lock either builds a new
 * WorkspaceSession with its WorkspaceApi or reuses the open one, and returns a Launch. Browser
 * requests pass through admit, which runs the stored licence supplier once per browser session id
 * and remembers admitted ids until shutdown. stop is the one path that clears current; shutdown
 * then unregisters the listeners, forgets admitted ids and closes the session.
 */
package com.telrovio.broadsql.desk.web;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.session.SessionEndListeners;
import com.telrovio.broadsql.dao.api.ApiDefinitionsVault;
import com.telrovio.broadsql.desk.DeskSettings;
import com.telrovio.broadsql.desk.licence.LicenceStatus;
import com.telrovio.broadsql.desk.licensing.DeskLicensing;
import com.telrovio.broadsql.desk.workspace.WorkspaceSession;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The one open BroadSQL Desk, served through ShawerMe. Its workspace is a
 * {@link WorkspaceSession}; the terminal's DESK
 * opens a fresh link to the same session. It ends with LOGOUT, EXIT, or DESK STOP.
 *
 * <p>Admission runs the {@link DeskLicensing} check once per browser session.
 */
public final class WebWorkspace {

  private static final Logger log = LoggerFactory.getLogger(WebWorkspace.class);

  /**
   * The only open Desk, or null. Every read and write of it happens while holding the
   * WebWorkspace.class monitor, which the static synchronized methods also use.
   */
  private static WebWorkspace current;

  private final WorkspaceSession session;
  private final WorkspaceApi api;
  private final Runnable onLogout;
  private final Runnable onExit;
  /** Browser sessions already verified against the licence — checked once, then free. */
  private final Set<String> admittedSessions = ConcurrentHashMap.newKeySet();
  /** The licence check behind admission: the real one, or one answer for the tests. */
  private volatile Supplier<DeskLicensing.Result> licence;

  /**
   * Private because instances are created only inside openWorkspace, under the class lock, which
   * keeps current unique.
   */
  private WebWorkspace(WorkspaceSession session, WorkspaceApi api,
      Supplier<DeskLicensing.Result> licence) {
    this.session = session;
    this.api = api;
    this.licence = licence;
    // The two lambdas are built once and kept in fields so that shutdown can pass the very
    // instances that were registered back to the remove calls.
    this.onLogout = () -> stop("LOGOUT");
    this.onExit = () -> stop("EXIT");
  }

  /**
   * What {@code DESK} hands back to the terminal.
   *
   * @param link          the link to the interface
   * @param address       the interface's address
   * @param started       whether this call started the interface, or found a running
   *                      Desk
   * @param publicAccess  whether ShawerMe offers the interface publicly
   * @param shawerStarted whether this call started ShawerMe too
   */
  public record Launch(
      String link,
      String address,
      boolean started,
      boolean publicAccess,
      boolean shawerStarted) {
  }

  /**
   * Opens the BroadSQL Desk behind ShawerMe and returns how to reach it.
   *
   * @throws BroadSQLException
   *           when the licence check refuses (an open Desk keeps serving), or the
   *           ShawerMe that carries the Desk cannot be reached or started
   */
  public static Launch launch(
      CommandInterpreter cli,
      ApiDefinitionsVault apiVault,
      DeskSettings settings,
      DeskLicensing licensing) throws BroadSQLException {
    // Adapts the licensing object to a supplier, so every get() runs a fresh check; the
    // package-private overload accepts any supplier, such as VALID_FOR_TESTS.
    return launch(cli, apiVault, settings, licensing::check);
  }

  /** A licence answer that is always valid, for tests. */
  static final Supplier<DeskLicensing.Result> VALID_FOR_TESTS = () -> new DeskLicensing.Result(
      LicenceStatus.VALID, Path.of("(tests)"), null, null, LocalDate.now());

  static Launch launch(
      CommandInterpreter cli,
      ApiDefinitionsVault apiVault,
      DeskSettings settings,
      Supplier<DeskLicensing.Result> licence)
      throws BroadSQLException {
    // The lock is held only briefly here and again in openWorkspace, so the licence check and the
    // carrier probe and acquire run without it. open only shapes the refusal message; whether to
    // build a workspace is decided again under the lock.
    boolean open;
    synchronized (WebWorkspace.class) {
      // An open Desk whose session ended is not serving anyone — clean it out so
      // DESK can open a fresh one.
      if (current != null && current.session.isClosed()) {
        // The session is already closed, but shutdown still unregisters its listeners and clears
        // its admitted ids before a new Desk can take the slot.
        current.shutdown();
        current = null;
      }
      open = current != null;
    }
    // The licence check runs before anything else, every time.
    DeskLicensing.Result checked = licence.get();
    // On refusal nothing is probed or acquired, and the open Desk, if any, stays in current with
    // its own licence supplier unchanged.
    if (!checked.isValid()) {
      // Refuse without starting anything. An open Desk keeps serving.
      throw new BroadSQLException(checked.refusal()
          + (open
              ? " The BroadSQL Desk already open in your browser keeps working until DESK STOP, LOGOUT or EXIT."
              : ""));
    }
    // ShawerMe must be reachable before anything is started.
    ShawerProbe.check();
    DeskShawer.Access access = DeskShawer.acquire(cli);
    Launch launch;
    synchronized (WebWorkspace.class) {
      launch = openWorkspace(cli, apiVault, settings, licence, access);
    }
    return launch;
  }

  /**
   * The workspace step of opening — the Desk not being open is decided here,
   * under the lock that guards opening, so two {@code DESK} commands can never
   * build two workspaces.
   */
  private static Launch openWorkspace(
      CommandInterpreter cli,
      ApiDefinitionsVault apiVault,
      DeskSettings settings,
      Supplier<DeskLicensing.Result> licence,
      DeskShawer.Access access)
      throws BroadSQLException {
    boolean started = false;
    // Checked under the caller's lock, so two concurrent DESK commands that both passed the
    // licence check still build only one workspace; the second gets started=false.
    if (current == null) {
      WorkspaceApi api = new WorkspaceApi();
      WorkspaceSession session = WorkspaceSession.open(
          cli,
          apiVault,
          new WorkspaceSession.Options(
              settings.getWebMaxRowsOnScreen(), settings.getWebConfirmationTimeout()));
      // The API is attached before current is published; until attach, WorkspaceApi answers every
      // request with 503.
      api.attach(session);
      current = new WebWorkspace(session, api, licence);
      // These listeners call stop, which takes the same class lock, so a logout during launch
      // waits until opening has finished.
      SessionEndListeners.onLogout(current.onLogout);
      SessionEndListeners.onExit(current.onExit);
      started = true;
      log.info("BroadSQL Desk opened (served by ShaWeR)");
    }
    // Every opening, new or not, sets the licence check used for admission.
    current.licence = licence;
    return new Launch(
        access.link(),
        access.address(),
        started,
        access.publicAccess(),
        access.shawerStarted());
  }

  /**
   * Closes the Desk down. One entry for every ending: DESK STOP, LOGOUT and EXIT.
   * The ending listeners are unregistered here.
   *
   * @return whether a Desk was open
   */
  public static synchronized boolean stop(String reason) {
    if (current == null) {
      return false;
    }
    // current is cleared before shutdown runs, so a second stop, for example EXIT after LOGOUT,
    // finds nothing and returns false.
    WebWorkspace stopping = current;
    current = null;
    stopping.shutdown();
    log.info("Web Workspace stopped ({})", reason);
    return true;
  }

  private void shutdown() {
    SessionEndListeners.removeLogoutListener(onLogout);
    SessionEndListeners.removeExitListener(onExit);
    // Emptying the set means a later Desk re-checks every browser session, even one that was
    // admitted before.
    admittedSessions.clear();
    session.close();
  }

  /**
   * Whether a browser session may use the open Desk. A session is admitted once:
   * every later request from it is a member check. The first request runs the
   * licence check.
   *
   * @return the refusal reason, or {@code null} when admitted or no Desk is open
   */
  static String admit(String shawerSessionId) {
    // Only the read of current is locked; the membership test and the licence check run outside
    // it. Two first requests from one id may both run the check, and the set still keeps a single
    // entry.
    WebWorkspace workspace;
    synchronized (WebWorkspace.class) {
      workspace = current;
    }
    if (workspace == null) {
      // No Desk means no refusal here; currentApi then returns null for the caller to handle.
      return null;
    }
    if (workspace.admittedSessions.contains(shawerSessionId)) {
      return null;
    }
    DeskLicensing.Result checked = workspace.licence.get();
    if (!checked.isValid()) {
      return checked.refusal();
    }
    workspace.admittedSessions.add(shawerSessionId);
    return null;
  }

  /** The open Desk's API, or {@code null} when none is open. */
  static synchronized WorkspaceApi currentApi() {
    return current == null ? null : current.api;
  }

  /** Describes the open Desk for {@code DESK STATUS}. */
  public static synchronized String status() {
    if (current == null) {
      return "BroadSQL Desk is not open. Type DESK to open it.";
    }
    // Example: idle, 1 block, 2 users gives "BroadSQL Desk is open (idle, 1 block, 2 users). Type
    // DESK for a new link, DESK STOP to close it."
    int blocks = current.session.blockCount();
    int users = current.session.userCount();
    return "BroadSQL Desk is open ("
        + (current.session.isRunning() ? "a command is running" : "idle")
        + ", "
        + blocks
        + " block"
        + (blocks == 1 ? "" : "s")
        + ", "
        + users
        + " user"
        + (users == 1 ? "" : "s")
        + "). Type DESK for a new link, DESK STOP to close it.";
  }

  /**
   * ShawerMe's description of the Desk, or the reason ShawerMe cannot be reached —
   * probed every time.
   */
  public static String shawerStatus() {
    String problem = ShawerProbe.problem();
    // The probe runs first, and DeskShawer.describe is called only when the probe reports no
    // problem.
    return problem != null ? problem : DeskShawer.describe();
  }

  /**
   * The interface's address when the Workspace is open and ShawerMe can be reached,
   * {@code null} otherwise.
   */
  public static String address() {
    // isRunning takes the class lock; the probe runs after it returns, outside the lock.
    if (isRunning() && ShawerProbe.problem() == null) {
      return DeskShawer.deskAddress();
    }
    return null;
  }

  /**
   * Why ShawerMe cannot be reached right now, or {@code null} while it can be —
   * the same probe that {@link #shawerStatus()} and {@link #address()} build on.
   */
  public static String shawerProblem() {
    return ShawerProbe.problem();
  }

  /** Whether ShawerMe can be reached and is running. */
  public static boolean isShawerRunning() {
    // Short-circuits, so DeskShawer is asked only when the probe finds no problem.
    return ShawerProbe.problem() == null && DeskShawer.isShawerRunning();
  }

  /** Whether a Desk is open. */
  public static synchronized boolean isRunning() {
    return current != null;
  }

  /** The open Desk's workspace session — or {@code null} when none is open. */
  static synchronized WorkspaceSession currentSession() {
    return current == null ? null : current.session;
  }
}
