/*
 * Builds a Windows console terminal from the standard input handle and the console of the given
 * stream, then swaps in BroadSQL's key sequences. createTerminal reads both console modes. It
 * picks an output writer and a terminal type from whether ANSI pass-through was asked for or
 * virtual terminal processing can be switched on. It then constructs the terminal and resumes it
 * unless asked to stay paused. For each key, getEscapeSequence asks WindowsConsoleKeys first and
 * falls back to the inherited mapping.
 */
package org.jline.terminal.impl.jni.win;

import com.telrovio.broadsql.controller.shell.reader.WindowsConsoleKeys;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;

import org.jline.nativ.Kernel32;
import org.jline.terminal.Terminal;
import org.jline.terminal.impl.AbstractWindowsTerminal;
import org.jline.terminal.spi.SystemStream;
import org.jline.terminal.spi.TerminalProvider;
import org.jline.utils.OSUtils;

/**
 * JLine's Windows console terminal, with BroadSQL's key sequences for the keys JLine leaves
 * unmapped ({@link WindowsConsoleKeys}). It lives in JLine's package because the terminal it
 * extends is only constructible from there. Windows only.
 */
public final class BroadSqlWinSysTerminal extends NativeWinSysTerminal {

    /**
     * Private, so createTerminal is the only way to build the terminal; it has already read the
     * console handles and modes that are passed in here.
     */
    private BroadSqlWinSysTerminal(TerminalProvider provider, SystemStream systemStream, Writer writer, String name,
            String type, Charset encoding, boolean nativeSignals, Terminal.SignalHandler signalHandler,
            long inConsole, int inMode, long outConsole, int outMode) throws IOException {
        super(provider, systemStream, writer, name, type, encoding, nativeSignals, signalHandler,
                inConsole, inMode, outConsole, outMode);
    }

    /** Creates the terminal on the Windows console of the given stream, as JLine creates its own. */
    public static BroadSqlWinSysTerminal createTerminal(TerminalProvider provider, SystemStream systemStream, String name,
            String type, boolean ansiPassThrough, Charset encoding, boolean nativeSignals,
            Terminal.SignalHandler signalHandler, boolean paused) throws IOException {
        long inConsole = Kernel32.GetStdHandle(Kernel32.STD_INPUT_HANDLE);
        int[] inMode = new int[1];
        long outConsole = getConsole(systemStream);
        int[] outMode = new int[1];
        // If either handle fails to report its mode, creation stops here, before any console mode
        // has been changed.
        if (Kernel32.GetConsoleMode(inConsole, inMode) == 0 || Kernel32.GetConsoleMode(outConsole, outMode) == 0) {
            throw new IOException("Failed to get console mode: " + getLastErrorMessage());
        }
        Writer writer;
        // The type is replaced only when the caller passed none. With pass-through, output goes to
        // the native writer unchanged. Otherwise the code tries to switch on virtual terminal
        // processing, and if Windows refuses, the native writer is buffered and wrapped in
        // WindowsAnsiWriter.
        if (ansiPassThrough) {
            type = type != null ? type : OSUtils.IS_CONEMU ? TYPE_WINDOWS_CONEMU : TYPE_WINDOWS;
            writer = new NativeWinConsoleWriter(outConsole);
        } else if (Kernel32.SetConsoleMode(outConsole,
                outMode[0] | AbstractWindowsTerminal.ENABLE_VIRTUAL_TERMINAL_PROCESSING) != 0) {
            type = type != null ? type : TYPE_WINDOWS_VTP;
            writer = new NativeWinConsoleWriter(outConsole);
        } else {
            type = type != null ? type : TYPE_WINDOWS;
            writer = new WindowsAnsiWriter(new BufferedWriter(new NativeWinConsoleWriter(outConsole)));
        }
        // outMode[0] is still the mode read before SetConsoleMode, not the one with virtual
        // terminal processing added.
        BroadSqlWinSysTerminal terminal = new BroadSqlWinSysTerminal(provider, systemStream, writer, name, type,
                encoding, nativeSignals, signalHandler, inConsole, inMode[0], outConsole, outMode[0]);
        // A paused terminal is returned without resume(), so the caller is left to resume it.
        if (!paused) {
            terminal.resume();
        }
        return terminal;
    }

    /** BroadSQL's sequence for the key and JLine's modifier flags, else JLine's own. */
    @Override
    protected String getEscapeSequence(short keyCode, int keymod) {
        // A null from WindowsConsoleKeys means BroadSQL defines no sequence for this key and
        // modifier combination.
        String sequence = WindowsConsoleKeys.sequence(keyCode, keymod);
        return sequence != null ? sequence : super.getEscapeSequence(keyCode, keymod);
    }
}
