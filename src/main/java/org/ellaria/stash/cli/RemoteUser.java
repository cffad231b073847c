/*
 * Holds one user account read from a JSON object, where the "name" field becomes the user id. It
 * renders the user as labelled text, as a CSV row prefixed by a group name, or as query paths
 * under "/admin/users". Users sort by user id through compareTo, so lists of them can be ordered
 * before output.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

public class RemoteUser implements Comparable<RemoteUser> {
	protected String userId;
	protected String displayName;
	protected String email;
	protected Long id;
	protected boolean active;
	protected String directory;

	public RemoteUser() {
	}

	public RemoteUser(final JSONObject json) {
		setUserId(CliUtils.getString(json, "name"));
		setDisplayName(CliUtils.getString(json, "displayName"));
		setEmail(CliUtils.getString(json, "emailAddress"));
		setId(CliUtils.getLong(json, "id"));
		setDirectory(CliUtils.getString(json, "directoryName"));
		setActive(CliUtils.getBoolean(json, "active"));
	}

	@Override
	public int compareTo(final RemoteUser remoteUser) {
		// Uses plain String.compareTo, so the order is case-sensitive. For example, "Zed" sorts
		// before "amy" because upper-case letters have lower code points.
		return userId.compareTo(remoteUser.getUserId());
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Takes a primitive long, which is boxed into the Long field.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFormattedOutput() {
		StringBuilder string = new StringBuilder();

		appendFormattedOutput(string, null, 0, true);

		string.append('\n');
		return string.toString();
	}

	/**
	 * A non-null label is written as a header at the given indent, and the fields move one level
	 * in. When full is false, only the user id and display name are shown.
	 */
	public void appendFormattedOutput(final StringBuilder string, final String label, int indent, final boolean full) {
		if (label != null) {
			string.append(CliUtils.prettyOutput(label, "", indent));
			indent++;
		}
		string.append('\n').append(CliUtils.prettyOutput("User id", userId, indent));
		string.append('\n').append(CliUtils.prettyOutput("Display name", displayName, indent));
		if (full) {
			string.append('\n').append(CliUtils.prettyOutput("Email", email, indent));
			string.append('\n').append(CliUtils.prettyOutput("Id", Long.toString(id), indent));
			string.append('\n').append(CliUtils.prettyOutput("Directory", directory, indent));
			string.append('\n').append(CliUtils.prettyOutput("Active", CliUtils.getYesNo(isActive()), indent));
		}
	}

	public static String getCsvHeader() {
		return "\"Group\",\"User\",\"Name\",\"Email\",\"Id\",\"Directory\",\"Active\"";
	}

	/**
	 * The group comes from the caller and fills the first column of getCsvHeader. The other six
	 * columns follow in header order, and the last one has no trailing comma.
	 */
	public void appendCsv(final StringBuilder csv, final String group) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, group);
		CliUtils.appendDoubleQuoteStringWithComma(csv, userId);
		CliUtils.appendDoubleQuoteStringWithComma(csv, displayName);
		CliUtils.appendDoubleQuoteStringWithComma(csv, email);
		CliUtils.appendDoubleQuoteStringWithComma(csv, Long.toString(id));
		CliUtils.appendDoubleQuoteStringWithComma(csv, directory);
		CliUtils.appendDoubleQuoteString(csv, CliUtils.getYesNo(active));
		csv.append('\n');
	}

	/**
	 * Encodes the stored user id as it is, while the static getRequest below upper-cases it first.
	 * So "bob" gives "/admin/users?name=" plus the encoded "bob" here, and the encoded "BOB"
	 * there.
	 */
	public String getRequest() {
		return getRequestBase() + "?name=" + CliUtils.encode(userId);
	}

	/**
	 * For example, qualifier "q" gives "/admin/users/q?name=" + the encoded userId.
	 */
	public String getRequestWithQualifier(final String qualifier) {
		return getRequestBase() + '/' + qualifier + "?name=" + CliUtils.encode(userId);
	}

	public static String getRequestBase() {
		return "/admin/users";
	}

	public static String getRequest(final String userId) {
		return getRequestBase() + "?name=" + CliUtils.encode(userId.toUpperCase());
	}
}
