/*
 * Maps one repository JSON object into fields, renders it as aligned text or a CSV row, and builds
 * the repository path that RemotePullRequest and RemoteHook extend. Path building chains upward.
 * The static getRequest adds the URL-encoded slug to getRequestBase, and getRequestBase adds
 * /repos to RemoteProject.getRequest for the project key. The instance getRequest uses the stored
 * project key and slug.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

public class RemoteRepository {
	protected String project;
	protected String slug;
	protected String name;
	/**
	 * Boxed from getLong, so it is 0 rather than null when the key is missing or is not a number.
	 */
	protected Long id;
	protected String scmId;
	protected String state;
	protected boolean isPublic;
	protected String cloneUrl;

	/**
	 * The project key is read from the nested project object.
	 */
	RemoteRepository(final JSONObject json) throws AbstractRemoteClient.RemoteRestException {
		// A missing project object parses to an empty one, giving key "" and so an empty project.
		project = CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "project")), "key").toUpperCase();
		slug = CliUtils.getString(json, "slug");
		name = CliUtils.getString(json, "name");
		id = CliUtils.getLong(json, "id");
		scmId = CliUtils.getString(json, "scmId");
		state = CliUtils.getString(json, "state");
		// getBoolean gives true only for the text "true" (any case). A missing key gives false.
		isPublic = CliUtils.getBoolean(json, "public");
		cloneUrl = CliUtils.getString(json, "cloneUrl");
	}

	/**
	 * Get the project key.
	 */
	public String getProject() {
		return project;
	}

	public String getSlug() {
		return slug;
	}

	public String getName() {
		return name;
	}

	public Long getId() {
		return id;
	}

	public String getFormattedOutput() {
		StringBuilder string = new StringBuilder();

		string.append('\n').append(CliUtils.prettyOutput("Project", project));
		string.append('\n').append(CliUtils.prettyOutput("Slug", slug));
		string.append('\n').append(CliUtils.prettyOutput("Name", name));
		string.append('\n').append(CliUtils.prettyOutput("Id", id));
		string.append('\n').append(CliUtils.prettyOutput("SCM", scmId));
		string.append('\n').append(CliUtils.prettyOutput("State", state));
		string.append('\n').append(CliUtils.prettyOutput("Public", CliUtils.getYesNo(isPublic)));
		string.append('\n').append(CliUtils.prettyOutput("Clone URL", cloneUrl));
		string.append('\n');
		return string.toString();
	}

	/**
	 * Column order here must match the field order written by appendCsv.
	 */
	public static String getCsvHeader() {
		return "\"Project\",\"Slug\",\"Name\",\"Id\",\"SCM\",\"State\",\"Public\",\"Clone URL\"";
	}

	public void appendCsv(final StringBuilder csv) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, project);
		CliUtils.appendDoubleQuoteStringWithComma(csv, slug);
		CliUtils.appendDoubleQuoteStringWithComma(csv, name);
		// Long.toString unboxes id, which the constructor always sets from getLong.
		CliUtils.appendDoubleQuoteStringWithComma(csv, Long.toString(id));
		CliUtils.appendDoubleQuoteStringWithComma(csv, scmId);
		CliUtils.appendDoubleQuoteStringWithComma(csv, state);
		CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getYesNo(isPublic));
		CliUtils.appendDoubleQuoteString(csv, cloneUrl);
		csv.append('\n');
	}

	public String getRequest() {
		return getRequest(project, slug);
	}

	/**
	 * For example, project "abc" and slug "my-repo" give "/projects/ABC/repos/my-repo".
	 */
	public static String getRequest(final String project, final String repository) {
		// Only the slug is encoded here, and URLEncoder uses form encoding, so a slug with a space
		// gets a + in its place.
		return getRequestBase(project) + '/' + CliUtils.encode(repository);
	}

	public static String getRequestBase(final String projectKey) {
		return RemoteProject.getRequest(projectKey) + "/repos";
	}

	public static String getRequestBase(final RemoteProject remoteProject) {
		// Uses the project's key, so this gives the same path as passing that key as a string.
		return getRequestBase(remoteProject.getKey());
	}
}
