/*
 * Sets and lists the build statuses attached to a changeset through the "/rest/build-status"
 * service. The overridden restRequest sets that service on the shared client and calls the
 * no-argument setService in a finally block. setBuildStatus validates the state before posting a
 * JSON body. getBuildStatusList pages through the changeset's statuses, keeps those whose name
 * matches the client's regex pattern, and returns them as CSV through standardFinish.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;

public class StashBuildStatusHelper
       extends StashHelper
{
  /**
   * Service path that is set on the client only for the length of each request made by this
   * helper.
   */
  public static final String DEFAULT_SERVICE = "/rest/build-status";

  StashBuildStatusHelper(StashClient client)
  {
    super(client);
  }

  @Override
  public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType requestContentType, String request,
                          String requestParameters, String postData)
         throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // The finally block calls setService() even when the request throws, so this path does not
    // remain set for other helpers using the same client.
    try {
      client.setService(DEFAULT_SERVICE);
      super.restRequest(requestType, requestContentType, request, requestParameters, postData);
    }
    finally
    {
      client.setService();
    }
  }

  public String setBuildStatus(String changesetId, String status, String key, String url,
                               String name, String description)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // Validation runs before the body is built, so an invalid status is rejected without any
    // request being sent.
    RemoteBuildStatus.validate(status);
    JSONObject data = new JSONObject();
    // The status is sent under "state"; null key, url, name or description values are put into the
    // body as they are.
    data.put("state", status);
    data.put("key", key);
    data.put("url", url);
    data.put("name", name);
    data.put("description", description);
    restRequest(AbstractRestClient.RequestType.POST,
                AbstractRestClient.RequestContentType.JSON,
                client.getStandardRequest(RemoteBuildStatus.getRequest(changesetId)),
                "",
                data.toString());
    return "Build status set for changeset " + changesetId + " with key: " + key;
  }

  public String getBuildStatusList(String changesetId, String dateFormat) throws RemoteException,
                                                                                          CliClient.ClientException,
                                                                                          AbstractRemoteClient.RemoteRestException
  {
    int count = 0;
    StringBuilder builder = new StringBuilder();
    // A null pattern means no filter, and every status is listed.
    Pattern pattern = client.getRegexPattern();
    PagedRequestHandler handler = new PagedRequestHandler(this,
                                                          RemoteBuildStatus.getRequest(changesetId),
                                                          null);
    // The header is built from the same dateFormat as the rows, so the date columns line up.
    builder.append(RemoteBuildStatus.getCsvHeader(dateFormat));
    builder.append('\n');
    while (handler.hasNext())
    {
      JSONObject jsonResponse = handler.getNext();
      List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
      Iterator<JSONObject> iterator = list.iterator();
      while (iterator.hasNext())
      {
        JSONObject json = iterator.next();
        RemoteBuildStatus remoteBuildStatus = new RemoteBuildStatus(json);
        // matches() needs the whole name to fit the pattern. Example: "ci.*" keeps "ci-build" but
        // drops "nightly-ci".
        if (pattern == null || pattern.matcher(remoteBuildStatus.getName()).matches())
        {
          remoteBuildStatus.appendCsv(builder, changesetId, dateFormat);
          // Only statuses that pass the filter are counted, so a filter that drops everything
          // returns an empty body.
          count++;
        }
      }
    }
    String message = count + " build status entries in list";
    return client.standardFinish(message,
                                 count > 0 ? builder.toString() : "",
                                 client.getString("encoding"),
                                 client.getJsapResult().userSpecified("append"));
  }
}
