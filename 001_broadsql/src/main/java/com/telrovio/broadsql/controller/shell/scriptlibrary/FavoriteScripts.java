package com.telrovio.broadsql.controller.shell.scriptlibrary;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.telrovio.broadsql.dao.util.SafeFileWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's list of favorite library assets - per connection ({@code rootIdentity}), stored as
 * {@code favorites.json} in the local vault folder.
 * <p>
 * An entry records the asset by its {@code assetId} plus the {@code Instant} it was added. Entries whose
 * asset no longer exists are skipped on display.
 * <p>
 * Failure posture: a missing or corrupt {@code favorites.json} behaves as an empty list and is never
 * rewritten by a read; mutations do a fresh load-modify-write, and a failed write is logged, never thrown.
 */
public final class FavoriteScripts {

    private static final Logger log = LoggerFactory.getLogger(FavoriteScripts.class);

    /** The file name inside the vault folder. */
    public static final String FILE_NAME = "favorites.json";

    private final Path file;
    private final Clock clock;

    /** The on-disk file: a version stamp plus the flat entry list. */
    private static final class FavoritesFile {
        int version = 1;
        List<EntryDto> entries = new ArrayList<>();
    }

    /** One favorite: which asset of which connection, and when it was added. */
    private static final class EntryDto {
        String rootIdentity;
        String assetId;
        /** {@code Instant.toString()}, parsed back tolerantly - a bad date drops to "unknown". */
        String addedAt;
    }

    /**
     * A favorite as it is listed: the live {@link ScriptAsset}, stamped with when it was added.
     *
     * @param asset   the asset as of this listing
     * @param addedAt when it was favored, or null when the file carries no usable timestamp
     */
    public record Entry(ScriptAsset asset, Instant addedAt) {
    }

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Create the list over the given local vault folder (it need not exist yet - the file is created on
     * the first save, the folder along with it).
     */
    public FavoriteScripts(Path vaultFolder) {
        this(vaultFolder, Clock.systemUTC());
    }

    /** Test seam: an injectable clock so timestamp assignment is deterministic. */
    FavoriteScripts(Path vaultFolder, Clock clock) {
        this.file = vaultFolder.resolve(FILE_NAME);
        this.clock = clock;
    }

    /** the backing file - may not exist yet */
    Path file() {
        return file;
    }

    /**
     * Add one asset to the favorites. Adding a favorite that already exists is a no-op, returning
     * {@code false}.
     *
     * @param rootIdentity the connection root the asset lives under
     * @param assetId      the asset's stable id
     * @return {@code true} if the favorite was added, {@code false} if it was already there
     */
    public synchronized boolean add(String rootIdentity, String assetId) {
        // Null ids return false without reading the file, which is the same answer as an existing
        // favorite.
        if (rootIdentity == null || assetId == null) {
            return false;
        }
        // Load, modify and save run under this instance's lock only. A second FavoriteScripts over
        // the same folder, or another process, can interleave, and the last save replaces the
        // whole file.
        FavoritesFile favorites = load();
        if (find(favorites, rootIdentity, assetId) != null) {
            return false;
        }
        // Strictly-increasing timestamps, however fast favorites are added
        Instant newest = favorites.entries.stream()
                .filter(e -> rootIdentity.equals(e.rootIdentity))
                .map(e -> instant(e.addedAt))
                .filter(Objects::nonNull)
                .max(Comparator.naturalOrder())
                .orElse(null);
        // The newest instant is taken among this connection's entries only, so add times are
        // strictly increasing per rootIdentity, not across connections.
        Instant at = clock.instant();
        // The nudge applies only when the clock reads at or before the newest entry by under one
        // whole second. A clock a second or more behind is stored as read and sorts below the
        // newest.
        if (newest != null && !at.isAfter(newest) && Duration.between(at, newest).toSeconds() < 1) {
            // One microsecond past the newest: a newest of ...:00.000500Z, with the clock reading
            // the same, gives ...:00.000501Z.
            at = newest.plusNanos(1_000); // not after the newest entry: nudge just past it
        }
        EntryDto entry = new EntryDto();
        entry.rootIdentity = rootIdentity;
        entry.assetId = assetId;
        entry.addedAt = at.toString();
        favorites.entries.add(entry);
        // A failed save is only logged, so true can be returned for a favorite that was not
        // persisted.
        save(favorites);
        return true;
    }

    /**
     * Remove one asset from the favorites.
     *
     * @return {@code true} if an entry was removed, {@code false} if it was not favored
     */
    public synchronized boolean remove(String rootIdentity, String assetId) {
        if (rootIdentity == null || assetId == null) {
            return false;
        }
        FavoritesFile favorites = load();
        // removeIf drops every matching entry, so duplicates in a hand-edited file all go in one
        // call.
        boolean removed = favorites.entries.removeIf(
                e -> rootIdentity.equals(e.rootIdentity) && assetId.equals(e.assetId));
        if (removed) {
            save(favorites);
        }
        return removed;
    }

    /** Is this asset a favorite? */
    public synchronized boolean contains(String rootIdentity, String assetId) {
        return rootIdentity != null && assetId != null
                && find(load(), rootIdentity, assetId) != null;
    }

    /**
     * The favorites for one connection, resolved against its live catalog: entries whose asset no
     * longer exists drop out; the result is newest-first by add time - entries with an unparsable
     * timestamp trail.
     *
     * @param rootIdentity the connection
     * @param liveAssets   the connection's current asset list
     */
    public synchronized List<Entry> list(String rootIdentity, List<ScriptAsset> liveAssets) {
        FavoritesFile favorites = load();
        // Unlike the other methods, rootIdentity and liveAssets must be non-null here. A repeated
        // assetId in liveAssets keeps the last asset.
        Map<String, ScriptAsset> live = new HashMap<>();
        for (ScriptAsset asset : liveAssets) {
            live.put(asset.assetId(), asset);
        }
        List<Entry> shown = new ArrayList<>();
        for (EntryDto entry : favorites.entries) {
            ScriptAsset asset = rootIdentity.equals(entry.rootIdentity) ? live.get(entry.assetId) : null;
            if (asset != null) {
                shown.add(new Entry(asset, instant(entry.addedAt)));
            }
        }
        // List.sort is stable, so entries with equal or null add times keep their file order.
        shown.sort(Comparator.comparing(Entry::addedAt, Comparator.nullsLast(Comparator.reverseOrder())));
        return shown;
    }

    private static Instant instant(String text) {
        // Any parse failure, not only DateTimeParseException, becomes null, so one bad entry
        // cannot fail a listing.
        try {
            return text == null ? null : Instant.parse(text);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static EntryDto find(FavoritesFile favorites, String rootIdentity, String assetId) {
        for (EntryDto entry : favorites.entries) {
            if (rootIdentity.equals(entry.rootIdentity) && assetId.equals(entry.assetId)) {
                return entry;
            }
        }
        return null;
    }

    /** Read the file, tolerating absence and corruption: both are an empty list, never rewritten here. */
    private FavoritesFile load() {
        // A directory at this path counts as absent too.
        if (!Files.isRegularFile(file)) {
            return new FavoritesFile();
        }
        try {
            FavoritesFile favorites = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8),
                    FavoritesFile.class);
            // Gson returns null for an empty or literal-null document, and entries is null when
            // the JSON sets it so.
            if (favorites == null || favorites.entries == null) {
                return new FavoritesFile();
            }
            // Incomplete entries are dropped in memory only. The next successful mutation's save
            // removes them from the file.
            favorites.entries.removeIf(e -> e == null || e.rootIdentity == null || e.assetId == null);
            return favorites;
        } catch (IOException | JsonParseException | IllegalStateException e) {
            log.warn("Favorite Scripts list '{}' ignored (unreadable or invalid): {}",
                    file, e.getLocalizedMessage());
            return new FavoritesFile();
        }
    }

    /** Write the file. A failed write is logged, never thrown. */
    private void save(FavoritesFile favorites) {
        try {
            // The parent is the vault folder, never null, since the path was resolved from it.
            Files.createDirectories(file.getParent()); // the vault folder may not exist yet
            SafeFileWriter.writeString(file, gson.toJson(favorites), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            log.warn("Favorite Scripts list '{}' not saved: {}", file, e.getLocalizedMessage());
        }
    }
}
