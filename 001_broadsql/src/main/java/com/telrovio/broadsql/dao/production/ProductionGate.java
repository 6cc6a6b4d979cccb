package com.telrovio.broadsql.dao.production;

import com.telrovio.broadsql.controller.shell.context.ExecutionContexts;
import com.telrovio.broadsql.controller.shell.sql.StatementClassifier;
import com.telrovio.broadsql.dao.RevocableJdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The gate that asks for a human confirmation before a statement that may modify data runs against a Production
 * connection.
 *
 * <p>The class is free of java.awt: the decision is made from the connection's environment and the statement
 * classification, and the answer comes from a {@link ConfirmationChannel} handed in.
 */
public final class ProductionGate {

    private static final Logger log = LoggerFactory.getLogger(ProductionGate.class);

    /**
     * The maximum length of a displayed statement, counting the trailing "...". For example, a
     * 200-character statement is shown as its first 157 characters plus "...", which is 160.
     */
    public static final int STATEMENT_DISPLAY = 160;

    /**
     * "Confirm every change", or not: when on, the question is asked for every change of a Production connection
     * (once per scope); when off, once per connection. Defaults to on.
     */
    private static volatile BooleanSupplier everyChange = () -> true;

    public static void setEveryChangeSupplier(BooleanSupplier supplier) {

        // A null supplier restores the default of asking for every change, so the option can never
        // be left unset.
        everyChange = (supplier != null) ? supplier : () -> true;
    }

    public static boolean isEveryChange() {

        try {

            return everyChange.getAsBoolean();

        } catch (RuntimeException e) {

            return true;    // the strictest default: an unreadable option asks
        }
    }

    /**
     * The version of the environments known for the connections. Each connection re-reads its status when this
     * number moves.
     */
    private static final AtomicLong environmentRevision = new AtomicLong();

    public static void environmentsChanged() {

        // Every Info compares its cached revision with this counter on its next status() call, so
        // one increment forces every connection to re-read.
        environmentRevision.incrementAndGet();
    }

    /** What {@link Info#status()} reads: the environment of the connection, and whether it is Production. */
    public record Status(String environment, boolean production) {

    }

    /**
     * Data about a connection read by the check: its status (cached, re-read when the environments change), its
     * database type (to know whether DDL is transactional) and whether a session approval was given.
     */
    public static final class Info {

        private final String connectionId;
        private final String dbType;
        private final Supplier<Status> resolver;

        /** The status as last read, and the environments revision it was read under. */
        private volatile long revision = -1;
        /**
         * Null until the first read, which status() also treats as needing a read.
         */
        private volatile Status status;

        /** Whether, with "Confirm every change" off, a change was already approved on this connection. */
        private volatile boolean sessionApproved;

        /**
         * @param connectionId The connection identifier; may be null.
         * @param dbType The database type name; may be null.
         * @param resolver Reads the environment of the connection and its Production flag; a failure is treated as
         *     Production.
         */
        public Info(String connectionId,
                    String dbType,
                    Supplier<Status> resolver) {

            this.connectionId = connectionId;
            this.dbType = dbType;
            this.resolver = resolver;

        }

        public String connectionId() {

            return connectionId;
        }

        /**
         * The environment of the connection and whether it is Production, re-read when the environments changed.
         * @return The environment and its flag, together.
         */
        public Status status() {

            long current = environmentRevision.get();    // read first, so a move during the read is seen
            Status known = status;

            // The resolver runs again only when nothing was read yet or the environments moved
            // since the last read.
            if (known == null || revision != current) {

                try {

                    known = resolver.get();

                } catch (RuntimeException e) {

                    log.warn("The Production flag of connection '{}' cannot be read ({}); treated as Production.",
                             connectionId,
                             e.getClass().getSimpleName());
                    // On a failure the last known environment name is kept for display, but the
                    // connection is forced to Production. On a first read that fails, the
                    // environment is null.
                    known = new Status((known == null) ? null : known.environment(), true);
                }

                status = known;
                revision = current;
            }

            return known;
        }

        public boolean isSessionApproved() {

            return sessionApproved;
        }
    }

    /**
     * The scope of one authorisation: the connections approved within it, and the channel used to ask.
     */
    public static final class Scope implements AutoCloseable {

        private final Scope parent;
        private final ConfirmationChannel channel;
        /**
         * The set is synchronized because adopt() can hand one Scope to several threads, which
         * then add to it concurrently.
         */
        private final Set<Info> granted = Collections.synchronizedSet(
                Collections.newSetFromMap(new IdentityHashMap<>()));

        private Scope(Scope parent,
                      ConfirmationChannel channel) {

            this.parent = parent;
            this.channel = channel;
        }

        public ConfirmationChannel channel() {

            return channel;
        }

        /** Leaves the scope, restoring its parent on the current thread. */
        @Override
        public void close() {

            // Closing restores the parent only when this scope is the thread's current one.
            // Closing out of order, or from another thread, leaves the thread's scope as it is.
            if (SCOPE.get() == this) {

                if (parent == null) {

                    SCOPE.remove();

                } else {

                    SCOPE.set(parent);
                }
            }
        }
    }

    private static final ThreadLocal<Scope> SCOPE = new ThreadLocal<>();

    /** A channel bound to the thread; it takes precedence when a scope is opened. */
    private static final ThreadLocal<ConfirmationChannel> BOUND_CHANNEL = new ThreadLocal<>();

    /** The default monitor held while a question is asked, so only one shared prompt is open at a time. */
    static final Object SHARED_PROMPT_LOCK = new Object();

    /**
     * Opens a scope on the current thread. The channel bound to the thread wins, then the channel of an enclosing
     * scope, then the given channel ({@link ConfirmationChannel#NONE} when null).
     */
    public static Scope open(ConfirmationChannel channel) {

        // A nested scope inherits its parent's channel but starts with an empty granted set. Under
        // "Confirm every change", connections are asked about again inside it.
        Scope parent = SCOPE.get();
        ConfirmationChannel effective;

        if (BOUND_CHANNEL.get() != null) {

            effective = BOUND_CHANNEL.get();

        } else if (parent != null) {

            effective = parent.channel;

        } else {

            effective = (channel == null) ? ConfirmationChannel.NONE : channel;
        }

        Scope scope = new Scope(parent, effective);

        SCOPE.set(scope);

        return scope;
    }

    /**
     * The scope the current thread is in, if it is in one.
     * @return The scope of this thread, or {@code null} when it is in none.
     */
    public static Scope current() {

        return SCOPE.get();
    }

    /**
     * Carries a scope to the current thread, or leaves none when {@code null} is given.
     * @param scope The scope to carry, or {@code null} to clear it.
     */
    public static void adopt(Scope scope) {

        // The same Scope object is shared, not copied, so an approval granted on one thread counts
        // on the others.
        if (scope == null) {

            SCOPE.remove();

        } else {

            SCOPE.set(scope);
        }
    }

    /** Clears the scope of the current thread. */
    public static void release() {

        SCOPE.remove();
    }

    /**
     * Binds a channel to the current thread.
     * @param channel The channel to bind, or null to bind none.
     */
    public static void bindChannel(ConfirmationChannel channel) {

        if (channel == null) {

            BOUND_CHANNEL.remove();

        } else {

            BOUND_CHANNEL.set(channel);
        }
    }

    /** The channel bound to the current thread, or {@code null}. */
    public static ConfirmationChannel boundChannel() {

        return BOUND_CHANNEL.get();
    }

    /** Whether, at least once, a change was refused in the current run. */
    private static final class RunState {

        final AtomicBoolean refused = new AtomicBoolean();
    }

    private static AtomicBoolean runRefused() {

        // The flag lives in the state of the current execution context and is created on first
        // use. It is therefore per run, not per thread or per connection.
        return ExecutionContexts.current().state(RunState.class, RunState::new).refused;
    }

    /**
     * Database types whose DDL is transactional. Outside this set, a DDL run in an open transaction also commits
     * the changes pending in it.
     */
    private static final Set<String> TRANSACTIONAL_DDL =
            Set.of("DERBY Embedded", "DERBY Client", "SQLite", "PostgreSQL",
                   "SQL Server", "Sybase", "DB2", "Informix", "Firebird");

    private ProductionGate() {

    }

    public static boolean isRunRefused() {

        return runRefused().get();
    }

    public static void resetRun() {

        runRefused().set(false);
    }

    /**
     * Asks for a confirmation when one of the statements may modify a Production connection.
     * @param info The Production data of the connection, or {@code null} for anything not opened through it.
     * @param sqls The statements as they will actually run, in order.
     * @param autoCommit The auto-commit of the connection at that moment, or null when unknown.
     * @throws ProductionRefusedException When the connection is Production, a statement may change it, and nobody
     *     confirmed the execution.
     */
    public static void check(Info info,
                             List<String> sqls,
                             Boolean autoCommit)
            throws SQLException {

        // Nothing to ask about: the connection was not opened through the gate, or there are no
        // statements.
        if (info == null || sqls == null || sqls.isEmpty()) {

            return;
        }

        /* The first statement that may modify data is the one asked about. */
        StatementClassifier.Result modifying = null;
        String modifyingSql = null;

        // Classification stops at the first statement that may modify data. The one answer then
        // covers the whole list, including later modifying statements.
        for (String sql : sqls) {

            StatementClassifier.Result result = StatementClassifier.classify(sql);

            if (result.mayModify()) {

                modifying = result;
                modifyingSql = sql;
                break;
            }
        }

        // An entirely read-only list returns before the status is read, so the resolver is not
        // called for it.
        if (modifying == null) {

            return;
        }

        /* The status is read at the moment of the check, so an environment change is seen. */
        Status status = info.status();

        if (!status.production()) {

            return;
        }

        boolean everyChange = isEveryChange();
        Scope scope = SCOPE.get();

        // With "Confirm every change" off, one approval lasts for the lifetime of this Info.
        if (!everyChange && info.sessionApproved) {

            return;
        }

        // With the option on, an approval lasts only for the current scope. Without a scope, the
        // question is asked on every check.
        if (everyChange && scope != null && scope.granted.contains(info)) {

            return;
        }

        ConfirmationChannel channel;

        // The scope's channel already accounts for the thread-bound channel as it was when the
        // scope opened. A channel bound later is only used when no scope is open.
        if (scope != null) {

            channel = scope.channel;

        } else if (BOUND_CHANNEL.get() != null) {

            channel = BOUND_CHANNEL.get();

        } else {

            channel = ConfirmationChannel.NONE;
        }

        // refuse() always throws, so everything below runs only when someone can be asked.
        if (!channel.canAsk()) {

            refuse(info, "confirmation is required and no interactive confirmation is available");
        }

        /* A non-transactional DDL inside an open transaction also commits the pending changes. */
        String transactionNote = null;

        // The note is shown only when auto-commit is known to be off, the statement asked about is
        // DDL, and the database type name does not exactly match an entry of TRANSACTIONAL_DDL.
        if (Boolean.FALSE.equals(autoCommit) && isDdl(modifyingSql) && !TRANSACTIONAL_DDL.contains(info.dbType)) {

            transactionNote = "On this database, this statement also commits your pending changes.";
        }

        ConfirmationChannel.Request request = new ConfirmationChannel.Request(info.connectionId,
                                                                              status.environment(),
                                                                              oneLine(modifyingSql),
                                                                              modifying.reason(),
                                                                              transactionNote);

        /* Only one question per prompt lock at a time. */
        Object promptLock = channel.promptLock();
        boolean approved;

        // confirm runs while the monitor is held, so a second thread's check waits here until the
        // first question is answered.
        synchronized (promptLock != null ? promptLock : SHARED_PROMPT_LOCK) {

            try {

                // A channel that fails while asking counts as a refusal.
                approved = channel.confirm(request);

            } catch (RuntimeException e) {

                approved = false;
            }

            // The outcome is recorded for both answers, still under the lock, before any refusal
            // is thrown.
            channel.record(info.connectionId,
                           approved);
        }

        if (!approved) {

            refuse(info, "the change was not confirmed");
        }

        // With every change confirmed and no scope open, the approval is not stored, so the next
        // check asks again.
        if (everyChange) {

            if (scope != null) {

                scope.granted.add(info);
            }

        } else {

            info.sessionApproved = true;
        }
    }

    /**
     * Marks the current operation as approved for this connection: in the current scope when every change is
     * confirmed, otherwise for the connection's session.
     * @param info The Production data of the connection, or {@code null} for anything not on one.
     */
    public static void approveCurrentOperation(Info info) {

        // This records an approval without asking anyone, under the same every-change rule as
        // check().
        if (info == null) {

            return;
        }

        Scope scope = SCOPE.get();

        if (isEveryChange()) {

            if (scope != null) {

                scope.granted.add(info);
            }

        } else {

            info.sessionApproved = true;
        }
    }

    /** Marks the run as refused and raises the refusal. */
    private static void refuse(Info info,
                              String why)
            throws ProductionRefusedException {

        // The flag is set before the throw and stays true for the run until resetRun() clears it.
        runRefused().set(true);

        throw new ProductionRefusedException("Production change refused on connection '" + info.connectionId + "': " +
                                               why + ". Nothing was executed.");
    }

    private static boolean isDdl(String sql) {

        // The keywords are uppercased with Locale.ROOT, so the prefix test does not depend on the
        // default locale. For example, "  drop table t" counts as DDL.
        String upper = (sql == null) ? "" : sql.stripLeading().toUpperCase(Locale.ROOT);

        return upper.startsWith("CREATE") ||
               upper.startsWith("ALTER") ||
               upper.startsWith("DROP") ||
               upper.startsWith("TRUNCATE");
    }

    /** Trims a statement for display: one line, cut when it is long. */
    static String oneLine(String sql) {

        // Runs of whitespace, newlines included, collapse to single spaces, so a multi-line
        // statement shows on one line.
        String line = (sql == null) ? "" : sql.replaceAll("\\s+", " ").strip();

        // The cut keeps STATEMENT_DISPLAY - 3 characters so that, with "...", the result is
        // exactly STATEMENT_DISPLAY long.
        return (line.length() <= STATEMENT_DISPLAY) ? line : line.substring(0, STATEMENT_DISPLAY - 3) + "...";
    }

    /**
     * The Production data recorded on a connection, as exposed by {@link RevocableJdbc#productionInfoOf}.
     */
    public static Info infoOf(Connection connection) {

        return RevocableJdbc.productionInfoOf(connection);
    }

}
