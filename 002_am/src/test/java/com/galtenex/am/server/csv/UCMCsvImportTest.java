/*
 * Calls moveProcessedFileAndCreateSummary with a summary built by hand for a TargetResource file.
 * The summary is a JSON object holding a date, the file name, one failure and two successes, with
 * a details array of one object per failure. The method moves the CSV into the processed directory
 * and writes summary.csv beside it. The test then reads the second line of that file.
 */
package com.galtenex.am.server.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtenex.am.server.csv.IUCMCsvImport.ColumnSummary;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UCMCsvUtil's update from file moves each processed file away and appends its counts and failures
 * to summary.csv; the tools put the counts and error codes into the summary as numbers.
 */
public class UCMCsvImportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void summaryHoldsTheCountsAndFailures() throws Exception {
        File csv = tmp.newFile("connectors.csv");
        // The processed directory is not created beforehand; only its canonical path is passed.
        File processed = new File(tmp.getRoot(), "processed");

        JSONObject summary = new JSONObject();
        summary.put(ColumnSummary.Date.name(), "Sat Dec 12 10:00:00 UTC 2026");
        summary.put(ColumnSummary.FileName.name(), csv.getName());
        // The counts are stored as JSON numbers, not strings, as the tools put them.
        summary.put(ColumnSummary.TotalFailed.name(), 1);
        summary.put(ColumnSummary.TotalSuccess.name(), 2);
        JSONObject failure = new JSONObject();
        failure.put(ColumnSummary.ObjectId.name(), "NoSuchResource");
        failure.put(ColumnSummary.ErrorCode.name(), 60069);
        failure.put(ColumnSummary.ErrorMessage.name(), "connector id NoSuchResource not found");
        summary.put("details", new JSONArray().put(failure));

        new UCMCsvImport().moveProcessedFileAndCreateSummary(csv.getCanonicalPath(), processed.getCanonicalPath(),
                "TargetResource", summary);

        // The CSV is gone from where it was, and the processed directory holds exactly two
        // entries: the moved file and summary.csv.
        assertTrue(!csv.exists() && processed.list().length == 2);
        // Index 1 is the second line, after the first one.
        List<String> lines = Files.readAllLines(new File(processed, "summary.csv").toPath(), StandardCharsets.UTF_8);
        // The summary's date, file name, failed and success counts come first, then the failure's
        // object id, code and message. Every field is quoted, and the numbers appear as quoted
        // digits.
        assertEquals("\"Sat Dec 12 10:00:00 UTC 2026\",\"connectors.csv\",\"1\",\"2\",\"NoSuchResource\",\"60069\","
                + "\"connector id NoSuchResource not found\"", lines.get(1));
    }
}
