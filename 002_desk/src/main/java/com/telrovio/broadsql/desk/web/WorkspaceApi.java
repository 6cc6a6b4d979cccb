/*
 * Turns one already-parsed request, given as method, path, decoded query map and JSON body map,
 * into a Response holding a status and a body, with no network code of its own. handle first
 * checks that a session is attached (503), that a user is given (403) and that the session is
 * still open (410, except for the event poll), then dispatches on the method plus the first path
 * segment to handlers that call WorkspaceSession for that user. Exceptions are mapped in one
 * place: BroadSQLException and IllegalArgumentException become 400, IllegalStateException becomes
 * 410.
 */
package com.telrovio.broadsql.desk.web;

import com.telrovio.broadsql.controller.config.SpringPropertiesConfig;
import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.desk.workspace.BlockGrid;
import com.telrovio.broadsql.desk.workspace.ResultBlock;
import com.telrovio.broadsql.desk.workspace.WorkspaceEvents;
import com.telrovio.broadsql.desk.workspace.WorkspaceOwner;
import com.telrovio.broadsql.desk.workspace.WorkspaceSession;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Web Workspace's API, transport-free: requests are routed here by method and
 * path. The event request waits up to {@value #POLL_MILLIS} ms for a change;
 * everything mutating is a POST.
 */
final class WorkspaceApi {

  /** How long an events request waits for a change, in ms. */
  static final long POLL_MILLIS = 25_000;

  /** One API answer: an HTTP status and a JSON-able body. */
  record Response(int status, Object body) {
    /**
     * Every success is a 200 whose body is serialised as given.
     */
    static Response ok(Object body) {
      return new Response(200, body);
    }

    static Response error(int status, String message) {
      // The error body is always a single-key map {"error": message}; LinkedHashMap keeps
      // insertion order.
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("error", message);
      return new Response(status, body);
    }
  }

  /**
   * Volatile so that request threads see the session set by attach from the thread that opened the
   * Desk.
   */
  private volatile WorkspaceSession session;

  WorkspaceApi() {
    // The session is attached later; until then requests are answered as starting.
  }

  /**
   * With a session given at construction, the 503 "starting" phase never occurs.
   */
  WorkspaceApi(WorkspaceSession session) {
    this.session = session;
  }

  /** Wires the opened session to this API. */
  void attach(WorkspaceSession session) {
    this.session = session;
  }

  /**
   * Routes one request.
   *
   * @param user   the user's workspace owner, or {@code null}
   * @param method GET or POST
   * @param path   the request path, its segments separated by slashes
   * @param query  the decoded query parameters
   * @param body   the JSON body of a POST (possibly empty)
   */
  Response handle(
      WorkspaceOwner user,
      String method,
      String path,
      Map<String, String> query,
      Map<String, Object> body) {
    // Checked before the user, so before attach even requests without an owner get 503 rather than
    // 403.
    if (session == null) {
      return Response.error(503, "BroadSQL Desk is starting.");
    }
    if (user == null) {
      return Response.error(
          403, "This BroadSQL Desk session has no private workspace of its own. Sign in again.");
    }
    // The path must equal "events" exactly; a closed session still serves the poll so the client
    // can receive closed=true in its body, while "events/x" or any other path gets 410.
    if (session.isClosed() && !path.equals("events")) {
      return Response.error(
          410, "BroadSQL Desk session has ended. Type DESK in the BroadSQL console to open a new one.");
    }
    try {
      // "blocks/7/rows" splits into ["blocks", "7", "rows"]. An empty path gives [""], and a
      // leading slash as in "/state" gives ["", "state"]; both end in the default 404.
      String[] parts = path.split("/");
      // Any method other than GET or POST, or the wrong method for a segment such as "POST state",
      // also falls to the default 404.
      return switch (method + " " + parts[0]) {
        case "GET state" -> Response.ok(state(user));
        case "GET events" -> events(user, query);
        case "POST commands" -> submit(user, body);
        case "POST cancel" -> {
          // A false from cancel is always reported as 409 with the other-user message.
          if (!session.cancel(user)) {
            yield Response.error(
                409,
                "The command that is running was started by another user of this BroadSQL instance."
                    + " Only they can stop it.");
          }
          yield Response.ok(Map.of("cancelled", true));
        }
        case "GET blocks" -> block(user, parts, query);
        case "POST blocks" -> blockAction(user, parts, body);
        case "GET exports" -> Response.ok(session.exports(user));
        // ungrouped=true wins over group; without it, a group parameter selects that group's
        // connections, and no group parameter lists the groups.
        case "GET groups" ->
          ("true".equals(query.get("ungrouped"))
              ? Response.ok(session.ungroupedConnections())
              : query.get("group") == null
                  ? Response.ok(session.groups())
                  : Response.ok(session.groupConnections(query.get("group"))));
        case "POST questions" -> answer(user, parts, body);
        // The cursor defaults to the end of the text: text "SELE" with no numeric cursor completes
        // at 4. A cursor sent as a string, such as "2", also falls back.
        case "POST complete" ->
          Response.ok(
              session.complete(
                  text(body, "text"), integer(body, "cursor", text(body, "text").length())));
        case "GET catalog" -> Response.ok(session.getCatalog());
        case "GET history" -> Response.ok(session.getHistory(user));
        case "GET environments" -> Response.ok(session.environments());
        case "GET scripts" -> {
          // Only the second segment "form" or "search" selects those calls; any other or none
          // lists all scripts.
          if (parts.length > 1 && parts[1].equals("form")) {
            yield Response.ok(session.scriptForm(query.get("path")));
          }
          if (parts.length > 1 && parts[1].equals("search")) {
            yield Response.ok(session.searchScripts(query.get("q")));
          }
          yield Response.ok(session.scripts());
        }
        case "POST scripts" -> script(user, parts, body);
        default -> Response.error(404, "Unknown request: " + method + " " + path);
      };
    } catch (BroadSQLException | IllegalArgumentException e) {
      return Response.error(400, e.getMessage());
    } catch (IllegalStateException e) {
      // The session is gone.
      return Response.error(410, e.getMessage());
    }
  }

  // ─── handlers ──────────────────────────────────────────────────────────

  private Map<String, Object> state(WorkspaceOwner user) {
    Map<String, Object> state = new LinkedHashMap<>();
    state.put("version", SpringPropertiesConfig.APP_VERSION_NUMBER);
    // The event sequence as of this snapshot is reported alongside the state.
    state.put("lastEvent", session.getEvents(user).last());
    state.put("context", session.getCurrentContext().describe());
    state.put("running", session.isRunning());
    List<Map<String, Object>> blocks = new ArrayList<>();
    // Blocks marked removed are left out of the snapshot, though they stay in the journal.
    for (ResultBlock block : session.getJournal(user).all()) {
      if (!block.isRemoved()) {
        blocks.add(block.describe(true));
      }
    }
    state.put("lastQuery", session.getLastQuery(user));
    state.put("blocks", blocks);
    state.put("question", session.getPendingQuestion(user));
    state.put("maxRowsOnScreen", session.getOptions().maxRowsOnScreen());
    state.put("questionTimeoutSeconds", session.getOptions().questionTimeoutSeconds());
    state.put("user", user.name());
    state.put("notice", notice(user));
    return state;
  }

  /** The user's store problem, the session's start notice, or both joined. */
  private String notice(WorkspaceOwner user) {
    String problem = session.getStoreProblem(user);
    String start = session.getStartNotice();
    // Problem "A" and notice "B" give "A B"; only one present gives that one; neither gives null.
    return problem == null ? start : (start == null ? problem : problem + " " + start);
  }

  private Response events(WorkspaceOwner user, Map<String, String> query) {
    // A missing or non-numeric after parameter becomes 0.
    long after = longValue(query.get("after"), 0);
    try {
      WorkspaceEvents.Batch batch =
          session.getEvents(user).since(after, session.isClosed() ? 0 : POLL_MILLIS);
      Map<String, Object> body = new LinkedHashMap<>();
      body.put("last", batch.last());
      body.put("resync", batch.resync());
      List<Map<String, Object>> events = new ArrayList<>();
      for (WorkspaceEvents.Event event : batch.events()) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("seq", event.seq());
        entry.put("type", event.type());
        entry.put("data", event.data());
        events.add(entry);
      }
      body.put("events", events);
      // Tells the client whether the session has ended.
      body.put("closed", session.isClosed());
      return Response.ok(body);
    } catch (InterruptedException e) {
      // Restores the interrupt flag the wait cleared, so the thread running this request can still
      // see it.
      Thread.currentThread().interrupt();
      return Response.error(503, "interrupted");
    }
  }

  private Response submit(WorkspaceOwner user, Map<String, Object> body) {
    String text = text(body, "text");
    // Blank text is refused before the session is touched, so nothing reaches the journal.
    if (text.isBlank()) {
      return Response.error(400, "Nothing to run.");
    }
    Object rerunOf = body.get("rerunOf");
    String origin = text(body, "origin");
    // An empty origin becomes "typed"; rerunOf, when present, is read as a JSON number and
    // narrowed to int.
    ResultBlock block =
        session.submit(
            user,
            text,
            origin.isBlank() ? "typed" : origin,
            rerunOf == null ? null : ((Number) rerunOf).intValue());
    // A null block means another command holds the Workspace.
    if (block == null) {
      return Response.error(
          409, "A command is running in the Workspace. Wait for it to end, or stop it.");
    }
    return Response.ok(block.describe(false));
  }

  private Response block(WorkspaceOwner user, String[] parts, Map<String, String> query) {
    if (parts.length < 2) {
      return Response.error(404, "No block given.");
    }
    // An id that does not parse becomes -1 before the lookup.
    ResultBlock block = session.getJournal(user).get((int) longValue(parts[1], -1));
    if (block == null) {
      return Response.error(404, "No such block (the journal keeps the last 200).");
    }
    if (parts.length > 2 && parts[2].equals("rows")) {
      BlockGrid grid = block.getGrid();
      if (grid == null) {
        return Response.error(404, "This block has no grid.");
      }
      // Offset defaults to 0 and limit to 500: blocks/7/rows?offset=500 asks for page(500, 500).
      return Response.ok(
          grid.page((int) longValue(query.get("offset"), 0), (int) longValue(query.get("limit"), 500)));
    }
    return Response.ok(block.describe(true));
  }

  private Response blockAction(WorkspaceOwner user, String[] parts, Map<String, Object> body)
      throws BroadSQLException {
    // The expected shape is blocks/{id}/{action}, with exports needing
    // blocks/{id}/exports/{n}/open.
    if (parts.length < 3) {
      return Response.error(404, "Unknown block action.");
    }
    int id = (int) longValue(parts[1], -1);
    return switch (parts[2]) {
      case "keep" -> {
        // Only a JSON true keeps; a missing body, a missing key or the string "true" all count as
        // false.
        boolean kept = Boolean.TRUE.equals(body == null ? null : body.get("kept"));
        if (!session.keep(user, id, kept)) {
          yield Response.error(404, "No such block.");
        }
        yield Response.ok(Map.of("kept", kept));
      }
      case "remove", "restore" -> {
        // One session call serves both actions, with true for remove and false for restore.
        if (!session.remove(user, id, parts[2].equals("remove"))) {
          yield Response.error(404, "No such block.");
        }
        yield Response.ok(Map.of("removed", parts[2].equals("remove")));
      }
      case "exports" -> {
        if (parts.length >= 5 && parts[4].equals("open")) {
          // parts[3] is the export's index, -1 when not numeric; any fifth segment other than
          // "open" gives 404.
          String path = session.openExport(user, id, (int) longValue(parts[3], -1));
          yield Response.ok(Map.of("opened", path));
        }
        yield Response.error(404, "Unknown export action.");
      }
      default -> Response.error(404, "Unknown block action.");
    };
  }

  private Response answer(WorkspaceOwner user, String[] parts, Map<String, Object> body) {
    if (parts.length < 2) {
      return Response.error(404, "No question given.");
    }
    Object value = body.get("answer");
    // A non-string answer is turned into text, so the number 5 becomes "5"; a missing answer stays
    // null.
    boolean taken = session.answer(user, parts[1], value == null ? null : String.valueOf(value));
    if (!taken) {
      return Response.error(409, "This question is no longer waiting for an answer.");
    }
    return Response.ok(Map.of("answered", true));
  }

  private Response script(WorkspaceOwner user, String[] parts, Map<String, Object> body)
      throws BroadSQLException {
    String path = text(body, "path");
    List<String> values = new ArrayList<>();
    Object raw = body.get("values");
    // A values field that is not a JSON array is ignored, leaving an empty list; null entries
    // become "".
    if (raw instanceof List<?> list) {
      for (Object value : list) {
        values.add(value == null ? "" : String.valueOf(value));
      }
    }
    // The command is built before the action is checked, so an unknown action still runs
    // scriptCommand and can fail with its 400 first.
    String command = session.scriptCommand(path, values);
    if (parts.length > 1 && parts[1].equals("command")) {
      return Response.ok(Map.of("command", command));
    }
    if (parts.length > 1 && parts[1].equals("run")) {
      // Script runs carry origin "library" and are never reruns.
      ResultBlock block = session.submit(user, command, "library", null);
      if (block == null) {
        return Response.error(
            409, "A command is running in the Workspace. Wait for it to end, or stop it.");
      }
      // describe's map is copied so the command can be added to the reply.
      Map<String, Object> result = new LinkedHashMap<>(block.describe(false));
      result.put("command", command);
      return Response.ok(result);
    }
    return Response.error(404, "Unknown Script action.");
  }

  // ─── JSON-field helpers ────────────────────────────────────────────────

  private static String text(Map<String, Object> body, String key) {
    Object value = body == null ? null : body.get(key);
    // Missing keys and a null body become "", so callers can test isBlank without null checks.
    return value == null ? "" : String.valueOf(value);
  }

  private static int integer(Map<String, Object> body, String key, int fallback) {
    Object value = body == null ? null : body.get(key);
    // Only JSON numbers count, and fractions are truncated by intValue: 3.7 gives 3.
    return value instanceof Number n ? n.intValue() : fallback;
  }

  private static long longValue(String text, long fallback) {
    if (text == null) {
      return fallback;
    }
    try {
      // Surrounding spaces are trimmed, so " 12 " gives 12, while "abc" or "1.5" gives the
      // fallback.
      return Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
