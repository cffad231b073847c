/*
 * Holds one pull request participant: the user, their role and whether they approved. These come
 * either from a participant JSON object or from the caller directly. Participants sort by their
 * user, and the class prints one as indented text or joins several user ids into a comma-separated
 * list.
 */
package org.ellaria.stash.cli;

import java.util.Collection;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote participant, mapped
 * from the JSON object returned from a request from the {@link StashPullRequestHelper} interface.
 */
public class RemoteParticipant implements Comparable<RemoteParticipant>
{
    public enum ROLE
    {
        AUTHOR, REVIEWER, PARTICIPANT;

        public static String getListOfValues()
        {
            return "AUTHOR, REVIEWER, PARTICIPANT";
        }

        /**
         * Case-insensitive. Unknown names or null give null.
         */
        public static ROLE toRole(String value)
        {
            try
            {
                return valueOf(value.toUpperCase());
            }
            catch (Exception e)
            {
                return null;
            }
        }
    };

    protected RemoteUser remoteUser;
    protected ROLE role;
    /**
     * Kept boxed, but both setters shown take a primitive, so objects built through them hold true
     * or false.
     */
    protected Boolean approved;

    public RemoteParticipant()
    {
    }

    public RemoteParticipant(RemoteUser remoteUser, ROLE role, boolean approved)
    {
        setRemoteUser(remoteUser);
        setRole(role);
        setApproved(approved);
    }

    public RemoteParticipant(JSONObject json)
    {
        try
        {
            // The user field is read as a string and parsed again as JSON. If that throws
            // RemoteRestException, the participant is kept with a null user instead of failing.
            setRemoteUser(new RemoteUser(CliUtils.getJson(CliUtils.getString(json, "user"))));
        }
        catch (AbstractRemoteClient.RemoteRestException ignore)
        {
            setRemoteUser(null);
        }

        setRole(ROLE.toRole(CliUtils.getString(json, "role")));
        setApproved(CliUtils.getBoolean(json, "approved"));
    }

    @Override
    public int compareTo(RemoteParticipant remoteParticipant)
    {
        // Ordering follows the users' own comparison, so in a sorted set two participants whose
        // users compare equal count as one element.
        return remoteUser.compareTo(remoteParticipant.getRemoteUser());
    }

    public RemoteUser getRemoteUser()
    {
        return remoteUser;
    }

    public void setRemoteUser(RemoteUser remoteUser)
    {
        this.remoteUser = remoteUser;
    }

    public ROLE getRole()
    {
        return role;
    }

    public void setRole(ROLE role)
    {
        this.role = role;
    }

    public boolean isApproved()
    {
        return approved;
    }

    public void setApproved(boolean approved)
    {
        this.approved = approved;
    }

    public void appendFormattedOutput(StringBuilder out, String title, int indentCount, boolean expand)
    {
        if (title != null)
        {
            out.append(CliUtils.prettyOutput(title, "", indentCount));
            indentCount++;
        }

        out.append('\n');
        // The user's block, headed User, is printed at the current indent. Role and, when
        // expanded, Approved follow at that same indent.
        remoteUser.appendFormattedOutput(out, "User", indentCount, expand);

        out.append('\n').append(CliUtils.prettyOutput("Role", role.toString(), indentCount));

        if (expand)
        {
            out.append('\n').append(CliUtils.prettyOutput("Approved", CliUtils.getYesNo(isApproved()), indentCount));
        }
    }

    public static String getAsString(Collection<RemoteParticipant> remoteParticipants)
    {
        StringBuilder out = new StringBuilder();
        // The flag keeps the separator off the front, so users a and b give "a, b" and an empty
        // collection gives an empty string.
        boolean first = true;

        for (RemoteParticipant remoteParticipant : remoteParticipants)
        {
            if (!first)
            {
                out.append(", ");
            }
            out.append(remoteParticipant.getRemoteUser().getUserId());
            first = false;
        }

        return out.toString();
    }
}
