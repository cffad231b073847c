/*
 * Represents one group or user grant on a repository within a project, built from a JSON
 * permission entry. It is written as a CSV row or as a REST path ending in "/permissions/groups"
 * or "/permissions/users". The constructor upper-cases the project but keeps the repository name
 * as given. The nested enum parses permission text, and validate reports bad text along with the
 * accepted values.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteRepositoryPermission {
	public static enum PERMISSION {
		REPO_READ, REPO_WRITE, REPO_ADMIN;

		public static String getListOfValues() {
			return "REPO_READ, REPO_WRITE, REPO_ADMIN";
		}

		/**
		 * Any exception from upper-casing or valueOf yields null, so callers test for null rather
		 * than catch. For example, "repo_admin" gives REPO_ADMIN, while null text or "READ" gives
		 * null.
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
	protected String repository;
	protected String group;
	protected String user;

	protected PERMISSION permission;

	RemoteRepositoryPermission() {
	}

	RemoteRepositoryPermission(final String project, final String repository, final JSONObject json) throws AbstractRemoteClient.RemoteRestException {
		this.project = project.toUpperCase();
		this.repository = repository;
		// Group and user arrive as nested objects. Each is read as text, parsed again by
		// CliUtils.getJson, and then read for its "name". A parse failure propagates as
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

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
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
		this.permission = PERMISSION.toPermission(permission);
	}

	public static String getCsvHeader() {
		return "\"Project\",\"Repository\",\"Group\",\"User\",\"Permission\"";
	}

	/**
	 * Column order must match getCsvHeader: project, repository, group and user, then the
	 * permission without a trailing comma.
	 */
	public void appendCsv(final StringBuilder csv) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, project);
		CliUtils.appendDoubleQuoteStringWithComma(csv, repository);
		CliUtils.appendDoubleQuoteStringWithComma(csv, group);
		CliUtils.appendDoubleQuoteStringWithComma(csv, user);
		CliUtils.appendDoubleQuoteString(csv, permission.toString());
		csv.append('\n');
	}

	/**
	 * The message is built from the raw input, so "write" reports "write is not valid. Valid
	 * permissions are REPO_READ, REPO_WRITE, REPO_ADMIN".
	 */
	public static void validate(final String permission) throws CliClient.ClientException {
		if (PERMISSION.toPermission(permission) == null) {
			throw new CliClient.ParameterClientException(permission + " is not valid. Valid permissions are " + PERMISSION.getListOfValues());
		}
	}

	public String getRequest(boolean isGroup) {
		// This repeats the static three-argument getRequestBase, using this object's project and
		// repository.
		return getRequestBase(getProject(), getRepository()) + ((isGroup) ? "/groups" : "/users");
	}

	public static String getRequestBase(String project, String repository, boolean isGroup) {
		return getRequestBase(project, repository) + ((isGroup) ? "/groups" : "/users");
	}

	public static String getRequestBase(String project, String repository) {
		return RemoteRepository.getRequest(project, repository) + "/permissions";
	}
}
