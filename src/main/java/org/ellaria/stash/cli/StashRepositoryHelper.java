/*
 * Reads, creates, renames and deletes repositories inside a project over REST. getRemoteRepository
 * is the shared lookup. It resolves the project, tries the repository text as a slug in the path,
 * and on not found falls back to paging the project's repositories for a name or id. Update and
 * delete then use the request path of the repository found, so they work whether the user gave a
 * slug, a name or an id.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;

public class StashRepositoryHelper extends StashHelper {
	public StashRepositoryHelper(final StashClient client) {
		super(client);
	}

	/**
	 * The lookup throws when nothing matches, so output is built only for a found repository.
	 */
	public String getRepository(final String project, final String repository, final String encoding) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRemoteRepository(project, repository, true);
		final String message = "Data for repository: " + remoteRepository.getSlug();
		return client.standardFinish(message, remoteRepository.getFormattedOutput(), encoding);
	}

	/**
	 * The project is resolved first. The repository is fetched by slug; when that is not found,
	 * the project's repositories are paged for a name, ignoring case, or an id.
	 */
	public RemoteRepository getRemoteRepository(final String project, final String repository, final boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
		// Throws for an unknown project before any repository request is sent.
		final RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);
		RemoteRepository remoteRepository = null;
		try {
			// Not found is expected for a name or id, so errors are not printed.
			client.setShouldPrintErrorMessages(false);
			client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON,
					client.getStandardRequest(RemoteRepository.getRequest(remoteProject.getKey(), repository)), "", null);
			remoteRepository = new RemoteRepository(client.getResponseJson());
		} catch (AbstractRemoteClient.RemoteResourceNotFoundException exception) {
			// The fallback runs with error printing still off. The finally block restores printing
			// whether the fallback finds a match, returns null or throws. Exceptions other than
			// not found skip the fallback and propagate.
			final JSONObject json = getLookupByNameOrId(RemoteRepository.getRequestBase(remoteProject), repository);
			remoteRepository = json == null ? null : new RemoteRepository(json);
		} finally {
			client.setShouldPrintErrorMessages(true);
		}
		// The message gives the project key, so a project named gr is reported as GR.
		if (throwException && remoteRepository == null) {
			throw new AbstractRemoteClient.RemoteRestException("Repository: " + repository + " not found in project " + remoteProject.getKey() + ".");
		}
		return remoteRepository;
	}

	public String createRepository(final String project, final String name, final String scm) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);
		final JSONObject data = new JSONObject();
		data.put("name", name);
		data.put("scmId", scm);
		client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON,
				client.getStandardRequest(RemoteRepository.getRequestBase(remoteProject)), "", data.toString());
		final RemoteRepository remoteRepository = new RemoteRepository(client.getResponseJson());
		// The slug and id come from the server's answer; a repository named My Code is given the
		// slug my-code.
		return "Repository: " + remoteRepository.getSlug() + " created in project " + remoteProject.getKey() + ". Id: " + remoteRepository.getId() + ".";
	}

	/**
	 * A null name keeps the current one.
	 */
	public String updateRepository(final String project, final String repository, final String name) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRemoteRepository(project, repository, true);
		final JSONObject data = new JSONObject();
		// A rename can change the slug as well: Old becomes new-name in ProjectTest.
		data.put("name", name == null ? remoteRepository.getName() : name);
		client.restRequest(AbstractRestClient.RequestType.PUT, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(remoteRepository.getRequest()), "", data.toString());
		final RemoteRepository updated = new RemoteRepository(client.getResponseJson());
		// The old slug is read from before the PUT, and the new name and slug from the response.
		// This gives "Repository: old updated. Name: New Name, slug: new-name."
		return "Repository: " + remoteRepository.getSlug() + " updated. Name: " + updated.getName() + ", slug: " + updated.getSlug() + ".";
	}

	public String deleteRepository(final String project, final String repository) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRemoteRepository(project, repository, true);
		// The DELETE goes to the found repository's own path, so a name or id given by the user is
		// resolved first.
		client.restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(remoteRepository.getRequest()), "", null);
		return "Repository: " + remoteRepository.getSlug() + " deleted from project " + remoteRepository.getProject() + ".";
	}
}
