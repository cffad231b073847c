/*
 * Base for the repository helpers. It holds the shared client, forwards REST requests to it and
 * reaches the other helpers through it. Subclasses override restRequest to wrap service switching
 * around the forwarded call. getLookupByNameOrId pages through a list request for a single entry.
 */
package org.ellaria.stash.cli;

import java.util.List;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class StashHelper
{
  /**
   * Shared client set once by the package-private constructor; every request, response read and
   * sibling helper goes through it.
   */
  protected StashClient   client;

  StashHelper(StashClient client)
  {
    this.client = client;
  }

  public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType requestContentType, String request,
                          String requestParameters, String postData)
         throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // Forwards the request to the client unchanged; subclasses that override this still end up
    // here through super.
    client.restRequest(requestType, requestContentType, request, requestParameters, postData);
  }

  public StashProjectHelper getProjectHelper()
  {
    return client.getProjectHelper();
  }

  public StashRepositoryHelper getRepositoryHelper()
  {
    return client.getRepositoryHelper();
  }

  public StashUserHelper getUserHelper()
  {
    return client.getUserHelper();
  }

  public StashSshKeyHelper getSshKeyHelper()
  {
    return client.getSshKeyHelper();
  }

  /**
   * Pages through the list of request for the first entry whose name equals value, ignoring
   * case, or whose id equals it. Returns null when there is none.
   */
  protected JSONObject getLookupByNameOrId(String request, String value)
         throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // This handler gets the client itself rather than this helper.
    PagedRequestHandler handler = new PagedRequestHandler(client, request, null);
    while (handler.hasNext())
    {
      for (JSONObject json : (List<JSONObject>) handler.getNext().get("values"))
      {
        // The name is compared ignoring case and the id exactly as a string. Example: value "12"
        // matches an entry with id 12 whatever its name.
        if (CliUtils.getString(json, "name").equalsIgnoreCase(value) || CliUtils.getString(json, "id").equals(value))
        {
          return json;
        }
      }
    }
    return null;
  }
}
