/*
 * Runs project commands against the server through the shared client: show, create, update and
 * delete. Every command except create first resolves its argument with getRemoteProject, so a key,
 * name or id all work, and then sends its request to the resolved project's own path. Each request
 * goes through client.restRequest, and the parsed reply is read back with client.getResponseJson.
 * getRemoteProject turns off the client's error printing for its lookup and turns it on again in
 * finally. Printing is therefore on afterwards whatever it was before.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;

public class StashProjectHelper extends StashHelper {
	public StashProjectHelper(final StashClient client) {
		super(client);
	}

	public String getProject(final String project, final String encoding) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// throwException is true, so an unknown project ends in RemoteRestException before any
		// output is built.
		final RemoteProject remoteProject = getRemoteProject(project, true);
		final String message = "Data for project: " + remoteProject.getKey();
		return client.standardFinish(message, remoteProject.getFormattedOutput(), encoding);
	}

	/**
	 * The project is fetched by key first. When that is not found, the project list is paged for a
	 * name, ignoring case, or an id. Returns null when nothing matches and throwException is false.
	 */
	public RemoteProject getRemoteProject(final String project, final boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		RemoteProject remoteProject = null;
		try {
			// Not found is expected for a name or id, so errors are not printed.
			client.setShouldPrintErrorMessages(false);
			// The last argument carries the request body; null sends none, while createProject
			// passes its JSON there.
			client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(RemoteProject.getRequest(project)), "", null);
			remoteProject = new RemoteProject(client.getResponseJson());
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException exception) {
			final JSONObject json = getLookupByNameOrId(RemoteProject.getRequestBase(), project);
			// A null lookup result leaves remoteProject null for the check below.
			remoteProject = json == null ? null : new RemoteProject(json);
		} finally {
			// Runs on every path, so error printing is turned back on even when the request or the
			// lookup throws.
			client.setShouldPrintErrorMessages(true);
		}
		if (throwException && remoteProject == null) {
			throw new AbstractRemoteClient.RemoteRestException("Project: " + project + " not found.");
		}
		return remoteProject;
	}

	/**
	 * The key is the first argument; the name defaults to it.
	 */
	public String createProject(final String project, final String name, final String description) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final JSONObject data = new JSONObject();
		data.put("key", project);
		// name must not be null, since equals is called on it. An empty name uses the key, so key
		// ABC with name "" is created with name ABC.
		data.put("name", name.equals("") ? project : name);
		data.put("description", description);
		client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(RemoteProject.getRequestBase()), "", data.toString());
		final RemoteProject remoteProject = new RemoteProject(client.getResponseJson());
		// The message reads key, name and id from the server reply, so it shows what the server
		// stored.
		return "Project: " + remoteProject.getKey() + " created with name: " + remoteProject.getName() + ". Id: " + remoteProject.getId() + ".";
	}

	/**
	 * A null name or description keeps the current value.
	 */
	public String updateProject(final String project, final String name, final String description) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteProject remoteProject = getRemoteProject(project, true);
		final JSONObject data = new JSONObject();
		// Sends the resolved key even when the argument was a name or id.
		data.put("key", remoteProject.getKey());
		data.put("name", name == null ? remoteProject.getName() : name);
		// Unlike createProject, an empty string here is sent as is and clears the value; only null
		// keeps the current one.
		data.put("description", description == null ? remoteProject.getDescription() : description);
		client.restRequest(AbstractRestClient.RequestType.PUT, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(remoteProject.getRequest()), "", data.toString());
		return "Project: " + remoteProject.getKey() + " updated.";
	}

	public String deleteProject(final String project) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteProject remoteProject = getRemoteProject(project, true);
		// Deletes through the resolved project's path, so a name or id argument removes the
		// matching project.
		client.restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(remoteProject.getRequest()), "", null);
		return "Project: " + remoteProject.getKey() + " deleted.";
	}
}
