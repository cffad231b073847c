/*
 * Holds one repository hook read from a server JSON object and renders it as aligned text, as a
 * CSV row, or as request paths under its repository. The constructor takes the descriptive fields
 * from the nested "details" object and the two flags from the top level, but leaves the
 * configuration unset. Until setConfiguration is called, both outputs show the configuration as
 * empty. For a given output format, getCsvHeader and appendCsv must write the same columns in the
 * same order.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a repository hook, mapped from the JSON object returned from a
 * request from the {@link StashClient} interface.
 */
public class RemoteHook {
	protected String project;
	protected String repository;
	protected String key;
	protected String name;
	protected String type;
	protected String description;
	protected String version;
	protected boolean enabled;
	protected boolean configured;
	/**
	 * Null until setConfiguration is called. Both outputs print null as an empty value.
	 */
	protected JSONObject configuration;

	/**
	 * Key, name, type, description and version are read from the nested details object.
	 */
	RemoteHook(final String project, final String repository, final JSONObject json) throws AbstractRemoteClient.RemoteRestException {
		// Stored upper-cased, so output shows the project key in capitals whatever case the caller
		// passed. A null project throws NullPointerException here.
		this.project = project.toUpperCase();
		this.repository = repository;
		// getString returns the nested object as JSON text and getJson parses it back. A missing
		// details key gives "", which parses to an empty object, so every details field below
		// becomes "".
		final JSONObject details = CliUtils.getJson(CliUtils.getString(json, "details"));
		key = CliUtils.getString(details, "key");
		name = CliUtils.getString(details, "name");
		type = CliUtils.getString(details, "type");
		description = CliUtils.getString(details, "description");
		version = CliUtils.getString(details, "version");
		// getBoolean parses the value's text, so only "true" (any case) gives true. A missing key
		// or any other value gives false.
		enabled = CliUtils.getBoolean(json, "enabled");
		configured = CliUtils.getBoolean(json, "configured");
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setConfiguration(final JSONObject configuration) {
		this.configuration = configuration;
	}

	public String getFormattedOutput() {
		StringBuilder string = new StringBuilder();

		string.append('\n').append(CliUtils.prettyOutput("Project", project));
		string.append('\n').append(CliUtils.prettyOutput("Repository", repository));
		string.append('\n').append(CliUtils.prettyOutput("Key", key));
		string.append('\n').append(CliUtils.prettyOutput("Name", name));
		string.append('\n').append(CliUtils.prettyOutput("Type", type));
		string.append('\n').append(CliUtils.prettyOutput("Description", description));
		string.append('\n').append(CliUtils.prettyOutput("Version", version));
		string.append('\n').append(CliUtils.prettyOutput("Enabled", CliUtils.getYesNo(enabled)));
		string.append('\n').append(CliUtils.prettyOutput("Configured", CliUtils.getYesNo(configured)));
		// toJSONString writes the configuration as one line of JSON text, so it fits the single
		// value column.
		string.append('\n').append(CliUtils.prettyOutput("Configuration", configuration == null ? "" : configuration.toJSONString()));
		string.append('\n');
		return string.toString();
	}

	/**
	 * Format 2 adds the configuration column. Column order must match appendCsv.
	 */
	public static String getCsvHeader(final int outputFormat) {
		// Format 2 gives 10 columns; any other value gives 9.
		return "\"Project\",\"Repository\",\"Key\",\"Name\",\"Type\",\"Description\",\"Version\",\"Enabled\",\"Configured\""
				+ (outputFormat == 2 ? ",\"Configuration\"" : "");
	}

	public void appendCsv(final StringBuilder csv, final int outputFormat) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, project);
		CliUtils.appendDoubleQuoteStringWithComma(csv, repository);
		CliUtils.appendDoubleQuoteStringWithComma(csv, key);
		CliUtils.appendDoubleQuoteStringWithComma(csv, name);
		CliUtils.appendDoubleQuoteStringWithComma(csv, type);
		CliUtils.appendDoubleQuoteStringWithComma(csv, description);
		CliUtils.appendDoubleQuoteStringWithComma(csv, version);
		CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getYesNo(enabled));
		// The last field of a row takes no trailing comma. Configured therefore gets a comma only
		// in format 2, where Configuration follows it.
		if (outputFormat == 2) {
			CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getYesNo(configured));
			CliUtils.appendDoubleQuoteString(csv, configuration == null ? "" : configuration.toJSONString());
		} else {
			CliUtils.appendDoubleQuoteString(csv, CliUtils.getYesNo(configured));
		}
		csv.append('\n');
	}

	public static String getRequestBase(final RemoteRepository repository) {
		// Appends /settings/hooks to the repository path that RemoteRepository.getRequest builds
		// from its project key and encoded slug.
		return repository.getRequest() + "/settings/hooks";
	}

	/**
	 * The key is used as given, so a caller that needs it encoded encodes it first.
	 */
	public static String getRequest(final RemoteRepository repository, final String key) {
		return getRequestBase(repository) + '/' + key;
	}

	public static String getRequestEnable(final RemoteRepository repository, final String key) {
		// Adds /enabled to the single hook's path.
		return getRequest(repository, key) + "/enabled";
	}

	public static String getRequestConfig(final RemoteRepository repository, final String key) {
		// Gives the hook's path followed by /settings, so the result ends in
		// /settings/hooks/{key}/settings.
		return getRequest(repository, key) + "/settings";
	}
}
