/*
 * Runs commands typed in the browser for BroadSQL Desk on a second interpreter and serves the side
 * data the Web pages need. Only one command runs at a time across all users. submit opens a block
 * in the owner's journal, marks it running under this object's monitor and hands it to the single
 * dispatcher thread. execute then holds the engine lock, binds the shared ExecutionContext and
 * streams console output, tables and exports into that block. While a command runs, ask and answer
 * pass questions between the command and the browser of the owning workspace. cancel and close
 * complete any pending question and cancel the interpreter; the remaining methods read the vault,
 * the Scripts Library and the command catalog.
 */
package com.telrovio.broadsql.desk.workspace;

import com.telrovio.broadsql.controller.errors.BroadSQLException;
import com.telrovio.broadsql.controller.shell.ConsoleSettings;
import com.telrovio.broadsql.controller.shell.Session;
import com.telrovio.broadsql.controller.shell.commands.Command;
import com.telrovio.broadsql.controller.shell.commands.CommandCancellation;
import com.telrovio.broadsql.controller.shell.commands.CommandCategory;
import com.telrovio.broadsql.controller.shell.commands.CommandCategoryCatalog;
import com.telrovio.broadsql.controller.shell.commands.CommandInterpreter;
import com.telrovio.broadsql.controller.shell.commands.IndependentInterpreterFactory;
import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;
import com.telrovio.broadsql.controller.shell.commands.core.export.DesktopFileOpener;
import com.telrovio.broadsql.controller.shell.commands.core.export.ExportRecords;
import com.telrovio.broadsql.controller.shell.commands.core.export.FileOpener;
import com.telrovio.broadsql.controller.shell.context.ExecutionContext;
import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;
import com.telrovio.broadsql.controller.shell.output.ConsoleLogger;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;
import com.telrovio.broadsql.controller.shell.output.TableCapture;
import com.telrovio.broadsql.controller.shell.reader.ApiCatalogService;
import com.telrovio.broadsql.controller.shell.reader.CompletionCandidate;
import com.telrovio.broadsql.controller.shell.reader.JLineConsoleLineReader;
import com.telrovio.broadsql.controller.shell.scriptlibrary.ScriptSearch;
import com.telrovio.broadsql.controller.shell.scripts.ScriptContextStack;
import com.telrovio.broadsql.controller.shell.scripts.ScriptRunResult;
import com.telrovio.broadsql.controller.shell.scripts.ScriptsLibrary;
import com.telrovio.broadsql.controller.shell.session.AuthenticationEpoch;
import com.telrovio.broadsql.controller.shell.swing.scriptlibrary.RunParameterFields;
import com.telrovio.broadsql.dao.DatabaseDefinitionsVault;
import com.telrovio.broadsql.dao.LastQueryResult;
import com.telrovio.broadsql.dao.LastQueryResultHolder;
import com.telrovio.broadsql.dao.api.ApiDefinitionsVault;
import com.telrovio.broadsql.dao.model.DatabaseDefinition;
import com.telrovio.broadsql.dao.model.DatabaseGroupDefinition;
import com.telrovio.broadsql.dao.model.EnvironmentDefinition;
import com.telrovio.broadsql.dao.production.ProductionGate;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One BroadSQL Desk session over one opened console. It owns a second
 * interpreter, the dispatcher thread and the per-user workspaces. Web requests
 * never execute commands on their own thread: commands go to the dispatcher.
 */
public final class WorkspaceSession implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceSession.class);

    /** Prefix written into the console log for Web-originated commands. */
    public static final String ACTIVITY_MARKER = "[Web] ";

    /** How recently the browser must have polled for a question to be asked to it. */
    static final long BROWSER_PRESENCE_MILLIS = 90_000L;

    static final int HISTORY_SIZE = 500;

    /** Most tables captured into one block. */
    static final int MAX_TABLES_PER_BLOCK = 20;

    /** Largest scripts search list returned: matches beyond it are only counted. */
    static final int MAX_SCRIPT_MATCHES = 500;

    /**
     * maxRowsOnScreen bounds every grid built from tables and query results and is passed to the
     * second interpreter. questionTimeoutSeconds is both sent to the browser with each question
     * and used as the wait limit in ask.
     */
    public record Options(int maxRowsOnScreen, int questionTimeoutSeconds) { }

    /** A question to the browser, waiting for its answer while one command runs. */
    private record Question(String id, String kind, CompletableFuture<String> answer,
                            Map<String, Object> event, UserWorkspace workspace) { }

    /**
     * One context is shared by every workspace; execute and complete bind it for as long as they
     * touch the second interpreter.
     */
    private final ExecutionContext context = new ExecutionContext("Web Workspace");
    /**
     * The console's own interpreter: the source of the settings, vault and session, and the place
     * buildCatalog looks up the console form of a command.
     */
    private final CommandInterpreter cli;
    /** Second interpreter; all Web commands run here. */
    private final CommandInterpreter interpreter;
    /**
     * Wraps the console; execute points its output at the running block and resets it to null
     * afterwards.
     */
    private final WorkspaceConsole console;
    private final DatabaseDefinitionsVault vault;
    private final ApiDefinitionsVault apiVault;
    private final ConsoleSettings settings;
    private final Session session;
    private final Options options;
    /**
     * A single thread, so commands run one after another on the same thread that ask blocks on
     * while it waits for an answer.
     */
    private final ExecutorService dispatcher;
    /**
     * Held by execute for a whole command. complete only tries it, so TAB completion never waits
     * for a command and never runs interpreter code beside one.
     */
    private final ReentrantLock engine = new ReentrantLock();

    /**
     * Keyed by owner key and including the start workspace under START_KEY. It is concurrent
     * because request threads create entries while the dispatcher iterates them to publish events.
     */
    private final Map<String, UserWorkspace> workspaces = new ConcurrentHashMap<>();
    /**
     * Built once in the constructor and shared as the same list by every getCatalog call.
     */
    private final List<Map<String, Object>> catalog;
    private final WebConfirmationChannel confirmationChannel;

    /**
     * Set together with runningIn under the monitor in submit and cleared together in execute's
     * finally. While it is non-null, submit refuses new commands by returning null.
     */
    private volatile ResultBlock running;
    /** Who the running command belongs to; another user can neither answer nor cancel it. */
    private volatile UserWorkspace runningIn;
    /**
     * At most one question exists, because only the dispatcher thread calls ask. Request threads
     * read it in answer, cancel and getPendingQuestion.
     */
    private volatile Question pending;
    private volatile boolean closed;
    /** Message of a failed automatic reopening of the opened Connection at workspace start. */
    private volatile String startNotice;
    /** The workspace whose command last changed the last query text; only it is shown that text. */
    private volatile UserWorkspace lastQueryIn;
    /**
     * Never null: execute stores "" when the interpreter has no last query text.
     */
    private volatile String lastQueryText = "";
    /**
     * Replaced after every dispatched command, successful or not. Readers copy it into a local
     * first so that one call sees a single context.
     */
    private volatile WorkspaceContextView currentContext = WorkspaceContextView.DISCONNECTED;
    /** The dispatcher thread once created. */
    private Thread dispatchThread;
    /** Key of the workspace that holds the start block. */
    private static final String START_KEY = "(start)";

    /**
     * The order matters: the console wrapper must exist before the interpreter that writes to it,
     * and the catalog is built only after the command policy has been applied, so it lists the
     * commands as the policy left them.
     */
    private WorkspaceSession(CommandInterpreter cli, ApiDefinitionsVault apiVault, Options options)
            throws BroadSQLException {
        this.cli = cli;
        this.apiVault = apiVault;
        this.options = options;
        // Settings may be null; the logging set-up and logTyped check for it, and the Scripts
        // Library is then the one in its default folder.
        this.settings = cli.getCommands().getShellConsoleSettings();
        this.vault = cli.getCommands().getDatabaseConnectionsVault();
        this.session = cli.getSession();
        this.console = new WorkspaceConsole(cli.getConsole());
        this.interpreter = IndependentInterpreterFactory.create(
                cli, console, context, options.maxRowsOnScreen(), ACTIVITY_MARKER);
        WorkspaceCommandPolicy.apply(interpreter.getCommands());
        // When logging by Connection is on, a logger bound to this interpreter's database and this
        // console is installed, so Web activity is logged against the Connection the second
        // interpreter is on.
        if (settings != null && settings.isLogByConnection()) {
            ConsoleLogger byConnection = new ConsoleLogger();
            byConnection.consoleSettings = settings;
            byConnection.database = interpreter.getSqlDatabase();
            byConnection.console = console;
            console.consoleLogger = byConnection;
        }
        // Text prompts raised by a command become browser questions; askText turns a missing
        // answer into an exception.
        console.setPrompter(this::askText);
        this.confirmationChannel = new WebConfirmationChannel(this, console);
        this.catalog = buildCatalog();

        // The factory runs when the first task is executed, so getDispatchThread returns null
        // until then. The daemon flag keeps an idle dispatcher from holding the JVM open.
        this.dispatcher = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "BroadSQL-workspace");
            thread.setDaemon(true);
            dispatchThread = thread;
            return thread;
        });
    }

    /** The workspace that holds the start block. */
    private UserWorkspace startWorkspace() {
        // It has no store on disk.
        return workspaces.computeIfAbsent(START_KEY,
                key -> new UserWorkspace(WorkspaceOwner.withoutStorage(key, START_KEY, null)));
    }

    /** The workspace of the given owner; every request of BroadSQL Desk has one. */
    UserWorkspace workspaceOf(WorkspaceOwner owner) {
        // The owner key is the map key, so a null owner can have no workspace.
        if (owner == null) {
            throw new IllegalArgumentException("every request of BroadSQL Desk has an owner");
        }
        // computeIfAbsent returns the same UserWorkspace for the same key. cancel, answer and
        // getPendingQuestion rely on this, because they compare workspaces by identity.
        return workspaces.computeIfAbsent(owner.key(), key -> new UserWorkspace(owner));
    }

    /**
     * Whether the master password of the console session behind this workspace is
     * still valid.
     */
    public boolean isAuthenticationCurrent() {
        // Without a console session there is no password to expire, so the workspace counts as
        // authenticated.
        return session == null || session.isAuthenticationCurrent();
    }

    /**
     * Opens a session over the console. The Connection the console is on, if any
     * and not in maintenance, is reopened as the first block.
     */
    public static WorkspaceSession open(CommandInterpreter cli, ApiDefinitionsVault apiVault, Options options)
            throws BroadSQLException {
        // The console's Connection is reopened only when the console names a platform, its
        // database has a live connection and that connection is not in maintenance.
        WorkspaceSession opened = new WorkspaceSession(cli, apiVault, options);
        String startConnection = cli.getPlatform();
        if (startConnection != null && cli.getSqlDatabase() != null
                && cli.getSqlDatabase().hasConnection()
                && !cli.getConnectionSession().isMaintenance()) {
            // The CONNECT goes into the start workspace with origin "start"; if it does not finish
            // OK, execute's finally records startNotice.
            opened.submit(opened.startWorkspace(), "CONNECT " + startConnection, "start", null);
        }
        return opened;
    }

    /**
     * Starts one command in the owner's workspace. Returns its block, or null
     * while another command runs.
     */
    public ResultBlock submit(WorkspaceOwner owner, String text, String origin, Integer rerunOf) {
        return submit(workspaceOf(owner), text, origin, rerunOf);
    }

    /**
     * Blank text is rejected before anything is opened. A refused command still gets a journal
     * block but never becomes running, so it neither blocks other users nor reaches the
     * dispatcher.
     */
    private ResultBlock submit(UserWorkspace workspace, String text, String origin, Integer rerunOf) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("nothing to run");
        }
        // The policy check needs no shared state, so it runs before the monitor is taken.
        String refusal = WorkspaceCommandPolicy.refusalBeforeDispatch(text);
        final ResultBlock block;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("BroadSQL Desk session is closed");
            }
            // A null result tells the caller that another command, from any workspace, is still
            // running.
            if (running != null) {
                return null; // one command runs at a time
            }
            // The block records the context as it was before the command runs; an origin of null
            // is stored as "typed".
            block = workspace.journal().open(
                    text.strip(), origin == null ? "typed" : origin, rerunOf, currentContext);
            if (refusal == null) {
                running = block;
                runningIn = workspace;
            }
        }
        // History and the "block" event are updated outside the monitor, so a refused command is
        // remembered too.
        workspace.remember(text.strip());
        workspace.events().publish("block", block.describe(false));
        // A refused command is finished at once with REFUSED status and announced with block-end;
        // nothing is dispatched.
        if (refusal != null) {
            block.append("ERROR: " + refusal + "\n");
            block.finish(ResultBlock.Status.REFUSED, refusal, currentContext, null, null, null);
            workspace.events().publish("block-end", block.describe(true));
            return block;
        }
        // The request thread returns the block straight away; the command's results reach the
        // browser later through events.
        dispatcher.execute(() -> execute(workspace, block));
        return block;
    }

    /**
     * Runs on the dispatcher thread. It locks the engine and binds the context, table capture and
     * export listening for the whole command. It snapshots state, runs the text, and derives the
     * status and results by comparing with that snapshot. The finally block always finishes the
     * block and frees the session for the next command.
     */
    private void execute(UserWorkspace workspace, ResultBlock block) {
        WorkspaceEvents events = workspace.events();
        ResultBlock.Status status = ResultBlock.Status.OK;
        String message = null;
        BlockGrid grid = null;
        String scriptStatus = null;
        String runId = null;
        // The lock is taken before the try-with-resources, so the matching unlock in finally
        // always has a lock to release.
        engine.lock();
        // The resources close before catch and finally run, so table capture and export listening
        // have stopped before the block is finished. Each captured table becomes a grid bounded by
        // maxRowsOnScreen; addTable is also given MAX_TABLES_PER_BLOCK.
        try (ExecutionContexts.Binding binding = ExecutionContexts.bind(context);
             TableCapture.Scope tableScope = TableCapture.open(
                     table -> block.addTable(BlockGrid.ofTable(
                             table.headers(), table.rows(), options.maxRowsOnScreen()),
                             MAX_TABLES_PER_BLOCK));
             ExportRecords.Scope exportScope = ExportRecords.listen(export -> {
                 // Each export is recorded on its block.
                 block.addExport(export);
                 // The export is also recorded in the workspace's own list, which is the only
                 // source openExport accepts paths from.
                 workspace.addExport(block, export);
             })) {
            // Rerun targets and refusal verdicts are per dispatch; start clean.
            interpreter.clearLastSlashRerun();
            // block.append returns the part of the chunk the block kept. Only non-empty kept text
            // is streamed, so the browser shows exactly what the block stores.
            console.setOutput(chunk -> {
                String kept = block.append(chunk);
                if (!kept.isEmpty()) {
                    events.publish("output", "id", block.getId(), "text", kept);
                }
            });
            // These bindings are per run and undone in finally. Resetting cancellation and the
            // Production gate keeps flags from an earlier command from deciding this command's
            // status.
            ProductionGate.bindChannel(confirmationChannel);
            AuthenticationEpoch.bind();
            logTyped(block.getCommand());
            CommandCancellation.resetRun();
            ProductionGate.resetRun();

            // Three snapshots taken before the run: the last result object, the error serial and
            // the number of called script runs. Each is compared afterwards to find what this
            // command produced.
            LastQueryResult before = LastQueryResultHolder.get();
            long errorsBefore = ShellConsole.errorSerial();
            int runsBefore = calledRuns().size();

            // Once the console's master password has expired, nothing runs until
            // it is entered again in the console.
            if (session != null && !session.isAuthenticationCurrent()) {
                status = ResultBlock.Status.ERROR;
                message = "The BroadSQL session has expired. Type any command in the BroadSQL console "
                        + "to enter the master password again.";
                console.error(message, false);
            } else {
                // Failures are printed as console errors rather than thrown, so they reach the
                // block as output and the status is settled by the checks below.
                try {
                    interpreter.executeTypedText(block.getCommand());
                } catch (BroadSQLException e) {
                    console.error(e.getLocalizedMessage(), false);
                } catch (WorkspaceInputUnavailableException e) {
                    console.error(e.getMessage(), false);
                } catch (RuntimeException e) {
                    log.error("Web Workspace command failed unexpectedly: {}", block.getCommand(), e);
                    console.error("Unexpected error: " + e, false);
                }
                // Buffered output is flushed before the status is decided and the block is
                // finished, so the block ends with all of its text.
                console.flushOutput();

                // Precedence: a cancellation wins over a Production refusal, which wins over a
                // plain error seen through a changed error serial. If none applies, the status
                // stays OK.
                if (CommandCancellation.isRunCancelled() || CommandCancellation.isRequested()) {
                    status = ResultBlock.Status.CANCELLED;
                    message = "Cancelled.";
                } else if (ProductionGate.isRunRefused()) {
                    status = ResultBlock.Status.REFUSED;
                    message = "A Production change was refused. Nothing was executed from that statement on.";
                } else if (ShellConsole.errorSerial() != errorsBefore) {
                    status = ResultBlock.Status.ERROR;
                }
            }

            // A reference comparison: a grid is built only when the holder now holds a different
            // result object than before. A command that leaves the earlier result in place gets no
            // grid.
            LastQueryResult after = LastQueryResultHolder.get();
            if (after != null && after != before) {
                grid = BlockGrid.of(after, options.maxRowsOnScreen());
            }
            List<ScriptRunResult> runs = calledRuns();
            // Example: 2 called runs before and 3 after means a script ran in this command; the
            // last run's status name and run id are attached to the block.
            if (runs.size() > runsBefore) {
                ScriptRunResult last = runs.get(runs.size() - 1);
                scriptStatus = last.getStatus() == null ? null : last.getStatus().name();
                runId = last.getRunId();
            }
            // The context is recomputed after every command, even a failed one, because a command
            // may have switched Connection before failing.
            currentContext = WorkspaceContextView.of(interpreter, vault);
            // The rerun's target is described relative to the context the block started in.
            CommandInterpreter.SlashRerun rerun = interpreter.getLastSlashRerun();
            if (rerun != null) {
                // A rerun names the Connection it targets; describe it for the block.
                block.setRerun(rerun.query(), rerun.targetConnection() == null ? null
                        : WorkspaceContextView.ofConnection(
                                rerun.targetConnection(), vault, block.getContextAtStart()));
            }
            block.setListMode(interpreter.isListMode());
        } catch (RuntimeException | Error e) {
            // An Error, such as the stack overflow of a script that calls itself, ends the block
            // as an error too, not as OK.
            log.error("Web Workspace block {} could not be completed", block.getId(), e);
            status = ResultBlock.Status.ERROR;
            message = "Unexpected error: " + e;
        } finally {
            // The order below matters. Unbinding and finishing the block come first. Then running
            // is cleared under the monitor and the engine is unlocked. Events are published only
            // after that, so a browser reacting to block-end can submit its next command at once.
            ProductionGate.bindChannel(null);
            AuthenticationEpoch.unbind();
            console.setOutput(null);
            // A command may have changed the Scripts Library, so the next Library request reads it
            // again instead of reusing the snapshot.
            librarySnapshot = null;
            block.finish(status, message, currentContext, grid, scriptStatus, runId);
            // The journal's grid limit is applied after the new block's grid is set.
            workspace.journal().enforceGridBound();
            // Kept blocks are saved again so their final state is stored.
            if (block.isKept()) {
                workspace.saveKept();
            }
            synchronized (this) {
                running = null;
                runningIn = null;
            }
            engine.unlock();
            events.publish("block-end", block.describe(true));
            // The context is shared by every workspace.
            publishToEveryone("context", currentContext.describe());
            // The workspace that changed the last query text shows it; all others show none.
            String lastQuery = interpreter.getLastQueryText();
            if (lastQuery != null && !lastQuery.equals(lastQueryText)) {
                lastQueryIn = workspace;
            }
            lastQueryText = lastQuery == null ? "" : lastQuery;
            for (UserWorkspace other : workspaces.values()) {
                other.events().publish("last-query", "text", other == lastQueryIn ? lastQueryText : "");
            }
            // Only a start block that did not finish OK produces a notice; the message is included
            // when there is one.
            if ("start".equals(block.getOrigin()) && status != ResultBlock.Status.OK) {
                startNotice = "BroadSQL Desk could not open the Connection the console was on: "
                        + block.getCommand()
                        + (message == null ? "" : " (" + message + ")")
                        + ". Choose a Connection above, or run it again here.";
            }
        }
    }

    /**
     * Publishes one map-shaped event to every workspace, the start workspace included.
     */
    private void publishToEveryone(String type, Map<String, Object> data) {
        for (UserWorkspace workspace : workspaces.values()) {
            workspace.events().publish(type, data);
        }
    }

    /**
     * Publishes the same key/value pairs to every workspace.
     */
    private void publishToEveryone(String type, Object... keyValues) {
        for (UserWorkspace workspace : workspaces.values()) {
            workspace.events().publish(type, keyValues);
        }
    }

    /**
     * With no current script statement, no script runs can have been called, so an empty list is
     * returned and the before/after counts compare as equal.
     */
    private List<ScriptRunResult> calledRuns() {
        ScriptContextStack.StatementState statement = interpreter.getScriptContext().currentStatement();
        return statement == null ? List.of() : statement.getCalledRuns();
    }

    /** Writes the typed command into the console log, marked as Web, if activity logging is on. */
    private void logTyped(String text) {
        ConsoleLogger logger = console.consoleLogger;
        if (logger == null || settings == null || !settings.isLogDefaultActivated()) {
            return;
        }
        try {
            logger.writeln(ACTIVITY_MARKER + console.getPrompt() + text.replace('\n', ' '));
        } catch (IOException | RuntimeException e) {
            log.debug("Web Workspace command not logged: {}", e.getLocalizedMessage());
        }
    }

    /**
     * Stops the running command: cancels a pending question and trips the shared
     * cancellation point. A workspace only stops its own command; a foreign stop
     * returns false.
     */
    public boolean cancel(WorkspaceOwner owner) {
        // Only the owner of the running command may stop it; a foreign stop returns false. When
        // nothing runs, the call does nothing and still returns true.
        UserWorkspace mine = workspaceOf(owner);
        if (runningIn != null && runningIn != mine) {
            return false;
        }
        // The cancel is flagged before a pending question is released, so the command ends as
        // cancelled rather than refused.
        if (running != null) {
            interpreter.cancelCurrent();
        }
        Question question = pending;
        if (question != null && question.workspace() == mine) {
            // A null answer makes ask return null, and askText then aborts the command with an
            // "input unavailable" error.
            question.answer().complete(null);
        }
        return true;
    }

    public boolean isRunning() {
        return running != null;
    }

    /**
     * The browser of the running command must have polled within the last 90 seconds for a
     * question to be worth asking.
     */
    boolean canAsk() {
        UserWorkspace workspace = runningIn;
        return !closed && workspace != null && workspace.events().polledWithin(BROWSER_PRESENCE_MILLIS);
    }

    /**
     * Blocks the dispatcher thread until an answer arrives or questionTimeoutSeconds pass. A
     * timeout, an interrupt or a failed future all return null, the same result as a cancel. The
     * event carries the id, kind, running block id and timeout.
     */
    String ask(String kind, Map<String, Object> data) {
        // Without a running workspace there is nobody to ask.
        UserWorkspace workspace = runningIn;
        if (closed || workspace == null) {
            return null;
        }
        String id = UUID.randomUUID().toString();
        Map<String, Object> event = new LinkedHashMap<>(data);
        event.put("id", id);
        event.put("kind", kind);
        ResultBlock block = running;
        event.put("block", block == null ? null : block.getId());
        event.put("timeoutSeconds", options.questionTimeoutSeconds());
        Question question = new Question(id, kind, new CompletableFuture<>(),
                Collections.unmodifiableMap(event), workspace);
        // pending is set before the event is published, so an answer that arrives straight after
        // publication already finds its question.
        pending = question;
        workspace.events().publish("question", event);
        try {
            return question.answer().get(options.questionTimeoutSeconds(), TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException e) {
            return null;
        } finally {
            // pending is cleared on every exit path, so a late answer for this id finds no match
            // and returns false.
            pending = null;
            workspace.events().publish("question-closed", "id", question.id());
        }
    }

    /**
     * The interpreter's text prompt goes through here. A missing answer becomes an exception that
     * execute reports as a console error, ending the command.
     */
    private String askText(String question) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("question", question);
        String answer = ask("prompt", data);
        if (answer == null) {
            throw new WorkspaceInputUnavailableException(
                    "The question was cancelled or not answered in time. Nothing more was executed.");
        }
        return answer;
    }

    /** Delivers the browser's answer to the pending question; false if none matches. */
    public boolean answer(WorkspaceOwner owner, String id, String value) {
        // The id and the owning workspace must both match. A stale id, or another user's answer,
        // is refused.
        Question question = pending;
        if (question == null || !question.id().equals(id) || question.workspace() != workspaceOf(owner)) {
            return false;
        }
        // A confirmation accepts only "yes"; any other non-null value is turned into "no". A null
        // value keeps meaning that no answer was given.
        if ("confirmation".equals(question.kind()) && value != null && !"yes".equals(value)) {
            value = "no";
        }
        // Returns false when the question was already completed, for example by a cancel or an
        // earlier answer.
        return question.answer().complete(value);
    }

    /** The event channel of a workspace. */
    public WorkspaceEvents getEvents(WorkspaceOwner owner) {
        return workspaceOf(owner).events();
    }

    /** The block journal of a workspace. */
    public Journal getJournal(WorkspaceOwner owner) {
        return workspaceOf(owner).journal();
    }

    /** {@link UserWorkspace#storeProblem()} of a workspace. */
    public String getStoreProblem(WorkspaceOwner owner) {
        return workspaceOf(owner).storeProblem();
    }

    /**
     * Null unless the start block failed.
     */
    public String getStartNotice() {
        return startNotice;
    }

    /** The last query text as the owner's workspace shows it. */
    public String getLastQuery(WorkspaceOwner owner) {
        // Workspaces other than the one that last changed the query text see "".
        return workspaceOf(owner) == lastQueryIn ? lastQueryText : "";
    }

    /**
     * Counts every block in every journal, the start workspace's included.
     */
    public int blockCount() {
        int total = 0;
        for (UserWorkspace workspace : workspaces.values()) {
            total += workspace.journal().all().size();
        }
        return total;
    }

    /** Workspaces other than the start workspace. */
    public int userCount() {
        // The start workspace is excluded, so the count covers only real owners.
        int users = 0;
        for (UserWorkspace workspace : workspaces.values()) {
            if (!workspace.key().equals(START_KEY)) {
                users++;
            }
        }
        return users;
    }

    public WorkspaceContextView getCurrentContext() {
        return currentContext;
    }

    public Options getOptions() {
        return options;
    }

    public boolean isClosed() {
        return closed;
    }

    /** The second interpreter every Web command runs on. */
    public CommandInterpreter getInterpreter() {
        return interpreter;
    }

    /** The ExecutionContext of the second interpreter, bound by the dispatcher. */
    public ExecutionContext getContext() {
        return context;
    }

    /** The question the browser should currently show a dialog for, or null. */
    public Map<String, Object> getPendingQuestion(WorkspaceOwner owner) {
        // Another user's question is never exposed; null means no dialog should be shown.
        Question question = pending;
        return question != null && question.workspace() == workspaceOf(owner) ? question.event() : null;
    }

    /**
     * Returns false for an unknown block id. Otherwise the kept list is saved and the browser is
     * notified.
     */
    public boolean keep(WorkspaceOwner owner, int id, boolean kept) {
        UserWorkspace workspace = workspaceOf(owner);
        ResultBlock block = workspace.journal().get(id);
        if (block == null) {
            return false;
        }
        block.setKept(kept);
        workspace.saveKept();
        workspace.events().publish("kept", "id", id, "kept", kept);
        return true;
    }

    /**
     * Removal is reversible: removed=false restores a block. Only the removal of a running block
     * is rejected.
     */
    public boolean remove(WorkspaceOwner owner, int id, boolean removed) {
        UserWorkspace workspace = workspaceOf(owner);
        ResultBlock block = workspace.journal().get(id);
        if (block == null) {
            return false;
        }
        if (removed && block.isRunning()) {
            throw new IllegalArgumentException("A running block cannot be removed. Stop it first.");
        }
        block.setRemoved(removed);
        workspace.saveKept();
        workspace.events().publish(removed ? "block-removed" : "block-restored", "id", id);
        return true;
    }

    /** The workspace's export list. */
    public List<Map<String, Object>> exports(WorkspaceOwner owner) {
        return workspaceOf(owner).exports();
    }

    /**
     * Opens a written file in the host's default application, only from the
     * workspace's own export list, and reports the opened path. Failures reach
     * the caller as a {@link BroadSQLException} whose message names the path.
     */
    public String openExport(WorkspaceOwner owner, int blockId, int index) throws BroadSQLException {
        // The path comes only from this workspace's export list, addressed by block id and index.
        // An IllegalArgumentException from the opener is reported as a missing file; the other
        // opener failures are reported with their message.
        String path = workspaceOf(owner).exportFile(blockId, index);
        try {
            fileOpener.open(new File(path));
            return path;
        } catch (IllegalArgumentException e) {
            throw new BroadSQLException("The file no longer exists: " + path);
        } catch (IOException | UnsupportedOperationException | SecurityException e) {
            throw new BroadSQLException("The file could not be opened (" + path + "): " + e.getMessage());
        }
    }

    /** The opener of exported files; replaceable through {@link #setFileOpener(FileOpener)}. */
    private volatile FileOpener fileOpener = DesktopFileOpener.INSTANCE;

    /**
     * Package-private, so only this package can swap the opener that openExport uses.
     */
    void setFileOpener(FileOpener opener) {
        this.fileOpener = opener;
    }

    // -------------------------------------------------------- TAB completion --

    /**
     * Completes the line as the console's JLine TAB completion would, against
     * the session's own catalogs. Never blocks behind a running command: during
     * one it simply offers nothing.
     */
    public Map<String, Object> complete(String text, int cursor) {
        // The word start is always returned, even when no candidates are offered because the
        // session is closed or a command holds the engine.
        Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> candidates = new ArrayList<>();
        result.put("start", JLineConsoleLineReader.completionWordStart(text, cursor));
        result.put("candidates", candidates);
        // tryLock returns at once when a command is running, so the request offers nothing instead
        // of waiting.
        if (!closed && engine.tryLock()) {
            try (ExecutionContexts.Binding binding = ExecutionContexts.bind(context)) {
                // The keyword list is copied once, and the supplier below returns that copy.
                List<String> keywords = new ArrayList<>(interpreter.getCommands().keySet());
                List<CompletionCandidate> found = JLineConsoleLineReader.completeWithoutTerminal(
                        apiVault == null ? null : new ApiCatalogService(apiVault),
                        () -> keywords,
                        interpreter.getCommands(),
                        interpreter.getSqlDatabase(),
                        text,
                        cursor);
                for (CompletionCandidate candidate : found) {
                    // At most 200 candidates are returned; the rest are dropped.
                    if (candidates.size() >= 200) {
                        break;
                    }
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("value", candidate.getValue());
                    c.put("display", candidate.getDisplay());
                    c.put("description", candidate.getDescription());
                    candidates.add(c);
                }
            } catch (RuntimeException e) {
                log.debug("Web Workspace completion failed: {}", e.getLocalizedMessage());
            } finally {
                engine.unlock();
            }
        }
        return result;
    }

    // ------------------------------------------------------ command catalog ---

    private List<Map<String, Object>> buildCatalog() {
        // Aliases share one Command object; list each Command once, under its primary keyword.
        Map<Command, Boolean> seen = new IdentityHashMap<>();
        // The IdentityHashMap detects the second sighting by
        // reference: put returns non-null and the alias is skipped. Commands without keywords are
        // skipped too.
        List<Map<String, Object>> entries = new ArrayList<>();
        for (Command command : interpreter.getCommands().values()) {
            if (seen.put(command, Boolean.TRUE) != null || command.getKeywords() == null
                    || command.getKeywords().length == 0) {
                continue;
            }
            // For an unavailable stub, the category is looked up for the class it replaces, so the
            // stub is grouped like the real command.
            Class<? extends Command> type = command instanceof WorkspaceUnavailableCommand unavailable
                    ? unavailable.getReplaced() : command.getClass();
            Command described = command;
            String reason = null;
            if (command instanceof WorkspaceUnavailableCommand unavailable) {
                reason = unavailable.getReason();
                // Describe the command as the console uses it, not the Web stub.
                Command original = cli.getCommands().get(command.getKeywords()[0]);
                if (original != null) {
                    described = original;
                }
            }
            // Hidden commands and keywords starting with an underscore never appear in the
            // catalog.
            if (described.isHidden() || command.getKeywords()[0].startsWith("_")) {
                continue;
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            String[] keywords = described.getKeywords();
            entry.put("keyword", keywords[0]);
            // Example: keywords {A, B, C} give keyword A and aliases [B, C]; a single keyword
            // gives no aliases.
            entry.put("aliases", keywords.length > 1 ? List.of(keywords).subList(1, keywords.length) : List.of());
            entry.put("syntax", safe(described::getSyntax));
            entry.put("description", safe(described::getDescription));
            CommandCategory category = CommandCategoryCatalog.isRegistered(type)
                    ? CommandCategoryCatalog.categoryOf(type) : null;
            // Commands without a registered category are listed under "Extensions".
            entry.put("category", category == null ? "Extensions" : category.getDisplayName());
            entry.put("available", reason == null);
            entry.put("reason", reason);
            entries.add(entry);
        }
        // Sorted by primary keyword, case-sensitively.
        entries.sort((a, b) -> String.valueOf(a.get("keyword")).compareTo(String.valueOf(b.get("keyword"))));
        return entries;
    }

    /**
     * A failing getter yields null instead of stopping the catalog from being built.
     */
    private static String safe(Supplier<String> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The same list built at construction; it does not change while the session lives.
     */
    public List<Map<String, Object>> getCatalog() {
        return catalog;
    }

    public List<String> getHistory(WorkspaceOwner owner) {
        return workspaceOf(owner).history();
    }

    // ------------------------------------------------------------ selectors ---

    /**
     * Environments of the group the session is currently on. Each entry says
     * whether the environment is Production.
     */
    public List<Map<String, Object>> environments() {
        // Returns an empty list when there is no vault or the current context has no group.
        List<Map<String, Object>> result = new ArrayList<>();
        // currentContext is a volatile field the dispatcher may replace between
        // two reads; bind it once so the group guard and the comparison below
        // can never see two different contexts.
        WorkspaceContextView current = currentContext;
        if (vault == null || current.group() == null) {
            return result;
        }
        Map<String, Boolean> production = new LinkedHashMap<>();
        try {
            for (EnvironmentDefinition environment : vault.getEnvironmentDetails()) {
                // Environment ids are upper-cased here and when looked up below, so the match
                // ignores case. If the details cannot be read, the map stays empty.
                production.put(environment.getId().toUpperCase(), environment.isProduction());
            }
        } catch (BroadSQLException e) {
            log.debug("Environments not readable: {}", e.getLocalizedMessage());
        }
        for (DatabaseDefinition definition : new ArrayList<>(vault.getPlatforms().values())) {
            if (current.group().equalsIgnoreCase(Objects.toString(definition.getDatabaseGroup(), ""))
                    && definition.getEnvironment() != null) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("environment", definition.getEnvironment());
                entry.put("connection", definition.getId());
                // An environment missing from the map counts as Production. Example: with the
                // details unreadable, every entry is reported with production true.
                entry.put("production", production.getOrDefault(
                        definition.getEnvironment().toUpperCase(), Boolean.TRUE));
                // Marks the Connection the session is currently on; a null connection id never
                // matches.
                entry.put("current", definition.getId().equalsIgnoreCase(
                        Objects.toString(current.connectionId(), "")));
                result.add(entry);
            }
        }
        // Sorted by environment name, ignoring case.
        result.sort((a, b) -> String.valueOf(a.get("environment"))
                .compareToIgnoreCase(String.valueOf(b.get("environment"))));
        return result;
    }

    // -------------------------------------------------------- scripts library --

    /**
     * Library keys with their metadata, read once and shared by the Library
     * endpoints. It is read again after {@link #LIBRARY_SNAPSHOT_MILLIS} or after
     * any command.
     */
    private record LibrarySnapshot(long readAt, List<String> keys, Map<String, EntryMetadata> metadata) { }

    /**
     * Example: a snapshot read at time T is reused for a request at T+29 999 ms and read again at
     * T+30 000 ms.
     */
    static final long LIBRARY_SNAPSHOT_MILLIS = 30_000;

    /**
     * Cleared by execute after every command; a concurrent re-read simply replaces it.
     */
    private volatile LibrarySnapshot librarySnapshot;

    /**
     * Reuses the snapshot while it is fresh. Otherwise it reads every key, sorts them and loads
     * each entry's metadata, then publishes a new snapshot with an immutable key list.
     */
    private LibrarySnapshot library() throws BroadSQLException {
        LibrarySnapshot snapshot = librarySnapshot;
        if (snapshot != null && System.currentTimeMillis() - snapshot.readAt() < LIBRARY_SNAPSHOT_MILLIS) {
            return snapshot;
        }
        ScriptsLibrary library = scriptsLibrary();
        List<String> keys = new ArrayList<>(library.getList());
        Collections.sort(keys);
        Map<String, EntryMetadata> metadata = new HashMap<>();
        for (String key : keys) {
            metadata.put(key, library.getEntryMetadata(key));
        }
        snapshot = new LibrarySnapshot(System.currentTimeMillis(), List.copyOf(keys), metadata);
        librarySnapshot = snapshot;
        return snapshot;
    }

    /** The Scripts Library of the console's settings; without settings, the one in its default folder. */
    private ScriptsLibrary scriptsLibrary() {
        return new ScriptsLibrary(
                (settings != null ? settings : new ConsoleSettings(null, null)).getScriptsLibraryPath());
    }

    /** Every Library script with its description and tags. */
    public List<Map<String, Object>> scripts() throws BroadSQLException {
        // Scripts are listed in the snapshot's sorted key order.
        List<Map<String, Object>> result = new ArrayList<>();
        LibrarySnapshot library = library();
        for (String key : library.keys()) {
            result.add(scriptEntry(key, library.metadata().get(key)));
        }
        return result;
    }

    private static Map<String, Object> scriptEntry(String key, EntryMetadata metadata) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("path", key);
        entry.put("description", metadata.getDescription());
        entry.put("tags", metadata.getTags());
        return entry;
    }

    /**
     * The scripts matching the query (all of them for an empty query). The total
     * counts every match; the list carries at most {@link #MAX_SCRIPT_MATCHES}.
     */
    public Map<String, Object> searchScripts(String query) throws BroadSQLException {
        // The query is stripped and lower-cased before matching; a null or blank query matches
        // everything.
        String q = query == null ? "" : query.strip().toLowerCase();
        List<Map<String, Object>> matches = new ArrayList<>();
        int total = 0;
        LibrarySnapshot library = library();
        for (String key : library.keys()) {
            EntryMetadata metadata = library.metadata().get(key);
            if (!q.isEmpty() && !ScriptSearch.matches(key, metadata, q)) {
                continue;
            }
            // Example: 750 matches give total 750 and a list of the first 500 in key order.
            total++;
            if (matches.size() < MAX_SCRIPT_MATCHES) {
                matches.add(scriptEntry(key, metadata));
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("query", query);
        result.put("total", total);
        result.put("scripts", matches);
        return result;
    }

    /**
     * Active Database Groups, plus - when the vault holds any - Connections that
     * are in no Database Group at all, last, under {@link #NO_GROUP_LABEL}.
     */
    public List<Map<String, Object>> groups() throws BroadSQLException {
        // Without a vault there are no groups, and an empty list is returned.
        List<Map<String, Object>> result = new ArrayList<>();
        if (vault == null) {
            return result;
        }
        WorkspaceContextView current = currentContext;
        for (DatabaseGroupDefinition group : vault.getGroupDetails()) {
            // Only active groups are listed, and $CDF is never offered.
            if (group.isActive() && !isProtectedId(group.getId())) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("group", group.getId());
                entry.put("description", group.getDescr());
                entry.put("ungrouped", false);
                entry.put("activeConnections", countSelectable(vault.getConnectionsForGroup(group.getId())));
                entry.put("current", group.getId().equalsIgnoreCase(Objects.toString(current.group(), "")));
                result.add(entry);
            }
        }
        // Named groups are sorted case-insensitively before the ungrouped row is appended, so that
        // row is always last.
        result.sort((a, b) -> String.valueOf(a.get("group"))
                .compareToIgnoreCase(String.valueOf(b.get("group"))));
        // Connections that are in no Database Group, shown after every named group.
        List<DatabaseDefinition> ungrouped = selectableUngrouped();
        if (!ungrouped.isEmpty()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            // No group id: the row stands for Connections without one.
            entry.put("group", null);
            entry.put("label", NO_GROUP_LABEL);
            entry.put("description", "Connections that belong to no Database Group");
            entry.put("ungrouped", true);
            // Here only ACTIVE Connections are counted, and $CDF is left out.
            entry.put("activeConnections", countActive(ungrouped));
            // The row is current when the session is on a Connection whose context has no group.
            entry.put("current", current.connectionId() != null && current.group() == null);
            result.add(entry);
        }
        return result;
    }

    /** The label shown for Connections that are in no Database Group. */
    public static final String NO_GROUP_LABEL = "No Database Group";

    /** $CDF, the configuration database, is never offered in a Web selector. */
    private static boolean isProtectedId(String id) {
        // Surrounding spaces and case are ignored, so " $cdf " is protected too.
        return id != null && "$CDF".equalsIgnoreCase(id.trim());
    }

    /**
     * Counts every Connection except $CDF, whatever its status.
     */
    private static int countSelectable(List<DatabaseDefinition> connections) {
        int count = 0;
        for (DatabaseDefinition row : connections) {
            if (!isProtectedId(row.getId())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts only Connections whose status is ACTIVE, ignoring case; a null status counts as
     * inactive.
     */
    private static int countActive(List<DatabaseDefinition> connections) {
        int count = 0;
        for (DatabaseDefinition row : connections) {
            if (!isProtectedId(row.getId()) && "ACTIVE".equalsIgnoreCase(Objects.toString(row.getStatus(), ""))) {
                count++;
            }
        }
        return count;
    }

    /**
     * The vault's Connections without a group, with $CDF removed.
     */
    private List<DatabaseDefinition> selectableUngrouped() throws BroadSQLException {
        List<DatabaseDefinition> rows = new ArrayList<>();
        for (DatabaseDefinition row : vault.getAllConnectionsWithoutGroup()) {
            if (!isProtectedId(row.getId())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The Connections that are in no Database Group. */
    public Map<String, Object> ungroupedConnections() throws BroadSQLException {
        // The Connections are described with a null group id, which describeConnections shows
        // under NO_GROUP_LABEL.
        if (vault == null) {
            throw new BroadSQLException("BroadSQL has no Connections Definition File here.");
        }
        return describeConnections(null, selectableUngrouped());
    }

    public Map<String, Object> groupConnections(String groupId) throws BroadSQLException {
        // A missing vault and a null or blank group id are reported with the same message.
        if (vault == null || groupId == null || groupId.isBlank()) {
            throw new BroadSQLException("No Database Group given.");
        }
        // $CDF is the configuration database; Desk does not open it.
        if (isProtectedId(groupId)) {
            throw new BroadSQLException("$CDF is the BroadSQL configuration database, "
                    + "not a Database Group of your databases. It cannot be opened from "
                    + "BroadSQL Desk; use CONNECT $CDF in the BroadSQL console.");
        }
        List<DatabaseDefinition> selectable = new ArrayList<>();
        // $CDF is removed from the group's Connections, just as from the group list.
        for (DatabaseDefinition row : vault.getAllConnectionsForGroup(groupId)) {
            if (!isProtectedId(row.getId())) {
                selectable.add(row);
            }
        }
        return describeConnections(groupId, selectable);
    }

    /** The Connections of a group (or of no group, for this label) for one selector step. */
    private Map<String, Object> describeConnections(String groupId, List<DatabaseDefinition> rows)
            throws BroadSQLException {
        // Builds one selector step. Each active Connection's environment and Production flag come
        // from its context view; inactive ones fall back to the definition and to productionOf.
        // Active Connections in the session's current environment are collected to choose a
        // highlight and a note.
        WorkspaceContextView current = currentContext;
        List<Map<String, Object>> connections = new ArrayList<>();
        List<String> sameEnvironmentActive = new ArrayList<>();
        for (DatabaseDefinition row : rows) {
            boolean active = "ACTIVE".equalsIgnoreCase(Objects.toString(row.getStatus(), ""));
            WorkspaceContextView view = active
                    ? WorkspaceContextView.ofConnection(row.getId(), vault, null) : null;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("connection", row.getId());
            entry.put("environment", view != null && view.environment() != null
                    ? view.environment() : row.getEnvironment());
            entry.put("active", active);
            entry.put("production", view == null
                    ? productionOf(row.getEnvironment()) : view.production());
            entry.put("current", row.getId().equalsIgnoreCase(Objects.toString(current.connectionId(), "")));
            // Inactive Connections carry a hint naming the console command that reactivates them.
            if (!active) {
                entry.put("hint", "Inactive: REACTIVATE CONNECTION " + row.getId()
                        + " in the console first.");
            }
            if (active && current.environment() != null
                    && current.environment().equalsIgnoreCase(Objects.toString(row.getEnvironment(), ""))) {
                sameEnvironmentActive.add(row.getId());
            }
            connections.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("group", groupId); // null for the No Database Group label
        result.put("ungrouped", groupId == null);
        result.put("label", groupId == null ? NO_GROUP_LABEL : groupId);
        result.put("connections", connections);
        // Preselect the one active Connection of the session's current
        // environment, if there is exactly one.
        result.put("highlight", sameEnvironmentActive.size() == 1 ? sameEnvironmentActive.get(0) : null);
        // A short note when the current environment has none or several
        // active Connections in another group.
        String note = null;
        String where = groupId == null ? NO_GROUP_LABEL : groupId;
        // A note is written only when the listed group differs from the current one. Zero matching
        // Connections gives "has no active …", two or more give the count and "choose one", and
        // exactly one gives no note.
        if (current.environment() != null
                && !where.equalsIgnoreCase(Objects.toString(current.group(), ""))) {
            if (sameEnvironmentActive.isEmpty()) {
                note = where + " has no active " + current.environment() + " Connection.";
            } else if (sameEnvironmentActive.size() > 1) {
                note = sameEnvironmentActive.size() + " Connections for "
                        + current.environment() + ": choose one.";
            }
        }
        result.put("note", note);
        // Uncommitted changes in a session without auto-commit.
        result.put("uncommittedChanges", Boolean.TRUE.equals(current.uncommittedChanges())
                && Boolean.FALSE.equals(current.autoCommit()));
        return result;
    }

    /**
     * A null environment is not Production, and an environment the vault does not list is not
     * either. If the environment details cannot be read, the answer is true.
     */
    private boolean productionOf(String environment) {
        return WorkspaceContextView.isProduction(environment, vault);
    }

    // ------------------------------------------------- run parameter fields ---

    /**
     * The run parameter fields of one Library script, pre-filled from the
     * session's script variables.
     */
    public Map<String, Object> scriptForm(String key) throws BroadSQLException {
        // Reads the Library afresh, not through the snapshot, so the form matches the script's
        // current content.
        ScriptsLibrary library = scriptsLibrary();
        if (!library.hasKey(key)) {
            throw new BroadSQLException("The Scripts Library does not contain '" + key + "'");
        }
        // Defaults are combined with the session's script variables. Fields without an initial
        // text get "" below.
        RunParameterFields fields = RunParameterFields.of(library.getRawContent(key))
                .withSession(interpreter.getScriptVariables());
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("path", key);
        form.put("description", library.getEntryMetadata(key).getDescription());
        List<Map<String, Object>> list = new ArrayList<>();
        List<String> initial = fields.initialTexts();
        for (int i = 0; i < fields.fields().size(); i++) {
            RunParameterFields.Field field = fields.fields().get(i);
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("name", field.name());
            f.put("label", field.label());
            f.put("type", field.type());
            f.put("required", field.required());
            f.put("default", field.defaultText());
            f.put("description", field.description());
            f.put("list", field.isList());
            f.put("initial", i < initial.size() ? initial.get(i) : "");
            list.add(f);
        }
        form.put("fields", list);
        // Declaration problems are reported alongside the fields.
        form.put("problems", fields.declarationProblems());
        return form;
    }

    /**
     * Validates the entered values against the declaration, then shapes them
     * into one @script command line. Nothing is executed here; the caller runs
     * the returned line like a typed command.
     */
    public String scriptCommand(String key, List<String> values) throws BroadSQLException {
        // The same declaration and session variables as scriptForm are used, so validation matches
        // the form the browser was given.
        ScriptsLibrary library = scriptsLibrary();
        if (!library.hasKey(key)) {
            throw new BroadSQLException("The Scripts Library does not contain '" + key + "'");
        }
        RunParameterFields fields = RunParameterFields.of(library.getRawContent(key))
                .withSession(interpreter.getScriptVariables());
        // A null list of values is validated as no values at all.
        List<String> texts = values == null ? List.of() : values;
        List<RunParameterFields.Problem> problems = fields.validate(texts);
        if (!problems.isEmpty()) {
            // Every validation problem is reported in one message, and no command line is built.
            throw new BroadSQLException(RunParameterFields.errorMessage(problems));
        }
        String arguments = fields.argumentText(texts);
        // Example: argument text "X" gives "@key X", and blank or null arguments give just "@key".
        return "@" + key + (arguments != null && !arguments.isBlank() ? " " + arguments : "");
    }

    // ------------------------------------------------------------- lifecycle --

    @Override
    public void close() {
        // Closing twice does nothing. Once closed is set, submit throws and ask returns null.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // The running command and any question are cancelled first, so the dispatcher can finish
        // within the 5-second wait. If it does not, shutdownNow interrupts it.
        cancelEverything();
        dispatcher.shutdown();
        try {
            if (!dispatcher.awaitTermination(5, TimeUnit.SECONDS)) {
                dispatcher.shutdownNow();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The interpreter is closed only after the dispatcher has stopped or been interrupted.
        IndependentInterpreterFactory.close(interpreter);
        // Every workspace is flushed, told the session ended, and woken so that no waiting poll
        // stays blocked.
        for (UserWorkspace workspace : workspaces.values()) {
            workspace.flush();
            workspace.events().publish("closed", "reason", "BroadSQL Desk session has ended.");
            workspace.events().wakeAll();
        }
    }

    /**
     * Unlike cancel, this ignores ownership: the question and the command are cancelled whichever
     * workspace they belong to.
     */
    private void cancelEverything() {
        Question question = pending;
        if (question != null) {
            question.answer().complete(null);
        }
        if (running != null) {
            interpreter.cancelCurrent();
        }
    }

    /** The dispatcher thread once created. */
    Thread getDispatchThread() {
        // Null until the dispatcher has run its first task.
        return dispatchThread;
    }
}
