package com.telrovio.broadsql.tools.release;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the banner comments of the shipped deploy files framed consistently — the {@code ====} rule lines, the
 * notice text between them, the closing rules — and checks that each file uses the line endings its type requires:
 * CRLF for the Windows command files ({@code .bat}/{@code .cmd}), LF for {@code .sh} and {@code .service}, anything
 * else left alone.
 *
 * <p>A banner is a run of lines of the form {@code <prefix>| <text> |} with the same prefix, opening and closing with
 * a rule of {@code =} signs. Re-framing pads every text line to the widest one and sets both rules to that width, so
 * every border of the frame is aligned. Everything outside a banner is left alone.
 *
 * <p>{@link #main} re-frames the deploy tree and exits with an error if a banner is still not aligned or a line
 * ending is wrong.
 */
public final class DeployBanners {

    /** The shipped text files examined for banners and line endings. */
    public static final Set<String> TEXT_EXTENSIONS =
            Set.of("bat", "cmd", "sh", "ps1", "ini", "txt", "properties", "xml", "cfg", "conf", "md", "service");

    /** comment marker, notice text, trailing blanks */
    private static final Pattern LINE = Pattern.compile("^([^|]*)\\| (.*?) \\|[ \\t]*$");

    /**
     * Used with matches(), so a rule's content is one or more '=' and nothing else.
     */
    private static final Pattern RULE = Pattern.compile("=+");

    private DeployBanners() {
    }

    /** A banner line: everything before the left border, and the text inside the frame without trailing blanks. */
    private record Parsed(String prefix, String content) {
        boolean isRule() {
            return RULE.matcher(content).matches();
        }
    }

    /**
     * The prefix is everything before the first '|'. The text runs to the last ' |' that has only
     * blanks after it, so the text may itself contain '|'. Example: 'rem | Hello   |' gives prefix
     * 'rem ' and content 'Hello'. Trailing blanks are stripped so that padding from an earlier
     * re-frame does not count toward the width. Leading blanks are kept. Returns null when the
     * line is not framed this way.
     */
    private static Parsed parse(String line) {
        Matcher m = LINE.matcher(line);
        return m.matches() ? new Parsed(m.group(1), StringUtils.stripEnd(m.group(2), null)) : null;
    }

    /** The index of the closing rule of a banner opening at {@code start}, or -1. */
    private static int bannerEnd(List<String> lines, int start) {
        // A banner must open with a rule line.
        Parsed open = parse(lines.get(start));
        if (open == null || !open.isRule()) return -1;
        for (int i = start + 1; i < lines.size(); i++) {
            Parsed p = parse(lines.get(i));
            // Every line up to the closing rule must be framed with the same prefix. Otherwise
            // nothing from start counts as a banner, and its lines stay untouched.
            if (p == null || !p.prefix().equals(open.prefix())) return -1;
            // The first rule after the opening one closes the banner, so a banner never contains a
            // rule line.
            if (p.isRule()) return i > start + 1 ? i : -1; // an empty frame is not a banner
        }
        return -1;
    }

    /** Recognizes shipped banners by what they SAY, so a mangled one cannot make the check overlook it. */
    private static boolean isBannerText(String line) {
        // Both phrases must be on the same line.
        return line.contains("BroadSQL release") && line.contains("TelroVio.com");
    }

    /** Re-frames every well-formed banner. Everything else — comments, code, broken banners — is left alone. */
    public static List<String> normalize(List<String> lines) {
        // Works on a copy; the caller's list is not changed.
        List<String> out = new ArrayList<>(lines);
        for (int start = 0; start < out.size(); start++) {
            int end = bannerEnd(out, start);
            if (end < 0) continue;
            String prefix = parse(out.get(start)).prefix();
            int width = 0;
            // The width comes from the text lines only; the old lengths of the rules are ignored.
            // Example: texts 'ab' and 'abcd' give width 4 and rules '| ==== |'.
            for (int i = start + 1; i < end; i++) width = Math.max(width, parse(out.get(i)).content().length());
            out.set(start, prefix + "| " + StringUtils.repeat('=', width) + " |");
            for (int i = start + 1; i < end; i++)
                out.set(i, prefix + "| " + StringUtils.rightPad(parse(out.get(i)).content(), width) + " |");
            out.set(end, prefix + "| " + StringUtils.repeat('=', width) + " |");
            // This jumps to the closing rule, and the loop's increment then steps past it. That
            // keeps a closing rule from being taken as the opening of the next banner.
            start = end;
        }
        return out;
    }

    /** What is wrong with the banners of these lines; empty if they are all aligned and framed. */
    public static List<String> problems(List<String> lines) {
        List<String> problems = new ArrayList<>();
        // Marks the lines of well-formed banners, so that banner text anywhere else can be
        // reported below.
        boolean[] inBanner = new boolean[lines.size()];
        for (int start = 0; start < lines.size(); start++) {
            int end = bannerEnd(lines, start);
            if (end < 0) continue;
            // The opening rule sets the reference: total length, first '|' and last '|'. Every
            // line of the banner must match all three.
            int length = lines.get(start).length();
            int right = lines.get(start).lastIndexOf('|');
            int left = lines.get(start).indexOf('|');
            for (int i = start; i <= end; i++) {
                inBanner[i] = true;
                String line = lines.get(i);
                if (line.length() != length || line.indexOf('|') != left || line.lastIndexOf('|') != right)
                    problems.add("line " + (i + 1) + ": banner borders not aligned with line " + (start + 1) + ": ["
                            + line + "]");
            }
            if (!RULE.matcher(parse(lines.get(end)).content()).matches()
                    || !parse(lines.get(start)).content().equals(parse(lines.get(end)).content()))
                problems.add("line " + (end + 1) + ": the closing rule differs from the opening rule");
            start = end;
        }
        // Banner text in a line that no well-formed banner covers is reported. A broken frame,
        // which normalize leaves alone, therefore still fails the check.
        for (int i = 0; i < lines.size(); i++)
            if (!inBanner[i] && isBannerText(lines.get(i)))
                problems.add("line " + (i + 1) + ": banner text outside a well-formed banner: [" + lines.get(i) + "]");
        return problems;
    }

    /** The shipped text files under the deploy tree, except those below lib, drivers and extensions. */
    public static List<Path> textFiles(Path deployDir) throws IOException {
        try (Stream<Path> files = Files.walk(deployDir)) {
            // Only lib, drivers and extensions directly below the deploy directory are excluded.
            // Separators are turned into '/' so the pattern matches on Windows too. Sorting gives
            // a stable order of fixes and reports.
            return files.filter(Files::isRegularFile)
                    .filter(p -> {
                        String name = p.getFileName().toString();
                        // dot > 0 skips names with no dot and names whose only dot is the first
                        // character. The extension match ignores case.
                        int dot = name.lastIndexOf('.');
                        return dot > 0 && TEXT_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
                    })
                    .filter(p -> !deployDir.relativize(p).toString().replace('\\', '/')
                            .matches("(lib|drivers|extensions)/.*"))
                    .sorted().toList();
        }
    }

    /** Splits at LF or CRLF; a trailing line break leaves a trailing empty line. */
    private static List<String> readLines(String text) {
        // Limit -1 keeps trailing empty strings, so joining the lines again restores a final line
        // break. Example: 'a\r\nb\n' gives [a, b, '']. A lone CR does not split a line.
        return new ArrayList<>(List.of(text.split("\r?\n", -1)));
    }

    /** The line ending the operating system expects — or null when a file may use either. */
    public static String requiredLineEnding(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".bat") || name.endsWith(".cmd"))
            return "\r\n"; // Windows command files
        if (name.endsWith(".sh") || name.endsWith(".service"))
            return "\n";   // shell scripts and systemd units
        return null;
    }

    /**
     * Re-frames the banners of one file and converts the line endings its type requires. The file is read and written
     * as ISO-8859-1, so no other byte in it changes.
     *
     * @return whether the file was changed
     */
    public static boolean normalizeFile(Path file) throws IOException {
        // ISO-8859-1 maps each byte to one char and back, so any byte sequence survives the round
        // trip.
        String text = Files.readString(file, StandardCharsets.ISO_8859_1);
        String required = requiredLineEnding(file);
        // When no ending is required, a file containing any CRLF is written with CRLF throughout,
        // and any other file with LF.
        String eol = required != null ? required : (text.contains("\r\n") ? "\r\n" : "\n");
        List<String> lines = readLines(text);
        List<String> reframed = normalize(lines);
        // A file with no required line ending and no banner to re-frame is not rewritten.
        if (required == null && reframed.equals(lines)) return false;
        String normalized = String.join(eol, reframed);
        // Nothing is written when the result equals the original, so an unchanged file keeps its
        // modification time.
        if (normalized.equals(text)) return false;
        Files.writeString(file, normalized, StandardCharsets.ISO_8859_1);
        return true;
    }

    /** What is wrong with the line endings of a file; null when they are as required. */
    public static String lineEndingProblem(String name, byte[] content) {
        String required = requiredLineEnding(Path.of(name));
        if (required == null) return null;
        String text = new String(content, StandardCharsets.ISO_8859_1);
        // Any CR anywhere fails an LF file, not only a CR before a line break.
        if (required.equals("\n"))
            return text.indexOf('\r') < 0 ? null : name + " must have LF line endings"
                    + " (a shell script or systemd unit with CR characters does not work)";
        // Reports the first LF not preceded by CR, with lines numbered from 1. A last line without
        // a line break is accepted.
        int line = 1;
        for (int i = 0; i < text.length(); i++)
            if (text.charAt(i) == '\n') {
                // i == 0 covers a file that starts with LF, where there is no preceding character.
                if (i == 0 || text.charAt(i - 1) != '\r')
                    return name + " must have CRLF line endings (Windows command file): line " + line + " ends with LF only";
                line++;
            }
        return null;
    }

    /** Every line-ending fault in the deploy tree. */
    public static List<String> lineEndingProblems(Path deployDir) throws IOException {
        List<String> all = new ArrayList<>();
        for (Path file : textFiles(deployDir)) {
            String problem = lineEndingProblem(deployDir.relativize(file).toString().replace('\\', '/'),
                    Files.readAllBytes(file));
            if (problem != null) all.add(problem);
        }
        return all;
    }

    /** Every banner fault in the deploy tree. */
    public static List<String> problems(Path deployDir) throws IOException {
        List<String> all = new ArrayList<>();
        for (Path file : textFiles(deployDir))
            for (String problem : problems(readLines(Files.readString(file, StandardCharsets.ISO_8859_1))))
                all.add(deployDir.relativize(file) + " " + problem);
        return all;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("Usage: DeployBanners <deployDir>");
            System.exit(1);
        }
        Path deployDir = Path.of(args[0]);
        // Re-frames first, then checks the files again from disk, so only what re-framing could
        // not fix is reported. The exit status is 1 for a usage error or any remaining problem.
        for (Path file : textFiles(deployDir)) {
            if (normalizeFile(file))
                System.out.println("[DeployBanners] re-framed the banners or line endings of " + deployDir.relativize(file));
        }
        List<String> problems = new ArrayList<>(problems(deployDir));
        problems.addAll(lineEndingProblems(deployDir));
        if (!problems.isEmpty()) {
            problems.forEach(p -> System.err.println("[DeployBanners] " + p));
            System.exit(1);
        }
    }
}
