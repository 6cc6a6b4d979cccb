package com.telrovio.broadsql.controller.shell.reader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;
import org.jline.terminal.impl.jni.JniTerminalProvider;
import org.jline.terminal.impl.jni.win.BroadSqlWinSysTerminal;
import org.jline.terminal.spi.SystemStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JLine's JNI terminal provider, using {@link BroadSqlWinSysTerminal} for the Windows console and
 * falling back to JLine's own Windows terminal when that one cannot be created.
 */
public class BroadSqlJniTerminalProvider extends JniTerminalProvider {

    private static final Logger log = LoggerFactory.getLogger(BroadSqlJniTerminalProvider.class);

    /** The classpath resource of JLine's JNI provider registration. */
    static final String JNI_PROVIDER_RESOURCE = "META-INF/services/org/jline/terminal/provider/jni";

    /**
     * Replaces JLine's Windows console terminal. On other platforms the inherited provider
     * behaviour applies unchanged.
     */
    @Override
    public Terminal winSysTerminal(
            final String name, final String type, final boolean ansiPassThrough, final Charset encoding,
            final boolean nativeSignals, final Terminal.SignalHandler signalHandler, final boolean paused,
            final SystemStream systemStream) throws IOException {
        try {
            // Catching LinkageError covers a native library or class that cannot be loaded, not
            // only creation failures.
            return BroadSqlWinSysTerminal.createTerminal(this, systemStream, name, type,
                    ansiPassThrough, encoding, nativeSignals, signalHandler, paused);
        } catch (final IOException | LinkageError | RuntimeException failure) {
            // Losing the custom console terminal must never lose the terminal itself.
            log.debug("BroadSQL's Windows console terminal is unavailable ({}); using JLine's.", failure.toString());
            // Falls back with the same arguments, so the caller gets an equivalent terminal.
            return super.winSysTerminal(name, type, ansiPassThrough, encoding, nativeSignals, signalHandler, paused, systemStream);
        }
    }

    /**
     * Builds the JLine system terminal under a {@link ProviderClassLoader}, so JLine's JNI provider
     * lookup finds this class.
     */
    public static Terminal buildSystemTerminal() throws IOException {
        final Thread thread = Thread.currentThread();
        final ClassLoader prior = thread.getContextClassLoader();
        // The context classloader may be null; fall back to this class's loader as parent.
        final ClassLoader parent = (prior != null) ? prior : BroadSqlJniTerminalProvider.class.getClassLoader();
        // The replacement loader applies only for the duration of the build.
        thread.setContextClassLoader(new ProviderClassLoader(parent));
        try {
            return TerminalBuilder.builder().system(true).build();
        } finally {
            // Puts back the exact prior loader, even null, so the thread is left as it was found.
            thread.setContextClassLoader(prior);
        }
    }

    /**
     * Serves a registration naming {@link BroadSqlJniTerminalProvider} for JLine's JNI provider
     * resource and delegates every other lookup to its parent.
     */
    static final class ProviderClassLoader extends ClassLoader {
        ProviderClassLoader(final ClassLoader parent) {
            super(parent);
        }

        @Override
        public InputStream getResourceAsStream(final String name) {
            if (JNI_PROVIDER_RESOURCE.equals(name)) {
                // Each call returns a fresh stream with a single line naming this class.
                return new ByteArrayInputStream(
                        ("class = " + BroadSqlJniTerminalProvider.class.getName() + '\n')
                                .getBytes(StandardCharsets.ISO_8859_1));
            }
            // Only getResourceAsStream is overridden. getResource and getResources still go
            // straight to the parent.
            return super.getResourceAsStream(name);
        }
    }
}
