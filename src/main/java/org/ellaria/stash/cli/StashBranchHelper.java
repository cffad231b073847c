/*
 * Finds one branch of a repository and formats it for the command line. getBranch calls
 * getRemoteBranch, which first resolves the repository through the repository helper. It then
 * either fetches the default branch, when the branch name is empty, or pages through the branch
 * list looking for a match. The throwException flag chooses between throwing RemoteRestException
 * and returning null when nothing matches.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class StashBranchHelper extends StashHelper {
	public StashBranchHelper(final StashClient client) {
		super(client);
	}

	public String getBranch(final String project, final String repository, final String branch, final String encoding) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteBranch remoteBranch = getRemoteBranch(project, repository, branch, true);
		// The heading uses the id of the branch that was found, not the name that was passed in.
		final String message = "Data for Branch: " + remoteBranch.getId();
		return client.standardFinish(message, remoteBranch.getFormattedOutput(true), encoding);
	}

	public RemoteBranch getRemoteBranch(final String project, final String repository, final String branch, final boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		final RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
		RemoteBranch remoteBranch = null;
		if (branch.equals("")) {
			// getResponseJson on the next line reads the response to this request, so the two
			// calls must stay in this order.
			client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(RemoteBranch.getRequestDefault(remoteRepository)), "", null);
			remoteBranch = new RemoteBranch(project, repository, client.getResponseJson());
		} else {
			remoteBranch = getRemoteBranchLookup(remoteRepository, branch, throwException);
		}
		if (throwException && remoteBranch == null) {
			throw new AbstractRemoteClient.RemoteRestException("Branch: " + branch + " not found.");
		}
		return remoteBranch;
	}

	public RemoteBranch getRemoteBranchLookup(final RemoteRepository remoteRepository, final String branch, final boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		RemoteBranch remoteBranch = null;
		final PagedRequestHandler pagedRequestHandler = new PagedRequestHandler(client, RemoteBranch.getRequestBase(remoteRepository), null);
		boolean done = false;
		while (pagedRequestHandler.hasNext() && !done) {
			final JSONObject jsonResponse = pagedRequestHandler.getNext();
			// A branch matches on either its "id" or its "displayId", ignoring case, so "MAIN"
			// finds a branch whose displayId is "main". The first match wins, and done ends the
			// page loop.
			for (final JSONObject json : (List<JSONObject>) jsonResponse.get("values")) {
				if (CliUtils.getString(json, "id").equalsIgnoreCase(branch) || CliUtils.getString(json, "displayId").equalsIgnoreCase(branch)) {
					remoteBranch = new RemoteBranch(remoteRepository.getProject(), remoteRepository.getSlug(), json);
					done = true;
					break;
				}
			}
		}
		if (throwException && remoteBranch == null) {
			throw new AbstractRemoteClient.RemoteRestException("Branch: " + branch + " not found.");
		}
		return remoteBranch;
	}
}
