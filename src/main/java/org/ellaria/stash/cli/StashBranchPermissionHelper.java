/*
 * Grants, revokes, lists and finds a repository's branch permissions through their own REST
 * service path. Every request here goes through the overridden restRequest, which sets that path
 * on the shared client and calls the no-argument setService in a finally block. grantPermissions
 * creates a permission with POST or updates one with PUT. On a 409 conflict with replace
 * requested, it finds the existing permission by branch value through getBranchPermissionLookup
 * and retries as an update. revokePermissions and getBranchPermissionList first resolve the
 * repository through the repository helper, and the list is returned as CSV through the client's
 * standardFinish.
 */
package org.ellaria.stash.cli;

import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.CsvUtilities;

public class StashBranchPermissionHelper
     extends StashHelper
{
  /**
   * Service path that is set on the client only for the length of each request made by this
   * helper.
   */
  public static final String DEFAULT_SERVICE = "/rest/branch-permissions";

  public StashBranchPermissionHelper(StashClient client)
  {
    super(client);
  }

  @Override
  public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType requestContentType, String request,
                          String requestParameters, String postData)
         throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // The finally block calls setService() even when the request throws, so the branch-permission
    // path does not remain set on the shared client.
    try {
      client.setService(DEFAULT_SERVICE);
      super.restRequest(requestType, requestContentType, request, requestParameters, postData);
    }
    finally
    {
      client.setService();
    }
  }

  public String grantPermissions(String projectName, String repositoryName, String id, String branch, String type, String groups, String users, boolean shouldReplace)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // Resolves the repository from project and repository names, then hands over to the overload
    // that takes a resolved repository.
    return grantPermissions(getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true), id, branch, type, groups, users, shouldReplace);
  }

  /**
   * With no id this creates a permission with POST; with an id it replaces that permission with
   * PUT. An empty type defaults to BRANCH. Any other type is validated and sent in upper case, so
   * "pattern" and "PATTERN" behave alike. Users and groups are comma separated, with single quote
   * as the quote character. A null type, as an update sends, keeps the permission's current type.
   */
  public String grantPermissions(RemoteRepository remoteRepository, String id, String branch, String type, String groups, String users, boolean shouldReplace)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // A null or empty id both mean create, so the request goes to the collection base with POST.
    boolean byId = id != null && !id.equals("");
    // Only an empty type is replaced with the default; a null type skips both defaulting and
    // validation.
    if ("".equals(type))
    {
      type = RemoteBranchPermission.TYPE.BRANCH.toString();
    }
    else if (type != null)
    {
      RemoteBranchPermission.validate(type.toUpperCase());
    }
    // A case-insensitive compare, so "pattern" counts as a pattern; a null type gives false and
    // the result message leaves out "pattern ".
    boolean isPattern = RemoteBranchPermission.TYPE.PATTERN.toString().equalsIgnoreCase(type);
    JSONObject json = new JSONObject();
    if (byId)
    {
      json.put("id", id);
    }
    // A null type is sent as JSON null; any other type is sent upper-cased, the same form that was
    // validated.
    json.put("type", type == null ? null : type.toUpperCase());
    json.put("value", branch);
    // Users and groups are split into JSON lists, so an empty input string gives whatever empty
    // result CsvUtilities returns.
    json.put("users", CsvUtilities.csvDataAsList(users, ",", '\'', '\n'));
    json.put("groups", CsvUtilities.csvDataAsList(groups, ",", '\'', '\n'));
    String request = byId ? RemoteBranchPermission.getRequest(remoteRepository, id) :
                            RemoteBranchPermission.getRequestBase(remoteRepository);
    try
    {
      // Error printing is turned off so that a 409 handled by the replace path prints nothing; the
      // finally block turns it back on whatever happens.
      client.setShouldPrintErrorMessages(false);
      restRequest(byId ? AbstractRestClient.RequestType.PUT : AbstractRestClient.RequestType.POST,
                  AbstractRestClient.RequestContentType.JSON,
                  client.getStandardRequest(request),
                  "",
                  json.toString());
      // If this was successful, and we did not specify an id, set the id to the new permission id.
      if (!byId)
      {
        id = CliUtils.getString(client.getResponseJson(), "id");
      }
    }
    // If this was a create, and the resource already exists (code 409), and replace is true, then
    // get the branch permission and update it. Else, bubble the exception up.
    catch (AbstractRemoteClient.RemoteRestException exception)
    {
      // The replace path runs only for a create that asked for it and failed with HTTP 409; every
      // other failure prints the held-back errors and is rethrown.
      if (!byId && shouldReplace && client.getResponseCode() == HttpURLConnection.HTTP_CONFLICT)
      {
        // The lookup is called with throwException false, so a missing match returns null and the
        // original 409 is rethrown instead of a not-found error.
        RemoteBranchPermission remoteBranchPermission = getBranchPermissionLookup(remoteRepository, branch, false);
        if (remoteBranchPermission == null)
        {
          throw exception;
        }
        // Retries as a PUT to the found permission's id with shouldReplace false, so a second
        // conflict cannot cause another retry.
        return grantPermissions(remoteRepository, Long.toString(remoteBranchPermission.getId()), branch, type, groups, users, false);
      }
      // The errors held back while printing was off are printed before the original exception goes
      // up.
      client.printErrorMessages(true);
      throw exception;
    }
    finally
    {
      client.setShouldPrintErrorMessages(true);
    }
    return "Branch permissions granted for branch " + (isPattern ? "pattern " : "") + branch + ". Permission id: " +
           CliUtils.getLong(client.getResponseJson(), "id") + (byId ? " was updated." : " was created.");
  }

  public String revokePermissions(String projectName, String repositoryName, String id, String branch)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true);
    // Without an id, the permission is found by its branch value with throwException true, so an
    // unknown branch fails before any DELETE is sent.
    boolean byId = id != null && !id.equals("");
    if (!byId)
    {
      RemoteBranchPermission remoteBranchPermission = getBranchPermissionLookup(remoteRepository, branch, true);
      id = Long.toString(remoteBranchPermission.getId());
    }
    restRequest(AbstractRestClient.RequestType.DELETE,
                AbstractRestClient.RequestContentType.JSON,
                client.getStandardRequest(RemoteBranchPermission.getRequest(remoteRepository, id)),
                "",
                null);
    // Example: revoking branch "main" that the lookup finds as id 12 gives "Branch permissions
    // revoked for branch main, id 12."
    return "Branch permissions revoked for " + (byId ? "" : "branch " + branch + ", ") + "id " + id + ".";
  }

  public String getBranchPermissionList(String projectName, String repositoryName) throws RemoteException,
                                                                                          CliClient.ClientException,
                                                                                          AbstractRemoteClient.RemoteRestException
  {
    RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true);
    int count = 0;
    StringBuilder builder = new StringBuilder();
    // Five header columns; each row below fills the same five, and the last field is written
    // without a trailing comma.
    builder.append("\"Project\",\"Repository\",\"Id\",\"Group\",\"User\"");
    builder.append('\n');
    // Pages through the getRequestPermitted list, not the getRequestBase list that the lookup
    // uses.
    PagedRequestHandler handler = new PagedRequestHandler(this,
                                                          RemoteBranchPermission.getRequestPermitted(remoteRepository),
                                                          null);
    while (handler.hasNext())
    {
      JSONObject jsonResponse = handler.getNext();
      List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
      Iterator<JSONObject> iterator = list.iterator();
      while (iterator.hasNext())
      {
        JSONObject json = iterator.next();
        CliUtils.appendDoubleQuoteStringWithComma(builder, remoteRepository.getProject());
        CliUtils.appendDoubleQuoteStringWithComma(builder, remoteRepository.getSlug());
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getString(json, "restrictedId"));
        CliUtils.appendDoubleQuoteStringWithComma(builder, CliUtils.getString(json, "group"));
        // The user field is a nested object. It is read as a string, parsed back into JSON, and
        // only its "name" is kept.
        CliUtils.appendDoubleQuoteString(builder, CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "user")), "name"));
        builder.append('\n');
        count++;
      }
    }
    // The count drives the message and decides the body: with zero rows an empty string is
    // returned instead of a header alone.
    String message = count + " branch permissions in list";
    return client.standardFinish(message,
                                 count > 0 ? builder.toString() : "",
                                 client.getString("encoding"),
                                 client.getJsapResult().userSpecified("append"));
  }

  /**
   * Returns the first permission whose "value" equals branch exactly, with case counted. When
   * nothing matches, it returns null or throws, depending on throwException.
   */
  public RemoteBranchPermission getBranchPermissionLookup(RemoteRepository remoteRepository, String branch,
                                                      boolean throwException)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    RemoteBranchPermission remoteBranchPermission = null;

    PagedRequestHandler handler = new PagedRequestHandler(this,
                                                          RemoteBranchPermission.getRequestBase(remoteRepository),
                                                          null);
    // Paging stops once a match is found; the inner break only leaves the current page.
    while (handler.hasNext() && remoteBranchPermission == null)
    {
      JSONObject jsonResponse = handler.getNext();
      List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
      Iterator<JSONObject> iterator = list.iterator();
      while (iterator.hasNext())
      {
        JSONObject json = iterator.next();
        if (branch.equals(CliUtils.getString(json, "value")))
        {
          remoteBranchPermission = new RemoteBranchPermission(remoteRepository.getProject(),
                                                              remoteRepository.getSlug(),
                                                              json);
          break;
        }
      }
    }
    if (throwException && remoteBranchPermission == null)
    {
      throw new AbstractRemoteClient.RemoteRestException("Branch permission for " + branch + " not found.");
    }
    return remoteBranchPermission;
  }
}
