/*
 * Represents one group or user grant on a project, built from a JSON permission entry. It is
 * written out as a CSV row or as a REST path under the project's "/permissions" path. The nested
 * enum turns free text into one of three levels, and validate uses that same parse to reject bad
 * text with a ParameterClientException.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteProjectPermission {
	public static enum PERMISSION {
		PROJECT_READ, PROJECT_WRITE, PROJECT_ADMIN;

		/**
		 * This text is written by hand, so it must be kept in step with the constants above.
		 */
		public static String getListOfValues() {
			return "PROJECT_READ, PROJECT_WRITE, PROJECT_ADMIN";
		}

		/**
		 * Upper-cases the text before valueOf, so "project_write" gives PROJECT_WRITE. Any
		 * exception, such as one from an unknown name or from null text, yields null instead of
		 * being thrown.
		 */
		public static PERMISSION toPermission(final String permission) {
			try {
				return valueOf(permission.toUpperCase());
			} catch (final Exception ignore) {
				return null;
			}
		}
	}

	protected String project;
	protected String group;
	protected String user;

	protected PERMISSION permission;

	RemoteProjectPermission() {
	}

	RemoteProjectPermission(final String project, final JSONObject json) throws AbstractRemoteClient.RemoteRestException {
		this.project = project.toUpperCase();
		// The "group" field is read as text and parsed again by CliUtils.getJson to reach its
		// "name"; "user" is read the same way below. A parse failure propagates as
		// RemoteRestException.
		setGroup(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "group")), "name"));
		setUser(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "user")), "name"));
		setPermission(CliUtils.getString(json, "permission"));
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public PERMISSION getPermission() {
		return permission;
	}

	public void setPermission(PERMISSION permission) {
		this.permission = permission;
	}

	public void setPermission(String permission) {
		// Unknown text leaves the permission null rather than failing.
		this.permission = PERMISSION.toPermission(permission);
	}

	public static String getCsvHeader() {
		return "\"Project\",\"Group\",\"User\",\"Permission\"";
	}

	public void appendCsv(final StringBuilder csv) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, project);
		CliUtils.appendDoubleQuoteStringWithComma(csv, group);
		CliUtils.appendDoubleQuoteStringWithComma(csv, user);
		CliUtils.appendDoubleQuoteString(csv, permission.toString());
		csv.append('\n');
	}

	public static void validate(final String permission) throws CliClient.ClientException {
		if (PERMISSION.toPermission(permission) == null) {
			throw new CliClient.ParameterClientException(permission + " is not valid. Valid permissions are " + PERMISSION.getListOfValues());
		}
	}

	public String getRequest(boolean isGroup) {
		// For project "abc" with isGroup true, this gives "/projects/", then the encoded "ABC",
		// then "/permissions/groups". With isGroup false it ends in "/permissions/users".
		return getRequestBase(project) + ((isGroup) ? "/groups" : "/users");
	}

	public static String getRequestBase(String project, boolean isGroup) {
		return getRequestBase(project) + ((isGroup) ? "/groups" : "/users");
	}

	public static String getRequestBase(String project) {
		return RemoteProject.getRequest(project) + "/permissions";
	}
}
