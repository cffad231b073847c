/*
 * Enables, disables, configures and shows repository hooks. Each public operation resolves the
 * repository, then the hook through getRemoteHook. getRemoteHook tries a direct GET when the text
 * looks like a hook key and otherwise, or when that fails, falls back to getRemoteHookLookup,
 * which pages through all hooks for a name or key match that ignores case. Requests go straight to
 * client.restRequest, with no service switch.
 */
package org.ellaria.stash.cli;

import java.net.HttpURLConnection;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class StashHookHelper
       extends StashHelper
{
  public StashHookHelper(StashClient client)
  {
    super(client);
  }

  public String enableOrDisableHook(String projectName, String repositoryName, String hook, boolean enable)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true);
    RemoteHook remoteHook = getRemoteHook(remoteRepository, hook, true);
    // Enable and disable use the same URL, with PUT to enable and DELETE to disable.
    client.restRequest(enable ? AbstractRestClient.RequestType.PUT : AbstractRestClient.RequestType.DELETE,
                       AbstractRestClient.RequestContentType.JSON,
                       client.getStandardRequest(RemoteHook.getRequestEnable(remoteRepository, remoteHook.getKey())),
                       "", null);
    return hook + " hook " + (enable ? "enabled." : "disabled.");
  }

  public String updateHook(String projectName, String repositoryName, String hook, String config)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    // Parse config to validate it. Don't care what's in it.
    try
    {
      // Parsing only rejects malformed JSON before any remote call; the raw config string, not the
      // parsed result, is what gets sent.
      new JSONParser().parse(config);
    }
    catch (ParseException exception)
    {
      throw new CliClient.ParameterClientException("Invalid config parameter. " +
          "It must be a valid JSON representation of the configuration.");
    }
    RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true);
    RemoteHook remoteHook = getRemoteHook(remoteRepository, hook, true);
    try {
      client.restRequest(AbstractRestClient.RequestType.PUT,
                         AbstractRestClient.RequestContentType.JSON,
                         client.getStandardRequest(RemoteHook.getRequestConfig(remoteRepository, remoteHook.getKey())),
                         "", config);
    } catch (AbstractRemoteClient.RemoteResourceNotFoundException exception)
    {
      // If the config endpoint answers not found for the resolved key, the hook is found again by
      // paging through the lookup and the PUT is retried once; a second failure propagates.
      remoteHook = getRemoteHookLookup(remoteRepository, hook, true);
      client.restRequest(AbstractRestClient.RequestType.PUT,
                         AbstractRestClient.RequestContentType.JSON,
                         client.getStandardRequest(RemoteHook.getRequestConfig(remoteRepository, remoteHook.getKey())),
                         "", config);
    }
    return hook + " hook updated.";
  }

  public JSONObject getHookConfig(RemoteRepository remoteRepository, RemoteHook remoteHook)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    client.restRequest(AbstractRestClient.RequestType.GET,
                       AbstractRestClient.RequestContentType.JSON,
                       client.getStandardRequest(RemoteHook.getRequestConfig(remoteRepository, remoteHook.getKey())),
                       "", null);
    // Returns the body of the GET, which getHook attaches to the hook as its configuration.
    return client.getResponseJson();
  }

  public String getHook(String projectName, String repositoryName, String hook, String encoding)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(projectName, repositoryName, true);
    RemoteHook remoteHook = getRemoteHook(remoteRepository, hook, true);
    // The configuration must be set before getFormattedOutput, so the output includes it.
    remoteHook.setConfiguration(getHookConfig(remoteRepository, remoteHook));
    String message = "Data for hook: " + hook;
    return client.standardFinish(message, remoteHook.getFormattedOutput(), encoding);
  }

  public RemoteHook getRemoteHook(RemoteRepository remoteRepository, String hook, boolean throwException)
         throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException
  {
    RemoteHook remoteHook = null;
    // Only text with no spaces that contains both ':' and '.' is tried as a key. Example:
    // "com.example.plugin:hook" gets a direct GET, while "My Hook" goes straight to the paged
    // lookup.
    if (!hook.contains(" ") && hook.contains(":") && hook.contains("."))
    {
      try
      {
        // Error printing is turned off for the guessed-key GET, because a failure here falls back
        // to the lookup; the finally block turns it back on.
        client.setShouldPrintErrorMessages(false);
        client.restRequest(AbstractRestClient.RequestType.GET,
                           AbstractRestClient.RequestContentType.JSON,
                           client.getStandardRequest(RemoteHook.getRequest(remoteRepository, CliUtils.encode(hook))),
                           "", null);
        remoteHook = new RemoteHook(remoteRepository.getProject(), remoteRepository.getSlug(), client.getResponseJson());
      } catch (AbstractRemoteClient.RemoteResourceNotFoundException exception)
      {
        // Remote hook stays null; the lookup below tries again and honors throwException.
      }
      catch (AbstractRemoteClient.RemoteRestException exception)
      {
        // A 500 is not reported here; any other error is printed.
        if (client.getResponseCode() != HttpURLConnection.HTTP_INTERNAL_ERROR)
        {
          // Any failure other than HTTP 500 is printed; remoteHook stays null and the lookup still
          // runs.
          client.printErrorMessages(throwException);
        }
      }
      finally
      {
        client.setShouldPrintErrorMessages(true);
      }
    }
    if (remoteHook == null)
    {
      // The lookup gets the same throwException flag, so with true it throws its own not-found
      // error before the check below.
      remoteHook = getRemoteHookLookup(remoteRepository, hook, throwException);
    }
    if (throwException && remoteHook == null)
    {
      throw new AbstractRemoteClient.RemoteRestException(hook + " hook not found.");
    }
    return remoteHook;
  }

  public RemoteHook getRemoteHookLookup(RemoteRepository remoteRepository, String hook, boolean throwException)
         throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException
  {
    RemoteHook remoteHook = null;
    PagedRequestHandler handler = new PagedRequestHandler(client, RemoteHook.getRequestBase(remoteRepository), null);
    boolean done = false;
    while (handler.hasNext() && !done)
    {
      JSONObject jsonResponse = handler.getNext();
      // Each page's "values" is cast to a JSON array and walked as a list of objects.
      List<JSONObject> list = (JSONArray) jsonResponse.get("values");
      Iterator<JSONObject> iterator = list.iterator();
      while (iterator.hasNext())
      {
        JSONObject json = iterator.next();
        // The hook's name and key sit in a nested "details" object, which is read as a string and
        // parsed back into JSON.
        JSONObject details = CliUtils.getJson(CliUtils.getString(json, "details"));
        // Matches on display name or key, ignoring case in both, so the same text that
        // getRemoteHook tried as a key also works here.
        if (CliUtils.getString(details, "name").equalsIgnoreCase(hook) ||
            CliUtils.getString(details, "key").equalsIgnoreCase(hook))
        {
          remoteHook = new RemoteHook(remoteRepository.getProject(), remoteRepository.slug, json);
          done = true;
          break;
        }
      }
    }
    if (throwException && remoteHook == null)
    {
      throw new AbstractRemoteClient.RemoteRestException(hook + " hook not found.");
    }
    return remoteHook;
  }
}
