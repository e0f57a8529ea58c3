/*
 * Base of the command-line clients: doWork parses the arguments with JSAP, prints help or calls
 * the subclass's handleRequest, and maps failures to an exit code. addParameters registers the
 * parameters once per client, and getString and the other getters read them back from the stored
 * parse result. Action output goes through standardFinishNew, which can cut CSV columns and write
 * to a file. Runs read action lines, apply replacements, and hand each line to a client from
 * getNewClient, while the Base given to the constructor holds the replacement map and the per-run
 * file state.
 */
package org.ellaria.common.cli;

import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;
import org.ellaria.common.cli.helpers.RunHelper;
import org.ellaria.common.cli.objects.ActionHelp;
import org.ellaria.common.cli.objects.TrackingCounts;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * A command-line client: its parameters, its output and its runs of other actions.
 */
public abstract class CliClient {

    /**
     * Numeric process exit status; doWork returns SUCCESS (0) or FAILURE (1).
     */
    public enum ExitCode {
        SUCCESS(0), FAILURE(1);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    /**
     * Root of the client's own failures; doWork prints its message to standard error and returns
     * FAILURE.
     */
    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    /**
     * Thrown for missing or bad parameters, including JSAP parse errors, invalid regexes and
     * unknown column names.
     */
    public static class ParameterClientException extends ClientException {
        public ParameterClientException(String message) {
            super(message);
        }
    }

    /**
     * Thrown for an unknown action name, with the text from getActionNotFoundMessage.
     */
    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /**
     * A failed remote request. Not a ClientException, so callers catch both.
     */
    public static class RemoteRestException extends Exception {
        public RemoteRestException(String message) {
            super(message);
        }
    }

    /**
     * HTTP 401.
     */
    public static class RemoteNotAuthorizedException extends RemoteRestException {
        public RemoteNotAuthorizedException(String message) {
            super(message);
        }
    }

    /**
     * HTTP 400.
     */
    public static class RemoteInvalidRequestException extends RemoteRestException {
        public RemoteInvalidRequestException(String message) {
            super(message);
        }
    }

    static final String SPECIAL_DOUBLE_QUOTE = "@quote@";

    /**
     * Passed in by the constructor; it holds the replacement map and the set of files already
     * cleared in this run.
     */
    protected final Base base;
    /**
     * Built on the first parse; getHelp reads its help text, so it needs a prior parse.
     */
    protected JSAP jsap;
    /**
     * Result of the last successful parse; getString and hasOption treat null as "not given", but
     * getInteger does not check it.
     */
    protected JSAPResult jsapResult;
    /**
     * verbose and debug are only switched on by setJsapResult, never off, so a flag from an
     * earlier parse or a setter stays set.
     */
    protected boolean verbose;
    protected boolean debug;
    /**
     * When set, its clearFileBeforeAppend option also applies to this client's file writes.
     */
    protected CliClient parentClient;
    protected DefaultCrossClientHelper crossClientHelper;
    protected RunHelper runHelper;

    public CliClient(Base base) {
        this.base = base;
    }

    /**
     * Runs the named action and returns the text to print; an empty or null result prints nothing.
     */
    public abstract String handleRequest(String action) throws ClientException, RemoteRestException;

    public abstract String getClientName();

    /**
     * Fresh client of the same kind; doSingleRunLine runs each action line in one.
     */
    public abstract CliClient getNewClient();

    /**
     * Runs one command line: help, or the action with its result printed. Failures are printed to
     * standard error and give FAILURE.
     */
    public ExitCode doWork(String[] args) {
        try {
            parse(args);
            // Help wins over the action: with --help no action is needed or run.
            if (jsapResult.getBoolean("help")) {
                getOut().println(getHelp());
                return ExitCode.SUCCESS;
            }
            // action is required, so a missing one fails with a ParameterClientException before
            // any request is made.
            String result = handleRequest(getRequiredString("action"));
            if (StringUtils.isNotEmpty(result)) {
                getOut().println(result);
            }
            return ExitCode.SUCCESS;
        } catch (ClientException | RemoteRestException e) {
            // Errors go to standard error, so standard output holds only results.
            System.err.println(e.getMessage());
            if (debug) {
                e.printStackTrace();
            }
            return ExitCode.FAILURE;
        }
    }

    /**
     * Registers the parameters on first use and parses the arguments into the jsap result.
     */
    public void parse(String[] args) throws ParameterClientException {
        // The JSAP instance and its parameters are built once per client, so a second parse reuses
        // them.
        if (jsap == null) {
            jsap = new JSAP();
            addParameters();
        }
        JSAPResult result = jsap.parse(args);
        if (!result.success()) {
            List<String> messages = new ArrayList<>();
            // JSAP can report several errors; they are joined with spaces into one exception
            // message.
            for (Iterator<?> iterator = result.getErrorMessageIterator(); iterator.hasNext();) {
                messages.add(String.valueOf(iterator.next()));
            }
            throw new ParameterClientException(String.join(" ", messages));
        }
        // Stored only on success, so a failed parse leaves the previous result in place.
        setJsapResult(result);
    }

    //--------------------------------------------------------------------------------------------
    // Help
    //--------------------------------------------------------------------------------------------

    protected void addActionHelp(List<ActionHelp> list) {
    }

    /**
     * Lists each ActionHelp that subclasses add, skipping nulls, then JSAP's own parameter help.
     */
    protected String getHelp() {
        StringBuilder sb = new StringBuilder("Usage: --action <action> [parameters]\n\nActions:\n");
        List<ActionHelp> list = new ArrayList<>();
        addActionHelp(list);
        for (ActionHelp help : list) {
            if (help != null) {
                sb.append('\n').append(help.getName()).append(" - ").append(help.getDescription());
                PrettyUtils.appendLineNotBlank(sb, "Required parameters", help.getRequiredParameters(), 1);
                PrettyUtils.appendLineNotBlank(sb, "Optional parameters", help.getOptionalParameters(), 1);
                PrettyUtils.appendLineNotBlank(sb, "Output formats", help.getOutputFormats(), 1);
                PrettyUtils.appendLineNotBlank(sb, "Replacement variables", help.getReplacementVariables(), 1);
                sb.append('\n');
            }
        }
        return sb.append("\nParameters:\n\n").append(jsap.getHelp()).toString();
    }

    public static String getActionNotFoundMessage(String action) {
        // For action foo, the message names foo as quoted by quoteString and points to --help.
        return "Action " + CliUtils.quoteString(action) + " is not valid. Use --help to list the actions.";
    }

    public ActionHelp actionHelpForGetClientInfo() {
        return new ActionHelp("getClientInfo", "Get information about this client.", "", "");
    }

    public ActionHelp actionHelpForValidateLicense() {
        return new ActionHelp("validateLicense", "Validate that this client is licensed on the server.", "", "");
    }

    /**
     * The version comes from the jar manifest, so it is unknown when not run from the jar.
     */
    public String getClientInfo() {
        String version = getClass().getPackage().getImplementationVersion();
        return getClientName() + " client version: " + ((version == null) ? "unknown" : version);
    }

    //--------------------------------------------------------------------------------------------
    // Parameters
    //--------------------------------------------------------------------------------------------

    protected void addParameters() {
        // Only action has a short flag (-a); every other parameter takes its long flag only.
        register(new FlaggedOption("action").setStringParser(JSAP.STRING_PARSER).setShortFlag('a').setLongFlag("action"),
                "Requested operation to perform.");
        addSwitch("help", "Show help for the actions and parameters.");
        addSwitch("verbose", "Print requests and other details.");
        addSwitch("debug", "Print stack traces on errors.");
        addSwitch("quiet", "Print fewer messages.");
        addSwitch("continue", "Continue after errors in runs and ignore existing or missing objects where an action allows it.");
        addSwitch("simulate", "Print the run lines without running them.");
        addOption("file", "Output file, or the input file of a run.");
        addSwitch("append", getAppendParameterDescription());
        addSwitch("clearFileBeforeAppend", "Empty the output file on its first write in a run, then append.");
        addOption("encoding", "Character encoding of files. Default is UTF-8.");
        // Defaults to 1, so getInteger on it works even when the user leaves it out.
        register(new FlaggedOption("outputFormat").setStringParser(JSAP.INTEGER_PARSER).setDefault("1").setLongFlag("outputFormat"),
                "Output format of an action, a number.");
        addOption("dateFormat", "Format of dates in output, as Java's SimpleDateFormat takes it.");
        // 2147483647 is Integer.MAX_VALUE, so by default lists are not cut.
        register(new FlaggedOption("limit").setStringParser(JSAP.INTEGER_PARSER).setDefault("2147483647").setLongFlag("limit"),
                "Maximum number of entries in a list.");
        addOption("regex", "Regular expression that list entries must match.");
        addOption("columns", "Comma separated list of column names or numbers (1-based) to keep in CSV output.");
        addOption("value", "Value, such as the value runIf tests.");
        addOption("common", "Parameters added to every action line of a run.");
        addOption("input", "Action lines of a run; \\n separates lines.");
        addOption("list", "Comma separated list of entries for runFromList.");
        addOption("findReplace", "Comma separated find:replace pairs applied to run lines. Single quote a pair holding a comma.");
        addOption("findReplaceRegex", "Comma separated regex:replacement pairs applied to run lines.");
        addOption("url", "Database URL for runFromSql.");
        addOption("dbUser", "Database user.");
        addOption("dbPassword", "Database password.");
        addOption("sql", "SQL query whose rows become action lines.");
        addSwitch("licenseTest", "Use the licence test path where the server offers one.");
    }

    /**
     * Subclasses may override this to change the help text of append.
     */
    protected String getAppendParameterDescription() {
        return "Append output to an existing file.";
    }

    protected void addOption(String name, String description) {
        register(new FlaggedOption(name).setStringParser(JSAP.STRING_PARSER).setLongFlag(name), description);
    }

    /**
     * Unlike addOption, the option may be given more than once on one command line.
     */
    protected void addOptionMultipleDeclarations(String name, String description) {
        register(new FlaggedOption(name).setStringParser(JSAP.STRING_PARSER).setAllowMultipleDeclarations(true).setLongFlag(name), description);
    }

    protected void addSwitch(String name, String description) {
        register(new Switch(name).setLongFlag(name), description);
    }

    /**
     * A registration error, such as a duplicate name, becomes an unchecked IllegalStateException
     * instead of a checked one.
     */
    protected void register(Parameter parameter, String description) {
        parameter.setHelp(description);
        try {
            jsap.registerParameter(parameter);
        } catch (JSAPException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * "" when the parameter is not given.
     */
    public String getString(String name) {
        // Also works before any parse, when jsapResult is still null.
        String value = (jsapResult == null) ? null : jsapResult.getString(name);
        return (value == null) ? "" : value;
    }

    public String getRequiredString(String name) throws ParameterClientException {
        String value = getString(name);
        if (value.isEmpty()) {
            throw new ParameterClientException("Missing required parameter: " + name + ".");
        }
        return value;
    }

    /**
     * The first of the two parameters that is given.
     */
    public String getRequiredString(String name, String otherName) throws ParameterClientException {
        // With name empty and otherName set to X, the result is X; when both are empty, the
        // message names both.
        String value = getString(name).isEmpty() ? getString(otherName) : getString(name);
        if (value.isEmpty()) {
            throw new ParameterClientException("Missing required parameter: " + name + " or " + otherName + ".");
        }
        return value;
    }

    public int getInteger(String name) {
        // Reads jsapResult directly, so a parse must come first; after one, outputFormat and limit
        // have their defaults even when not given.
        return jsapResult.getInt(name);
    }

    public boolean hasOption(String name) {
        // True only for values the user typed, not JSAP defaults, so hasOption("limit") is false
        // when limit just defaults.
        return (jsapResult != null) && jsapResult.userSpecified(name);
    }

    /**
     * Null without a regex parameter. List filters match the whole text with it.
     */
    public Pattern getRegexPattern() throws ParameterClientException {
        return getPattern(getString("regex"));
    }

    protected Pattern getPattern(String regex) throws ParameterClientException {
        try {
            // An empty regex gives null, which callers must handle; a bad one becomes a
            // ParameterClientException that quotes the pattern.
            return regex.isEmpty() ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new ParameterClientException("Invalid regex " + CliUtils.quoteString(regex) + ": " + e.getDescription() + ".");
        }
    }

    public String getFileParameter() {
        return getString("file");
    }

    public String getFileAsString(String file, String encoding) throws ClientException {
        try {
            // RuntimeException covers a bad encoding name from Charset.forName and a bad path from
            // Path.of, as well as read errors.
            return Files.readString(Path.of(file), getCharset(encoding));
        } catch (IOException | RuntimeException e) {
            throw new ClientException("Unable to read file " + CliUtils.quoteString(file) + ": " + e.getMessage());
        }
    }

    protected Charset getCharset(String encoding) {
        // A blank or missing encoding means UTF-8; an unknown name throws from Charset.forName.
        return StringUtils.isBlank(encoding) ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    }

    /**
     * Stands for a double quote inside parameter values.
     */
    public String getSpecialDoubleQuote() {
        return SPECIAL_DOUBLE_QUOTE;
    }

    public DatabaseParameters getDatabaseParameters() {
        // Parameters that are not given reach DatabaseParameters as empty strings through
        // getString.
        return new DatabaseParameters(getString("url"), getString("dbUser"), getString("dbPassword"), getString("sql"));
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public void setJsapResult(JSAPResult jsapResult) {
        this.jsapResult = jsapResult;
        verbose |= jsapResult.userSpecified("verbose");
        debug |= jsapResult.userSpecified("debug");
    }

    public boolean getVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public Base getBase() {
        return base;
    }

    /**
     * Single point for normal output; every message and result of this class is printed through
     * it.
     */
    public PrintStream getOut() {
        return System.out;
    }

    /**
     * Echoes the raw text when verbose, then parses it; text that is not JSON, or is JSON but not
     * an object, fails with the text in the message.
     */
    public JSONObject getJsonWithVerboseLogging(String text) throws ClientException {
        if (verbose) {
            getOut().println(text);
        }
        try {
            return (JSONObject) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException e) {
            throw new ClientException("Invalid JSON: " + text);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Output
    //--------------------------------------------------------------------------------------------

    public String standardFinishNew(String summary, StringBuilder output) throws ClientException {
        // Treats the output as always having data.
        return standardFinishNew(summary, true, output);
    }

    /**
     * Without data the summary alone. Otherwise the output, cut to the columns parameter, goes to
     * the file parameter when given, else after the summary.
     */
    public String standardFinishNew(String summary, boolean hasData, StringBuilder output) throws ClientException {
        if (!hasData) {
            return summary;
        }
        // Formatted output starts with a line break, which is not kept.
        String data = StringUtils.removeStart(hasOption("columns") ? getColumns(output.toString()) : output.toString(), "\n");
        // The columns cut and the removal of the leading line break above happen before the file
        // or summary choice, so both paths get the same data.
        String file = getFileParameter();
        if (!file.isEmpty()) {
            // Appends only with append; clearFileBeforeAppend on this client or its parent makes
            // the first write to a file in a run truncate. For example, three run lines with both
            // options writing out.csv: the first truncates and the next two append, since
            // isFirstWriteInRun is true only once until startRun. Short-circuiting records the
            // file in the run set only when append and clearFileBeforeAppend are both set.
            boolean append = hasOption("append") && !((hasOption("clearFileBeforeAppend") || parentClient != null && parentClient.hasOption("clearFileBeforeAppend")) && base.isFirstWriteInRun(file));
            try {
                // A file gets whole lines, so appended output starts on a line of its own.
                Files.writeString(Path.of(file), data.endsWith("\n") ? data : data + "\n", getCharset(getString("encoding")), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                        append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException | RuntimeException e) {
                // Any write failure, including a bad encoding or path, becomes a ClientException
                // that quotes the file.
                throw new ClientException("Unable to write file " + CliUtils.quoteString(file) + ": " + e.getMessage());
            }
            // With a file, only the summary and the file name are returned; the data itself is not
            // printed.
            return (summary.isEmpty() ? "" : summary + ". ") + "Output written to file: " + file;
        }
        // Without a file, the result is the summary alone, the data alone, or the summary with the
        // data on the next line, depending on which of them is empty.
        return summary.isEmpty() ? data : (data.isEmpty() ? summary : summary + "\n" + data);
    }

    /**
     * Keeps the CSV columns named in the columns parameter by header name or 1-based number.
     */
    protected String getColumns(String csv) throws ClientException {
        try {
            // The first record serves as the header for looking up columns by name.
            List<CSVRecord> records = CSVFormat.DEFAULT.parse(new StringReader(csv)).getRecords();
            if (records.isEmpty()) {
                return csv;
            }
            // An empty CSV returned above skips column checks, so unknown column names pass
            // silently when there is no data.
            List<String> header = records.get(0).toList();
            List<Integer> indexes = new ArrayList<>();
            for (String column : CsvUtilities.csvDataAsListWithSingleQuote(getString("columns"))) {
                // All-digit entries are 1-based numbers, the rest header names. For header
                // Id,Key,Name, columns "3,Id" keeps Name then Id in that order, while "0" gives
                // index -1 and fails.
                int index = column.matches("\\d+") ? Integer.parseInt(column) - 1 : header.indexOf(column);
                if (index < 0 || index >= header.size()) {
                    throw new ParameterClientException("Column " + CliUtils.quoteString(column) + " not found.");
                }
                indexes.add(index);
            }
            StringBuilder sb = new StringBuilder();
            // Every field is quoted again and rows end with \n, whatever the quoting of the input.
            CSVPrinter printer = new CSVPrinter(sb, CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL).setRecordSeparator("\n").build());
            for (CSVRecord record : records) {
                for (int index : indexes) {
                    // Short rows get empty fields, so every output row has as many fields as there
                    // are selected columns.
                    printer.print(index < record.size() ? record.get(index) : "");
                }
                printer.println();
            }
            // The header row is also cut, so the result is still valid CSV with its own header.
            return sb.toString();
        } catch (IOException | RuntimeException e) {
            // CSV parse errors are unchecked and become a ClientException here; the
            // ParameterClientException above is checked, so it is not caught and passes through
            // unchanged.
            throw new ClientException("Unable to select columns: " + e.getMessage());
        }
    }

    public boolean isExistingFileWithAppend() {
        // True when append is set and the file parameter names an existing file.
        return hasOption("append") && Files.exists(Path.of(getFileParameter()));
    }

    //--------------------------------------------------------------------------------------------
    // Runs
    //--------------------------------------------------------------------------------------------

    public Map<String, String> getReplaceMap() {
        return base.getReplaceMap();
    }

    /**
     * Replaces each @key@ of the replacement map, then the findReplace and findReplaceRegex pairs.
     */
    public String findReplace(String text) throws ClientException {
        // Entries with null values are skipped; with an entry id mapped to 42, "--issue @id@"
        // becomes "--issue 42".
        for (Map.Entry<String, String> entry : getReplaceMap().entrySet()) {
            if (entry.getValue() != null) {
                text = text.replace("@" + entry.getKey() + "@", entry.getValue());
            }
        }
        // Literal pairs run before regex pairs, so a regex sees text already changed by them; a
        // pair without a colon replaces its text with nothing.
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplace"))) {
            List<String> parts = CsvUtilities.csvDataAsListWithSingleQuote(pair, ':');
            text = text.replace(parts.get(0), (parts.size() > 1) ? parts.get(1) : "");
        }
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplaceRegex"))) {
            List<String> parts = CsvUtilities.csvDataAsListWithSingleQuote(pair, ':');
            // The replacement follows Matcher.replaceAll rules, so $1 in it refers to a captured
            // group.
            text = getPattern(parts.get(0)).matcher(text).replaceAll((parts.size() > 1) ? parts.get(1) : "");
        }
        return text;
    }

    /**
     * The lines of the input parameter, else of the file parameter.
     */
    public List<String> getRunFromLineList() throws ClientException {
        String text;
        // input takes precedence over file when both are given.
        if (hasOption("input")) {
            text = CliUtils.convertNewLine(getString("input"));
        } else if (hasOption("file")) {
            text = getFileAsString(getFileParameter(), getString("encoding"));
        } else {
            throw new ParameterClientException("A run requires the input or file parameter.");
        }
        // Splits on LF or CRLF, so files with either line ending give the same lines; String.split
        // drops trailing empty lines.
        return Arrays.asList(text.split("\\r?\\n"));
    }

    /**
     * Blank lines and # comments are not actions; a comment is echoed unless quiet.
     */
    public boolean isActionLine(String line, boolean quiet) {
        // Comments are echoed as they come, so they appear in the output in their place among the
        // run lines.
        if (line.trim().startsWith("#") && !quiet) {
            getOut().println(line);
        }
        return StringUtils.isNotBlank(line) && !line.trim().startsWith("#");
    }

    public String updateLineWithCommon(String line) {
        // common is added after a space, so its parameters follow the line's own parameters.
        return hasOption("common") ? line + " " + getString("common") : line;
    }

    /**
     * Runs one action line in a new client. True when it succeeds, or when only simulated.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        // The line is echoed before the simulate check, so a simulated run still prints every
        // line.
        if (!quiet) {
            getOut().println(line);
        }
        if (simulate) {
            return true;
        }
        List<String> args = new ArrayList<>();
        StringBuilder arg = null;
        char quote = 0;
        // Splits on whitespace outside quotes; a single or double quote opens a quoted part that
        // only the same character closes, and the quotes are dropped. For example, --summary 'a
        // "b" c' -a x gives --summary, a "b" c, -a and x.
        for (char c : line.toCharArray()) {
            if (quote != 0 && c == quote) {
                quote = 0;
            } else if (quote == 0 && Character.isWhitespace(c)) {
                if (arg != null) {
                    args.add(arg.toString());
                }
                arg = null;
            } else {
                // A quote starts an argument, so '' alone yields an empty argument instead of
                // nothing.
                arg = (arg == null) ? new StringBuilder() : arg;
                if (quote == 0 && (c == '"' || c == '\'')) {
                    quote = c;
                } else {
                    arg.append(c);
                }
            }
        }
        if (arg != null) {
            args.add(arg.toString());
        }
        // Each line runs in a fresh client, so parameters of one line do not carry into the next;
        // that client prints its own output and errors as doWork does.
        return getNewClient().doWork(args.toArray(new String[0])) == ExitCode.SUCCESS;
    }

    public String getRunActionCompletionMessage(TrackingCounts counts, boolean quiet) throws ClientException {
        // Any bad count turns the whole run into a failure that reports both counts; otherwise
        // quiet gives an empty message.
        if (!counts.noBad()) {
            throw new ClientException("Run completed with " + counts.getBad() + " errors and " + counts.getGood() + " successful actions.");
        }
        return quiet ? "" : "Run completed successfully. " + counts.getGood() + " actions were successful.";
    }

    public void runFromSetUp() {
        // Clears the set of files emptied in this run, so clearFileBeforeAppend empties each file
        // again once per run; call it before the first line of a run.
        base.startRun();
    }

    public RunHelper getRunHelper() {
        // Created on the first call and then reused for the life of this client.
        if (runHelper == null) {
            runHelper = new RunHelper(this);
        }
        return runHelper;
    }
}
