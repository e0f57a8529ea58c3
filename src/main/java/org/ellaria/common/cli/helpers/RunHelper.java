/*
 * Runs action lines in batches for the run family of actions. Each public run method gathers its
 * input: the client's line list, the entries of a list, CSV rows or SQL rows. It puts replacement
 * variables into the client's replace map and sends the lines through runLines. runLines applies
 * find-replace and the common parameters, asks the client to run each line, and counts good and
 * bad results in TrackingCounts, which then feed the client's completion message. The replace map
 * lives on the client, and nothing here removes keys, so a value set for one entry or row stays
 * until it is overwritten.
 */
package org.ellaria.common.cli.helpers;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;
import org.ellaria.common.cli.DatabaseParameters;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.TrackingCounts;

/**
 * The run actions: action lines from the input or a file, once per list entry, CSV row or SQL row.
 */
public class RunHelper {
    /**
     * The options that every run action accepts, appended to each help entry below.
     */
    static final String RUN_OPTIONS = "common, continue, simulate, quiet, encoding, clearFileBeforeAppend, findReplace, findReplaceRegex";

    protected final CliClient client;

    public RunHelper(CliClient client) {
        this.client = client;
    }

    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws CliClient.ClientException {
        // A new counter for each call, so results from an earlier run are not carried into this
        // one.
        TrackingCounts counts = new TrackingCounts();
        runLines(client.getRunFromLineList(), counts, continueOnError, quiet, simulate);
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Runs only when the value matches the pattern (or there is none).
     */
    public String runIf(String value, Pattern pattern, boolean continueOnError, boolean quiet, boolean simulate)
            throws CliClient.ClientException {
        // matches() must match the whole value, so the regex a skips the value abc; value must not
        // be null when a pattern is given.
        if (pattern != null && !pattern.matcher(value).matches()) {
            // In quiet mode a skipped run returns an empty message.
            return quiet ? "" : "Run skipped as value " + value + " does not match the regex.";
        }
        return run(continueOnError, quiet, simulate);
    }

    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws CliClient.ClientException {
        TrackingCounts counts = new TrackingCounts();
        // The line list is read once and reused for every entry.
        List<String> lineList = client.getRunFromLineList();
        // For the list "x, 'y,z'" the lines run twice, with entry x and then entry y,z; an empty
        // or missing list runs nothing. All entries share one counter, so after a failure the
        // lines of later entries are skipped unless continueOnError is set.
        for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(client.getString("list"))) {
            client.getReplaceMap().put("entry", entry);
            runLines(lineList, counts, continueOnError, quiet, simulate);
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * Each row of the file's CSV, under its header, is one action line.
     */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws CliClient.ClientException {
        String csv = client.getFileAsString(client.getRequiredString("file"), client.getString("encoding"));
        List<Map<String, String>> rowList = new ArrayList<>();
        try {
            // The first record is the header and names the columns, and empty lines are skipped,
            // so a file that holds only a header gives no rows and runs no actions.
            for (CSVRecord record : CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setIgnoreEmptyLines(true).build()
                    .parse(new StringReader(csv))) {
                rowList.add(record.toMap());
            }
        } catch (IOException | RuntimeException e) {
            // Parse failures, including runtime errors from malformed input, become a
            // ClientException that carries the parser's message.
            throw new CliClient.ClientException("Invalid CSV data: " + e.getMessage());
        }
        return runRows(rowList, continueOnError, quiet, simulate);
    }

    /**
     * Each row the SQL gives, by column label, is one action line.
     */
    public String runFromSql(DatabaseParameters parameters, boolean continueOnError, boolean quiet, boolean simulate)
            throws CliClient.ClientException {
        // Both values must be non-empty; user and password are passed on as they are.
        if (parameters.getUrl().isEmpty() || parameters.getSql().isEmpty()) {
            throw new CliClient.ParameterClientException("runFromSql requires the url and sql parameters.");
        }
        List<Map<String, String>> rowList = new ArrayList<>();
        // Every row is read into memory before any action runs, so the connection, statement and
        // result set are all closed by the try-with-resources block first, also when an error
        // occurs.
        try (Connection connection = DriverManager.getConnection(parameters.getUrl(), parameters.getUser(), parameters.getPassword());
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(parameters.getSql())) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int column = 1; column <= metaData.getColumnCount(); column++) {
                    // Column labels, which include AS aliases, become the parameter names; an SQL
                    // NULL gives null, which runRows skips as blank.
                    row.put(metaData.getColumnLabel(column), resultSet.getString(column));
                }
                rowList.add(row);
            }
        } catch (SQLException e) {
            throw new CliClient.ClientException("SQL error: " + e.getMessage());
        }
        return runRows(rowList, continueOnError, quiet, simulate);
    }

    /**
     * A row becomes --name "value" for each non-blank cell; its cells are also replacement
     * variables for the line.
     */
    protected String runRows(List<Map<String, String>> rowList, boolean continueOnError, boolean quiet, boolean simulate)
            throws CliClient.ClientException {
        // One counter is shared by all rows.
        TrackingCounts counts = new TrackingCounts();
        for (Map<String, String> row : rowList) {
            StringBuilder line = new StringBuilder();
            for (Map.Entry<String, String> cell : row.entrySet()) {
                // A blank cell adds neither a parameter nor a variable, so a variable of the same
                // name from an earlier row keeps its old value.
                if (StringUtils.isNotBlank(cell.getValue())) {
                    client.getReplaceMap().put(cell.getKey(), cell.getValue());
                    // For the row {summary: Fix it, priority: High}, the line becomes --summary
                    // "Fix it" --priority "High".
                    line.append(" --").append(cell.getKey()).append(" \"").append(cell.getValue()).append('"');
                }
            }
            // Each row runs as a one-line list, so once a row has failed, every later row breaks
            // out at once unless continueOnError is set.
            runLines(List.of(line.toString().trim()), counts, continueOnError, quiet, simulate);
        }
        return client.getRunActionCompletionMessage(counts, quiet);
    }

    /**
     * The loop every run shares. After the first failure later lines are skipped unless
     * continueOnError.
     */
    public void runLines(List<String> lineList, TrackingCounts counts, boolean continueOnError, boolean quiet, boolean simulate)
            throws CliClient.ClientException {
        for (String line : lineList) {
            // The check uses the counts passed in, which may already hold failures from earlier
            // calls, and it runs before each line, so the line that fails is still counted.
            if (!counts.noBad() && !continueOnError) {
                break;
            }
            // Replacement runs first so that isActionLine sees the substituted text, and it runs
            // again after the common parameters are added so that variables inside them are
            // replaced too.
            line = client.findReplace(line);
            // Lines that isActionLine rejects count as neither good nor bad.
            if (client.isActionLine(line, quiet)) {
                if (client.doSingleRunLine(client.findReplace(client.updateLineWithCommon(line)), quiet, simulate)) {
                    counts.addGood();
                } else {
                    counts.addBad();
                }
            }
        }
    }

    public ActionHelp actionHelpForRun() {
        // The empty third argument means run has no required parameters.
        return new ActionHelp("run", "Run the action lines of the input parameter or of a file.", "", "input, file, " + RUN_OPTIONS);
    }

    public ActionHelp actionHelpForRunIf() {
        return new ActionHelp("runIf", "Run like run, but only when the value parameter matches the regex.", "value",
                "regex, input, file, " + RUN_OPTIONS);
    }

    public ActionHelp actionHelpForRunFromList() {
        // The sixth argument names the entry variable that runFromList sets for each list entry.
        return new ActionHelp("runFromList", "Run the action lines once for each entry of a comma separated list.", "list",
                "input, file, " + RUN_OPTIONS, "", "entry");
    }

    public ActionHelp actionHelpForRunFromCsv() {
        // Here file is required and input is not offered; "each column name" describes the
        // variables that runRows sets.
        return new ActionHelp("runFromCsv", "Run an action for each row of a CSV file with a header row of parameter names.", "file",
                RUN_OPTIONS, "", "each column name");
    }

    public ActionHelp actionHelpForRunFromSql() {
        // dbUser and dbPassword are the parameter names that supply the user and password of
        // DatabaseParameters.
        return new ActionHelp("runFromSql", "Run an action for each row of an SQL query whose column labels are parameter names.",
                "url, sql", "dbUser, dbPassword, " + RUN_OPTIONS, "", "each column label");
    }
}
