/*
 * Grants or revokes one permission for a comma-separated list of users or groups, with one PUT or
 * DELETE per name. A null permission means revoke. A name that is not found is counted; with a
 * single name the error is rethrown, and with several names a line is printed for each. If any
 * name failed, the summary is printed and a ClientException is thrown. validate and getRequestBase
 * are protected and delegate to RemotePermission, so a subclass can override either.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CsvUtilities;

public class StashPermissionHelper
       extends StashHelper
{
  public StashPermissionHelper(StashClient client)
  {
    super(client);
  }

  public String grantOrRevokePermissions(String permission, String nameString, boolean isGroup)
         throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    boolean isSet = permission != null;
    String grantedOrRevokedFor = isSet ? permission + " permission granted for " : "Permission revoked for ";
    String grantedOrRevoked = isSet ? "granted" : "revoked";
    if (isSet)
    {
      validate(permission);
    }
    String requestBase = getRequestBase(isGroup);
    Map<String, String> parameters = new HashMap<String, String>();
    List<String> nameList = CsvUtilities.csvDataAsList(nameString, ",", '\'', '\n');
    // A single name is returned as one message and rethrows its error; several names get a printed
    // line each and a count summary.
    boolean justOne = nameList.size() == 1;
    int goodCount = 0;
    int badCount = 0;
    for (String name : nameList)
    {
      if (isSet)
      {
        // The same parameter map is reused for every name; "name" is overwritten on each pass.
        parameters.put("permission", permission);
      }
      parameters.put("name", name);
      try
      {
        client.restRequest(isSet ? AbstractRestClient.RequestType.PUT : AbstractRestClient.RequestType.DELETE,
                           AbstractRestClient.RequestContentType.JSON,
                           client.getStandardRequest(requestBase),
                           parameters, null);
        goodCount++;
        if (!justOne)
        {
          // Only reached with several names, so the plural form is always chosen here, for example
          // "ADMIN permission granted for users 'x'".
          client.getOut().println(grantedOrRevokedFor +
                                  (isGroup ? "group" : "user") + (justOne ? " '" : "s '") +
                                  name + "'");
        }
      }
      catch (AbstractRemoteClient.RemoteResourceNotFoundException exception)
      {
        badCount++;
        if (isGroup)
        {
          // Looks up the group or user with justOne as its flag; the original not-found exception
          // is rethrown afterwards only when there is a single name.
          getUserHelper().getRemoteGroup(name, justOne);
        }
        else
        {
          getUserHelper().getRemoteUser(name, justOne);
        }
        if (justOne)
        {
          throw exception;
        }
        client.getOut().println("Permission not changed for " +
                                 (isGroup ? "group '" : "user '") +
                                 name + "'");
      }
    }
    // Example: two names with one not found print "1 permissions granted successfully." and then
    // throw "1 errors occurred adding permission." Only not-found errors are counted; any other
    // exception stops the loop at once.
    String message = justOne ? grantedOrRevokedFor + (isGroup ? "group" : "user") + (justOne ? " '" : "s '") + nameString + "'" :
                               goodCount + " permissions " + grantedOrRevoked + " successfully.";
    if (badCount > 0)
    {
      client.getOut().println(message);
      throw new CliClient.ClientException(badCount + " errors occurred adding permission.");
    }
    return message;
  }

  protected void validate(String permission) throws CliClient.ClientException
  {
    RemotePermission.validate(permission);
  }

  protected String getRequestBase(boolean isGroup) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
  {
    return RemotePermission.getRequestBase(isGroup);
  }
}
