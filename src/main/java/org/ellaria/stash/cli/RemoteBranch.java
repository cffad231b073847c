/*
 * Holds one branch of a repository, built from a branch JSON object together with the project and
 * repository it was listed under. It prints a branch as a CSV row or as indented label/value text.
 * The nested ORDER enum and validate check a user-supplied ordering name, and the static request
 * helpers build branch REST paths from a repository's own path.
 */
package org.ellaria.stash.cli;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote branch, mapped
 * from the JSON object returned from a request from the {@link StashClient} interface.
 */
public class RemoteBranch
{
    public enum ORDER
    {
        ALPHABETICAL, MODIFICATION;

        public static String getListOfValues()
        {
            return "ALPHABETICAL, MODIFICATION";
        }

        /**
         * Matches without regard to case, so "modification" gives MODIFICATION. A name that is no
         * constant, or a null string, yields null instead of throwing.
         */
        public static ORDER toOrder(String order)
        {
            try
            {
                return valueOf(order.toUpperCase());
            }
            catch (Exception e)
            {
                return null;
            }
        }
    };

    protected String project;
    protected String repository;
    protected String id;
    protected String name;
    protected String latestChangeset;
    protected boolean isDefault;

    RemoteBranch(String project, String repository)
    {
        // Project keys are stored in uppercase here, so "abc" becomes "ABC" in all later output.
        // setProject stores its value unchanged.
        this.project = project.toUpperCase();
        this.repository = repository;
    }

    RemoteBranch(String project, String repository, JSONObject json)
    {
        this(project, repository);

        setId(CliUtils.getString(json, "id"));
        // The short name is read from displayId and kept apart from the full ref held in id.
        setName(CliUtils.getString(json, "displayId"));
        setLatestChangeset(CliUtils.getString(json, "latestChangeset"));
        setDefault(CliUtils.getBoolean(json, "isDefault"));
    }

    /**
     * Get the branch id. For example: refs/heads/master.
     *
     * @return The branch id.
     */
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Get the repository project.
     *
     * @return The project, which will be uppercase.
     */
    public String getProject()
    {
        return project;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    /**
     * Get the repository name.
     *
     * @return The repository name.
     */
    public String getRepository()
    {
        return repository;
    }

    public void setRepository(String repository)
    {
        this.repository = repository;
    }

    /**
     * Get the branch name.
     *
     * @return The branch name.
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
     * Get the changeset hash id for the branch HEAD.
     *
     * @return The changeset hash id for the HEAD.
     */
    public String getLatestChangeset()
    {
        return latestChangeset;
    }

    public void setLatestChangeset(String latestChangeset)
    {
        this.latestChangeset = latestChangeset;
    }

    /**
     * Retrieves if this branch is the default branch.
     *
     * @return True if this is the default branch, false otherwise.
     */
    public boolean isDefault()
    {
        return isDefault;
    }

    public void setDefault(boolean aDefault)
    {
        isDefault = aDefault;
    }

    public static String getCsvHeader()
    {
        // Six columns, in the same order that appendCsv writes its fields.
        return "\"Project\",\"Repository\",\"Id\",\"Name\",\"Latest Changeset\",\"Default\"";
    }

    public void appendCsv(StringBuilder out)
    {
        // Each of the first five fields is written followed by a comma. The last field has none,
        // and the row ends with a newline.
        CliUtils.appendDoubleQuoteStringWithComma(out, project);
        CliUtils.appendDoubleQuoteStringWithComma(out, repository);
        CliUtils.appendDoubleQuoteStringWithComma(out, id);
        CliUtils.appendDoubleQuoteStringWithComma(out, name);
        CliUtils.appendDoubleQuoteStringWithComma(out, latestChangeset);
        // The default flag is written through getYesNo rather than as a raw boolean.
        CliUtils.appendDoubleQuoteString(out, CliUtils.getYesNo(isDefault()));
        out.append('\n');
    }

    public String getFormattedOutput(boolean expand)
    {
        StringBuilder out = new StringBuilder();
        // Passing no title and indent 0 starts the fields at the left margin. The trailing newline
        // ends the last field line.
        appendFormattedOutput(out, null, 0, expand);
        out.append('\n');
        return out.toString();
    }

    public void appendFormattedOutput(StringBuilder out, String title, int indentCount, boolean expand)
    {
        // A title line is printed at the given indent, and the fields go one level deeper beneath
        // it.
        if (title != null)
        {
            out.append(CliUtils.prettyOutput(title, "", indentCount));
            indentCount++;
        }

        // Project and Repository appear only when expanded, as does Default below. Id, Name and
        // Latest changeset are printed in both modes.
        if (expand)
        {
            out.append('\n').append(CliUtils.prettyOutput("Project", project, indentCount));
            out.append('\n').append(CliUtils.prettyOutput("Repository", repository, indentCount));
        }

        out.append('\n').append(CliUtils.prettyOutput("Id", id, indentCount));
        out.append('\n').append(CliUtils.prettyOutput("Name", name, indentCount));
        out.append('\n').append(CliUtils.prettyOutput("Latest changeset", latestChangeset, indentCount));

        if (expand)
        {
            out.append('\n').append(CliUtils.prettyOutput("Default", CliUtils.getYesNo(isDefault()), indentCount));
        }
    }

    public static void validate(String order) throws CliClient.ClientException
    {
        // Uses the same case-insensitive lookup as toOrder, so only a name that maps to no
        // constant is rejected.
        if (ORDER.toOrder(order) == null)
        {
            throw new CliClient.ParameterClientException(order + " is not valid. Valid orderings are " + ORDER.getListOfValues());
        }
    }

    public static String getRequestDefault(RemoteRepository repository)
    {
        // Builds on getRequestBase, giving the repository's path followed by /branches/default.
        return getRequestBase(repository) + "/default";
    }

    public static String getRequestBase(RemoteRepository repository)
    {
        return repository.getRequest() + "/branches";
    }
}
