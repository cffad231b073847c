package org.ellaria.common.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Command framework: parses the command line with JSAP, hands the action to handleRequest and
 * prints the result. Also runs many actions from a file, a list, a CSV file or an SQL query, each
 * action line on a new client made by getNewClient.
 */
public abstract class CliClient {
    /**
     * General client error, such as an invalid action or a failed run.
     */
    public static class ClientException extends Exception {
        public ClientException(String message) {
            super(message);
        }
    }

    /**
     * A parameter is missing or has an invalid value.
     */
    public static class ParameterClientException extends ClientException {
        public ParameterClientException(String message) {
            super(message);
        }
    }

    public static class InvalidActionClientException extends ClientException {
        public InvalidActionClientException(String message) {
            super(message);
        }
    }

    /**
     * Process exit status for each outcome.
     */
    public enum ExitCode {
        SUCCESS(0), CLIENT_ERROR(1), REMOTE_ERROR(2);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Options a client made for a run line takes from the client that runs it, when the line
     * names none.
     */
    static final List<String> CLONED_OPTIONS = Arrays.asList("server", "user", "password", "service");

    protected JSAPResult jsapResult = null;
    protected List<Parameter> parameterList = new ArrayList<>();
    protected CliClient parentClient = null;
    protected Map<String, String> replaceMap = new HashMap<>();
    protected Set<String> valueExcludes = new HashSet<>();

    public abstract CliClient getNewClient();

    protected abstract String handleRequest(String action) throws ClientException, RemoteException, AbstractRemoteClient.RemoteRestException;

    protected abstract void appendActionHelpValues(StringBuilder help);

    protected abstract String getClientName();

    /**
     * Parses args, runs the action and prints its result. Errors are printed to standard error
     * and give a non-zero exit code.
     */
    public ExitCode doWork(String[] args) {
        try {
            getOut().println(processRequest(args));
            return ExitCode.SUCCESS;
        } catch (ClientException exception) {
            System.err.println(exception.getMessage());
            return ExitCode.CLIENT_ERROR;
        } catch (AbstractRemoteClient.RemoteRestException | RemoteException exception) {
            printErrorMessage(exception);
            return ExitCode.REMOTE_ERROR;
        }
    }

    /**
     * Prints the message of the exception to standard error, unless it is a remote error whose
     * messages were printed already.
     */
    protected static void printErrorMessage(Exception exception) {
        if (!(exception instanceof AbstractRemoteClient.RemoteRestException) || !((AbstractRemoteClient.RemoteRestException) exception).printed) {
            System.err.println(exception.getMessage());
        }
    }

    /**
     * Parses args and returns the help text or the result of the action.
     */
    protected String processRequest(String[] args) throws ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
        JSAP jsap = new JSAP();
        try {
            parameterList.clear();
            addParameters();
            for (Parameter parameter : parameterList) {
                jsap.registerParameter(parameter);
            }
        } catch (JSAPException exception) {
            throw new ClientException("Invalid parameter definition: " + exception.getMessage());
        }
        jsapResult = jsap.parse(args);
        if (jsapResult.success() && parentClient != null) {
            // Take the connection options that the line does not name from the running client.
            List<String> argList = new ArrayList<>(Arrays.asList(args));
            for (String name : CLONED_OPTIONS) {
                if (!jsapResult.userSpecified(name) && !parentClient.getString(name).equals("")) {
                    argList.add("--" + name);
                    argList.add(parentClient.getString(name));
                }
            }
            jsapResult = jsap.parse(argList.toArray(new String[0]));
        }
        if (!jsapResult.success()) {
            StringBuilder errors = new StringBuilder();
            for (Iterator<?> iterator = jsapResult.getErrorMessageIterator(); iterator.hasNext(); ) {
                errors.append("Error: ").append(iterator.next()).append('\n');
            }
            throw new ParameterClientException(errors + "Usage: " + getClientName() + " " + jsap.getUsage());
        }
        if (jsapResult.getBoolean("help")) {
            StringBuilder help = new StringBuilder();
            help.append("Usage: ").append(getClientName()).append(' ').append(jsap.getUsage()).append("\n\n").append(jsap.getHelp());
            help.append("\nActions:\n");
            appendActionHelpValues(help);
            return help.toString();
        }
        return serviceRequest(getString("action"));
    }

    /**
     * Runs the action. Remote clients log in and out around it.
     */
    protected String serviceRequest(String action) throws ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
        return handleRequest(action);
    }

    /**
     * The options that the framework itself reads.
     */
    protected void addParameters() {
        parameterList.add(new FlaggedOption("action", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'a', "action", "Requested operation to perform."));
        parameterList.add(new FlaggedOption("server", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 's', "server", "Server URL."));
        parameterList.add(new FlaggedOption("user", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'u', "user", "User name for remote access."));
        parameterList.add(new FlaggedOption("password", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'p', "password", "User password for remote access."));
        addOption("service", "Service address extension.");
        parameterList.add(new FlaggedOption("file", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'f', "file", "Path to file based content or result output."));
        addOption("encoding", "Character encoding (character set) for text based file content.");
        parameterList.add(new Switch("verbose", 'v', "verbose", "Requests verbose output to help with problem determination."));
        addSwitch("quiet", "Limit some output messages.");
        addSwitch("continue", "Continue processing even after errors are encountered.");
        addSwitch("simulate", "Simulate running actions. Log the action that would be taken.");
        addSwitch("help", "Prints this help message.");
        addOption("dateFormat", "Format string for date output.", DEFAULT_DATE_FORMAT);
        addIntegerOption("outputFormat", "Specify output format for an action.", 1);
        addOption("findReplace", "Find and replace text. Comma separated list of colon separated pairs." + " Single quote values containing a delimiter.");
        addOption("findReplaceRegex", "Find and replace text with a regular expression." + " Comma separated list of colon separated pairs.");
        addOption("common", "Common parameter string added to all run actions.");
        addOption("list", "Comma separated list of entries to run actions for.");
        addOption("sql", "SQL select statement used to generate a run script.");
        addOption("driver", "JDBC driver class.");
        addOption("url", "Database URL.");
        addOption("host", "Database host server.");
        addOption("port", "Database host port.");
        addOption("database", "Database name.");
        addOption("dbUser", "Database user name. Defaults to user.");
        addOption("dbPassword", "Database user password. Defaults to password.");
        addOption("requestType", "Type of a render request: GET, POST, PUT, DELETE.", "GET");
    }

    protected void addOption(String name, String help) {
        addOption(name, help, JSAP.NO_DEFAULT);
    }

    protected void addOption(String name, String help, String defaultValue) {
        parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, defaultValue, false, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addSwitch(String name, String help) {
        parameterList.add(new Switch(name, JSAP.NO_SHORTFLAG, name, help));
    }

    protected void addIntegerOption(String name, String help, int defaultValue) {
        parameterList.add(new FlaggedOption(name, JSAP.INTEGER_PARSER, Integer.toString(defaultValue), false, JSAP.NO_SHORTFLAG, name, help));
    }

    /**
     * Returns "" for an option that was not given and has no default.
     */
    public String getString(String name) {
        String value = jsapResult.getString(name);
        return value == null ? "" : value;
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        return value.equals("") ? defaultValue : value;
    }

    public String getRequiredString(String name) throws ParameterClientException {
        String value = getString(name);
        if (value.equals("")) {
            throw new ParameterClientException("Missing required parameter: " + name + ".");
        }
        return value;
    }

    /**
     * Returns the first of the two that is given.
     */
    public String getRequiredString(String name, String otherName) throws ParameterClientException {
        String value = getString(name, getString(otherName));
        if (value.equals("")) {
            throw new ParameterClientException("Missing required parameter: " + name + " or " + otherName + ".");
        }
        return value;
    }

    public int getInteger(String name) {
        return jsapResult.getInt(name);
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public boolean getVerbose() {
        return jsapResult.getBoolean("verbose");
    }

    public PrintStream getOut() {
        return System.out;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    /**
     * The new client shares the replace map and takes the connection options from this client.
     */
    public void cloneClient(CliClient client) {
        parentClient = client;
        replaceMap = client.getReplaceMap();
    }

    /**
     * The named parameter is dropped from every request this client sends.
     */
    public void setValueExclude(String name) {
        valueExcludes.add(name);
    }

    /**
     * Replaces each @key@ of the replace map, then the findReplace pairs, then the
     * findReplaceRegex pairs.
     */
    public String findReplace(String text) throws ParameterClientException {
        for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
            text = text.replace("@" + entry.getKey() + "@", entry.getValue());
        }
        for (boolean isRegex : new boolean[] {false, true}) {
            for (String pair : CsvUtilities.csvDataAsList(getString(isRegex ? "findReplaceRegex" : "findReplace"), ",", '\'', '\n')) {
                List<String> parts = CsvUtilities.csvDataAsList(pair, ":", '\'', '\n');
                if (parts.size() != 2) {
                    throw new ParameterClientException("Invalid find and replace pair: " + pair + ".");
                }
                text = isRegex ? text.replaceAll(parts.get(0), parts.get(1)) : text.replace(parts.get(0), parts.get(1));
            }
        }
        return text;
    }

    /**
     * The compiled regex option, or null when it is not given.
     */
    public Pattern getRegexPattern() throws ParameterClientException {
        String regex = getString("regex");
        try {
            return regex.equals("") ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException exception) {
            throw new ParameterClientException("Invalid regex: " + exception.getMessage());
        }
    }

    protected Charset getCharset(String encoding) {
        return encoding == null || encoding.equals("") ? Charset.forName("UTF-8") : Charset.forName(encoding);
    }

    public String getFileAsString(String file, String encoding) throws ClientException {
        try {
            return new String(Files.readAllBytes(new File(file).toPath()), getCharset(encoding));
        } catch (IOException exception) {
            throw new ClientException("Unable to read file: " + file + ". " + exception.getMessage());
        }
    }

    public String standardFinish(String message, String data, String encoding) throws ClientException {
        return standardFinish(message, data, encoding, false);
    }

    /**
     * With the file option the data is written (or appended) to the file and the message says
     * where; without it the message is returned followed by the data, if there is any.
     */
    public String standardFinish(String message, String data, String encoding, boolean append) throws ClientException {
        String file = getString("file");
        if (file.equals("")) {
            return message.equals("") || data.equals("") ? message + data : message + "\n" + data;
        }
        try {
            Files.write(new File(file).toPath(), data.getBytes(getCharset(encoding)),
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE, append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException exception) {
            throw new ClientException("Unable to write file: " + file + ". " + exception.getMessage());
        }
        return (message.equals("") ? "" : message + ". ") + "Data written to file: " + file;
    }

    public boolean isExistingFileWithAppend() {
        return jsapResult.userSpecified("append") && new File(getString("file")).exists();
    }

    /**
     * A line that is not blank and not a comment; a blank line counts only when there is no action
     * file. Comment lines are echoed unless quiet.
     */
    public boolean isActionLine(String line, boolean quiet, boolean noFile) {
        if (line.startsWith("#")) {
            if (!quiet) {
                getOut().println(line);
            }
            return false;
        }
        return noFile || !line.trim().equals("");
    }

    public String updateLineWithCommon(String line) {
        return (line + " " + getString("common")).trim();
    }

    /**
     * Runs one action line on a new client. With simulate the line is only printed. Returns false
     * when the action fails.
     */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        if (simulate) {
            getOut().println("Simulate: " + line);
            return true;
        }
        if (!quiet) {
            getOut().println("Run: " + line);
        }
        try {
            String result = getNewClient().processRequest(splitLine(line));
            if (!quiet) {
                getOut().println(result);
            }
            return true;
        } catch (ClientException | AbstractRemoteClient.RemoteRestException | RemoteException exception) {
            printErrorMessage(exception);
            return false;
        }
    }

    /**
     * Splits a line into arguments on white space. Single or double quotes keep white space in a
     * value and are removed.
     */
    public static String[] splitLine(String line) {
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        char quote = 0;
        boolean inArg = false;
        for (char c : line.toCharArray()) {
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    arg.append(c);
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
                inArg = true;
            } else if (Character.isWhitespace(c)) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(arg.toString());
        }
        return args.toArray(new String[0]);
    }

    /**
     * Runs the action lines of the file option.
     */
    public String run(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        int[] counts = new int[2];
        runLines(getFileAsString(getRequiredString("file"), getString("encoding")).split("\n"), false, continueOnError, quiet, simulate, counts);
        return getRunResult(counts, quiet);
    }

    /**
     * Runs the lines of the file option, or the common option alone, once for each list entry,
     * with the replacement variable entry.
     */
    public String runFromList(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        String file = getString("file");
        String[] lineArray = file.equals("") ? new String[] {""} : getFileAsString(file, getString("encoding")).split("\n");
        int[] counts = new int[2];
        for (String entry : CsvUtilities.csvDataAsList(getRequiredString("list"), ",", '\'', '\n')) {
            if (counts[1] == 0 || continueOnError) {
                replaceMap.put("entry", entry);
                runLines(lineArray, file.equals(""), continueOnError, quiet, simulate, counts);
            }
        }
        return getRunResult(counts, quiet);
    }

    /**
     * Each row of the CSV file in the file option is one action; the header row names the
     * parameters.
     */
    public String runFromCsv(boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        List<List<String>> rows = new ArrayList<>();
        for (String line : getFileAsString(getRequiredString("file"), getString("encoding")).split("\r?\n")) {
            if (!line.trim().equals("")) {
                rows.add(CsvUtilities.csvDataAsList(line, ",", '"', '\n'));
            }
        }
        if (rows.isEmpty()) {
            throw new ClientException("CSV file has no header row.");
        }
        return runFromRows(rows.get(0), rows.subList(1, rows.size()), continueOnError, quiet, simulate);
    }

    /**
     * Each row of the query result is one action, as a row of runFromCsv, with the column labels
     * as parameter names.
     */
    public String runFromSql(String sql, String driver, String url, String host, String port, String database, String dbUser, String dbPassword,
                             boolean continueOnError, boolean quiet, boolean simulate) throws ClientException {
        if (sql.equals("")) {
            throw new ParameterClientException("Missing required parameter: sql.");
        }
        try {
            if (!driver.equals("")) {
                Class.forName(driver);
            }
        } catch (ClassNotFoundException exception) {
            throw new ClientException("Database driver not found: " + driver + ".");
        }
        if (url.equals("")) {
            String kind = null;
            for (String name : Arrays.asList("postgresql", "mysql", "mariadb")) {
                if (driver.toLowerCase().contains(name)) {
                    kind = name;
                }
            }
            if (kind == null) {
                throw new ParameterClientException("Missing required parameter: url, or a postgresql, mysql or mariadb driver with host and database.");
            }
            url = "jdbc:" + kind + "://" + host + (port.equals("") ? "" : ":" + port) + "/" + database;
        }
        List<String> columns = new ArrayList<>();
        List<List<String>> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, dbUser, dbPassword);
             Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                columns.add(metaData.getColumnLabel(i));
            }
            while (resultSet.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= columns.size(); i++) {
                    row.add(resultSet.getString(i));
                }
                rows.add(row);
            }
        } catch (SQLException exception) {
            throw new ClientException("Database error: " + exception.getMessage());
        }
        return runFromRows(columns, rows, continueOnError, quiet, simulate);
    }

    /**
     * One action line per row: --column "value" for each non-empty value, plus common. Each value
     * is also a replacement variable named by its column.
     */
    protected String runFromRows(List<String> columns, List<List<String>> rows, boolean continueOnError, boolean quiet, boolean simulate)
            throws ClientException {
        int[] counts = new int[2];
        for (List<String> row : rows) {
            if (counts[1] == 0 || continueOnError) {
                StringBuilder line = new StringBuilder();
                for (int i = 0; i < columns.size() && i < row.size(); i++) {
                    String value = row.get(i) == null ? "" : row.get(i);
                    replaceMap.put(columns.get(i), value);
                    if (!value.equals("")) {
                        line.append(" --").append(columns.get(i)).append(" \"").append(value).append('"');
                    }
                }
                runLines(new String[] {line.toString()}, true, continueOnError, quiet, simulate, counts);
            }
        }
        return getRunResult(counts, quiet);
    }

    /**
     * Runs each action line through findReplace and common, adding to the success and failure
     * counts. Without continue no line runs after a failure.
     */
    protected void runLines(String[] lineArray, boolean noFile, boolean continueOnError, boolean quiet, boolean simulate, int[] counts)
            throws ParameterClientException {
        for (String line : lineArray) {
            line = findReplace(line.trim());
            if ((counts[1] == 0 || continueOnError) && isActionLine(line, quiet, noFile)) {
                if (doSingleRunLine(findReplace(updateLineWithCommon(line)), quiet, simulate)) {
                    counts[0]++;
                } else {
                    counts[1]++;
                }
            }
        }
    }

    /**
     * Any failure makes the run an error that counts successes and failures.
     */
    protected String getRunResult(int[] counts, boolean quiet) throws ClientException {
        String successMessage = counts[0] == 0 && counts[1] != 0 ? "" : (counts[0] + " actions were successful ");
        if (counts[1] > 0) {
            throw new ClientException(counts[1] + " actions failed" + (counts[0] > 0 ? ", " : " ") + successMessage);
        }
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage;
    }

    public String getClientInfo() {
        Properties properties = new Properties();
        try (InputStream in = CliClient.class.getResourceAsStream("client.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException ignore) {
        }
        return getClientName() + " client, version " + properties.getProperty("version", "unknown");
    }

    protected String formatActionHelp(String action, String description, String required, String optional) {
        return formatActionHelp(action, description, required, optional, "");
    }

    /**
     * One help entry: the action, its description, then its parameters and output formats when
     * there are any.
     */
    protected String formatActionHelp(String action, String description, String required, String optional, String outputFormats) {
        StringBuilder help = new StringBuilder();
        help.append('\n').append(action).append("\n\t").append(description);
        if (!required.equals("")) {
            help.append("\n\t Required parameters: ").append(required);
        }
        if (!optional.equals("")) {
            help.append("\n\t Optional parameters: ").append(optional);
        }
        if (!outputFormats.equals("")) {
            help.append("\n\t Output formats: ").append(outputFormats);
        }
        return help.append('\n').toString();
    }

    protected String formatActionHelpForRun() {
        return formatActionHelp("run", "Run actions from a file, one action per line.", "file", "common, continue, quiet, simulate, findReplace, findReplaceRegex, encoding");
    }

    protected String formatActionHelpForRunFromSql() {
        return formatActionHelp("runFromSql", "Run actions for each row of an SQL query. Column labels are parameter names and replacement variables.", "sql",
                "driver, url, host, port, database, dbUser, dbPassword, common, continue, quiet, simulate, findReplace, findReplaceRegex");
    }

    protected String formatActionHelpForRunFromCsv() {
        return formatActionHelp("runFromCsv", "Run actions for each row of a CSV file. The header row names the parameters and replacement variables.", "file",
                "common, continue, quiet, simulate, findReplace, findReplaceRegex, encoding");
    }

    protected String formatActionHelpForRunFromList() {
        return formatActionHelp("runFromList", "Run actions for each entry in a list. Available replacement variable is entry.", "list",
                "file, common, continue, quiet, simulate, findReplace, findReplaceRegex, encoding");
    }

    protected String formatActionHelpForGetClientInfo() {
        return formatActionHelp("getClientInfo", "Get information about this client.", "", "");
    }
}
