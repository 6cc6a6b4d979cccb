/*
 * Stores one user's command history, export list and kept blocks as JSON files in the user's
 * folder. A missing or damaged file reads as an empty list, and a failed write is logged and
 * otherwise ignored, so the workspace always works in memory. The none-store keeps nothing and
 * carries the reason.
 */
package com.telrovio.broadsql.desk.workspace;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Where a workspace keeps what survives a restart: {@code history.json}, {@code exports.json} and
 * {@code kept.json} in the user's folder.
 */
final class WorkspaceStore {

    private static final Logger log = LoggerFactory.getLogger(WorkspaceStore.class);

    /** Whole numbers read back as Long, so ids stay ids. */
    private static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Type STRINGS = new TypeToken<List<String>>() { }.getType();
    private static final Type MAPS = new TypeToken<List<Map<String, Object>>>() { }.getType();

    private final Path directory;
    private final String problem;

    private WorkspaceStore(Path directory, String problem) {
        this.directory = directory;
        this.problem = problem;
    }

    /** A store that keeps nothing, for the given reason. */
    static WorkspaceStore none(String problem) {
        return new WorkspaceStore(null, problem);
    }

    /** A store in the given folder, created on the first write. */
    static WorkspaceStore in(Path directory) {
        return new WorkspaceStore(directory, null);
    }

    /** Why nothing is stored, or null. */
    String problem() {
        return problem;
    }

    /** Whether anything is stored. */
    boolean keeps() {
        return directory != null;
    }

    List<String> readHistory() {
        return read("history.json", STRINGS);
    }

    List<Map<String, Object>> readExports() {
        return read("exports.json", MAPS);
    }

    List<Map<String, Object>> readKept() {
        return read("kept.json", MAPS);
    }

    void writeHistory(List<String> history) {
        write("history.json", history);
    }

    void writeExports(List<Map<String, Object>> exports) {
        write("exports.json", exports);
    }

    void writeKept(List<Map<String, Object>> kept) {
        write("kept.json", kept);
    }

    private synchronized <T> List<T> read(String name, Type type) {
        if (directory == null || !Files.isRegularFile(directory.resolve(name))) {
            return new ArrayList<>();
        }
        try {
            List<T> list = GSON.fromJson(Files.readString(directory.resolve(name), StandardCharsets.UTF_8), type);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        } catch (IOException | JsonParseException e) {
            log.warn("BroadSQL Desk could not read {}: {}", directory.resolve(name), e.getMessage());
            return new ArrayList<>();
        }
    }

    private synchronized void write(String name, Object value) {
        if (directory == null) {
            return;
        }
        try {
            Files.createDirectories(directory);
            Files.writeString(directory.resolve(name), GSON.toJson(value), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            log.warn("BroadSQL Desk could not write {}: {}", directory.resolve(name), e.getMessage());
        }
    }
}
