/*
 * Binds the inherited permission grant and revoke flow to one repository. The entry point records
 * the project and the repository. The overrides then check the permission name against repository
 * permissions and build the request path from the repository that is found.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;

/**
 * Repository permissions, granted and revoked by the rules of StashPermissionHelper.
 */
public class StashRepositoryPermissionHelper extends StashPermissionHelper {
	/**
	 * Both fields hold the values of the latest call; they are read only by getRequestBase.
	 */
	protected String project;
	protected String repository;

	public StashRepositoryPermissionHelper(final StashClient client) {
		super(client);
	}

	public String grantOrRevokeRepositoryPermissions(final String project, final String repository, final String permission, final String nameString,
			final boolean isGroup) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Both fields are set before delegating because getRequestBase receives only isGroup.
		this.project = project;
		this.repository = repository;
		return grantOrRevokePermissions(permission, nameString, isGroup);
	}

	@Override
	protected void validate(final String permission) throws CliClient.ClientException {
		RemoteRepositoryPermission.validate(permission);
	}

	/**
	 * The repository is resolved after the permission is validated.
	 */
	@Override
	protected String getRequestBase(final boolean isGroup) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		final RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
		// The project and slug come from the found repository, so a repository given by name or id
		// appears as its slug in the path.
		return RemoteRepositoryPermission.getRequestBase(remoteRepository.getProject(), remoteRepository.getSlug(), isGroup);
	}
}
