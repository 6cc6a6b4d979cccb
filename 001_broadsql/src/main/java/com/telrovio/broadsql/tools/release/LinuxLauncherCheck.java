package com.telrovio.broadsql.tools.release;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Verifies the Linux launcher shipped to users: its line endings, how it finds Java, its classpath, its working directory, its settings file and
 * its file encoding.
 */
public final class LinuxLauncherCheck {

	/**
	 * The classpath argument: the installation's folders, separated by {@code :}.
	 */
	public static final String CLASSPATH_ARGUMENT = "-cp \"lib/*:drivers/*:extensions/*\"";

	/**
	 * How the script points Java at the bundled runtime.
	 */
	public static final String BUNDLED_JAVA = "JAVA=$RUNTIME/bin/java";

	/** The runtime sits in a {@code runtime} folder inside the installation. */
	public static final String RUNTIME_FOLDER = "RUNTIME=$BROADSQL_HOME/runtime";

	/** A Java path written into the script instead of found. */
	private static final Pattern HARD_CODED_JAVA = Pattern.compile("(?m)^\\s*(JRE_HOME|JAVA_HOME|JAVA)=/");

	/** {@code ;} is the classpath separator on Windows; in a shell it ends the command. */
	private static final Pattern WINDOWS_CLASSPATH = Pattern.compile("-cp\\s+\\S*;");

	/** A reference to {@code $CDF}, which the shell expands unless it is single-quoted. */
	private static final Pattern CDF_REFERENCE = Pattern.compile("\\$CDF");

	private LinuxLauncherCheck() {
	}

	/** The problems found in the launcher file; empty when it is correct. */
	public static List<String> problems(Path launcher) throws IOException {
		// A missing file is the only problem reported; content checks are skipped.
		if (!Files.isRegularFile(launcher)) {
			return List.of(launcher + " does not exist");
		}
		return problems(Files.readString(launcher, StandardCharsets.UTF_8));
	}

	/**
	 * The problems found in a launcher script; empty when it is correct.
	 */
	public static List<String> problems(String script) {
		List<String> problems = new ArrayList<>();
		// An exact prefix: a byte order mark, a CRLF ending or "#!/bin/bash" all fail.
		if (!script.startsWith("#!/bin/sh\n")) {
			problems.add("the first line must be #!/bin/sh (with an LF line ending)");
		}
		// A CR anywhere counts, not only at line ends.
		if (script.indexOf('\r') >= 0) {
			problems.add("CR characters: a shell script must have LF line endings");
		}
		if (HARD_CODED_JAVA.matcher(script).find()) {
			problems.add("a hard-coded Java location: Java must come from the bundled runtime, JAVA_HOME or the PATH");
		}
		int bundled = script.indexOf(BUNDLED_JAVA);
		// Only first occurrences are compared: a JAVA_HOME assignment at index 250 and the bundled
		// one at 400 is reported.
		int javaHome = script.indexOf("JAVA=$JAVA_HOME/bin/java");
		if (!script.contains(RUNTIME_FOLDER) || bundled < 0) {
			problems.add("the bundled runtime is not used (" + RUNTIME_FOLDER + ", " + BUNDLED_JAVA + ")");
		} else if (javaHome >= 0 && javaHome < bundled) {
			problems.add("JAVA_HOME is tried before the bundled runtime: the bundled runtime must win whatever JAVA_HOME says");
		}
		// The bundled runtime is native code: its platform must match this computer's.
		if (!script.contains("OS_ARCH") || !script.contains("uname -m")) {
			problems.add("the bundled runtime's platform (OS_ARCH of runtime/release) is not compared with this computer's (uname -m)");
		}
		if (!script.contains("\"$JAVA_HOME/bin/java\"") && !script.contains("$JAVA_HOME/bin/java")) {
			problems.add("JAVA_HOME/bin/java is not used");
		}
		if (!script.contains("command -v java")) {
			problems.add("java from the PATH is not used when JAVA_HOME is not set");
		}
		if (!script.contains("REQUIRED_JAVA=21")) {
			problems.add("the Java 21 requirement is not checked");
		}
		// Only a ';' inside the token right after -cp is caught.
		if (WINDOWS_CLASSPATH.matcher(script).find()) {
			problems.add("a Windows classpath (;): the Unix separator is :");
		}
		// The text must match character for character; a reordered or differently quoted classpath
		// fails even if equivalent.
		if (!script.contains(CLASSPATH_ARGUMENT)) {
			problems.add("the classpath argument must be exactly " + CLASSPATH_ARGUMENT);
		}
		// An argument that starts with a hyphen must reach BroadSQL as typed: a "-*)" case has to come before the one that turns an
		// argument into a connection name.
		int connectionName = script.indexOf("set -- \"-to=$1\"");
		// Only a tab-indented "-*)" counts; the first occurrence of each text is compared.
		int optionPassedThrough = script.indexOf("\t-*)");
		// When the script never rewrites an argument into a connection name, nothing is required.
		if (connectionName >= 0 && (optionPassedThrough < 0 || optionPassedThrough > connectionName)) {
			problems.add("an argument that starts with a hyphen becomes a connection name ("
					+ "set -- \"-to=$1\"): an option must be passed to BroadSQL as it was typed, through a \"-*)\" case before that one");
		}
		// The settings file is given relative to the installation folder.
		if (!script.contains("cd \"$BROADSQL_HOME\"")) {
			problems.add("the launcher does not start from the installation folder (cd \"$BROADSQL_HOME\")");
		}
		if (!script.contains("-Dbsql.settings=conf/broadsql.ini")) {
			problems.add("the settings file conf/broadsql.ini is not used");
		}
		if (!script.contains("-Dfile.encoding=UTF-8")) {
			problems.add("the file encoding is not UTF-8");
		}
		// Comment lines are skipped; elsewhere $CDF must be written as '$CDF'.
		for (String line : script.split("\n")) {
			// The script is split on LF only; lines whose first non-blank character is '#' are
			// skipped.
			if (line.trim().startsWith("#")) {
				continue;
			}
			Matcher m = CDF_REFERENCE.matcher(line);
			while (m.find()) {
				int start = m.start();
				// start > 0 avoids reading before the line. Only the exact form '$CDF' passes:
				// echo '$CDF' is accepted, echo "$CDF" is reported, once per occurrence.
				boolean singleQuoted = start > 0 && line.charAt(start - 1) == '\'' && line.startsWith("CDF'", start + 1);
				if (!singleQuoted) {
					problems.add("$CDF outside single quotes is expanded by the shell: [" + line.trim() + "]");
				}
			}
		}
		return problems;
	}
}
