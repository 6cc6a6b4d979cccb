/*
 * Lists session activity log files, filtered by an optional day, period or identifier, as a table,
 * or as a detail block when an identifier matches exactly one readable file. execute turns the
 * words into a date range or an identifier, asks SessionLogFiles for entries in that range,
 * narrows them with matching, caps them at MAX_SHOWN, then reads a summary for each entry.
 * Unreadable files and messages from listing become notices, printed after the output. The file
 * the running logger writes to is reported by ended as this session.
 */
package com.telrovio.broadsql.controller.shell.commands.core.show;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.output.ConsoleLogger;
import com.telrovio.broadsql.controller.shell.output.SessionLogFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CommandShowSessions extends Command {

   /**
    * Caps how many entries are summarised and printed; the full count is still reported in the
    * footer, and the argument table quotes this number.
    */
   static final int   MAX_SHOWN = 50;
   /**
    * STRICT resolving with the uuuu year rejects impossible days such as 2026-02-30, so day
    * returns null for them instead of adjusting the date.
    */
   private static final DateTimeFormatter DAY     = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);
   private static final DateTimeFormatter STARTED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

   public CommandShowSessions() {
      super("SHOW SESSIONS", "SH SESS", "SHSESS");
   }

  @Override
   public void execute(String query) throws BroadSQLException {
      String[] args = parseArgs(query);
      List<String> words = new ArrayList<>();
      // parseArgs may return null; blank arguments are dropped and the rest trimmed, so stray
      // spaces never count as words.
      if (args != null)
         for (String arg : args)
            if (arg != null && !arg.isBlank())
               words.add(arg.trim());

      if (words.size() > 2)
         throw new BroadSQLException("Syntax: " + getSyntax());

      LocalDate from = null;
      LocalDate to = null;
      String id = null;
      if (words.size() == 2) {
         from = day(words.get(0));
         to = day(words.get(1));
         if (from == null || to == null)
            throw new BroadSQLException("A period is two dates written yyyy-mm-dd, for example SHOW SESSIONS 2026-10-01 2026-10-31.");
         if (to.isBefore(from))
            throw new BroadSQLException("The period ends before it starts.");
      } else if (words.size() == 1) {
         // One word that parses as a day gives a one-day period with from equal to to; anything
         // else, such as 9c82f174, becomes the identifier and both dates stay null, so listing is
         // not limited by date.
         from = day(words.get(0));
         if (from != null)
            to = from;
         else
            id = words.get(0);
      }

      Path folder = ConsoleLogger.activityLogFolder(consoleSettings);
      String pattern = consoleSettings.getLogFileName();
      // A blank pattern is rejected before the folder is listed.
      if (pattern == null || pattern.isBlank())
         throw new BroadSQLException("LogFileNamePattern is blank: there are no activity log files to list.");

      List<String> notices = new ArrayList<>();
      // notices collects messages from listing here and from unreadable files below; all are
      // printed after the table or detail.
      List<SessionLogFiles.Entry> entries = SessionLogFiles.list(folder, pattern, from, to, notices);
      if (id != null)
         entries = matching(entries, id);

      console.writeln("Session activity logs in " + folder
            + (consoleSettings.isLogByConnection() ? " (LogByConnection=TRUE: the activity of this installation is now logged by connection)" : ""));

      // The count is taken before truncation so the footer reports every entry found; subList
      // keeps the first MAX_SHOWN in the order list returned them.
      int found = entries.size();
      if (found > MAX_SHOWN)
         entries = entries.subList(0, MAX_SHOWN);

      List<SessionLogFiles.Summary> summaries = new ArrayList<>();
      for (SessionLogFiles.Entry entry : entries) {
         try {
            summaries.add(SessionLogFiles.summary(entry));
         } catch (IOException | RuntimeException e) {
            notices.add(entry.file().getFileName() + " cannot be read (" + e.getClass().getSimpleName() + ").");
         }
      }

      Path current = consoleLogger == null ? null : consoleLogger.getSessionFile();
      // Detail needs an identifier and exactly one summary: an identifier matching one unreadable
      // file prints only its notice.
      if (summaries.size() == 1 && id != null)
         showDetail(summaries.get(0), current);
      else if (!summaries.isEmpty()) {
         List<List<String>> rows = new ArrayList<>();
         for (SessionLogFiles.Summary summary : summaries)
            rows.add(Arrays.asList(STARTED.format(summary.entry().started()), ended(summary, current),
                  text(summary.entry().logId()), text(summary.sessionId()), text(summary.instanceId()),
                  String.join(", ", summary.connections())));
         shellConsolePrinter.printTable(List.of("Started", "Ended", "Log ID", "Session ID", "Instance ID", "Connections"), rows, false);
      }

      for (String notice : notices)
         console.writeln(notice);

      // With neither a date nor an identifier the message has no suffix; otherwise it echoes the
      // words typed, such as " for 2026-10-23".
      if (found == 0)
         console.writeln(" ... no session found" + (from == null && id == null ? "" : " for " + String.join(" ", words)) + ".");
      else if (found > MAX_SHOWN)
         console.writeln(" ... " + found + " sessions found, the " + MAX_SHOWN + " most recent shown. Give a date or a period to see the others.");
      else
         console.writeln(" ... " + found + " session" + (found == 1 ? "" : "s") + " found. Each file is named "
               + pattern + "_<yyyyMMdd>_<HHmmss>_<Log ID>.log.");
   }

   /**
    * Keeps entries whose file ID starts with id ignoring case, whose session ID starts with the
    * lowercased id, or whose instance ID equals id ignoring case; for example 9C82 becomes 9c82
    * and matches a file ID 9c82f174.
    */
   private static List<SessionLogFiles.Entry> matching(List<SessionLogFiles.Entry> entries, String id) {
      String lower = id.toLowerCase(Locale.ROOT);
      List<SessionLogFiles.Entry> result = new ArrayList<>();
      for (SessionLogFiles.Entry entry : entries) {
         // Without a log ID the file ID serves as the session ID.
         String sessionId = entry.logId() == null ? entry.fileId() : SessionLogFiles.sessionIdOf(entry);
         if (entry.fileId().toLowerCase(Locale.ROOT).startsWith(lower)
               || (sessionId != null && sessionId.startsWith(lower))
               || id.equalsIgnoreCase(SessionLogFiles.instanceIdOf(entry)))
            result.add(entry);
      }
      return result;
   }

   private void showDetail(SessionLogFiles.Summary summary, Path current) {
      console.writeln("");
      console.writeln("File: " + summary.entry().file());
      if (summary.entry().logId() != null)
         console.writeln("Log ID: " + summary.entry().logId());
      console.writeln("Session ID: " + text(summary.sessionId()));
      console.writeln("Instance ID: " + text(summary.instanceId()));
      console.writeln("Started: " + STARTED.format(summary.entry().started()));
      console.writeln("Ended: " + ended(summary, current));
      console.writeln("BroadSQL: " + text(summary.version()));
      console.writeln("Connections: " + (summary.connections().isEmpty() ? "none" : String.join(", ", summary.connections())));
      console.writeln("");
   }

   /**
    * The running session is checked first, so its own file reads as running even if an end is
    * recorded in it.
    */
   private static String ended(SessionLogFiles.Summary summary, Path current) {
      if (current != null && current.equals(summary.entry().file()))
         return "running (this session)";
      if (summary.ended() == null)
         return "not recorded";
      // An end with a reason reads as the end followed by the reason in parentheses; a null reason
      // adds nothing.
      return summary.ended() + (summary.endReason() == null ? "" : " (" + summary.endReason() + ")");
   }

   /**
    * Returns null rather than throwing, so callers can try a word as a date and fall back to
    * treating it as an identifier.
    */
   private static LocalDate day(String text) {
      try {
         return LocalDate.parse(text, DAY);
      } catch (DateTimeParseException e) {
         return null;
      }
   }

   /**
    * Turns null into an empty cell or value for the table and detail lines.
    */
   private static String text(String value) {
      return value == null ? "" : value;
   }

   @Override
   public String getDescription() {
      return "Lists the activity log files of past sessions, with their connections, to find the one to open";
   }

   @Override
   public String getSyntax() {
      return "SHOW SESSIONS [<date> | <from> <to> | <ID>]";
   }

   @Override
   public List<ArgumentRow> getArgumentTable() {
      return List.of(
            new ArgumentRow("`<date>`", "No", "Sessions started that day, written yyyy-mm-dd", "The " + MAX_SHOWN + " most recent sessions"),
            new ArgumentRow("`<from> <to>`", "No", "Sessions started in that period, both days included", "The " + MAX_SHOWN + " most recent sessions"),
            new ArgumentRow("`<ID>`", "No", "Sessions whose Log ID or Session ID starts with it, or whose Instance ID is it; one session is shown in detail",
                  "The " + MAX_SHOWN + " most recent sessions, none in detail"));
   }

   @Override
   public List<String> getRelated() {
      return List.of("[Command activity log](../logging.md)",
                     "[Settings](../settings.md), the Logging settings",
                     "[LOGOUT](logout.md)");
   }

   @Override
   public String getExamples() {
      return "SHOW SESSIONS;\n"
            + "\tSHOW SESSIONS 2026-10-23;\n"
            + "\tSHOW SESSIONS 2026-10-01 2026-10-31;\n"
            + "\tSHOW SESSIONS 9c82f174;";
   }
}
