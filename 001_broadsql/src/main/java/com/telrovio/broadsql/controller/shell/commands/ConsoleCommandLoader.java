package com.telrovio.broadsql.controller.shell.commands;

import com.telrovio.broadsql.controller.shell.extension.ExtensionHost;
import com.telrovio.broadsql.controller.shell.extension.InstalledExtension;
import com.telrovio.broadsql.controller.shell.output.ShellConsole;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Builds the console's command list: the built-in commands, then the commands of the extensions
 * found in the extensions folder. An extension's commands are the {@link Command} classes of the
 * packages its manifest names; the jar is on the class path, so they load from there.
 */
public final class ConsoleCommandLoader {

    private final List<InstalledExtension> installed = new ArrayList<>();

    /** The extension jars found at the start, loaded or not. */
    public Collection<InstalledExtension> getInstalledExtensions() {
        return Collections.unmodifiableList(installed);
    }

    /** The command list with the built-in commands and those of the extensions in the folder. */
    public CommandList load(Path extensionsFolder, ShellConsole console) {
        CommandList commands = new CommandList(this);
        for (Class<? extends Command> type : CommandCategoryCatalog.builtIns()) {
            commands.register(instantiate(type));
        }
        if (extensionsFolder != null && Files.isDirectory(extensionsFolder)) {
            try (Stream<Path> jars = Files.list(extensionsFolder)) {
                for (Path jar : jars.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar")).sorted().toList()) {
                    installed.add(loadExtension(jar, commands, console));
                }
            } catch (IOException e) {
                console.warn("The extensions folder " + extensionsFolder + " cannot be read: " + e.getMessage(), true);
            }
        }
        return commands;
    }

    private InstalledExtension loadExtension(Path jar, CommandList commands, ShellConsole console) {
        String jarName = jar.getFileName().toString();
        List<String> classNames = new ArrayList<>();
        Manifest manifest;
        try (JarFile file = new JarFile(jar.toFile())) {
            manifest = file.getManifest();
            List<String> packages = ExtensionHost.declaredPackages(manifest == null ? new Manifest() : manifest);
            for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
                String name = entries.nextElement().getName();
                int slash = name.lastIndexOf('/');
                if (name.endsWith(".class") && !name.contains("$") && slash > 0
                        && packages.contains(name.substring(0, slash))) {
                    classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.'));
                }
            }
        } catch (IOException | RuntimeException e) {
            console.warn("The extension " + jarName + " is damaged and was not loaded: " + e.getMessage(), true);
            return InstalledExtension.of(jar, null, InstalledExtension.State.DAMAGED);
        }
        String incompatibility = ExtensionHost.incompatibility(jarName, manifest, ExtensionHost.runningVersion());
        if (incompatibility != null) {
            console.warn(incompatibility, true);
            return InstalledExtension.of(jar, manifest, InstalledExtension.State.INCOMPATIBLE);
        }
        int loaded = 0;
        int failed = 0;
        for (String className : classNames) {
            Class<?> type;
            try {
                type = Class.forName(className, true, ConsoleCommandLoader.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                console.warn("The extension " + jarName + " is not on the class path (extensions/*): its commands are not available.", true);
                return InstalledExtension.of(jar, manifest, InstalledExtension.State.NOT_ON_CLASSPATH);
            } catch (LinkageError e) {
                failed++;
                continue;
            }
            if (!Command.class.isAssignableFrom(type) || Modifier.isAbstract(type.getModifiers())
                    || !Modifier.isPublic(type.getModifiers())) {
                continue;
            }
            try {
                commands.register(instantiate(type.asSubclass(Command.class)));
                loaded++;
            } catch (RuntimeException | LinkageError e) {
                console.warn("The command " + className + " of " + jarName + " could not be loaded: " + e, true);
                failed++;
            }
        }
        InstalledExtension.State state = failed == 0 ? InstalledExtension.State.LOADED
                : loaded > 0 ? InstalledExtension.State.PARTLY_LOADED : InstalledExtension.State.FAILED;
        return InstalledExtension.of(jar, manifest, state);
    }

    /** A new instance of the command's class, for an independent command list. */
    static Command newInstance(Command command) {
        return instantiate(command.getClass());
    }

    private static Command instantiate(Class<? extends Command> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type.getName() + " cannot be created: " + e, e);
        }
    }
}
