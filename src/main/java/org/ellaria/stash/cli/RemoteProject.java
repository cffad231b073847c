/*
 * Holds one project read from a server JSON object. It turns the project into labelled text lines
 * for display, a CSV row whose columns follow getCsvHeader, or REST paths under "/projects". The
 * JSON constructor fills every field through the setters, so the key is upper-cased on the way in.
 * The no-argument constructor leaves every field unset.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteProject {
	protected String key;
	protected String name;
	protected String description;
	protected Long id;
	protected String url;
	protected boolean isPersonal;

	RemoteProject() {
	}

	RemoteProject(final JSONObject json) {
		setKey(CliUtils.getString(json, "key"));
		setName(CliUtils.getString(json, "name"));
		setDescription(CliUtils.getString(json, "description"));
		setId(CliUtils.getLong(json, "id"));
		try {
			// The "link" field is read as text and parsed again with CliUtils.getJson before its
			// "url" is taken. If that parse throws RemoteRestException, the url becomes an empty
			// string, so a bad or missing link does not stop the project from loading.
			setUrl(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "link")), "url"));
		} catch (AbstractRemoteClient.RemoteRestException ignore) {
			setUrl("");
		}
		setPersonal(CliUtils.getBoolean(json, "isPersonal"));
	}

	public String getKey() {
		return key;
	}

	public void setKey(final String key) {
		// Keys are always stored upper-cased, so "abc" is kept as "ABC".
		this.key = key.toUpperCase();
	}

	public String getName() {
		return name;
	}

	public void setName(final String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(final String url) {
		this.url = url;
	}

	public boolean isPersonal() {
		return isPersonal;
	}

	public void setPersonal(final boolean isPersonal) {
		this.isPersonal = isPersonal;
	}

	public String getFormattedOutput() {
		StringBuilder string = new StringBuilder();

		string.append('\n').append(CliUtils.prettyOutput("Key", key));
		string.append('\n').append(CliUtils.prettyOutput("Name", name));
		string.append('\n').append(CliUtils.prettyOutput("Description", description));
		string.append('\n').append(CliUtils.prettyOutput("Id", id));
		string.append('\n').append(CliUtils.prettyOutput("Personal", CliUtils.getYesNo(isPersonal)));
		string.append('\n').append(CliUtils.prettyOutput("URL", url));
		string.append('\n');
		return string.toString();
	}

	public static String getCsvHeader() {
		return "\"Key\",\"Name\",\"Description\",\"Id\",\"Personal\",\"URL\"";
	}

	/**
	 * Column order must match getCsvHeader. The last value is written without a trailing comma,
	 * and then the row ends with a newline.
	 */
	public void appendCsv(final StringBuilder csv) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, key);
		CliUtils.appendDoubleQuoteStringWithComma(csv, name);
		CliUtils.appendDoubleQuoteStringWithComma(csv, description);
		CliUtils.appendDoubleQuoteStringWithComma(csv, Long.toString(id));
		CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getYesNo(isPersonal));
		CliUtils.appendDoubleQuoteString(csv, url);
		csv.append('\n');
	}

	public String getRequest() {
		return getRequestBase() + '/' + key;
	}

	public static String getRequestBase() {
		return "/projects";
	}

	/**
	 * This form upper-cases and encodes the key, while the instance getRequest() appends the
	 * stored key as it is. For "abc" the result is "/projects/" followed by the encoded "ABC".
	 */
	public static String getRequest(final String key) {
		return getRequestBase() + '/' + CliUtils.encode(key.toUpperCase());
	}
}
