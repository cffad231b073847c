/*
 * Maps one pull request JSON object into fields and renders it as aligned text or a CSV row, plus
 * request paths under a repository. The constructor reads nested refs and the author by turning
 * them into JSON text with getString and parsing that with getJson. Reviewers come from a JSON
 * array and are kept in a TreeSet, so their order follows RemoteParticipant's natural ordering.
 * Dates are kept as epoch milliseconds and are formatted only at output time, with a
 * SimpleDateFormat pattern the caller passes in. getCsvHeader and appendCsv must keep the same 12
 * columns in the same order.
 */
package org.ellaria.stash.cli;

import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a pull request, mapped from the JSON object returned from a request
 * from the {@link StashPullRequestHelper} interface.
 */
public class RemotePullRequest {
	protected String project;
	protected String repository;
	/**
	 * Boxed from getLong, so it is 0 rather than null when the key is missing or is not a number.
	 */
	protected Long id;
	protected long version;
	protected String name;
	protected String description;
	protected String state;
	protected String fromBranch;
	protected String toBranch;
	protected RemoteParticipant author;
	/**
	 * Reviewers that compare equal under RemoteParticipant's ordering are stored once.
	 * getReviewers returns this set itself, so a caller that changes it changes this pull request.
	 */
	protected TreeSet<RemoteParticipant> reviewers = new TreeSet<>();
	protected long createdDate;
	protected long updatedDate;

	/**
	 * The name is the pull request title; the branches are the display ids of fromRef and toRef.
	 */
	@SuppressWarnings("unchecked")
	RemotePullRequest(final String project, final String repository, final JSONObject json) throws AbstractRemoteClient.RemoteRestException {
		this.project = project.toUpperCase();
		this.repository = repository;
		id = CliUtils.getLong(json, "id");
		version = CliUtils.getLong(json, "version");
		name = CliUtils.getString(json, "title");
		description = CliUtils.getString(json, "description");
		state = CliUtils.getString(json, "state");
		// A missing fromRef parses to an empty object, so fromBranch becomes "" rather than an
		// error.
		fromBranch = CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "fromRef")), "displayId");
		toBranch = CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "toRef")), "displayId");
		// A missing author still yields a RemoteParticipant, built from an empty object.
		author = new RemoteParticipant(CliUtils.getJson(CliUtils.getString(json, "author")));
		// The value is read raw rather than through getString because it is iterated as a
		// JSONArray of JSONObject elements; that unchecked conversion is why the constructor
		// suppresses warnings. A missing key gives null, and the set stays empty.
		final List<JSONObject> list = (JSONArray) json.get("reviewers");
		if (list != null) {
			for (final JSONObject reviewer : list) {
				reviewers.add(new RemoteParticipant(reviewer));
			}
		}
		// Epoch milliseconds. 0 when missing, which formats as the epoch start in the local time
		// zone.
		createdDate = CliUtils.getLong(json, "createdDate");
		updatedDate = CliUtils.getLong(json, "updatedDate");
	}

	public Long getId() {
		return id;
	}

	public long getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public TreeSet<RemoteParticipant> getReviewers() {
		return reviewers;
	}

	public String getFormattedOutput(final String dateFormat) {
		StringBuilder string = new StringBuilder();

		string.append('\n').append(CliUtils.prettyOutput("Project", project));
		string.append('\n').append(CliUtils.prettyOutput("Repository", repository));
		string.append('\n').append(CliUtils.prettyOutput("Id", id));
		string.append('\n').append(CliUtils.prettyOutput("Name", name));
		string.append('\n').append(CliUtils.prettyOutput("Description", description));
		string.append('\n').append(CliUtils.prettyOutput("State", state));
		string.append('\n').append(CliUtils.prettyOutput("Version", version));
		string.append('\n').append(CliUtils.prettyOutput("From branch", fromBranch));
		string.append('\n').append(CliUtils.prettyOutput("To branch", toBranch));
		string.append('\n').append(CliUtils.prettyOutput("Author", author.getRemoteUser().getUserId()));
		string.append('\n').append(CliUtils.prettyOutput("Reviewers", RemoteParticipant.getAsString(reviewers)));
		// The pattern decides what is shown. For example, yyyy-MM-dd prints only the day and drops
		// the time.
		string.append('\n').append(CliUtils.prettyOutput("Created", CliUtils.getDateAsString(new Date(createdDate), dateFormat)));
		string.append('\n').append(CliUtils.prettyOutput("Updated", CliUtils.getDateAsString(new Date(updatedDate), dateFormat)));
		string.append('\n');
		return string.toString();
	}

	/**
	 * Column order here must match the field order written by appendCsv.
	 */
	public static String getCsvHeader() {
		return "\"Project\",\"Repository\",\"Id\",\"Name\",\"Description\",\"State\",\"From Branch\",\"To Branch\",\"Author\",\"Reviewers\",\"Created\",\"Updated\"";
	}

	public void appendCsv(final StringBuilder csv, final String dateFormat) {
		CliUtils.appendDoubleQuoteStringWithComma(csv, project);
		CliUtils.appendDoubleQuoteStringWithComma(csv, repository);
		// Long.toString unboxes id, which the constructor always sets from getLong.
		CliUtils.appendDoubleQuoteStringWithComma(csv, Long.toString(id));
		CliUtils.appendDoubleQuoteStringWithComma(csv, name);
		CliUtils.appendDoubleQuoteStringWithComma(csv, description);
		CliUtils.appendDoubleQuoteStringWithComma(csv, state);
		CliUtils.appendDoubleQuoteStringWithComma(csv, fromBranch);
		CliUtils.appendDoubleQuoteStringWithComma(csv, toBranch);
		CliUtils.appendDoubleQuoteStringWithComma(csv, author.getRemoteUser().getUserId());
		CliUtils.appendDoubleQuoteStringWithComma(csv, RemoteParticipant.getAsString(reviewers));
		CliUtils.appendDoubleQuoteStringWithComma(csv, CliUtils.getDateAsString(new Date(createdDate), dateFormat));
		CliUtils.appendDoubleQuoteString(csv, CliUtils.getDateAsString(new Date(updatedDate), dateFormat));
		csv.append('\n');
	}

	public static String getRequestBase(final RemoteRepository repository) {
		return repository.getRequest() + "/pull-requests";
	}

	public static String getRequest(final RemoteRepository repository, final String id) {
		// The id goes into the path as given, without encoding.
		return getRequestBase(repository) + '/' + id;
	}
}
