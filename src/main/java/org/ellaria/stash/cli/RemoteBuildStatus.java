/*
 * Holds one build result reported for a commit: its state, key, name, description, link and time
 * added, read from a build-status JSON object. It prints a result as indented text, or as a CSV
 * row led by the commit id, and formats the time with the caller-given sdf. STATE and validate
 * check a user-supplied state name. The static helpers build the commits path that a status
 * request is sent to.
 */
package org.ellaria.stash.cli;

import java.util.Date;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote build status, mapped from the JSON object
 * returned from a request from the {@link StashClient} interface.
 */
public class RemoteBuildStatus
{
    public enum STATE
    {
        SUCCESSFUL, FAILED, INPROGRESS;

        public static String getListOfValues()
        {
            return "SUCCESSFUL, FAILED, INPROGRESS";
        }

        /**
         * Case-insensitive, so "inprogress" maps to INPROGRESS. Unknown names or null give null.
         */
        public static STATE toState(String state)
        {
            try
            {
                return valueOf(state.toUpperCase());
            }
            catch (Exception e)
            {
                return null;
            }
        }
    };

    protected STATE state;
    protected String key;
    protected String name;
    protected String description;
    protected String url;
    /**
     * Milliseconds read from dateAdded. The output methods wrap this value in a Date before
     * formatting it.
     */
    protected Long date;

    public RemoteBuildStatus()
    {
    }

    public RemoteBuildStatus(JSONObject json)
    {
        // An unrecognised state string is stored as null.
        setState(STATE.toState(CliUtils.getString(json, "state")));
        setKey(CliUtils.getString(json, "key"));
        setName(CliUtils.getString(json, "name"));
        setDescription(CliUtils.getString(json, "description"));
        setUrl(CliUtils.getString(json, "url"));
        setDate(CliUtils.getLong(json, "dateAdded"));
    }

    /**
     * Get the state of the build.
     *
     * @return The build state.
     */
    public STATE getState()
    {
        return state;
    }

    public void setState(STATE state)
    {
        this.state = state;
    }

    /**
     * Get the build's key.
     *
     * @return The build's key.
     */
    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    /**
     * Get the build's name.
     *
     * @return The build's name.
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the build's description.
     *
     * @return The build's description.
     */
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Get build's url.
     *
     * @return The build url.
     */
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    /**
     * Get build's date in milliseconds.
     *
     * @return The build date in milliseconds.
     */
    public Long getDate()
    {
        return date;
    }

    public void setDate(Long date)
    {
        this.date = date;
    }

    public String getFormattedOutput(String sdf)
    {
        StringBuilder out = new StringBuilder();
        // Passing no title puts the fields at indent 0, and the trailing newline ends the last
        // line.
        appendFormattedOutput(out, sdf, null, 0, true);
        out.append('\n');
        return out.toString();
    }

    public void appendFormattedOutput(StringBuilder out, String sdf, String title, int indentCount, boolean expand)
    {
        if (title != null)
        {
            out.append(CliUtils.prettyOutput(title, "", indentCount));
            indentCount++;
        }

        // Each field is printed on its own line in a fixed order: key, state, URL, name,
        // description, date.
        out.append('\n').append(CliUtils.prettyOutput("Key", key, indentCount));
        out.append('\n').append(CliUtils.prettyOutput("State", state.toString(), indentCount));
        out.append('\n').append(CliUtils.prettyOutput("URL", url, indentCount));
        out.append('\n').append(CliUtils.prettyOutput("Name", name, indentCount));
        out.append('\n').append(CliUtils.prettyOutput("Description", description, indentCount));
        // The stored milliseconds become a Date and are turned into text by getDateAsString using
        // sdf.
        out.append('\n').append(CliUtils.prettyOutput("Date", CliUtils.getDateAsString(new Date(date), sdf), indentCount));
    }

    public static String getCsvHeader(String sdf)
    {
        // The first column holds the commit id that appendCsv receives as its changesetId
        // argument.
        return "\"Id\",\"Key\",\"State\",\"URL\",\"Name\",\"Description\",\"Date\"";
    }

    public void appendCsv(StringBuilder out, String changesetId, String sdf)
    {
        // The commit id is passed in because a status object holds no field for it.
        CliUtils.appendDoubleQuoteStringWithComma(out, changesetId);
        CliUtils.appendDoubleQuoteStringWithComma(out, key);
        CliUtils.appendDoubleQuoteStringWithComma(out, state.toString());
        CliUtils.appendDoubleQuoteStringWithComma(out, url);
        CliUtils.appendDoubleQuoteStringWithComma(out, name);
        CliUtils.appendDoubleQuoteStringWithComma(out, description);
        CliUtils.appendDoubleQuoteString(out, CliUtils.getDateAsString(new Date(date), sdf));
        out.append('\n');
    }

    public static void validate(String state) throws CliClient.ClientException
    {
        if (STATE.toState(state) == null)
        {
            throw new CliClient.ParameterClientException(state + " is not valid. Valid states are " + STATE.getListOfValues());
        }
    }

    public static String getRequestBase()
    {
        // Status paths start with /commits. getRequest adds the commit id, so id abc123 gives
        // /commits/abc123.
        return "/commits";
    }

    public static String getRequest(String changesetId)
    {
        return getRequestBase() + '/' + changesetId;
    }
}
