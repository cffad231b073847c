/*
 * Looks up, creates, updates and removes Stash users and groups, and changes group membership,
 * through REST calls on the shared StashClient. User and group lookups page through a list
 * filtered by name and keep the first entry whose name matches ignoring case. hasUser, hasGroup
 * and several mutating methods rely on these lookups; throwException decides whether a miss
 * returns null or throws. Most mutating calls send their request and then read the client's
 * response JSON without using it.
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
import org.ellaria.common.cli.AbstractUserHelper;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class StashUserHelper extends AbstractUserHelper {

    /**
     * Kept as a StashClient so the Stash-specific calls it needs, such as getStandardRequest and
     * getResponseJson, can be reached.
     */
    protected StashClient client;

    public StashUserHelper(StashClient client) {
        super(client, client.getVerbose());
        this.client = client;
    }

    /**
     * Passes false so that a missing user gives false instead of an exception.
     */
    public boolean hasUser(String name) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        return null != getRemoteUser(name, false);
    }

    public boolean hasGroup(String name) throws RemoteException, AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        return null != getRemoteGroup(name, false);
    }

    public void addUserService(String userId, String userPassword, String userEmail, String userFullName)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // All four values are URL-encoded into the query string, so names or passwords containing
        // & or = cannot break the parameters. The new user is always added to the default group.
        StringBuilder request = new StringBuilder();
        request.append("/admin/users?name=").append(CliUtils.encode(userId));
        request.append("&password=").append(CliUtils.encode(userPassword));
        request.append("&displayName=").append(CliUtils.encode(userFullName));
        request.append("&emailAddress=").append(CliUtils.encode(userEmail));
        request.append("&addToDefaultGroup=").append("true");
        client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(request.toString()),
                           "", null);

        client.getResponseJson();
    }

    public String updateUser(String userId, String userEmail, String displayName)
            throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Throws if the user is missing. Null arguments keep the current values, so both fields
        // are always sent in full, never cleared.
        RemoteUser user = getRemoteUser(userId, true);
        if (null != userEmail) user.email = userEmail;
        if (null != displayName) user.displayName = displayName;

        JSONObject data = new JSONObject();
        data.put("name", userId);
        data.put("displayName", user.displayName);
        data.put("email", user.email);
        client.restRequest(AbstractRestClient.RequestType.PUT, AbstractRestClient.RequestContentType.JSON,
                client.getStandardRequest(RemoteUser.getRequestBase()), "", data.toString());

        client.getResponseJson();

        // The active state in the message comes from the user as fetched before the update, not
        // from the server's reply.
        return "User: " + userId + " updated. Full name is: " + user.displayName
                + ". Email is: " + user.email
                + ". User is " + (user.isActive() ? "active" : "not active") + ".";
    }

    public String getUser(String userId, String encoding) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        RemoteUser remoteUser = getRemoteUser(userId, true);
        String message = "Data for user id: " + userId;

        return client.standardFinish(message, remoteUser.getFormattedOutput(), encoding);
    }

    public RemoteUser getRemoteUser(String name, boolean throwException)
            throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        RemoteUser remoteUser = null;

        Map<String, String> parameters = new HashMap<String, String>();
        // The server-side filter can return partial matches. Searching for bob might return bobby
        // and Bob; only Bob passes the equalsIgnoreCase check below.
        parameters.put("filter", name);
        PagedRequestHandler handler = new PagedRequestHandler(client, RemoteUser.getRequestBase(), parameters);
        boolean done = false;
        // Stops requesting further pages once a match is found; the break below leaves only the
        // current page's loop.
        while (handler.hasNext() && !done) {
            JSONObject jsonResponse = handler.getNext();

            List<JSONObject> list = (JSONArray) jsonResponse.get("values");
            for (JSONObject json : list) {
                if (CliUtils.getString(json, "name").equalsIgnoreCase(name)) {
                    remoteUser = new RemoteUser(json);
                    done = true;
                    break; // for
                }
            }
        }

        if (throwException && remoteUser == null) {
            throw new AbstractRemoteClient.RemoteRestException("User: " + name + " not found.");
        }
        return remoteUser;
    }

    /**
     * Same paging and case-insensitive exact-name match as getRemoteUser, run against the group
     * list.
     */
    public RemoteGroup getRemoteGroup(String name, boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        RemoteGroup remoteGroup = null;

        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("filter", name);

        PagedRequestHandler handler = new PagedRequestHandler(client, RemoteGroup.getRequestBase(), parameters);
        boolean done = false;
        while (handler.hasNext() && !done) {
            JSONObject jsonResponse = handler.getNext();

            List<JSONObject> list = (JSONArray)jsonResponse.get("values");
            for (JSONObject json : list) {
                if (CliUtils.getString(json, "name").equalsIgnoreCase(name)) {
                    remoteGroup = new RemoteGroup(json);
                    done = true;
                    break; // for
                }
            }
        }

        if (throwException && remoteGroup == null) {
            throw new AbstractRemoteClient.RemoteRestException("Group: " + name + " not found.");
        }

        return remoteGroup;
    }

    public void removeUserService(String userId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Resolves the user first, so deleting an unknown user throws a not-found error and no
        // DELETE is sent.
        RemoteUser remoteUser = getRemoteUser(userId, true);

        client.restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, 
                           client.getStandardRequest(remoteUser.getRequest()), "", null);
        client.getResponseJson();
    }

    public void addGroupService(String group) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, 
                           client.getStandardRequest(RemoteGroup.getRequest(group)), "", null);
        client.getResponseJson();
    }

    /**
     * The DELETE path is built from the group name alone.
     */
    public void removeGroupService(String group, String defaultGroup)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        client.restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, 
                           client.getStandardRequest(RemoteGroup.getRequest(group)), "", null);
        client.getResponseJson();
    }

    public void addUserToGroupService(String userId, String group)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        RemoteUser remoteUser = getRemoteUser(userId, true);
        JSONObject data = new JSONObject();
        // The body names the user as context and the group as itemName, and is posted to the
        // user's add-group path.
        data.put("context", userId);
        data.put("itemName", group);
        client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, 
                           client.getStandardRequest(remoteUser.getRequestWithQualifier("add-group")), "", data.toString());
        client.getResponseJson();
    }

    public boolean removeUserFromGroupService(String userId, String group)
            throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {

        // This lookup sits outside the try, so an unknown user still throws instead of returning
        // false.
        RemoteUser remoteUser = getRemoteUser(userId, true);
        JSONObject data = new JSONObject();
        data.put("context", userId);
        data.put("itemName", group);
        try {
            client.restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, 
                               client.getStandardRequest(remoteUser.getRequestWithQualifier("remove-group")), "", data.toString());
            return true;
        }
        catch (AbstractRemoteClient.RemoteRestException exception) {
            return false;
        }
    }
}
