/*
 * Holds one branch restriction of a repository: its id, the branch name or pattern, its kind, and
 * the groups and users it lists, all read from a restriction JSON object. Groups and users are
 * kept in sorted sets, so output lists them in their natural order. The class prints a restriction
 * as CSV or as indented text and checks a user-supplied kind name. It also builds restriction REST
 * paths, either from a repository or from project, repository and id strings.
 */
package org.ellaria.stash.cli;

import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Contains information about a remote branch permission, mapped
 * from the JSON object returned from a request from the {@link StashClient} interface.
 */
public class RemoteBranchPermission
{
    public enum TYPE
    {
        BRANCH, PATTERN;

        public static String getListOfValues()
        {
            return "BRANCH, PATTERN";
        }

        /**
         * Case-insensitive. Any other name, or null, gives null rather than an exception.
         */
        public static TYPE toType(String type)
        {
            try
            {
                return valueOf(type.toUpperCase());
            }
            catch (Exception e)
            {
                return null;
            }
        }
    };

    protected String project;
    protected String repository;
    protected Long id;
    protected String branch;
    protected TYPE type;
    protected TreeSet<RemoteGroup> groups;
    protected TreeSet<RemoteUser> users;

    RemoteBranchPermission()
    {
    }

    @SuppressWarnings({"unchecked", "RedundantCast"})
    RemoteBranchPermission(String project, String repository, JSONObject json) throws AbstractRemoteClient.RemoteRestException
    {
        // Only this constructor uppercases the project. setProject leaves its value as given.
        this.project = project.toUpperCase();
        this.repository = repository;

        setId(CliUtils.getLong(json, "id"));
        setBranch(CliUtils.getString(json, "value"));
        // An unknown type string is stored as null through toType.
        setType(CliUtils.getString(json, "type"));

        // Both sets are created here even when the JSON has no groups or users key, so objects
        // built this way hold empty sets rather than null.
        groups = new TreeSet<>();
        // Each array element is taken as a JSON object. The unchecked and redundant-cast warnings
        // suppressed on the constructor come from this cast.
        List<JSONObject> arrayList = (JSONArray) json.get("groups");
        if (arrayList != null)
        {
            for (JSONObject jsonGroup : arrayList)
            {
                // A TreeSet keeps one entry among elements whose compareTo returns zero, so groups
                // with the same name collapse into one.
                groups.add(new RemoteGroup(jsonGroup));
            }
        }

        users = new TreeSet<>();
        arrayList = (JSONArray) json.get("users");
        if (arrayList != null)
        {
            for (JSONObject jsonUser : arrayList)
            {
                users.add(new RemoteUser(jsonUser));
            }
        }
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
    public String getBranch()
    {
        return branch;
    }

    /**
     * Get the identifier for the permission.
     *
     * @return The identifier.
     */
    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public void setBranch(String branch)
    {
        this.branch = branch;
    }

    /**
     * Get the type of branch permission; either pattern or exact name.
     *
     * @return The branch permission type.
     */
    public TYPE getType()
    {
        return type;
    }

    public void setType(TYPE type)
    {
        this.type = type;
    }

    public void setType(String type)
    {
        this.type = TYPE.toType(type);
    }

    /**
     * Get the list of groups that have this permission.
     *
     * @return The list of groups.
     */
    public TreeSet<RemoteGroup> getGroups()
    {
        return groups;
    }

    public void setGroups(TreeSet<RemoteGroup> groups)
    {
        this.groups = groups;
    }

    /**
     * Get the list of users that have this permission.
     *
     * @return The list of users.
     */
    public TreeSet<RemoteUser> getUsers()
    {
        return users;
    }

    public void setUsers(TreeSet<RemoteUser> users)
    {
        this.users = users;
    }

    public String getFormattedOutput()
    {
        StringBuilder out = new StringBuilder();
        out.append('\n').append(CliUtils.prettyOutput("Project", project));
        out.append('\n').append(CliUtils.prettyOutput("Repository", repository));
        out.append('\n').append(CliUtils.prettyOutput("Branch", branch));
        // The type is passed to prettyOutput as the enum value itself, not as a string.
        out.append('\n').append(CliUtils.prettyOutput("Type", type));

        // Users are listed before groups, and each section is printed only when its set is not
        // empty.
        if (users.size() > 0)
        {
            appendFormattedOutputUser(out, users, "Users", "User", 0, false);
        }

        if (groups.size() > 0)
        {
            appendFormattedOutputGroup(out, groups, "Groups", "Group", 0, false);
        }

        out.append('\n');
        return out.toString();
    }

    /**
     * Prints an optional heading line, then one line per group name at one level deeper than the
     * heading.
     */
    public static void appendFormattedOutputGroup(StringBuilder out, TreeSet<RemoteGroup> groups, String mainTitle, String childTitle, int indentCount, boolean expand)
    {
        if (mainTitle != null)
        {
            out.append('\n');
            out.append(CliUtils.prettyOutput(mainTitle, "", indentCount));
            indentCount++;
        }

        for (RemoteGroup group : groups)
        {
            out.append('\n');
            out.append(CliUtils.prettyOutput(childTitle, group.getName(), indentCount));
        }
    }

    /**
     * Uses the same layout as appendFormattedOutputGroup but lists each user's id.
     */
    public static void appendFormattedOutputUser(StringBuilder out, TreeSet<RemoteUser> users, String mainTitle, String childTitle, int indentCount, boolean expand)
    {
        if (mainTitle != null)
        {
            out.append('\n');
            out.append(CliUtils.prettyOutput(mainTitle, "", indentCount));
            indentCount++;
        }

        for (RemoteUser user : users)
        {
            out.append('\n');
            out.append(CliUtils.prettyOutput(childTitle, user.getUserId(), indentCount));
        }
    }

    public static String getCsvHeader()
    {
        // The Group and User columns each hold every name of their set in a single cell.
        return "\"Project\",\"Repository\",\"Branch\",\"Type\",\"Group\",\"User\"";
    }

    public void appendCsv(StringBuilder out)
    {
        CliUtils.appendDoubleQuoteStringWithComma(out, project);
        CliUtils.appendDoubleQuoteStringWithComma(out, repository);
        CliUtils.appendDoubleQuoteStringWithComma(out, branch);
        CliUtils.appendDoubleQuoteStringWithComma(out, type.toString());
        // Names are joined with commas inside one field, so a restriction with groups a and b
        // writes a,b there.
        CliUtils.appendDoubleQuoteStringWithComma(out, groups.stream().map(RemoteGroup::getName).collect(Collectors.joining(",")));
        CliUtils.appendDoubleQuoteString(out, users.stream().map(RemoteUser::getUserId).collect(Collectors.joining(",")));
        out.append('\n');
    }

    public static void validate(String type) throws CliClient.ClientException
    {
        if (TYPE.toType(type) == null)
        {
            throw new CliClient.ParameterClientException(type + " is not valid. Valid permissions are " + TYPE.getListOfValues());
        }
    }

    public String getRequest()
    {
        // Converts the id to text and builds the path from the stored project and repository
        // strings rather than from a RemoteRepository.
        return getRequest(getProject(), getRepository(), Long.toString(getId()));
    }

    public static String getRequestPermitted(RemoteRepository repository)
    {
        // Both /permitted and /restricted are appended under the repository's own request path.
        return repository.getRequest() + "/permitted";
    }

    public static String getRequestBase(RemoteRepository repository)
    {
        return repository.getRequest() + "/restricted";
    }

    public static String getRequest(RemoteRepository repository, String id)
    {
        return getRequestBase(repository) + '/' + id;
    }

    public static String getRequest(String project, String repository, String id)
    {
        // Builds the repository path from the two names, then adds /restricted/ and the id. For
        // example, id 7 ends the path with /restricted/7.
        return RemoteRepository.getRequest(project, repository) + "/restricted" + '/' + id;
    }
}
