package com.telrovio.broadsql.controller.shell.scriptlibrary;

import com.telrovio.broadsql.controller.shell.commands.core.catalog.CatalogLinter;
import com.telrovio.broadsql.controller.shell.commands.core.catalog.EntryMetadata;
import com.telrovio.broadsql.controller.shell.scripts.ScriptParameters;
import com.telrovio.broadsql.controller.shell.scripts.StatementSplitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Offline (no database) validation of a script: metadata lint plus statement
 * segmentation diagnostics. Line/column positions are 1-based and absolute in
 * the original content.
 */
public final class ScriptValidator {

    /**
     * @param relativePath       path of the script, passed to the catalog lint
     * @param content            full script content including its header
     * @param knownInstances     configured instance names (for catalog lint)
     * @param knownEnvironments  environment names (for catalog lint)
     */
    public List<ValidationFinding> validate(String relativePath, String content,
            Set<String> knownInstances, Set<String> knownEnvironments) {
        List<ValidationFinding> findings = new ArrayList<>();
        // Parsed once; its metadata feeds the lint and its raw line count shifts body positions
        // back to absolute lines.
        ScriptMetadataHeader header = ScriptMetadataHeader.parse(content);

        // Malformed metadata lines
        findings.addAll(malformedMetadataFindings(header));

        // Catalog/lint findings on the resolved metadata
        String body = EntryMetadata.stripHeader(content);
        StatementSplitter.Result split = StatementSplitter.splitSpans(body);
        // Joining with a separator keeps adjacent statements apart when placeholder numbers are
        // collected.
        Set<Integer> paramNumbers = ScriptParameters.placeholders(
                String.join(" ; ", StatementSplitter.split(body)));
        for (String message : new CatalogLinter().lintEntry(relativePath, header.metadata(), paramNumbers,
                knownInstances, knownEnvironments)) {
            // Lint messages carry no position, so line and column are null.
            findings.add(ValidationFinding.warning(message, null, null));
        }

        // Segmentation diagnostics
        if (!split.isTerminated()) {
            // The splitter's line counts from the stripped body, so the header's line count is
            // added: with a 4-line header, body line 3 becomes line 7.
            findings.add(ValidationFinding.error(split.describeUnterminated(),
                    header.rawLines().size() + split.getUnterminatedLine(),
                    split.getUnterminatedColumn()));
        }
        return findings;
    }

    /**
     * Flags each header directive lacking a key/value separator; lines that are not directives
     * (null analysis) are skipped.
     */
    private List<ValidationFinding> malformedMetadataFindings(ScriptMetadataHeader header) {
        List<ValidationFinding> findings = new ArrayList<>();
        List<String> raw = header.rawLines();
        for (int i = 0; i < raw.size(); i++) {
            String line = raw.get(i);
            EntryMetadata.DirectiveLine directive = EntryMetadata.analyzeDirectiveLine(line);
            if (directive != null && !directive.hasSeparator()) {
                // Index i is 0-based, so the third header line reports line 3, always at column 1.
                findings.add(ValidationFinding.error("Malformed metadata line (missing key/value separator): "
                        + line.trim(), i + 1, 1));
            }
        }
        return findings;
    }
}
