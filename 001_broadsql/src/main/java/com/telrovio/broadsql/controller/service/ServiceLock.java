package com.telrovio.broadsql.controller.service;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

/**
 * The single running service on an installation: an exclusive lock on a file
 * in the given folder, holding the process id and the start time.
 * 
 * <p>
 * The lock is held through a channel: when the process dies, the lock is
 * released with the descriptor, so a crash never leaves one behind. Whether
 * the file still exists afterwards is cosmetic, and nothing depends on it.
 */
public final class ServiceLock implements AutoCloseable {

    public static final String FILE_NAME = "broadsql-service.lock";

    public static final class LockedException extends Exception {

        private static final long serialVersionUID = 1L;

        LockedException(String message) {
            super(message);
        }

        LockedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final Path file;
    private final FileChannel channel;
    private final FileLock lock;

    private ServiceLock(Path file, FileChannel channel, FileLock lock) {
        this.file = file;
        this.channel = channel;
        this.lock = lock;
    }

    /**
     * Returns the held lock, or throws LockedException. The channel is closed on every path that
     * does not return.
     */
    public static ServiceLock take(Path folder) throws LockedException {
        Path file = folder.resolve(FILE_NAME);
        FileChannel channel = null;
        try {
            // There is no TRUNCATE_EXISTING, so opening the file cannot wipe the pid line of a
            // service that already holds the lock.
            channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                    StandardOpenOption.READ);
            // tryLock returns null when another process holds the lock. A lock held within this
            // JVM throws OverlappingFileLockException instead.
            FileLock lock = channel.tryLock();
            if (lock == null) {
                close(channel);
                throw new LockedException("another BroadSQL service is already running on this installation (" + file
                        + " is locked). Stop it first: sudo systemctl stop broadsql.");
            }

            // The old contents are replaced only once the lock is ours, so a failed contender
            // never touches them.
            channel.truncate(0);
            channel.write(StandardCharsets.UTF_8
                    .encode("pid=" + ProcessHandle.current().pid() + " started=" + Instant.now() + "\n"));
            // Flushes the pid line to disk so it can be read while the service runs.
            channel.force(true);
            return new ServiceLock(file, channel, lock);
        } catch (OverlappingFileLockException e) {
            close(channel);
            throw new LockedException(
                    "another BroadSQL service is already running in this process (" + file + ").", e);
        } catch (IOException e) {
            close(channel);
            throw new LockedException("the service lock " + file + " cannot be used (" + e.getMessage()
                    + "). The service account needs write access to that folder.", e);
        }
    }

    public Path file() {
        return file;
    }

    @Override
    public void close() {
        // The file is deleted while the lock is still held, so a new service never locks a file
        // that is deleted afterwards.
        try {
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // A stale lock file without a lock is meaningless.
        }
        try {
            lock.release();
        } catch (IOException ignored) {
            // The descriptor is closed next; nothing is lost.
        }
        close(channel);
    }

    private static void close(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException ignored) {
                // Nothing to do about a channel that will not close.
            }
        }
    }
}
