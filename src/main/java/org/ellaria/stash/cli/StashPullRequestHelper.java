/*
 * Reads, creates, updates, declines and merges pull requests in one repository through REST calls.
 * Each public method first resolves the repository through the repository helper. Methods that act
 * on an existing pull request then find it with getRemotePullRequest, by id or by title. Create
 * and update build JSON bodies: getRef turns branch names into refs, and getReviewers turns a
 * comma separated reviewer list into participant objects. Update and action send back the version
 * read with the pull request just before the request.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;

public class StashPullRequestHelper extends StashHelper {
	public StashPullRequestHelper(final StashClient client) {
		super(client);
	}

	public String getPullRequest(final String project, final String repository, final String pullRequest, final String encoding) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Both lookups are asked to throw when nothing matches, so output is built only for a
		// found pull request; the dateFormat option shapes its dates.
		final RemotePullRequest remotePullRequest = getRemotePullRequest(getRepositoryHelper().getRemoteRepository(project, repository, true), pullRequest, true);
		final String message = "Data for pull request: " + remotePullRequest.getId();
		return client.standardFinish(message, remotePullRequest.getFormattedOutput(client.getString("dateFormat")), encoding);
	}

	/**
	 * A numeric value is fetched as an id first. Otherwise, or when that is not found, pull
	 * requests in any state are paged for a title, ignoring case.
	 */
	public RemotePullRequest getRemotePullRequest(final RemoteRepository remoteRepository, final String pullRequest, final boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		RemotePullRequest remotePullRequest = null;
		if (CliUtils.isNumeric(pullRequest)) {
			try {
				// Error printing is off because a 404 here only sends the search on to titles, for
				// example a title that is itself a number. The finally block turns printing back
				// on for every path.
				client.setShouldPrintErrorMessages(false);
				client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON,
						client.getStandardRequest(RemotePullRequest.getRequest(remoteRepository, pullRequest)), "", null);
				remotePullRequest = new RemotePullRequest(remoteRepository.getProject(), remoteRepository.getSlug(), client.getResponseJson());
			} catch (AbstractRemoteClient.RemoteResourceNotFoundException exception) {
				// Remote pull request stays null; the lookup by title below tries again.
			} finally {
				client.setShouldPrintErrorMessages(true);
			}
		}
		// This runs even after an id hit; the while condition then checks the found value first
		// and fetches no page.
		final Map<String, String> parameters = new HashMap<>();
		// State ALL makes the title search cover pull requests in every state.
		parameters.put("state", "ALL");
		final PagedRequestHandler handler = new PagedRequestHandler(client, RemotePullRequest.getRequestBase(remoteRepository), parameters);
		while (remotePullRequest == null && handler.hasNext()) {
			// Each page's values are scanned in order, and the first title that is equal ignoring
			// case wins. The break ends only the inner loop, and the while condition then stops
			// any further pages.
			for (final JSONObject json : (List<JSONObject>) handler.getNext().get("values")) {
				if (CliUtils.getString(json, "title").equalsIgnoreCase(pullRequest)) {
					remotePullRequest = new RemotePullRequest(remoteRepository.getProject(), remoteRepository.getSlug(), json);
					break;
				}
			}
		}
		// With throwException false, a miss returns null, so callers passing false must check for
		// it.
		if (throwException && remotePullRequest == null) {
			throw new AbstractRemoteClient.RemoteRestException("Pull request: " + pullRequest + " not found.");
		}
		return remotePullRequest;
	}

	/**
	 * From and to are branch names or ids of the repository; reviewers is a comma separated list of
	 * user ids.
	 */
	public String createPullRequest(final String project, final String repository, final String title, final String description,
			final String from, final String to, final String reviewers) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
		final JSONObject data = new JSONObject();
		data.put("title", title);
		data.put("description", description);
		// Both refs are looked up before the POST, so a failed branch lookup stops the call before
		// anything is created.
		data.put("fromRef", getRef(remoteRepository, from));
		data.put("toRef", getRef(remoteRepository, to));
		// An empty reviewers string gives an empty array, since csvDataAsList returns no fields
		// for it.
		data.put("reviewers", getReviewers(reviewers));
		client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON,
				client.getStandardRequest(RemotePullRequest.getRequestBase(remoteRepository)), "", data.toString());
		// The id in the message is read from the server's response.
		final RemotePullRequest remotePullRequest = new RemotePullRequest(remoteRepository.getProject(), remoteRepository.getSlug(), client.getResponseJson());
		return "Pull request created with id: " + remotePullRequest.getId() + ".";
	}

	/**
	 * The update is sent with the current version. A null title, description or reviewers keeps
	 * the current value.
	 */
	public String updatePullRequest(final String project, final String repository, final String pullRequest, final String title,
			final String description, final String reviewers) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
		final RemotePullRequest remotePullRequest = getRemotePullRequest(remoteRepository, pullRequest, true);
		final JSONObject data = new JSONObject();
		data.put("id", remotePullRequest.getId());
		// The version read just before this PUT is sent back with the update.
		data.put("version", remotePullRequest.getVersion());
		data.put("title", title == null ? remotePullRequest.getName() : title);
		data.put("description", description == null ? remotePullRequest.getDescription() : description);
		// With reviewers null, the current reviewers are joined into a string and parsed again by
		// getReviewers, so the body always carries a list. A given string replaces the whole list
		// rather than adding to it.
		data.put("reviewers", getReviewers(reviewers == null ? RemoteParticipant.getAsString(remotePullRequest.getReviewers()) : reviewers));
		client.restRequest(AbstractRestClient.RequestType.PUT, AbstractRestClient.RequestContentType.JSON,
				client.getStandardRequest(RemotePullRequest.getRequest(remoteRepository, Long.toString(remotePullRequest.getId()))), "", data.toString());
		return "Pull request " + remotePullRequest.getId() + " updated.";
	}

	/**
	 * Posts the action, decline or merge, with the current version.
	 */
	public String action(final String project, final String repository, final String pullRequest, final String action) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
		final RemotePullRequest remotePullRequest = getRemotePullRequest(remoteRepository, pullRequest, true);
		// The action becomes the last path segment, and the version goes as the query string; no
		// body is sent.
		client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON,
				client.getStandardRequest(RemotePullRequest.getRequest(remoteRepository, Long.toString(remotePullRequest.getId())) + '/' + action),
				"version=" + remotePullRequest.getVersion(), null);
		// Appending d to the action gives the past tense: decline becomes declined and merge
		// becomes merged.
		return "Pull request " + remotePullRequest.getId() + " " + action + "d.";
	}

	/**
	 * Builds {id, repository: {slug, project: {key}}}, where the id is the one the branch lookup
	 * returns, not the text the user typed.
	 */
	protected JSONObject getRef(final RemoteRepository remoteRepository, final String branch) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		final JSONObject project = new JSONObject();
		project.put("key", remoteRepository.getProject());
		final JSONObject repository = new JSONObject();
		repository.put("slug", remoteRepository.getSlug());
		repository.put("project", project);
		final JSONObject ref = new JSONObject();
		ref.put("id", client.getBranchHelper().getRemoteBranchLookup(remoteRepository, branch, true).getId());
		ref.put("repository", repository);
		return ref;
	}

	/**
	 * Each field becomes {user: {name}}. Fields are trimmed and a single-quoted field keeps its
	 * commas, so " ann , 'b,c'" gives two participants, named ann and b,c.
	 */
	protected JSONArray getReviewers(final String reviewers) {
		final JSONArray list = new JSONArray();
		for (final String reviewer : CsvUtilities.csvDataAsList(reviewers, ",", '\'', '\n')) {
			final JSONObject user = new JSONObject();
			user.put("name", reviewer);
			final JSONObject participant = new JSONObject();
			participant.put("user", user);
			list.add(participant);
		}
		return list;
	}
}
