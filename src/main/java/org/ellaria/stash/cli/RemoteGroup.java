package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote group, mapped
 * from the JSON object returned from a request from the {@link StashClient} interface.
 */
public class RemoteGroup implements Comparable<RemoteGroup>
{
    /**
     * The name of the group.
     */
    protected String name;

    public RemoteGroup(JSONObject json)
    {
        setName(CliUtils.getString(json, "name"));
    }

    /**
     * Orders groups by name, so a sorted set holds one group per name.
     */
    @Override
    public int compareTo(RemoteGroup remoteGroup)
    {
        return name.compareTo(remoteGroup.getName());
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public RemoteGroup(String name)
    {
        this.name = name;
    }

    /**
     * name is encoded as stored, unlike the static getRequest, which also uppercases it.
     */
    public String getRequest()
    {
        return getRequestBase() + "?name=" + CliUtils.encode(name);
    }

    public String getRequestWithQualifier(String qualifier)
    {
        return getRequestBase() + '/' + qualifier + "?name=" + CliUtils.encode(name);
    }

    public static String getRequestBase()
    {
        return "/admin/groups";
    }

    public static String getRequest(String name)
    {
        // For example "devs" gives "/admin/groups?name=" followed by the encoded form of "DEVS".
        return getRequestBase() + "?name=" + CliUtils.encode(name.toUpperCase());
    }
}
