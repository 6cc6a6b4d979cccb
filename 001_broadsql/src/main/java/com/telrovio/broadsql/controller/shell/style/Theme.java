package com.telrovio.broadsql.controller.shell.style;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/** A color theme of the console: the {@code theme} setting. */
public final class Theme {

    /** The theme used when the setting is absent or names no known theme. */
    public static final Theme DEFAULT_DARK = new Theme("default-dark");

    private static final List<Theme> ALL = List.of(DEFAULT_DARK);

    private final String name;

    private Theme(String name) {
        this.name = name;
    }

    /** The names of the known themes. */
    public static Collection<String> names() {
        return ALL.stream().map(Theme::getName).toList();
    }

    /** The theme of that name, ignoring case, or the default one. */
    public static Theme named(String name) {
        for (Theme theme : ALL) {
            if (name != null && theme.name.equals(name.trim().toLowerCase(Locale.ROOT))) {
                return theme;
            }
        }
        return DEFAULT_DARK;
    }

    public String getName() {
        return name;
    }
}
