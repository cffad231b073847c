package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote permission, mapped
 * from the JSON object returned from a request from the {@link StashClient} interface.
 */
public class RemotePermission
{
    public enum PERMISSION
    {
        LICENSED_USER, PROJECT_CREATE, ADMIN, SYS_ADMIN;

        public static String getListOfValues()
        {
            return "LICENSED_USER, PROJECT_CREATE, ADMIN. SYS_ADMIN";
        }

        public static PERMISSION toPermission(String permission)
        {
            try
            {
                return valueOf(permission.toUpperCase());
            }
            catch (Exception e)
            {
                return null;
            }
        }
    };

    protected String group;
    protected String user;
    protected PERMISSION permission;

    RemotePermission()
    {
    }

    RemotePermission(JSONObject json) throws AbstractRemoteClient.RemoteRestException
    {
        // group and user are nested objects read as strings and parsed again, and only their name
        // is kept. A parse failure propagates as RemoteRestException.
        setGroup(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "group")), "name"));
        setUser(CliUtils.getString(CliUtils.getJson(CliUtils.getString(json, "user")), "name"));
        setPermission(CliUtils.getString(json, "permission"));
    }

    /**
     * Get the group that is granted this permission.
     *
     * @return The group name, which will be empty if it is granted to a user
     *         instead.
     */
    public String getGroup()
    {
        return group;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    /**
     * Get the user that is granted this permission.
     *
     * @return The user identifier, which will be empty if it is granted to a
     *         group instead.
     */
    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    /**
     * Get the permission granted.
     *
     * @return The permission value.
     */
    public PERMISSION getPermission()
    {
        return permission;
    }

    public void setPermission(PERMISSION permission)
    {
        this.permission = permission;
    }

    /**
     * Unknown text leaves permission null.
     */
    public void setPermission(String permission)
    {
        this.permission = PERMISSION.toPermission(permission);
    }

    /**
     * Column order must match appendCsv.
     */
    public static String getCsvHeader()
    {
        return "\"Group\",\"User\",\"Permission\"";
    }

    public void appendCsv(StringBuilder out)
    {
        CliUtils.appendDoubleQuoteStringWithComma(out, group);
        CliUtils.appendDoubleQuoteStringWithComma(out, user);
        CliUtils.appendDoubleQuoteString(out, permission.toString());
        out.append('\n');
    }

    public static void validate(String permission) throws CliClient.ClientException
    {
        if (PERMISSION.toPermission(permission) == null)
        {
            throw new CliClient.ParameterClientException(permission + " is not valid. Valid permissions are " + PERMISSION.getListOfValues());
        }
    }

    /**
     * For example, true gives "/admin/permissions/groups" and false gives
     * "/admin/permissions/users".
     */
    public static String getRequestBase(boolean isGroup)
    {
        return getRequestBase() + (isGroup ? "/groups" : "/users");
    }

    public static String getRequestBase()
    {
        return "/admin/permissions";
    }
}
