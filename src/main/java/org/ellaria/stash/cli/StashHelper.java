package org.ellaria.stash.cli;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;

/**
 * Base for the command helpers. It holds the shared client and forwards requests to it. Subclasses
 * override restRequest to route calls through their own service.
 */
public class StashHelper
{
  protected StashClient   client;

  StashHelper(StashClient client)
  {
    this.client = client;
  }

  /**
   * Only calls made through this method see a subclass's override; calls made on client directly
   * bypass it.
   */
  public void restRequest(AbstractRestClient.RequestType requestType, AbstractRestClient.RequestContentType requestContentType, String request,
                          String requestParameters, String postData)
         throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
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
}
