/*
 * Turns user and group commands into result messages: the shared methods apply the existence and
 * case rules, then hand each change to an abstract *Service method that a subclass carries out.
 * The existence checks also go through the abstract hasUser and hasGroup. addUserToGroup may call
 * addGroup first, so one call can create a group and then add the member, and both messages are
 * joined. The constructor sets the client and the verbose flag, and the methods here do not read
 * them.
 */
package org.ellaria.common.cli;

import java.rmi.RemoteException;

/**
 * The rules of user and group management; a client's helper does the requests in its *Service
 * methods.
 */
public abstract class AbstractUserHelper {

    protected CliClient cliClient;
    protected boolean verbose;

    public AbstractUserHelper(CliClient client, boolean verbose) {
        this.cliClient = client;
        this.verbose = verbose;
    }

    public abstract boolean hasUser(String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    public abstract boolean hasGroup(String name) throws RemoteException, AbstractRemoteClient.RemoteRestException, CliClient.ClientException;

    public abstract void addUserService(String userId, String userPassword, String userEmail, String userFullName)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    public abstract void removeUserService(String userId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    public abstract void addGroupService(String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    public abstract void removeGroupService(String group, String defaultGroup)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    public abstract void addUserToGroupService(String userId, String group)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    /**
     * Returns whether a membership was actually removed; removeUserFromGroup turns false into a
     * "was not in group" message rather than an error.
     */
    public abstract boolean removeUserFromGroupService(String userId, String group)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException;

    /**
     * The id is lower-cased unless preserveCase. An existing user is an error.
     */
    public String addUser(String userId, String password, String email, String fullName, boolean preserveCase)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The one id value is used for the check, the service call and the message, so "Bob"
        // without preserveCase is checked, added and reported as "bob".
        String id = preserveCase ? userId : userId.toLowerCase();
        if (hasUser(id)) {
            throw new CliClient.ClientException("User: " + id + " already exists.");
        }
        addUserService(id, password, email, fullName);
        return "User: " + id + " added with email: " + email + ".";
    }

    public String removeUser(String userId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // No existence check is made here, so a missing user shows up only through what
        // removeUserService throws.
        removeUserService(userId);
        return "User: " + userId + " removed.";
    }

    /**
     * The group is lower-cased unless preserveCase. An existing group is an error.
     */
    public String addGroup(String group, boolean preserveCase) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Lower-casing happens before hasGroup, so "Devs" and "devs" count as the same existing
        // group unless preserveCase is set.
        String name = preserveCase ? group : group.toLowerCase();
        if (hasGroup(name)) {
            throw new CliClient.ClientException("Group: " + name + " already exists.");
        }
        addGroupService(name);
        return "Group: " + name + " added.";
    }

    public String removeGroup(String group, String defaultGroup) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        removeGroupService(group, defaultGroup);
        return "Group: " + group + " removed.";
    }

    /**
     * With autoGroup a missing group is added first; without it a missing group is an error.
     */
    public String addUserToGroup(String userId, String group, boolean autoGroup, boolean preserveCase)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        String message = "";
        // The lookup uses the group name exactly as passed, before any lower-casing.
        if (!hasGroup(group)) {
            if (!autoGroup) {
                throw new CliClient.ClientException("Group: " + group + " not found. Use autoGroup to add it.");
            }
            // addGroup checks existence again and may throw; its message, plus a space, goes in
            // front of the membership message.
            message = addGroup(group, preserveCase) + " ";
            // Recomputes the name the way addGroup did, so with autoGroup and no preserveCase,
            // "Devs" is created as "devs" and the user is added to "devs", matching the group just
            // made.
            group = preserveCase ? group : group.toLowerCase();
        }
        addUserToGroupService(userId, group);
        return message + "User: " + userId + " added to group: " + group + ".";
    }

    public String removeUserFromGroup(String userId, String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        if (removeUserFromGroupService(userId, group)) {
            return "User: " + userId + " removed from group: " + group + ".";
        }
        return "User: " + userId + " was not in group: " + group + ".";
    }
}
