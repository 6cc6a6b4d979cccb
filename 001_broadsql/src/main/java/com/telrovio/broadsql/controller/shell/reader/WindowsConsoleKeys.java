package com.telrovio.broadsql.controller.shell.reader;

/**
 * Maps Windows console keystrokes that arrive without an escape sequence to one: Ctrl+Backspace to
 * a CSI u form and Ctrl+Delete to the xterm form.
 */
public final class WindowsConsoleKeys {

    static final short VK_BACK = 0x08;
    static final short VK_DELETE = 0x2E;

    /** Modifier bits of the control key state. */
    static final int SHIFT = 0x01;
    static final int ALT = 0x02;
    static final int CTRL = 0x04;

    // CSI 127 ; 5 u
    public static final String CTRL_BACKSPACE = "\u001B[127;5u";

    // CSI 3 ; 5 ~
    public static final String CTRL_DELETE = "\u001B[3;5~";

    private WindowsConsoleKeys() {
    }

    /**
     * The escape sequence for the key, or {@code null} when it needs none.
     *
     * @param keyCode Windows virtual-key code
     * @param keyState control key state bitmask
     */
    public static String sequence(final short keyCode, final int keyState) {
        // Only Ctrl without Alt is mapped.
        final boolean ctrl = (keyState & CTRL) != 0;
        final boolean alt = (keyState & ALT) != 0;
        // Only the CTRL and ALT bits are tested, so Shift never changes the result, while Ctrl
        // with Alt yields null.
        if (!ctrl || alt) {
            return null;
        }
        if (keyCode == VK_BACK) {
            return CTRL_BACKSPACE;
        }
        if (keyCode == VK_DELETE) {
            return CTRL_DELETE;
        }
        // Every other key with Ctrl is left unmapped.
        return null;
    }
}
