/*
 * Wraps one SSH key record and renders it as labelled text lines, as a CSV row, or as paths under
 * "/keys". The key text is taken from the JSON "text" field. The CSV row starts with a user id
 * supplied by the caller, because the constructor reads no user.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

public class RemoteSshKey {
	protected Long id;
	protected String key;
	protected String label;

	public RemoteSshKey() {
	}

	public RemoteSshKey(final JSONObject json) {
		setId(CliUtils.getLong(json, "id"));
		setKey(CliUtils.getString(json, "text"));
		setLabel(CliUtils.getString(json, "label"));
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getFormattedOutput() {
		StringBuilder string = new StringBuilder();

		appendFormattedOutput(string, null, 0, true);

		string.append('\n');
		return string.toString();
	}

	/**
	 * A non-null outputLabel is written first at the given indent, and the fields then go one
	 * level deeper. With indent 0 and label "Key 1", the header sits at level 0 and Id, Label and
	 * Key sit at level 1.
	 */
	public void appendFormattedOutput(final StringBuilder string, final String outputLabel, int indent, final boolean full) {
		if (outputLabel != null) {
			string.append(CliUtils.prettyOutput(outputLabel, "", indent));
			indent++;
		}
		string.append('\n').append(CliUtils.prettyOutput("Id", Long.toString(id), indent));
		string.append('\n').append(CliUtils.prettyOutput("Label", label, indent));
		string.append('\n').append(CliUtils.prettyOutput("Key", key, indent));
	}

	public static String getCsvHeader() {
		return "\"User\",\"Id\",\"Label\",\"Key\"";
	}

	public void appendCsv(final StringBuilder csv, final String userId) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, userId);
		CliUtils.appendDoubleQuoteStringWithComma(csv, Long.toString(id));
		CliUtils.appendDoubleQuoteStringWithComma(csv, label);
		CliUtils.appendDoubleQuoteString(csv, key);
		csv.append('\n');
	}

	public static String getRequestBase() {
		return "/keys";
	}

	/**
	 * The overload is chosen by argument type. A String user id gives "/keys?user=" plus the
	 * encoded id, while a Long key id, below, gives "/keys/42" for id 42.
	 */
	public static String getRequest(final String userId) {
		return getRequestBase() + "?user=" + CliUtils.encode(userId);
	}

	public static String getRequest(final Long id) {
		return getRequestBase() + "/" + id;
	}
}
