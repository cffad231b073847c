/*
 * Command-line client for a Stash server's REST API, with one verb per run, such as getUser,
 * createRepository or runFromBranchList. handleRequest turns the action name into an Action
 * constant and dispatches on it. Single-entity work goes to helper objects that are created lazily
 * and built with this client. List actions page through REST results and build CSV text.
 * Run-from-list actions put each listed entity's values into the replace map and run every line of
 * an action file against it. Parsed options (jsapResult), the replace map and the cached
 * server-info map are shared by all these paths.
 */
package org.ellaria.stash.cli;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;

import java.lang.module.ModuleDescriptor;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * Adds Stash-specific actions, options, help text and connection settings to the generic REST
 * client. Each helper it creates keeps a reference to this instance, so the helpers work against
 * this client's connection and options.
 */
public class StashClient extends AbstractRestClient {
    /**
     * Cache for getRemoteServerInfo, filled on first use. A client with a StashClient parent holds
     * the parent's map rather than its own copy, so both see the same entries.
     */
    protected Map<String, String> serverInfo = null;
    /**
     * Helper instances are created on demand by the matching get...Helper method and then reused.
     * Code in this class reaches them only through those getters, so a null field just means the
     * helper has not been needed yet.
     */
    protected StashUserHelper userHelper = null;
    protected StashProjectHelper projectHelper = null;
    protected StashRepositoryHelper repositoryHelper = null;
    protected StashPullRequestHelper pullRequestHelper = null;
    protected StashPermissionHelper permissionHelper = null;
    protected StashProjectPermissionHelper projectPermissionHelper = null;
    protected StashRepositoryPermissionHelper repositoryPermissionHelper = null;
    protected StashBranchPermissionHelper branchPermissionHelper = null;
    protected StashBranchHelper branchHelper = null;
    protected StashHookHelper hookHelper = null;
    protected StashSshKeyHelper sshKeyHelper = null;
    protected StashBuildStatusHelper buildStatusHelper = null;
    /**
     * Base path used when the user gives no service option. The static constant below is a
     * compile-time constant, so it is already set when this field initialiser runs even though it
     * is declared later.
     */
    protected String service = DEFAULT_SERVICE;
    static final String DEFAULT_SERVICE = "/rest/api";

    /**
     * A service value on the command line overrides the field for this call only; the field itself
     * is left unchanged, so setService has no effect while the option is given.
     */
    protected String getService() {
        return jsapResult.userSpecified("service") ? getString("service") : service;
    }

    /**
     * Set service value.
     *
     * @param service Service base
     */
    protected void setService(String service) {
        this.service = service;
    }

    /**
     * Sets the service using the class default.
     */
    protected void setService() {
        // Restores the default base path, for example after a caller has replaced it through the
        // one-argument overload.
        setService(DEFAULT_SERVICE);
    }

    /**
     * Invokes for main with args.
     * <p/>
     * Displays help with no args.
     *
     * @param args Input arguments
     */
    public static void main(String[] args) {
        // Running with no arguments, or with a null array, shows the same output as an explicit
        // --help instead of failing on missing options.
        if (args == null || args.length == 0) {
            args = new String[]{"--help"};
        }
        // The process exit status comes from the ExitCode that doWork returns, so scripts can test
        // the result of the single action that was run.
        StashClient.ExitCode code = new StashClient().doWork(args);
        System.exit(code.value());
    }

    /**
     * Returns new client with input settings for helper clients.
     *
     * @return Standard helper client
     */
    public CliClient getNewClient() {
        // Child clients start empty and then take this client's settings through cloneClient.
        // Calling code can then change the child's options without touching this instance.
        StashClient client = new StashClient();
        client.cloneClient(this);
        return client;
    }

    /**
     * Gives the inherited client the same default base path that the service field starts with.
     */
    protected String getDefaultServiceExtension() {
        return DEFAULT_SERVICE;
    }

    /**
     * Returns an empty token for every action. Credentials are attached in
     * setConnectionProperties, which adds Basic authentication to each connection this client
     * prepares.
     */
    protected String getAuthorizationToken(String action) {
        return "";
    }

    /**
     * No qualifier is added to action names for this client, whatever the action.
     */
    protected String getActionQualifier() {
        return "";
    }

    @Override
    protected void setConnectionProperties(URLConnection urlConnection) {
        // Base connection properties are applied first, then Basic authentication is set on the
        // same connection object before it is used.
        super.setConnectionProperties(urlConnection);
        // Set authentication details.
        setBasicAuthentication(urlConnection);
    }

    /**
     * Same lazy pattern as every helper getter here: the first call builds the helper with this
     * client, and later calls return that same object.
     */
    protected StashUserHelper getUserHelper() {
        if (userHelper == null) {
            userHelper = new StashUserHelper(this);
        }
        return userHelper;
    }

    protected StashProjectHelper getProjectHelper() {
        if (projectHelper == null) {
            projectHelper = new StashProjectHelper(this);
        }
        return projectHelper;
    }

    protected StashRepositoryHelper getRepositoryHelper() {
        if (repositoryHelper == null) {
            repositoryHelper = new StashRepositoryHelper(this);
        }
        return repositoryHelper;
    }

    protected StashPullRequestHelper getPullRequestHelper() {
        if (pullRequestHelper == null) {
            pullRequestHelper = new StashPullRequestHelper(this);
        }
        return pullRequestHelper;
    }

    protected StashBranchHelper getBranchHelper() {
        if (branchHelper == null) {
            branchHelper = new StashBranchHelper(this);
        }
        return branchHelper;
    }

    protected StashPermissionHelper getPermissionHelper() {
        if (permissionHelper == null) {
            permissionHelper = new StashPermissionHelper(this);
        }
        return permissionHelper;
    }

    /**
     * Project-level permission grants and revokes from handleRequest go through this helper.
     * Global permissions use getPermissionHelper instead.
     */
    protected StashProjectPermissionHelper getProjectPermissionHelper() {
        if (projectPermissionHelper == null) {
            projectPermissionHelper = new StashProjectPermissionHelper(this);
        }
        return projectPermissionHelper;
    }

    protected StashRepositoryPermissionHelper getRepositoryPermissionHelper() {
        if (repositoryPermissionHelper == null) {
            repositoryPermissionHelper = new StashRepositoryPermissionHelper(this);
        }
        return repositoryPermissionHelper;
    }

    /**
     * Used by the grant, update, revoke and list branch permission actions, all of which pass
     * project and repository explicitly on each call.
     */
    protected StashBranchPermissionHelper getBranchPermissionHelper() {
        if (branchPermissionHelper == null) {
            branchPermissionHelper = new StashBranchPermissionHelper(this);
        }
        return branchPermissionHelper;
    }

    protected StashHookHelper getHookHelper() {
        if (hookHelper == null) {
            hookHelper = new StashHookHelper(this);
        }
        return hookHelper;
    }

    protected StashSshKeyHelper getSshKeyHelper() {
        if (sshKeyHelper == null) {
            sshKeyHelper = new StashSshKeyHelper(this);
        }
        return sshKeyHelper;
    }

    /**
     * Build status actions pass a changeset id rather than a project or repository, so this helper
     * is the only one used here without either.
     */
    protected StashBuildStatusHelper getBuildStatusHelper() {
        if (buildStatusHelper == null) {
            buildStatusHelper = new StashBuildStatusHelper(this);
        }
        return buildStatusHelper;
    }

    protected void setErrorMessages(String errorData) {
        // Gives the inherited error parser the JSON key names used in this server's error bodies:
        // the error array is "errors", and each entry has "message" and "context".
        setErrorMessages(errorData, "errors", "message", "context");
    }

    protected Map<String, String> getRemoteServerInfo() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The server is asked at most once per client. A child whose parent is a StashClient asks
        // the parent, so a run that uses many helper clients makes a single application-properties
        // request.
        if (serverInfo == null) {
            // Handled by helper when a clientHelper.
            if (parentClient != null && parentClient instanceof StashClient){
                serverInfo = ((StashClient) parentClient).getRemoteServerInfo();
            } else {
                // Built with getStandardRequest from a path relative to the service base, not from
                // a full URL.
                String request = "/application-properties";
                restRequest(RequestType.GET, RequestContentType.JSON, getStandardRequest(request), "", null);
                JSONObject json = getJson(getResponseData());
                serverInfo = new HashMap<>();
                // The build date is read as a long and passed to java.util.Date, which takes
                // milliseconds since the epoch. It is then formatted with the dateFormat option,
                // so the stored string depends on that option at the time of the first call.
                Date buildDate = new Date(CliUtils.getLong(json, "buildDate"));
                serverInfo.put("version", CliUtils.getString(json, "version"));
                serverInfo.put("buildNumber", CliUtils.getString(json, "buildNumber"));
                serverInfo.put("buildDate", CliUtils.getDateAsString(buildDate, getString("dateFormat")));
                // The server's "displayName" value is stored under "name". Callers in this class
                // read "version", "buildNumber" and "buildDate".
                serverInfo.put("name", CliUtils.getString(json, "displayName"));
            }
        }
        return serverInfo;
    }

    protected void serviceLogin() {
    }

    protected void serviceLogout() throws AbstractRemoteClient.RemoteRestException {
    }

    /**
     * Action names on the command line match these constants without regard to case, so
     * "getProjectList" selects GETPROJECTLIST. NOTFOUND is what toAction returns for a name that
     * matches nothing, and handleRequest has no case for it.
     */
    protected enum Action {
        LOGIN, LOGOUT, RUN, RUNFROMSQL, RUNFROMCSV, RUNFROMLIST, RUNFROMPROJECTLIST, RUNFROMREPOSITORYLIST, RUNFROMPULLREQUESTLIST, RUNFROMBRANCHLIST,
        GETCLIENTINFO, GETSERVERINFO,
        RENDERREQUEST,
        GETUSER, ADDUSER, UPDATEUSER, REMOVEUSER, ADDGROUP, REMOVEGROUP, ADDUSERTOGROUP, REMOVEUSERFROMGROUP, GETUSERLIST,
        ADDSSHKEY, REMOVESSHKEY, REMOVESSHKEYS, GETSSHKEYLIST,
        GRANTPERMISSIONS, REVOKEPERMISSIONS, GRANTPROJECTPERMISSIONS, REVOKEPROJECTPERMISSIONS, GRANTREPOSITORYPERMISSIONS, REVOKEREPOSITORYPERMISSIONS,
        GETPERMISSIONLIST, GETPROJECTPERMISSIONLIST, GETREPOSITORYPERMISSIONLIST,
        GETPROJECT, CREATEPROJECT, UPDATEPROJECT, DELETEPROJECT, GETPROJECTLIST,
        GETREPOSITORY, CREATEREPOSITORY, UPDATEREPOSITORY, DELETEREPOSITORY, GETREPOSITORYLIST,
        GETPULLREQUEST, CREATEPULLREQUEST, UPDATEPULLREQUEST, DECLINEPULLREQUEST, MERGEPULLREQUEST, GETPULLREQUESTLIST,
        GETBRANCH, GETBRANCHLIST,
        GRANTBRANCHPERMISSIONS, UPDATEBRANCHPERMISSIONS, REVOKEBRANCHPERMISSIONS,
        GETBRANCHPERMISSIONLIST,
        GETHOOK, UPDATEHOOK, ENABLEHOOK, DISABLEHOOK, GETHOOKLIST,
        SETBUILDSTATUS, GETBUILDSTATUSLIST,
        NOTFOUND;

        /**
         * Any exception from valueOf or toUpperCase becomes NOTFOUND, so an unknown action is
         * reported by the generic invalid-action message at the end of handleRequest, not by an
         * enum error.
         */
        private static Action toAction(String string) {
            try {
                // Action names match constant names ignoring case; an unknown name or null throws
                // and becomes NOTFOUND, so this method never throws.
                return valueOf(string.toUpperCase());
            } catch (Exception e) {
                return NOTFOUND;
            }
        }
    }

    /**
     * Reads all arguments from the parsed options and passes them to one helper or list method per
     * action. Any constant without a case in the switch, such as NOTFOUND, LOGIN and LOGOUT, falls
     * out of it and reaches the InvalidActionClientException at the end. setValueExclude is called
     * before the switch, so it applies to every action, run actions included.
     */
    protected String handleRequest(String action) throws CliClient.ClientException, RemoteException, AbstractRemoteClient.RemoteRestException {
        // Exclude expand parameter for all actions.
        setValueExclude("expand");

        // Switch on action.
        switch (Action.toAction(action)) {
            //
            // RUN actions
            //
            case RUN:
                // Run actions contained in file.
                return run(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            // Of all the run actions, only this one takes its connection settings as arguments:
            // driver, url, host, port and database come from options, and the database user and
            // password calls also consult the general user and password values.
            case RUNFROMSQL:
                return runFromSql(getString("sql"), getString("driver"), getString("url"), getString("host"), getString("port"), getString("database"),
                        getString("dbUser", getString("user")), getString("dbPassword", getString("password")),
                        jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMCSV:
                return runFromCsv(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            case RUNFROMLIST:
                // Run actions contained in file for each list value.
                return runFromList(jsapResult.userSpecified("continue"), jsapResult.userSpecified("quiet"), jsapResult.userSpecified("simulate"));
            // Unlike RUN and RUNFROMLIST, the list-based runners read continue, quiet and simulate
            // from the options themselves instead of receiving them as arguments.
            case RUNFROMPROJECTLIST:
                // Run actions contained in file for each project in list.
                return runFromProjectList();
            case RUNFROMREPOSITORYLIST:
                // Run actions contained in file for each repository in list.
                return runFromRepositoryList(getRequiredString("project"));
            case RUNFROMPULLREQUESTLIST:
                // Run actions contained in file for each pull request in a list.
                return runFromPullRequestList(getRequiredString("project"), getRequiredString("repository"));
            case RUNFROMBRANCHLIST:
                // Run actions contained in file for each branch in a list.
                return runFromBranchList(getRequiredString("project"), getRequiredString("repository"), getString("order"));
            //
            // INFO actions
            //
            case GETCLIENTINFO:
                // Return version information about client.
                return getClientInfo();
            case GETSERVERINFO:
                // Return information about the Stash server.
                return getServerInfo();
            //
            // RENDERREQUEST actions
            //
            case RENDERREQUEST:
                // Return data from a stash REST API request.
                return renderRequest();
            //
            // USER actions
            //
            case GETUSER:
                // Get user info
                return getUserHelper().getUser(getRequiredString("userId"), getString("encoding"));
            // userId and userEmail are required. userPassword and userFullName may be empty, and
            // preserveCase is a switch that is true only when given.
            case ADDUSER:
                // Add user
                return getUserHelper().addUser(getRequiredString("userId"), getString("userPassword"),
                        getRequiredString("userEmail"), getString("userFullName"), jsapResult.userSpecified("preserveCase") );
            // An option that was not given is passed as null rather than as its default. This lets
            // the helper tell "leave unchanged" apart from an empty value, so an update never
            // blanks a field by accident.
            case UPDATEUSER:
                // Update user
                return getUserHelper().updateUser(getRequiredString("userId"),
                        jsapResult.userSpecified("userEmail") ? getString("userEmail") : null, jsapResult.userSpecified("userFullName") ? getString("userFullName") : null);
            case REMOVEUSER:
                // Remove user
                return getUserHelper().removeUser(getRequiredString("userId"));
            case ADDGROUP:
                // Add group
                return getUserHelper().addGroup(getRequiredString("group"), jsapResult.userSpecified("preserveCase"));
            // defaultGroup is optional here and is passed as read. Its help text describes it as
            // the group to move users to when a group is removed.
            case REMOVEGROUP:
                // Remove group
                return getUserHelper().removeGroup(getRequiredString("group"), getString("defaultGroup"));
            case ADDUSERTOGROUP:
                // Add user to group
                return getUserHelper().addUserToGroup(getRequiredString("userId"), getRequiredString("group"),
                        jsapResult.userSpecified("autoGroup"), jsapResult.userSpecified("preserveCase"));
            case REMOVEUSERFROMGROUP:
                // Remove user from group
                return getUserHelper().removeUserFromGroup(getRequiredString("userId"), getRequiredString("group"));
            case GETUSERLIST:
                // Get group user list
                return getUserList();
            //
            // PERMISSION actions
            //
            case GRANTPERMISSIONS:
                // Add group or user permissions
                return getPermissionHelper().grantOrRevokePermissions(getRequiredString("permission"), getRequiredString("group", "userId"),
                        !getString("group").equals(""));
            // Grant and revoke share one helper method; a null permission marks a revoke. The last
            // argument is true whenever a group was given, so with both group and userId present
            // the target is treated as a group.
            case REVOKEPERMISSIONS:
                // Remove group or user permissions
                return getPermissionHelper().grantOrRevokePermissions(null, getRequiredString("group", "userId"), !getString("group").equals(""));
            // Unlike most list actions, this calls a method on this class, not a helper, because
            // it builds CSV output from paged results.
            case GETPERMISSIONLIST:
                // Get global permission list
                return getPermissionList();
            //
            // SSH actions
            //
            case ADDSSHKEY:
                // Add user SSH keys
                assert getSshKeyHelper() != null;
                // Both the user and the key file are required. The encoding option is listed in
                // the help for this action, but it is not passed here.
                return getSshKeyHelper().addSshKey(getRequiredString("userId"), getRequiredString("file"));
            case REMOVESSHKEYS:
                // Remove user SSH keys
                return getSshKeyHelper().removeSshKeys(getRequiredString("userId"));
            case REMOVESSHKEY: {
                    // Remove user SSH key
                    String id = getRequiredString("id");
                    // A purely numeric id removes a key by its numeric identifier and needs no
                    // user. Anything else is taken as a label, which also needs userId. For
                    // example, id 42 becomes removeSshKey(42L), while id "laptop" calls
                    // removeSshKey(userId, "laptop").
                    if (CliUtils.isNumeric(id)) {
                        return getSshKeyHelper().removeSshKey(Long.parseLong(id));
                    } else {
                        return getSshKeyHelper().removeSshKey(getRequiredString("userId"), id);
                    }
                }
            case GETSSHKEYLIST:
                // Get user SSH key list
                return getSshKeyHelper().getSshKeyList(getRequiredString("userId"));
            //
            // PROJECT PERMISSION actions
            //
            case GRANTPROJECTPERMISSIONS:
                // Add group or user project permissions
                return getProjectPermissionHelper().grantOrRevokeProjectPermissions(getRequiredString("project"), getRequiredString("permission"), getRequiredString("group", "userId"),
                        !getString("group").equals(""));
            // Same null-permission convention as the global revoke above, with the project key
            // added in front.
            case REVOKEPROJECTPERMISSIONS:
                // Remove group or user project permissions
                return getProjectPermissionHelper().grantOrRevokeProjectPermissions(getRequiredString("project"), null, getRequiredString("group", "userId"), !getString("group").equals(""));
            case GETPROJECTPERMISSIONLIST:
                // Get group project permission list
                return getProjectPermissionList(getRequiredString("project"));
            //
            // REPOSITORY PERMISSION actions
            //
            case GRANTREPOSITORYPERMISSIONS:
                // Add group or user repository permissions
                return getRepositoryPermissionHelper().grantOrRevokeRepositoryPermissions(getRequiredString("project"), getRequiredString("repository"), getRequiredString("permission"), getRequiredString("group", "userId"),
                        !getString("group").equals(""));
            // The repository variant also takes the repository and keeps the same rule that a
            // non-empty group sets the group flag.
            case REVOKEREPOSITORYPERMISSIONS:
                // Remove group or user repository permissions
                return getRepositoryPermissionHelper().grantOrRevokeRepositoryPermissions(getRequiredString("project"), getRequiredString("repository"), null, getRequiredString("group", "userId"),
                        !getString("group").equals(""));
            case GETREPOSITORYPERMISSIONLIST:
                // Get group repository permission list
                return getRepositoryPermissionList(getRequiredString("project"), getRequiredString("repository"));
            //
            // PROJECT actions
            //
            case GETPROJECT:
                // Get project info
                return getProjectHelper().getProject(getRequiredString("project"), getString("encoding"));
            // Either project or name satisfies the first argument, so a project can be created
            // from a name alone. The description is passed through CliUtils.convertNewLine, the
            // same as every description in this switch.
            case CREATEPROJECT:
                // Create project(s)
                return getProjectHelper().createProject(getRequiredString("project", "name"), getString("name"), CliUtils.convertNewLine(getString("description")));
            // Both name and description use null for "not given" so they can be updated
            // separately. A description is converted only when it was supplied.
            case UPDATEPROJECT:
                // Update project
                return getProjectHelper().updateProject(getRequiredString("project"),
                        jsapResult.userSpecified("name") ? getString("name") : null, jsapResult.userSpecified("description") ? CliUtils.convertNewLine(getString("description")) : null);
            case DELETEPROJECT:
                // Delete project
                return getProjectHelper().deleteProject(getRequiredString("project"));
            case GETPROJECTLIST:
                // Get project list
                return getProjectList();
            //
            // REPOSITORY actions
            //
            case GETREPOSITORY:
                // Get repository info
                return getRepositoryHelper().getRepository(getRequiredString("project"), getRequiredString("repository"), getString("encoding"));
            // scm defaults to "git" (see addParameters). The repository argument may come from
            // either the repository or the name option.
            case CREATEREPOSITORY:
                // Create repository(s)
                return getRepositoryHelper().createRepository(getRequiredString("project"), getRequiredString("repository", "name"), getString("scm"));
            case UPDATEREPOSITORY:
                // Update repository
                return getRepositoryHelper().updateRepository(getRequiredString("project"), getRequiredString("repository"),
                        jsapResult.userSpecified("name") ? getString("name") : null);
            case DELETEREPOSITORY:
                // Delete repository
                return getRepositoryHelper().deleteRepository(getRequiredString("project"), getRequiredString("repository"));
            case GETREPOSITORYLIST:
                // Get repository list
                return getRepositoryList(getRequiredString("project"));
            //
            // PULL REQUEST actions
            //
            case GETPULLREQUEST:
                // Get pull request info
                return getPullRequestHelper().getPullRequest(getRequiredString("project"), getRequiredString("repository"), getRequiredString("pullRequest"), getString("encoding"));
            // from and to are both required. reviewers is passed as the raw comma-separated
            // string, as its option help describes.
            case CREATEPULLREQUEST:
                // Create pull request(s)
                return getPullRequestHelper().createPullRequest(getRequiredString("project"), getRequiredString("repository"), getRequiredString("pullRequest", "name"), CliUtils.convertNewLine(getString("description")),
                        getRequiredString("from"), getRequiredString("to"), getString("reviewers"));
            case UPDATEPULLREQUEST:
                // Update pull request
                return getPullRequestHelper().updatePullRequest(getRequiredString("project"), getRequiredString("repository"), getRequiredString("pullRequest"),
                        jsapResult.userSpecified("name") ? getString("name") : null,
                        jsapResult.userSpecified("description") ? CliUtils.convertNewLine(getString("description")) : null,
                        jsapResult.userSpecified("reviewers") ? getString("reviewers") : null);
            // Decline and merge share one helper method and differ only in the operation word
            // passed last.
            case DECLINEPULLREQUEST:
                // Decline pull request
                return getPullRequestHelper().action(getRequiredString("project"), getRequiredString("repository"), getRequiredString("pullRequest"), "decline");
            case MERGEPULLREQUEST:
                // Merge pull request
                return getPullRequestHelper().action(getRequiredString("project"), getRequiredString("repository"), getRequiredString("pullRequest"), "merge");
            case GETPULLREQUESTLIST:
                // Get pull request list
                return getPullRequestList(getRequiredString("project"), getRequiredString("repository"));
            //
            // BRANCH actions
            //
            case GETBRANCH:
                // Get branch info
                return getBranchHelper().getBranch(getRequiredString("project"), getRequiredString("repository"), getString("branch"), getString("encoding"));
            // An empty order is allowed here; getBranchList then falls back to modification order.
            case GETBRANCHLIST:
                // Get branch list
                return getBranchList(getRequiredString("project"), getRequiredString("repository"), getString("order"));
            case GRANTBRANCHPERMISSIONS: {
                    // Grant branch permissions
                    getRequiredString("group", "userId");
                    // The first getRequiredString call only enforces that group or userId is
                    // present. Its value is discarded, and group and userId are then read
                    // separately, so both may reach the helper. No permission id is passed here
                    // (null), and replace is true only when the switch is given.
                    return getBranchPermissionHelper().grantPermissions(getRequiredString("project"), getRequiredString("repository"), null, getRequiredString("branch"), getString("type"), getString("group"), getString("userId"), jsapResult.userSpecified("replace"));
                }
            case UPDATEBRANCHPERMISSIONS: {
                    // Update branch permissions
                    getRequiredString("group", "userId");
                    // Update uses the same helper method as grant, with the permission id set, a
                    // null type and replace forced to true. branch is optional here, since the id
                    // identifies the entry.
                    return getBranchPermissionHelper().grantPermissions(getRequiredString("project"), getRequiredString("repository"), getString("id"), getString("branch"), null, getString("group"), getString("userId"), true);
                }
            case REVOKEBRANCHPERMISSIONS: {
                    // Revoke branch permissions
                    getRequiredString("branch", "id");
                    // Either id or branch must be present. Both are passed, and the help text
                    // states that id takes precedence over branch.
                    return getBranchPermissionHelper().revokePermissions(getRequiredString("project"), getRequiredString("repository"), getString("id"), getString("branch"));
                }
            case GETBRANCHPERMISSIONLIST:
                // Get branch permission list
                return getBranchPermissionHelper().getBranchPermissionList(getRequiredString("project"), getRequiredString("repository"));
            //
            // HOOK actions
            //
            case GETHOOK:
                // Get hook info
                return getHookHelper().getHook(getRequiredString("project"), getRequiredString("repository"), getRequiredString("hook"), getString("encoding"));
            case UPDATEHOOK:
                // Update hook configuration
                return getHookHelper().updateHook(getRequiredString("project"), getRequiredString("repository"), getRequiredString("hook"), getRequiredString("config"));
            case ENABLEHOOK:
                // Enable Hook
                return getHookHelper().enableOrDisableHook(getRequiredString("project"), getRequiredString("repository"), getRequiredString("hook"), true);
            case DISABLEHOOK:
                // Disable Hook
                return getHookHelper().enableOrDisableHook(getRequiredString("project"), getRequiredString("repository"), getRequiredString("hook"), false);
            // outputFormat selects the CSV layout: 1 is the base columns, and 2 also fetches each
            // hook's configuration (see getHookList).
            case GETHOOKLIST:
                // Get hook list
                return getHookList(getRequiredString("project"), getRequiredString("repository"), getInteger("outputFormat"));
            //
            // BUILD actions
            //
            case SETBUILDSTATUS:
                // Sets a status for a changeset id under a build key. id, state, key and url are
                // all required; name and description are optional.
                return getBuildStatusHelper().setBuildStatus(getRequiredString("id"), getRequiredString("state"), getRequiredString("key"), getRequiredString("url"),
                        getString("name"), CliUtils.convertNewLine(getString("description")));
            // dateFormat is passed along so the entries' times use the same format option as the
            // other date outputs.
            case GETBUILDSTATUSLIST:
                // Get changeset build status list
                return getBuildStatusHelper().getBuildStatusList(getRequiredString("id"), getString("dateFormat"));
        }

        // Action invalid
        throw new CliClient.InvalidActionClientException("Invalid action specified: " + action + ".  Use --help for more information.");
    }

    /**
     * Builds the help entry for one action; the shown calls pass its name, a description, the
     * required and optional parameter lists, and sometimes a fifth argument. Constants without a
     * case, such as LOGIN, LOGOUT and NOTFOUND, get an empty string.
     */
    protected String getActionHelp(Action action) {
        // Added to the optional parameters of each run-from-list action, since all of them read an
        // action file and apply find/replace to its lines.
        final String fileAndReplace = ", findReplace, findReplaceRegex, file, columns, encoding";
        switch (action) {
            case RUN:
                return formatActionHelpForRun();
            case RUNFROMSQL:
                return formatActionHelpForRunFromSql();
            case RUNFROMCSV:
                return formatActionHelpForRunFromCsv();
            case RUNFROMLIST:
                return formatActionHelpForRunFromList();
            case RUNFROMPROJECTLIST:
                return formatActionHelp("runFromProjectList", "Run actions for selected projects." + " Available replacement variables are project and projectId.", "", "regex, common, continue, simulate, count" + fileAndReplace);
            case RUNFROMREPOSITORYLIST:
                return formatActionHelp("runFromRepositoryList", "Run actions for selected repositories in a project." + " Available replacement variables are project, projectId, repository, repositoryId.", "project", "regex, common, continue, simulate, count" + fileAndReplace);
            case RUNFROMPULLREQUESTLIST:
                return formatActionHelp("runFromPullRequestList", "Run actions for selected pull requests for a repository." + " Available replacement variables are project, repository, repositoryId, pullRequest, pullRequestId.", "project, repository", "regex, common, continue, simulate, count" + fileAndReplace);
            case RUNFROMBRANCHLIST:
                return formatActionHelp("runFromBranchList", "Run actions for selected branches for a repository." + " Available replacement variables are project, repository, repositoryId, branch, branchId.", "project, repository", "regex, order, common, continue, simulate, count" + fileAndReplace);
            case GETCLIENTINFO:
                return formatActionHelpForGetClientInfo();
            case GETSERVERINFO:
                return formatActionHelp("getServerInfo", "Get information about the Stash server.", "", "dateFormat");
            case RENDERREQUEST:
                return formatActionHelp("renderRequest", "Render url based request." + " The response data modified by findReplace processing is returned.", "request", "requestParameters, file, encoding, findReplace, findReplaceRegex");
            case GETUSER:
                return formatActionHelp("getUser", "Get user information.", "userId", "file, encoding");
            case ADDUSER:
                return formatActionHelp("addUser", "Add a new user.", "userId, userEmail", "userFullName, userPassword, preserveCase");
            case UPDATEUSER:
                return formatActionHelp("updateUser", "Update user information.", "userId", "userFullName, userEmail");
            case REMOVEUSER:
                return formatActionHelp("removeUser", "Remove a user.", "userId", "");
            case ADDGROUP:
                return formatActionHelp("addGroup", "Add a new group.", "group", "preserveCase");
            case REMOVEGROUP:
                return formatActionHelp("removeGroup", "Remove a group.", "group", "defaultGroup");
            case ADDUSERTOGROUP:
                return formatActionHelp("addUserToGroup", "Add user to a group.", "userId, group", "autoGroup, preserveCase");
            case REMOVEUSERFROMGROUP:
                return formatActionHelp("removeUserFromGroup", "Remove user from a group.", "userId, group", "");
            case GETUSERLIST:
                // The five-argument form is used by the list actions. Its last argument is empty
                // for most of them and carries the output-format legend for getHookList.
                return formatActionHelp("getUserList", "List users in a group.", "group", "regex, file, encoding, append", "");
            case GRANTPERMISSIONS:
                return formatActionHelp("grantPermissions", "Grant permissions for one or more users or groups.", "permission, userId or group", "");
            case REVOKEPERMISSIONS:
                return formatActionHelp("revokePermissions", "Revoke permissions for one or more users or groups.", "userId or group", "");
            case GETPERMISSIONLIST:
                return formatActionHelp("getPermissionList", "List global permissions.", "", "regex, file, encoding, append", "");
            case ADDSSHKEY:
                return formatActionHelp("addSshKey", "Add an SSH key for a user.", "userId, file", "encoding");
            case REMOVESSHKEYS:
                return formatActionHelp("removeSshKeys", "Remove all SSH keys for a user.", "userId", "");
            case REMOVESSHKEY:
                return formatActionHelp("removeSshKey", "Remove a specific SSH key by its id or label.", "id", "");
            case GETSSHKEYLIST:
                return formatActionHelp("getSshKeyList", "List of SSH keys associated a user.", "userId", "regex, file, encoding, append", "");
            case GRANTPROJECTPERMISSIONS:
                return formatActionHelp("grantProjectPermissions", "Grant project level permissions for one or more users or groups.", "project, permission, userId or group", "");
            case REVOKEPROJECTPERMISSIONS:
                return formatActionHelp("revokeProjectPermissions", "Revoke project level permissions for one or more users or groups.", "project, userId or group", "");
            case GETPROJECTPERMISSIONLIST:
                return formatActionHelp("getProjectPermissionList", "List permissions for a project.", "project", "regex, file, encoding, append", "");
            case GRANTREPOSITORYPERMISSIONS:
                return formatActionHelp("grantRepositoryPermissions", "Grant respository level permissions for one or more users or groups.", "project, repository, permission, userId or group", "");
            case REVOKEREPOSITORYPERMISSIONS:
                return formatActionHelp("revokeRepositoryPermissions", "Revoke repository level permissions for one or more users or groups.", "project, repository, userId or group", "");
            case GETREPOSITORYPERMISSIONLIST:
                return formatActionHelp("getRepositoryPermissionList", "List permissions for a repository.", "project, repository", "regex, file, encoding, append", "");
            case GETPROJECT:
                return formatActionHelp("getProject", "Get project information.", "project", "file, encoding");
            case CREATEPROJECT:
                return formatActionHelp("createProject", "Create a new project.", "project", "name, description");
            case UPDATEPROJECT:
                return formatActionHelp("updateProject", "Update project information.", "project", "name, description");
            case DELETEPROJECT:
                return formatActionHelp("deleteProject", "Delete a project.", "project", "");
            case GETPROJECTLIST:
                return formatActionHelp("getProjectList", "List projects.", "", "regex, file, encoding, append", "");
            case GETREPOSITORY:
                return formatActionHelp("getRepository", "Get repository information.", "project, repository", "file, encoding");
            case CREATEREPOSITORY:
                return formatActionHelp("createRepository", "Create a new repository.", "project, repository", "name");
            case UPDATEREPOSITORY:
                return formatActionHelp("updateRepository", "Update repository information.", "project, repository", "name");
            case DELETEREPOSITORY:
                return formatActionHelp("deleteRepository", "Delete a repository.", "project, repository", "");
            case GETREPOSITORYLIST:
                return formatActionHelp("getRepositoryList", "List repositories.", "project", "regex, file, encoding, append", "");
            case GETPULLREQUEST:
                return formatActionHelp("getPullRequest", "Get pull request information.", "project, repository, pullRequest", "dateFormat, file, encoding");
            case CREATEPULLREQUEST:
                return formatActionHelp("createPullRequest", "Create a new pull request.", "project, repository", "name, description, from, to, reviewers");
            case UPDATEPULLREQUEST:
                return formatActionHelp("updatePullRequest", "Update pull request information.", "project, repository, pullRequest", "name, description, reviewers");
            case DECLINEPULLREQUEST:
                return formatActionHelp("declinePullRequest", "Decline a pull request.", "project, repository, pullRequest", "");
            case MERGEPULLREQUEST:
                return formatActionHelp("mergePullRequest", "Merge a pull request.", "project, repository, pullRequest", "");
            case GETPULLREQUESTLIST:
                return formatActionHelp("getPullRequestList", "List pull requests for a repository.", "project, repository", "regex, dateFormat, file, encoding, append", "");
            case GETBRANCH:
                return formatActionHelp("getBranch", "Get repository branch information.", "project, repository", "branch, file, encoding");
            case GETBRANCHLIST:
                return formatActionHelp("getBranchList", "List branches for a repository.", "project, repository", "order, regex, file, encoding, append", "");
            case GRANTBRANCHPERMISSIONS:
                return formatActionHelp("grantBranchPermissions", "Grant branch level permissions for one or more users and groups for a branch or branch pattern.", "project, repository, branch, userId or group", "type, replace");
            case UPDATEBRANCHPERMISSIONS:
                return formatActionHelp("updateBranchPermissions", "Update an exist branch level permission identified by id.", "project, repository, id", "branch, userId or group");
            case REVOKEBRANCHPERMISSIONS:
                return formatActionHelp("revokeBranchPermissions", "Revoke branch level permissions by id or branch/branch pattern." + " If id is provided, branch will be ignored.", "project, repository, id or branch", "");
            case GETBRANCHPERMISSIONLIST:
                return formatActionHelp("getBranchPermissionList", "List branches permissions for a repository.", "project, repository", "file, encoding, append", "");
            case GETHOOK:
                return formatActionHelp("getHook", "Get hook information by hook name or key.", "project, repository, hook", "file, encoding");
            case UPDATEHOOK:
                return formatActionHelp("updateHook", "Update hook configuration by hook name or key." + " Configuration must be represented as a JSON specific to the hook." + " Use getHookList to view existing configurations.", "project, repository, hook, config", "", "");
            case ENABLEHOOK:
                return formatActionHelp("enableHook", "Enable hook by name or key for a repository.", "project, repository, hook", "");
            case DISABLEHOOK:
                return formatActionHelp("disableHook", "Disable hook by name or key for a repository.", "project, repository, hook", "");
            case GETHOOKLIST:
                // The legend here matches the outputFormat values that getHookList tests: 2 adds
                // configuration, and anything else gets the base columns.
                return formatActionHelp("getHookList", "Get a list of all hooks available for a repository", "project, repository", "enabled", "1 - base, 2 - base plus configuration");
            case SETBUILDSTATUS:
                return formatActionHelp("setBuildStatus", "Set the build status for a changeset id and key", "id, key, state, url", "name, description", "");
            case GETBUILDSTATUSLIST:
                return formatActionHelp("getBuildStatusList", "Get a list of build status entries associated with a changeset id", "id", "file, encoding, append", "");
            // Reached only by constants with no case of their own, which therefore add nothing to
            // the help text.
            default:
                return "";
        }
    }

    /**
     * Help entries appear in enum declaration order, so moving a constant in Action changes where
     * its entry appears in --help.
     */
    protected void appendActionHelpValues(StringBuilder help) {
        for (Action action : Action.values()) {
            help.append(getActionHelp(action));
        }
    }

    /**
     * Client name reported to the shared command-line framework.
     */
    protected String getClientName() {
        return "stash";
    }

    @Override
    protected void addParameters() {
        // Inherited options are registered first, then the Stash-specific ones are added to the
        // same parameterList.
        super.addParameters();
        addOption("project", "Project key, name, or id." + " Project keys and names must be less than 64 characters long.");
        // Registered directly as a JSAP FlaggedOption so it can take the short flag -r as well as
        // --repository. It has no default and is not required at parse time; actions that need it
        // call getRequiredString.
        parameterList.add(new FlaggedOption("repository", JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, 'r',
                "repository", "Repository slug, name, or id."));
        // The third argument is the default, so createRepository gets "git" when scm is not given.
        addOption("scm", "SCM type.", "git");
        addOption("pullRequest", "Plug request id or name.");
        addOption("name", "Name.");
        addOption("description", "Description.");
        addOption("branch", "Branch id or name.");
        addOption("from", "Repository pull request from branch reference.");
        addOption("to", "Repository pull request to branch referencee.");
        addOption("reviewers", "Pull request reviewers. Comma separated list of user ids.");
        addOption("sshKey", "Public SSH key. Deprecated: use file parameter instead.");
        // One option serves several actions: a changeset id for build status, a permission id for
        // branch permissions, and a numeric id or label for SSH keys.
        addOption("id", "ChangesetId, branch permission identifier, or SSH key numeric or label identifier.");
        addOption("hook", "Hook name or key of the form <plugin key>:<hook key>.");
        addOption("config", "Hook configuration in JSON format.");
        addOption("key", "Build key used for setting build status.");
        // Patterns are applied with Matcher.matches, so they must match the whole value. For
        // example, "AB.*" selects the project key "ABC" but not "XABC".
        addOption("regex", "Regular expression for including matching content." + " For example, used to subset projects or repositories on getProjectList and runFromRepositoryList.");
        addOption("request", "URL fragment for a request.");
        addOption("requestParameters", "URL request parameters");
        addSwitch("append", "Some actions using the file parameter support ability to append output to the existing file.");
        addSwitch("replace", "Replace existing entity.");
        addSwitch("enabled", "Subset to include enabled hooks in list of hooks.");
        // When not given, the value is Integer.MAX_VALUE.
        addIntegerOption("limit", "Maximum number of entries to return.", Integer.MAX_VALUE);
        // The help text lists the legal values from RemoteBranch.ORDER, so adding a constant there
        // updates the help automatically.
        addOption("order", "Order returned." + " Branch ordering values: " + RemoteBranch.ORDER.getListOfValues());
        // Global and project permission names are listed separately in the help, taken from the
        // two PERMISSION enums.
        addOption("permission", "Global or project permission." + " Global permissions are: " + RemotePermission.PERMISSION.getListOfValues() + "." + " Project permissions are: " + RemoteProjectPermission.PERMISSION.getListOfValues());
        addOption("type", "Branch permission type." + " Branch permission types are: " + RemoteBranchPermission.TYPE.getListOfValues());
        addOption("state", "Build status state." + " States are: " + RemoteBuildStatus.STATE.getListOfValues() + '.');
        addOption("group", "Group name for user management and related actions." + " For some actions, a comma separated list of group names.");
        addOption("defaultGroup", "Default group to move users on removeGroup action.");
        addOption("userId", "User id for user management and related actions." + " For some actions, a comma separated list of user ids.");
        addOption("userFullName", "User name for user management actions.");
        addOption("userEmail", "User email for user management actions.");
        addOption("userPassword", "User password for user management actions.");
        addSwitch("autoGroup", "Groups are automatically added when referenced in add user functions.");
        // Only the presence of the switch is passed to the helpers, so there is no way to state
        // "lowercase" explicitly.
        addSwitch("preserveCase", "Some actions (example addUser, addGroup) automatically lowercase names usually" + " because the construct is case insensitive." + " Use this switch to override the default behavior and preserve the case.");
    }

    /**
     * Get Stash server info.
     *
     * @return Info about server
     * @throws ClientException General client exception
     */
    public String getServerInfo() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Get info map
        Map<String, String> info = getRemoteServerInfo();
        // Format message
        String message = "Stash version: " + info.get("version") + ", " + "build: " + info.get("buildNumber") + ", date: " + info.get("buildDate");
        // With version "3.5.0", build number "3500" and a formatted date, the result reads "Stash
        // version: 3.5.0, build: 3500, date: " followed by that date in the dateFormat pattern.
        return message;
    }

    /**
     * Renders request.
     *
     * @return Data returned by request
     * @throws RemoteException Remote exception
     */
    public String renderRequest() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Find/replace runs on both the request fragment and the parameters before anything else,
        // so substituted text also affects how the request type and content type are chosen.
        String request = findReplace(getString("request"));
        String requestParameters = findReplace(getString("requestParameters"));

        AbstractRestClient.RequestType requestType = CliUtils.getRequestType(getString("requestType"));
        // The content type depends on the request type, the already-substituted parameters and the
        // type option, which is the same option that branch permissions use.
        RequestContentType contentType = CliUtils.getContentType(requestType, requestParameters, getString("type"));

        // The parameters are split by request type into a body and a query part, and the query
        // part replaces the original string before the request is rendered.
        String postData = CliUtils.getPostData(requestType, requestParameters);
        requestParameters = CliUtils.getRequestParameters(requestType, requestParameters);
        return renderRequest(requestType, request, requestParameters, postData, contentType.toString());
    }

    /**
     * Gets user list.
     *
     * @return User list
     */
    public String getUserList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Group setup
        String group = getRequiredString("group");
        // The group name goes through CliUtils.encode before it is put into the query string, so
        // names with spaces or symbols still form a valid request.
        String request = "/admin/groups/more-members?context=" + CliUtils.encode(group);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        // Pages are fetched one at a time with hasNext and getNext. Each response is a JSON object
        // whose "values" array holds the entries of that page.
        PagedRequestHandler handler = new PagedRequestHandler(this, request, null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

            // Handle new run: the header goes before the first page only
            if (builder.length() == 0 && !isExistingFileWithAppend()) {
                // Add CSV header
                builder.append(RemoteUser.getCsvHeader());
                builder.append('\n');
            }

            // Process values in sorted order
            TreeSet<RemoteUser> orderedSet = new TreeSet<>();
            // Users are sorted only within each page, not across pages. Because a TreeSet is used,
            // two users on the same page that compare as equal produce one row.
            for (JSONObject json : list) {
                orderedSet.add(new RemoteUser(json));
            }
            for (RemoteUser remoteUser : orderedSet) {
                remoteUser.appendCsv(builder, group);
                count++;
            }
        }

        // With no users, standardFinish receives empty data instead of a lone header, so no
        // header-only file is written.
        String message = count + " users in " + group;

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Gets project list.
     *
     * @return Project list
     */
    public String getProjectList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        Pattern pattern = getRegexPattern();
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteProject.getRequestBase(), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

            // Handle new run: the header goes before the first page only
            if (builder.length() == 0 && !isExistingFileWithAppend()) {
                // Add CSV header
                builder.append(RemoteProject.getCsvHeader());
                builder.append('\n');
            }

            for (JSONObject json : list) {
                RemoteProject remoteProject = new RemoteProject(json);
                // Projects are filtered by key, not by name; every project passes when no regex is
                // given.
                if (pattern == null || pattern.matcher(remoteProject.getKey()).matches()) {
                    remoteProject.appendCsv(builder);
                    count++;
                }
            }
        }
        // count includes only rows that passed the filter. When it is zero, the header-only
        // builder is discarded by the next call.
        String message = count + " projects in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Run actions for each project in list.
     *
     * @return Run result
     */
    public String runFromProjectList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Setup lines from action file
        String lines = "";
        String file = getString("file");
        // Without a file the action list is empty, and isActionLine below is told this through its
        // third argument.
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = getFileAsString(file, getString("encoding"));
        }
        // An empty string splits into one empty element, so the line loop still runs once per
        // project when no file is given. Splitting on "\n" leaves any "\r" at the end of a CRLF
        // line, and trim removes it before use.
        String[] lineArray = lines.split("\n");

        // Action types
        boolean quiet = jsapResult.userSpecified("quiet");
        boolean simulate = jsapResult.userSpecified("simulate");
        boolean continueOnError = jsapResult.userSpecified("continue");
        int successCount = 0;
        int failCount = 0;

        // Project tracking
        Pattern pattern = getRegexPattern();

        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteProject.getRequestBase(), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteProject entry = new RemoteProject(json);
                // After the first failure, later projects are skipped unless continue is set. The
                // remaining lines for the current project still run, because the check is made
                // only once per project. For example, with three action lines and projects A and
                // B, a failure on A's second line still runs A's third line but skips B.
                if ((pattern == null || pattern.matcher(entry.getKey()).matches()) && (failCount == 0 || continueOnError)) {
                    // These values stay in the shared replace map after the loop, so later
                    // find/replace on this client sees the last project processed.
                    getReplaceMap().put("project", entry.getKey());
                    getReplaceMap().put("projectId", Long.toString(entry.getId()));
                    // Process action file for each entry.
                    for (String line : lineArray) {
                        // Placeholders are replaced before isActionLine decides whether the line
                        // is an action.
                        line = findReplace(line.trim());
                        if (isActionLine(line, quiet, !usingFile)) {
                            // Update line with common values.
                            line = updateLineWithCommon(line);
                            // findReplace runs a second time because updateLineWithCommon may add
                            // text that contains placeholders of its own.
                            if (doSingleRunLine(findReplace(line), quiet, simulate)) {
                                successCount++;
                            } else {
                                failCount++;
                            }
                        }
                    }
                }
            }
        }

        // Run results
        String successMessage = successCount == 0 && failCount != 0 ? "" : (successCount + " actions were successful ");
        // Any failure ends in an exception whose text carries both counts. For example, 3
        // successes and 1 failure give "1 actions failed, 3 actions were successful ". With 0
        // successes and 2 failures the success part is empty, giving "2 actions failed ".
        if (failCount > 0) {
            throw new CliClient.ClientException(failCount + " actions failed" + (successCount > 0 ? ", " : " ") + successMessage);
        }
        // Reached only when nothing failed, including a run with no matching projects, which
        // reports "0 actions were successful ". The leading newline is left out in quiet mode.
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage;
    }

    /**
     * Gets repository list.
     *
     * @param project Project key
     * @return Repository list
     */
    public String getRepositoryList(String project) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Project setup
        RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        Pattern pattern = getRegexPattern();
        // The project is looked up first, and its resolved key, not the raw argument, is used to
        // build the request path.
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteRepository.getRequestBase(remoteProject.getKey()), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

            // Handle new run: the header goes before the first page only
            if (builder.length() == 0 && !isExistingFileWithAppend()) {
                // Add CSV header
                builder.append(RemoteRepository.getCsvHeader());
                builder.append('\n');
            }

            for (JSONObject json : list) {
                RemoteRepository remoteRepository = new RemoteRepository(json);
                // Repositories are filtered by display name rather than slug, with the same
                // whole-value match as elsewhere.
                if (pattern == null || pattern.matcher(remoteRepository.getName()).matches()) {
                    remoteRepository.appendCsv(builder);
                    count++;
                }
            }
        }

        String message = count + " repositories in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Run actions for each repository in list.
     *
     * @param project Project key
     * @return Run result
     */
    public String runFromRepositoryList(String project) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Setup lines from action file
        String lines = "";
        String file = getString("file");
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = getFileAsString(file, getString("encoding"));
        }
        String[] lineArray = lines.split("\n");

        // Action types
        boolean quiet = jsapResult.userSpecified("quiet");
        boolean simulate = jsapResult.userSpecified("simulate");
        boolean continueOnError = jsapResult.userSpecified("continue");
        int successCount = 0;
        int failCount = 0;

        // Repo tracking
        Pattern pattern = getRegexPattern();
        // Project values are set once before paging, since every repository in this run belongs to
        // the same project.
        RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);
        getReplaceMap().put("project", remoteProject.getKey());
        getReplaceMap().put("projectId", Long.toString(remoteProject.getId()));

        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteRepository.getRequestBase(remoteProject), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteRepository entry = new RemoteRepository(json);
                // Uses the same stop-after-first-failure rule as runFromProjectList, checked once
                // per repository.
                if ((pattern == null || pattern.matcher(entry.getName()).matches()) && (failCount == 0 || continueOnError)) {
                    // repository holds the slug, while repositoryName holds the display name that
                    // the regex was tested against, so action lines can refer to either.
                    getReplaceMap().put("repository", entry.getSlug());
                    getReplaceMap().put("repositoryId", Long.toString(entry.getId()));
                    getReplaceMap().put("repositoryName", entry.getName());
                    // Process action file for each repository.
                    for (String line : lineArray) {
                        line = findReplace(line.trim());
                        if (isActionLine(line, quiet, !usingFile)) {
                            // Update line with common values.
                            line = updateLineWithCommon(line);
                            if (doSingleRunLine(findReplace(line), quiet, simulate)) {
                                successCount++;
                            } else {
                                failCount++;
                            }
                        }
                    }
                }
            }
        }

        // Run results
        String successMessage = successCount == 0 && failCount != 0 ? "" : (successCount + " actions were successful ");
        if (failCount > 0) {
            throw new CliClient.ClientException(failCount + " actions failed" + (successCount > 0 ? ", " : " ") + successMessage);
        }
        // Same result rules as the project runner: an exception on any failure, otherwise a
        // success line with the count.
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage;
    }

    /**
     * Gets pull request list.
     *
     * @param project Project key
     * @param repository Repository slug
     * @return Pull request list
     */
    public String getPullRequestList(String project, String repository) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Repository setup
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        Pattern pattern = getRegexPattern();
        PagedRequestHandler handler = new PagedRequestHandler(this, RemotePullRequest.getRequestBase(remoteRepository), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

            // Handle new run: the header goes before the first page only
            if (builder.length() == 0 && !isExistingFileWithAppend()) {
                // Add CSV header
                builder.append(RemotePullRequest.getCsvHeader());
                builder.append('\n');
            }

            for (JSONObject json : list) {
                // Each row is built with the project and repository as given on the command line,
                // not the resolved values. The regex is tested against the pull request's name.
                RemotePullRequest remotePullRequest = new RemotePullRequest(project, repository, json);
                if (pattern == null || pattern.matcher(remotePullRequest.getName()).matches()) {
                    remotePullRequest.appendCsv(builder, getString("dateFormat"));
                    count++;
                }
            }
        }

        String message = count + " pull requests in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Run actions for each pull request in list.
     *
     * @param project Project key
     * @param repository Repository slug
     * @return Run result
     */
    public String runFromPullRequestList(String project, String repository) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Setup lines from action file
        String lines = "";
        String file = getString("file");
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = getFileAsString(file, getString("encoding"));
        }
        String[] lineArray = lines.split("\n");

        // Action types
        boolean quiet = jsapResult.userSpecified("quiet");
        boolean simulate = jsapResult.userSpecified("simulate");
        boolean continueOnError = jsapResult.userSpecified("continue");
        int successCount = 0;
        int failCount = 0;

        // Repo tracking
        Pattern pattern = getRegexPattern();
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
        // The project and slug come from the resolved repository, so replacements hold server
        // values even when the user typed a name or id.
        getReplaceMap().put("project", remoteRepository.getProject());
        getReplaceMap().put("repository", remoteRepository.getSlug());
        getReplaceMap().put("repositoryId", Long.toString(remoteRepository.getId()));

        PagedRequestHandler handler = new PagedRequestHandler(this, RemotePullRequest.getRequestBase(remoteRepository), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemotePullRequest entry = new RemotePullRequest(project, repository, json);
                if ((pattern == null || pattern.matcher(entry.getName()).matches()) && (failCount == 0 || continueOnError)) {
                    // pullRequest is set to the name and pullRequestId to the numeric id, matching
                    // the variables listed in this action's help.
                    getReplaceMap().put("pullRequest", entry.getName());
                    getReplaceMap().put("pullRequestId", Long.toString(entry.getId()));
                    // Process action file for each pull request.
                    for (String line : lineArray) {
                        line = findReplace(line.trim());
                        if (isActionLine(line, quiet, !usingFile)) {
                            // Update line with common values.
                            line = updateLineWithCommon(line);
                            if (doSingleRunLine(findReplace(line), quiet, simulate)) {
                                successCount++;
                            } else {
                                failCount++;
                            }
                        }
                    }
                }
            }
        }

        // Run results
        String successMessage = successCount == 0 && failCount != 0 ? "" : (successCount + " actions were successful ");
        if (failCount > 0) {
            throw new CliClient.ClientException(failCount + " actions failed" + (successCount > 0 ? ", " : " ") + successMessage);
        }
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage;
    }

    /**
     * Gets branch list.
     *
     * @param project Project key
     * @param repository Repository slug
     * @param order Branch ordering
     * @return Branch list
     */
    public String getBranchList(String project, String repository, String order) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Repository setup
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);

        Map<String, String> parameters = new HashMap<>();
        // An empty order becomes the string form of RemoteBranch.ORDER.MODIFICATION. Any other
        // value is passed to RemoteBranch.validate before it is sent as the orderBy parameter on
        // every page request.
        if (order.equals("")) {
            order = RemoteBranch.ORDER.MODIFICATION.toString();
        } else {
            RemoteBranch.validate(order);
        }
        parameters.put("orderBy", order);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        // Unlike the project and user lists, the header is added before paging starts. With no
        // matching branches the builder still holds only the header, which is then replaced by
        // empty data.
        if (!isExistingFileWithAppend()) {
            // Add CSV header
            builder.append(RemoteBranch.getCsvHeader());
            builder.append('\n');
        }
        Pattern pattern = getRegexPattern();
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteBranch.getRequestBase(remoteRepository), parameters);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();

            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteBranch remoteBranch = new RemoteBranch(project, repository, json);
                // A branch matches if the regex fits either its name or its id, so a pattern can
                // target either form.
                if (pattern == null || pattern.matcher(remoteBranch.getName()).matches() || pattern.matcher(remoteBranch.getId()).matches()) {
                    remoteBranch.appendCsv(builder);
                    count++;
                }
            }
        }

        String message = count + " branches in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Run actions for each branch in list.
     *
     * @param project Project key
     * @param repository Repository slug
     * @param order Branch ordering
     * @return Run result
     */
    public String runFromBranchList(String project, String repository, String order) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Setup lines from action file
        String lines = "";
        String file = getString("file");
        boolean usingFile = !file.equals("");
        if (usingFile) {
            lines = getFileAsString(file, getString("encoding"));
        }
        String[] lineArray = lines.split("\n");

        // Action types
        boolean quiet = jsapResult.userSpecified("quiet");
        boolean simulate = jsapResult.userSpecified("simulate");
        boolean continueOnError = jsapResult.userSpecified("continue");
        int successCount = 0;
        int failCount = 0;

        // Repo tracking
        Pattern pattern = getRegexPattern();
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);
        getReplaceMap().put("project", remoteRepository.getProject());
        getReplaceMap().put("repository", remoteRepository.getSlug());
        getReplaceMap().put("repositoryId", Long.toString(remoteRepository.getId()));
        Map<String, String> parameters = new HashMap<>();
        // Uses the same order defaulting and validation as getBranchList, so both actions accept
        // the same values.
        if (order.equals("")) {
            order = RemoteBranch.ORDER.MODIFICATION.toString();
        } else {
            RemoteBranch.validate(order);
        }
        parameters.put("orderBy", order);

        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteBranch.getRequestBase(remoteRepository), parameters);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteBranch entry = new RemoteBranch(project, repository, json);
                if ((pattern == null || pattern.matcher(entry.getName()).matches() || pattern.matcher(entry.getId()).matches()) && (failCount == 0 || continueOnError)) {
                    getReplaceMap().put("branch", entry.getName());
                    // The id goes into the map unchanged, since it is already a string; the other
                    // runners convert a numeric id with Long.toString.
                    getReplaceMap().put("branchId", entry.getId());
                    // Process action file for each branch.
                    for (String line : lineArray) {
                        line = findReplace(line.trim());
                        if (isActionLine(line, quiet, !usingFile)) {
                            // Update line with common values.
                            line = updateLineWithCommon(line);
                            if (doSingleRunLine(findReplace(line), quiet, simulate)) {
                                successCount++;
                            } else {
                                failCount++;
                            }
                        }
                    }
                }
            }
        }

        // Run results
        String successMessage = successCount == 0 && failCount != 0 ? "" : (successCount + " actions were successful ");
        if (failCount > 0) {
            throw new CliClient.ClientException(failCount + " actions failed" + (successCount > 0 ? ", " : " ") + successMessage);
        }
        return (quiet ? "" : "\n") + "Run completed successfully. " + successMessage;
    }

    /**
     * Gets global permission list.
     *
     * @return Permission list
     */
    public String getPermissionList() throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        if (!isExistingFileWithAppend()) {
            // Add CSV header
            builder.append(RemotePermission.getCsvHeader());
            builder.append('\n');
        }
        Pattern pattern = getRegexPattern();
        // Group permissions first, then user permissions
        for (boolean doGroup : new boolean[] {true, false}) {
            // Two full paged passes run on the same builder and counter: first group permissions,
            // then user permissions. Group rows therefore always come before user rows.
            PagedRequestHandler handler = new PagedRequestHandler(this, RemotePermission.getRequestBase(doGroup), null);
            while (handler.hasNext()) {
                JSONObject jsonResponse = handler.getNext();
                // Handle values
                @SuppressWarnings("unchecked")
                List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
                for (JSONObject json : list) {
                    RemotePermission remotePermission = new RemotePermission(json);
                    // The regex is tested against the group name in the first pass and the user
                    // name in the second, so one pattern can select from both lists.
                    if (pattern == null || pattern.matcher(doGroup ? remotePermission.getGroup() : remotePermission.getUser()).matches()) {
                        remotePermission.appendCsv(builder);
                        count++;
                    }
                }
            }
        }

        String message = count + " permissions in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Gets project permission list.
     *
     * @param project Project key
     * @return Permission list
     */
    public String getProjectPermissionList(String project) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Project setup
        RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        if (!isExistingFileWithAppend()) {
            // Add CSV header
            builder.append(RemoteProjectPermission.getCsvHeader());
            builder.append('\n');
        }
        Pattern pattern = getRegexPattern();
        for (boolean doGroup : new boolean[] {true, false}) {
            // The request path uses the resolved project key, while each row is built with the
            // project value as it was passed in.
            PagedRequestHandler handler = new PagedRequestHandler(this, RemoteProjectPermission.getRequestBase(remoteProject.getKey(), doGroup), null);
            while (handler.hasNext()) {
                JSONObject jsonResponse = handler.getNext();
                // Handle values
                @SuppressWarnings("unchecked")
                List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
                for (JSONObject json : list) {
                    // The same group-then-user order and regex rule as the global list apply at
                    // project level.
                    RemoteProjectPermission remoteProjectPermission = new RemoteProjectPermission(project, json);
                    if (pattern == null || pattern.matcher(doGroup ? remoteProjectPermission.getGroup() : remoteProjectPermission.getUser()).matches()) {
                        remoteProjectPermission.appendCsv(builder);
                        count++;
                    }
                }
            }
        }

        String message = count + " project permissions in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Gets repository permission list.
     *
     * @param project Project key
     * @param repository Repository slug
     * @return Permission list
     */
    public String getRepositoryPermissionList(String project, String repository) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Project setup
        RemoteProject remoteProject = getProjectHelper().getRemoteProject(project, true);
        // Repo setup
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        if (!isExistingFileWithAppend()) {
            // Add CSV header
            builder.append(RemoteRepositoryPermission.getCsvHeader());
            builder.append('\n');
        }
        Pattern pattern = getRegexPattern();
        for (boolean doGroup : new boolean[] {true, false}) {
            // Both the project and the repository are resolved before the loop. Their key and
            // slug, not the raw arguments, build the request path for both passes.
            PagedRequestHandler handler = new PagedRequestHandler(this,
                    RemoteRepositoryPermission.getRequestBase(remoteProject.getKey(), remoteRepository.getSlug(), doGroup), null);
            while (handler.hasNext()) {
                JSONObject jsonResponse = handler.getNext();
                // Handle values
                @SuppressWarnings("unchecked")
                List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
                for (JSONObject json : list) {
                    RemoteRepositoryPermission remoteRepositoryPermission = new RemoteRepositoryPermission(project, repository, json);
                    // Rows carry the raw project and repository arguments, and filtering follows
                    // the same group-then-user rule.
                    if (pattern == null || pattern.matcher(doGroup ? remoteRepositoryPermission.getGroup() : remoteRepositoryPermission.getUser()).matches()) {
                        remoteRepositoryPermission.appendCsv(builder);
                        count++;
                    }
                }
            }
        }

        String message = count + " repository permissions in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Gets hook list.
     *
     * @param project Project key
     * @param repository Project repository slug
     * @param outputFormat CSV output format
     * @return Hook list
     */
    public String getHookList(String project, String repository, int outputFormat) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Repository setup
        RemoteRepository remoteRepository = getRepositoryHelper().getRemoteRepository(project, repository, true);

        int count = 0;
        StringBuilder builder = new StringBuilder();
        if (!isExistingFileWithAppend()) {
            // Add CSV header
            builder.append(RemoteHook.getCsvHeader(outputFormat));
            builder.append('\n');
        }
        Pattern pattern = getRegexPattern();
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteHook.getRequestBase(remoteRepository), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            // Handle values
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");
            for (JSONObject json : list) {
                RemoteHook remoteHook = new RemoteHook(remoteRepository.getProject(), remoteRepository.getSlug(), json);
                // A hook matches if the regex fits its key or its name. When the enabled switch is
                // given, disabled hooks are then dropped.
                if ((pattern == null || pattern.matcher(remoteHook.getKey()).matches() || pattern.matcher(remoteHook.getName()).matches()) &&
                        (!jsapResult.userSpecified("enabled") || remoteHook.isEnabled())) {
                    // Only format 2 calls getHookConfig, once for each hook that passed the
                    // filters, before its row is written. Format 1 rows therefore never carry
                    // configuration.
                    if (outputFormat == 2) {
                        remoteHook.setConfiguration(getHookHelper().getHookConfig(remoteRepository, remoteHook));
                    }
                    remoteHook.appendCsv(builder, outputFormat);
                    count++;
                }
            }
        }

        String message = count + " hooks in list";

        // Write results to file.
        return standardFinish(message, count > 0 ? builder.toString() : "", getString("encoding"), jsapResult.userSpecified("append"));
    }

    /**
     * Validate server meets minimum verison requirement.
     *
     * @param minimumRelease Minimum release
     * @return True if requirement met
     */
    protected boolean validateRelease(String minimumRelease, boolean throwException, String messageSegment) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // Get release from server
        String release = getRemoteServerInfo().get("version");
        // The server version and the minimum are compared part by part as numbers, so 10.0 is
        // higher than 9.0.
        if (ModuleDescriptor.Version.parse(release).compareTo(ModuleDescriptor.Version.parse(minimumRelease)) < 0) {
            // An older server either throws or returns false, depending on the caller's flag. For
            // example, minimum "3.2" with segment "to use hooks" gives "Stash 3.2 or higher is
            // required to use hooks.", and a null segment gives "Stash 3.2 or higher is
            // required.". Version.parse throws IllegalArgumentException for a string it cannot
            // parse.
            if (throwException) {
                throw new CliClient.ClientException("Stash " + minimumRelease + " or higher is required" + (messageSegment != null ? (" " + messageSegment) : "") + ".");
            } else {
                return false;
            }
        }
        // Equal versions pass, since only a negative comparison fails.
        return true;
    }

    /**
     * Gets remote user.
     *
     * @param userId User Id of the user
     * @param throwException Throw exception if user does not exist
     * @return Remote user
     */
    protected RemoteUser getRemoteUser(String userId, boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        // Delegates to the user helper, so a caller of this class and the helper resolve users the
        // same way.
        return getUserHelper().getRemoteUser(userId, throwException);
    }
}
