package com.telrovio.broadsql.controller.shell.reader;

import java.time.Instant;
import java.util.List;
import java.util.Locale;

import org.jline.reader.impl.history.DefaultHistory;

/**
 * JLine history that, while secrets are excluded, drops every line containing one of the
 * {@link #SECRET_NAMES}, compared case-insensitively as substrings. This errs on the side of
 * dropping lines that hold no secret.
 */
class FilteredHistory extends DefaultHistory {

    /**
     * Matching is by substring, so "PWD" also drops any line with a longer word containing it. The
     * names are upper case because the line is upper-cased before comparing.
     */
    static final List<String> SECRET_NAMES = List.of("PASSWORD", "PASSWD", "PWD", "SECRET", "VERIFIER",
            "TOTP", "TOKEN", "CREDENTIAL", "RECOVERY", "DIGEST", "PASSPHRASE", "KEYSTORE", "APIKEY", "API_KEY");

    // Volatile so that add() sees changes made from another thread.
    private volatile boolean secretsExcluded;

    void setSecretsExcluded(final boolean excluded) {
        this.secretsExcluded = excluded;
    }

    boolean isSecretsExcluded() {
        return secretsExcluded;
    }

    /** Whether {@code line} contains any of the secret names, ignoring case. */
    static boolean mayHoldSecret(final String line) {
        if (line == null) {
            return false;
        }
        // Locale.ROOT keeps upper-casing independent of the default locale.
        final String upper = line.toUpperCase(Locale.ROOT);
        for (final String name : SECRET_NAMES) {
            if (upper.contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void add(final Instant time, final String line) {
        // The flag is checked when each line is added. Lines recorded before exclusion was
        // switched on stay in history.
        if (!secretsExcluded || !mayHoldSecret(line)) {
            super.add(time, line);
        }
    }
}
