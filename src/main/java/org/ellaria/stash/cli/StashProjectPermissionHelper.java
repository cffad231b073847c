/*
 * Binds the inherited permission grant and revoke flow to projects. The public entry point records
 * the project and then hands off to that flow, which calls back into the two overrides to check
 * the permission name and to build the request path.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;

/**
 * Project permissions, granted and revoked by the rules of StashPermissionHelper.
 */
public class StashProjectPermissionHelper extends StashPermissionHelper {
	/**
	 * Holds the project from the latest call; getRequestBase reads it.
	 */
	protected String project;

	public StashProjectPermissionHelper(final StashClient client) {
		super(client);
	}

	public String grantOrRevokeProjectPermissions(final String project, final String permission, final String nameString, final boolean isGroup)
			throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// Stored before delegating because getRequestBase receives only isGroup, so the project
		// can reach it only through this field.
		this.project = project;
		return grantOrRevokePermissions(permission, nameString, isGroup);
	}

	@Override
	protected void validate(final String permission) throws CliClient.ClientException {
		RemoteProjectPermission.validate(permission);
	}

	/**
	 * The project is resolved after the permission is validated.
	 */
	@Override
	protected String getRequestBase(final boolean isGroup) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
		// The key from the lookup is used, so a project given by name or id becomes its key in the
		// path.
		return RemoteProjectPermission.getRequestBase(getProjectHelper().getRemoteProject(project, true).getKey(), isGroup);
	}
}
