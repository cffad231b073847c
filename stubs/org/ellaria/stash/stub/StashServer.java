/*
 * Serves an in-memory imitation of the Stash REST API over the JDK's built-in HTTP server. handle
 * checks Basic credentials on each request, splits the path into service and version, and passes a
 * Request to api, ssh, branchPermissions or buildStatus. Those handlers match the method and path
 * parts, then read or change the shared maps of users, groups, projects, SSH keys and build
 * statuses, all under the one lock that the synchronized handle holds. Any StubError or parse
 * failure becomes a JSON error answer with its status, and a null answer becomes a 204 with no
 * body. Unlike a real Stash server, which keeps its data in a database, this one loses all its
 * state when the process stops.
 */
package org.ellaria.stash.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * STAND-IN, NOT THE REAL SERVER: a small working replacement of the Stash REST endpoints that the
 * client calls, for tests and manual runs. State is kept in memory and every answer is computed
 * from it. Names of users, groups and project keys compare ignoring case.
 *
 * Start: java -cp target/stash-cli.jar stubs/org/ellaria/stash/stub/StashServer.java --port 7990 --user admin --password admin
 */
public class StashServer {
    static final String VERSION = "2.12.0";
    static final List<String> GLOBAL_PERMISSIONS = Arrays.asList("LICENSED_USER", "PROJECT_CREATE", "ADMIN", "SYS_ADMIN");
    static final List<String> PROJECT_PERMISSIONS = Arrays.asList("PROJECT_READ", "PROJECT_WRITE", "PROJECT_ADMIN");
    static final List<String> REPOSITORY_PERMISSIONS = Arrays.asList("REPO_READ", "REPO_WRITE", "REPO_ADMIN");

    /** An error answer: status and message. */
    static class StubError extends RuntimeException {
        final int status;

        StubError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static class User {
        long id;
        String name, displayName, email, password;
    }

    static class Project {
        long id;
        String key, name, description;
        Map<String, Repository> repositories = new LinkedHashMap<>();
        Map<String, String> userPermissions = new TreeMap<>(), groupPermissions = new TreeMap<>();
    }

    static class Repository {
        long id;
        String slug, name, scmId;
        Project project;
        Map<String, Branch> branches = new LinkedHashMap<>();
        List<JSONObject> pullRequests = new ArrayList<>();
        Map<String, Hook> hooks = new LinkedHashMap<>();
        Map<String, String> userPermissions = new TreeMap<>(), groupPermissions = new TreeMap<>();
        List<Restriction> restrictions = new ArrayList<>();
    }

    static class Branch {
        String name, changeset;
        long modified;
    }

    static class Hook {
        String key, name, type, description;
        boolean configurable, enabled;
        JSONObject settings;
    }

    static class Restriction {
        long id;
        String type, value;
        List<String> users = new ArrayList<>(), groups = new ArrayList<>();
    }

    final String adminUser;
    final long startTime = System.currentTimeMillis();
    final Random random = new Random();
    HttpServer server;
    long nextId = 1;
    long modifications = 0;
    final Map<String, User> users = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final TreeMap<String, Set<String>> groups = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> globalUserPermissions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, String> globalGroupPermissions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Map<String, Project> projects = new LinkedHashMap<>();
    final Map<Long, String[]> sshKeys = new LinkedHashMap<>();
    final Map<String, Map<String, JSONObject>> buildStatuses = new HashMap<>();

    public StashServer(String adminUser, String adminPassword) {
        this.adminUser = adminUser;
        User admin = addUser(adminUser, adminPassword, "Administrator", adminUser + "@localhost");
        globalUserPermissions.put(admin.name, "SYS_ADMIN");
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free port.
     */
    public static StashServer start(int port, String user, String password) throws IOException {
        StashServer stub = new StashServer(user, password);
        stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>(Map.of("port", "7990", "user", "admin", "password", "admin"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        StashServer stub = start(Integer.parseInt(options.get("port")), options.get("user"), options.get("password"));
        System.out.println("Stand-in Stash server listening on http://localhost:" + stub.getPort());
    }

    synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String user = authenticate(exchange.getRequestHeaders().getFirst("Authorization"));
            String[] path = exchange.getRequestURI().getRawPath().replaceFirst("^/+", "").split("/");
            for (int i = 0; i < path.length; i++) {
                path[i] = URLDecoder.decode(path[i], StandardCharsets.UTF_8);
            }
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.length < 3 || !path[0].equals("rest") || !path[2].equals("1.0")) {
                throw new StubError(404, "No such resource: " + exchange.getRequestURI().getPath());
            }
            Request request = new Request(exchange.getRequestMethod(), Arrays.copyOfRange(path, 3, path.length), query, body, user,
                    "http://" + exchange.getRequestHeaders().getFirst("Host"));
            switch (path[1]) {
                case "api": answer = api(request); break;
                case "ssh": answer = ssh(request); break;
                case "branch-permissions": answer = branchPermissions(request); break;
                case "build-status": answer = buildStatus(request); break;
                default: throw new StubError(404, "No such service: " + path[1]);
            }
        } catch (StubError error) {
            status = error.status;
            answer = errorJson(error.getMessage(), status == 401 ? "AuthenticationException" : status == 404 ? "NoSuchEntityException" : "ServiceException");
        } catch (ClassCastException | NullPointerException | NumberFormatException | org.json.simple.parser.ParseException exception) {
            status = 400;
            answer = errorJson("Bad request: " + exception, "BadRequestException");
        }
        byte[] data = answer == null ? new byte[0] : ((answer instanceof JSONObject) ? ((JSONObject) answer).toJSONString() : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 204 : status, answer == null ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static JSONObject errorJson(String message, String exceptionName) {
        JSONObject error = json("context", null, "message", message, "exceptionName", exceptionName);
        JSONArray errors = new JSONArray();
        errors.add(error);
        return json("errors", errors);
    }

    /** One request, its path after the service's version. */
    static class Request {
        final String method, user, baseUrl;
        final String[] path;
        final Map<String, String> query;
        final String body;

        Request(String method, String[] path, Map<String, String> query, String body, String user, String baseUrl) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.user = user;
            this.baseUrl = baseUrl;
        }

        /** True when the method and path match; * matches any one part. */
        boolean is(String method, String... pattern) {
            if (!this.method.equals(method) || path.length != pattern.length) {
                return false;
            }
            for (int i = 0; i < pattern.length; i++) {
                if (!pattern[i].equals("*") && !pattern[i].equals(path[i])) {
                    return false;
                }
            }
            return true;
        }

        JSONObject json() throws org.json.simple.parser.ParseException {
            Object parsed = body.trim().isEmpty() ? new JSONObject() : new JSONParser().parse(body);
            if (!(parsed instanceof JSONObject)) {
                throw new StubError(400, "A JSON object is required.");
            }
            return (JSONObject) parsed;
        }

        String param(String name) {
            return query.getOrDefault(name, "");
        }
    }

    String authenticate(String header) {
        if (header != null && header.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            User user = users.get(credentials[0]);
            if (user != null && credentials.length == 2 && !user.password.isEmpty() && user.password.equals(credentials[1])) {
                return user.name;
            }
        }
        throw new StubError(401, "Authentication failed. Please check your credentials and try again.");
    }

    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** One page of values, as start and limit ask. */
    static JSONObject page(List<?> values, Request request) {
        int start = request.query.containsKey("start") ? Integer.parseInt(request.param("start")) : 0;
        int limit = request.query.containsKey("limit") ? Integer.parseInt(request.param("limit")) : 25;
        int end = Math.min(values.size(), start + limit);
        JSONArray page = new JSONArray();
        page.addAll(values.subList(Math.min(start, end), end));
        boolean last = end >= values.size();
        return json("size", page.size(), "limit", limit, "isLastPage", last, "start", start, "nextPageStart", last ? null : end, "values", page);
    }

    static <T> T found(T value, String what) {
        if (value == null) {
            throw new StubError(404, what + " does not exist.");
        }
        return value;
    }

    static String required(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            throw new StubError(400, "The " + name + " is required.");
        }
        return value;
    }

    static String permission(String value, List<String> valid) {
        String permission = required(value, "permission").toUpperCase();
        if (!valid.contains(permission)) {
            throw new StubError(400, "Invalid permission: " + value + ".");
        }
        return permission;
    }

    /**
     * Changeset ids here are 40 random hex digits with no commit behind them, whereas a real Stash
     * server reports the hashes of actual Git commits.
     */
    String changeset() {
        StringBuilder id = new StringBuilder();
        while (id.length() < 40) {
            id.append(Integer.toHexString(random.nextInt(16)));
        }
        return id.toString();
    }

    User addUser(String name, String password, String displayName, String email) {
        User user = new User();
        user.id = nextId++;
        user.name = name;
        user.password = password;
        user.displayName = displayName.isEmpty() ? name : displayName;
        user.email = email;
        users.put(name, user);
        return user;
    }

    static JSONObject userJson(User user) {
        return json("name", user.name, "slug", user.name.toLowerCase(), "displayName", user.displayName, "emailAddress", user.email,
                "id", user.id, "active", true, "directoryName", "Stash Internal Directory");
    }

    User user(String name) {
        return found(users.get(name), "User " + name);
    }

    /** The group's name as it was added. */
    String group(String name) {
        String key = name == null ? null : groups.floorKey(name);
        return found(key != null && key.equalsIgnoreCase(name) ? key : null, "Group " + name);
    }

    /** Drops a removed user from every group, permission, key and branch permission. */
    void forgetUser(String name) {
        users.remove(name);
        groups.values().forEach(members -> members.removeIf(name::equalsIgnoreCase));
        globalUserPermissions.remove(name);
        sshKeys.values().removeIf(key -> key[0].equalsIgnoreCase(name));
        for (Project project : projects.values()) {
            project.userPermissions.remove(name);
            for (Repository repository : project.repositories.values()) {
                repository.userPermissions.remove(name);
                repository.restrictions.forEach(restriction -> restriction.users.remove(name));
            }
        }
    }

    // ---- /rest/api/1.0 ----

    Object api(Request r) throws org.json.simple.parser.ParseException {
        String[] p = r.path;
        if (r.is("GET", "application-properties")) {
            // Version and build number are fixed values, and buildDate is the time this server
            // started rather than a real build time; for "2.12.0" the build number comes out as
            // "21200".
            return json("version", VERSION, "buildNumber", VERSION.replace(".", "") + "0", "buildDate", startTime, "displayName", "Stash");
        }
        if (p.length > 0 && p[0].equals("admin")) {
            return admin(r);
        }
        if (r.is("GET", "projects")) {
            List<JSONObject> values = new ArrayList<>();
            projects.values().forEach(project -> values.add(projectJson(project)));
            return page(values, r);
        }
        if (r.is("POST", "projects")) {
            JSONObject body = r.json();
            String key = required((String) body.get("key"), "project key");
            if (!key.matches("[A-Za-z][A-Za-z0-9_]*")) {
                throw new StubError(400, "Project key must start with a letter and may only consist of letters, numbers and underscores.");
            }
            if (projects.containsKey(key.toUpperCase())) {
                throw new StubError(409, "Project key " + key + " is already in use.");
            }
            Project project = new Project();
            project.id = nextId++;
            project.key = key.toUpperCase();
            project.name = body.get("name") == null ? project.key : (String) body.get("name");
            project.description = (String) body.get("description");
            projects.put(project.key, project);
            return projectJson(project);
        }
        Project project = p.length > 1 && p[0].equals("projects") ? found(projects.get(p[1].toUpperCase()), "Project " + p[1]) : null;
        if (project == null) {
            throw new StubError(404, "No such resource: " + String.join("/", p));
        }
        if (r.is("GET", "projects", "*")) {
            return projectJson(project);
        }
        if (r.is("PUT", "projects", "*")) {
            JSONObject body = r.json();
            project.name = body.get("name") == null ? project.name : (String) body.get("name");
            project.description = body.get("description") == null ? project.description : (String) body.get("description");
            return projectJson(project);
        }
        if (r.is("DELETE", "projects", "*")) {
            projects.remove(project.key);
            return null;
        }
        if (p.length == 4 && p[2].equals("permissions")) {
            return permissions(r, p[3], project.userPermissions, project.groupPermissions, PROJECT_PERMISSIONS);
        }
        if (r.is("GET", "projects", "*", "repos")) {
            List<JSONObject> values = new ArrayList<>();
            project.repositories.values().forEach(repository -> values.add(repositoryJson(repository, r)));
            return page(values, r);
        }
        if (r.is("POST", "projects", "*", "repos")) {
            JSONObject body = r.json();
            Repository repository = new Repository();
            repository.id = nextId++;
            repository.project = project;
            repository.name = required((String) body.get("name"), "repository name");
            repository.slug = slug(project, repository.name);
            repository.scmId = body.get("scmId") == null ? "git" : (String) body.get("scmId");
            // A repository created here starts with a master branch on a random changeset and two
            // fixed hooks, whereas a newly created repository on a real Stash server is empty,
            // with no branches, and its hooks are the ones its installed plugins provide.
            addBranch(repository, "master", changeset());
            addHook(repository, "org.ellaria.stash.hooks:reject-force-push", "Reject Force Push", "PRE_RECEIVE", "Rejects pushes that rewrite history.", false);
            addHook(repository, "org.ellaria.stash.hooks:notify-url", "Notify URL", "POST_RECEIVE", "Posts to a URL after each push.", true);
            project.repositories.put(repository.slug, repository);
            return repositoryJson(repository, r);
        }
        Repository repository = p.length > 3 && p[2].equals("repos") ? found(project.repositories.get(p[3]), "Repository " + p[3]) : null;
        if (repository == null) {
            throw new StubError(404, "No such resource: " + String.join("/", p));
        }
        if (r.is("GET", "projects", "*", "repos", "*")) {
            return repositoryJson(repository, r);
        }
        if (r.is("PUT", "projects", "*", "repos", "*")) {
            String name = (String) r.json().get("name");
            if (name != null && !name.equals(repository.name)) {
                String slug = slug(project, name);
                project.repositories.remove(repository.slug);
                repository.name = name;
                repository.slug = slug;
                project.repositories.put(slug, repository);
            }
            return repositoryJson(repository, r);
        }
        if (r.is("DELETE", "projects", "*", "repos", "*")) {
            project.repositories.remove(repository.slug);
            return null;
        }
        if (p.length == 6 && p[4].equals("permissions")) {
            return permissions(r, p[5], repository.userPermissions, repository.groupPermissions, REPOSITORY_PERMISSIONS);
        }
        if (p.length >= 5 && p[4].equals("branches")) {
            return branches(r, repository);
        }
        if (p.length >= 5 && p[4].equals("pull-requests")) {
            return pullRequests(r, repository);
        }
        if (p.length >= 6 && p[4].equals("settings") && p[5].equals("hooks")) {
            return hooks(r, repository);
        }
        throw new StubError(404, "No such resource: " + String.join("/", p));
    }

    String slug(Project project, String name) {
        String slug = name.toLowerCase().replaceAll("[^a-z0-9_.-]+", "-");
        if (project.repositories.containsKey(slug)) {
            throw new StubError(409, "Repository name " + name + " is already taken.");
        }
        return slug;
    }

    static JSONObject projectJson(Project project) {
        return json("key", project.key, "id", project.id, "name", project.name, "description", project.description, "public", false,
                "isPersonal", false, "link", json("url", "/projects/" + project.key, "rel", "self"));
    }

    static JSONObject repositoryJson(Repository repository, Request r) {
        return json("slug", repository.slug, "id", repository.id, "name", repository.name, "scmId", repository.scmId, "state", "AVAILABLE",
                "statusMessage", "Available", "forkable", true, "project", projectJson(repository.project), "public", false,
                "cloneUrl", r.baseUrl + "/scm/" + repository.project.key.toLowerCase() + "/" + repository.slug + ".git");
    }

    // ---- branches ----

    Branch addBranch(Repository repository, String name, String changeset) {
        Branch branch = new Branch();
        branch.name = name;
        branch.changeset = changeset;
        branch.modified = ++modifications;
        repository.branches.put(name, branch);
        return branch;
    }

    /** A branch by display id or full id; null when there is none. */
    static Branch branch(Repository repository, String id) {
        return id == null ? null : repository.branches.get(id.replaceFirst("^refs/heads/", ""));
    }

    static JSONObject branchJson(Repository repository, Branch branch) {
        // The default branch here is always the first branch added, so any repository made by this
        // server reports master, and nothing here can change it, unlike a real Stash repository,
        // whose default branch can be set.
        return json("id", "refs/heads/" + branch.name, "displayId", branch.name, "latestChangeset", branch.changeset,
                "isDefault", branch == repository.branches.values().iterator().next());
    }

    Object branches(Request r, Repository repository) throws org.json.simple.parser.ParseException {
        if (r.is("GET", "projects", "*", "repos", "*", "branches", "default")) {
            return branchJson(repository, repository.branches.values().iterator().next());
        }
        if (r.is("GET", "projects", "*", "repos", "*", "branches")) {
            List<Branch> list = new ArrayList<>(repository.branches.values());
            String order = r.param("orderBy").isEmpty() ? "MODIFICATION" : r.param("orderBy").toUpperCase();
            if (order.equals("ALPHABETICAL")) {
                list.sort(Comparator.comparing(branch -> branch.name));
            } else if (order.equals("MODIFICATION")) {
                list.sort(Comparator.comparingLong((Branch branch) -> branch.modified).reversed());
            } else {
                throw new StubError(400, "Invalid orderBy: " + order + ".");
            }
            List<JSONObject> values = new ArrayList<>();
            list.forEach(branch -> values.add(branchJson(repository, branch)));
            return page(values, r);
        }
        if (r.is("POST", "projects", "*", "repos", "*", "branches")) {
            JSONObject body = r.json();
            String name = required((String) body.get("name"), "branch name").replaceFirst("^refs/heads/", "");
            if (repository.branches.containsKey(name)) {
                throw new StubError(409, "Branch " + name + " already exists.");
            }
            String startPoint = (String) body.get("startPoint");
            Branch start = startPoint == null ? repository.branches.values().iterator().next() : branch(repository, startPoint);
            if (start == null && (startPoint == null || !startPoint.matches("[0-9a-f]{40}"))) {
                throw new StubError(400, "Start point " + startPoint + " is not a branch or changeset.");
            }
            return branchJson(repository, addBranch(repository, name, start == null ? startPoint : start.changeset));
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }

    // ---- pull requests ----

    JSONObject participant(User user, String role) {
        return json("user", userJson(user), "role", role, "approved", false);
    }

    JSONArray reviewers(Object list) {
        JSONArray reviewers = new JSONArray();
        for (Object entry : list == null ? new JSONArray() : (JSONArray) list) {
            String name = (String) ((JSONObject) ((JSONObject) entry).get("user")).get("name");
            User user = users.get(name);
            if (user == null) {
                throw new StubError(400, "Reviewer " + name + " is not a user.");
            }
            reviewers.add(participant(user, "REVIEWER"));
        }
        return reviewers;
    }

    JSONObject ref(Repository repository, Object json) {
        String id = json == null ? null : (String) ((JSONObject) json).get("id");
        Branch branch = branch(repository, id);
        if (branch == null) {
            throw new StubError(400, "Branch " + id + " does not exist.");
        }
        JSONObject ref = branchJson(repository, branch);
        ref.remove("isDefault");
        ref.put("repository", json("slug", repository.slug, "project", json("key", repository.project.key)));
        return ref;
    }

    /** The pull request, open, at the version given. */
    static void checkOpen(JSONObject pullRequest, Object version) {
        if (!"OPEN".equals(pullRequest.get("state"))) {
            throw new StubError(409, "Pull request " + pullRequest.get("id") + " is " + pullRequest.get("state") + " and can not be changed.");
        }
        if (version == null || Long.parseLong(version.toString()) != (Long) pullRequest.get("version")) {
            throw new StubError(409, "Pull request " + pullRequest.get("id") + " has been updated: the version given is " + version
                    + ", the current version is " + pullRequest.get("version") + ".");
        }
    }

    void changePullRequest(JSONObject pullRequest, String state) {
        pullRequest.put("version", (Long) pullRequest.get("version") + 1);
        pullRequest.put("updatedDate", System.currentTimeMillis());
        if (state != null) {
            pullRequest.put("state", state);
            pullRequest.put("open", false);
            pullRequest.put("closed", true);
        }
    }

    Object pullRequests(Request r, Repository repository) throws org.json.simple.parser.ParseException {
        if (r.is("GET", "projects", "*", "repos", "*", "pull-requests")) {
            String state = r.param("state").isEmpty() ? "OPEN" : r.param("state").toUpperCase();
            List<JSONObject> values = new ArrayList<>();
            for (JSONObject pullRequest : repository.pullRequests) {
                if (state.equals("ALL") || state.equals(pullRequest.get("state"))) {
                    values.add(0, pullRequest);
                }
            }
            return page(values, r);
        }
        if (r.is("POST", "projects", "*", "repos", "*", "pull-requests")) {
            JSONObject body = r.json();
            long now = System.currentTimeMillis();
            JSONObject fromRef = ref(repository, body.get("fromRef"));
            JSONObject toRef = ref(repository, body.get("toRef"));
            if (fromRef.get("id").equals(toRef.get("id"))) {
                throw new StubError(409, "The source and target branch are the same.");
            }
            JSONObject pullRequest = json("id", (long) repository.pullRequests.size() + 1, "version", 0L,
                    "title", required((String) body.get("title"), "title"), "description", body.get("description"),
                    "state", "OPEN", "open", true, "closed", false, "createdDate", now, "updatedDate", now,
                    "fromRef", fromRef, "toRef", toRef, "author", participant(user(r.user), "AUTHOR"), "reviewers", reviewers(body.get("reviewers")));
            repository.pullRequests.add(pullRequest);
            return pullRequest;
        }
        JSONObject pullRequest = null;
        for (JSONObject entry : repository.pullRequests) {
            if (entry.get("id").toString().equals(r.path[5])) {
                pullRequest = entry;
            }
        }
        found(pullRequest, "Pull request " + r.path[5]);
        if (r.is("GET", "projects", "*", "repos", "*", "pull-requests", "*")) {
            return pullRequest;
        }
        if (r.is("PUT", "projects", "*", "repos", "*", "pull-requests", "*")) {
            JSONObject body = r.json();
            checkOpen(pullRequest, body.get("version"));
            for (String field : new String[] {"title", "description"}) {
                if (body.get(field) != null) {
                    pullRequest.put(field, body.get(field));
                }
            }
            if (body.get("reviewers") != null) {
                pullRequest.put("reviewers", reviewers(body.get("reviewers")));
            }
            changePullRequest(pullRequest, null);
            return pullRequest;
        }
        if (r.is("POST", "projects", "*", "repos", "*", "pull-requests", "*", "decline")
                || r.is("POST", "projects", "*", "repos", "*", "pull-requests", "*", "merge")) {
            checkOpen(pullRequest, r.query.get("version"));
            boolean merge = r.path[6].equals("merge");
            // Merging here only gives the target branch a new random changeset and moves it to the
            // front of the modification order; a real Stash server performs a Git merge of the
            // source branch into the target.
            if (merge) {
                Branch target = branch(repository, (String) ((JSONObject) pullRequest.get("toRef")).get("id"));
                target.changeset = changeset();
                target.modified = ++modifications;
            }
            changePullRequest(pullRequest, merge ? "MERGED" : "DECLINED");
            return pullRequest;
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }

    // ---- hooks ----

    static void addHook(Repository repository, String key, String name, String type, String description, boolean configurable) {
        Hook hook = new Hook();
        hook.key = key;
        hook.name = name;
        hook.type = type;
        hook.description = description;
        hook.configurable = configurable;
        repository.hooks.put(key, hook);
    }

    static JSONObject hookJson(Hook hook) {
        return json("details", json("key", hook.key, "name", hook.name, "type", hook.type, "description", hook.description, "version", "1.0",
                "configFormKey", hook.configurable ? hook.key + "-config" : null), "enabled", hook.enabled, "configured", hook.settings != null);
    }

    Object hooks(Request r, Repository repository) throws org.json.simple.parser.ParseException {
        if (r.is("GET", "projects", "*", "repos", "*", "settings", "hooks")) {
            List<JSONObject> values = new ArrayList<>();
            repository.hooks.values().forEach(hook -> values.add(hookJson(hook)));
            return page(values, r);
        }
        Hook hook = found(r.path.length > 6 ? repository.hooks.get(r.path[6]) : null, "Hook " + (r.path.length > 6 ? r.path[6] : ""));
        if (r.is("GET", "projects", "*", "repos", "*", "settings", "hooks", "*")) {
            return hookJson(hook);
        }
        if (r.is("PUT", "projects", "*", "repos", "*", "settings", "hooks", "*", "enabled")
                || r.is("DELETE", "projects", "*", "repos", "*", "settings", "hooks", "*", "enabled")) {
            hook.enabled = r.method.equals("PUT");
            return hookJson(hook);
        }
        if (r.is("GET", "projects", "*", "repos", "*", "settings", "hooks", "*", "settings")) {
            return hook.settings == null ? new JSONObject() : hook.settings;
        }
        if (r.is("PUT", "projects", "*", "repos", "*", "settings", "hooks", "*", "settings")) {
            if (!hook.configurable) {
                throw new StubError(400, "Hook " + hook.key + " has no settings.");
            }
            hook.settings = r.json();
            return hook.settings;
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }

    // ---- users, groups and permissions ----

    Object admin(Request r) throws org.json.simple.parser.ParseException {
        if (r.is("GET", "admin", "users")) {
            List<JSONObject> values = new ArrayList<>();
            String filter = r.param("filter").toLowerCase();
            for (User user : users.values()) {
                if ((user.name + "\n" + user.displayName + "\n" + user.email).toLowerCase().contains(filter)) {
                    values.add(userJson(user));
                }
            }
            return page(values, r);
        }
        if (r.is("POST", "admin", "users")) {
            String name = required(r.param("name"), "user name");
            if (users.containsKey(name)) {
                throw new StubError(409, "User " + name + " already exists.");
            }
            User user = addUser(name, r.param("password"), r.param("displayName"), required(r.param("emailAddress"), "email address"));
            if (Boolean.parseBoolean(r.param("addToDefaultGroup"))) {
                groups.computeIfAbsent("stash-users", name2 -> new LinkedHashSet<>()).add(user.name);
            }
            return userJson(user);
        }
        if (r.is("PUT", "admin", "users")) {
            JSONObject body = r.json();
            User user = user((String) body.get("name"));
            user.displayName = body.get("displayName") == null ? user.displayName : (String) body.get("displayName");
            user.email = body.get("email") == null ? user.email : (String) body.get("email");
            return userJson(user);
        }
        if (r.is("DELETE", "admin", "users")) {
            User user = user(r.param("name"));
            if (user.name.equalsIgnoreCase(adminUser)) {
                throw new StubError(400, "The administrator can not be deleted.");
            }
            forgetUser(user.name);
            return userJson(user);
        }
        if (r.is("POST", "admin", "users", "add-group") || r.is("POST", "admin", "users", "remove-group")) {
            JSONObject body = r.json();
            User user = user((String) body.get("context"));
            Set<String> members = groups.get(group((String) body.get("itemName")));
            if (r.path[2].equals("add-group")) {
                members.add(user.name);
            } else if (!members.removeIf(user.name::equalsIgnoreCase)) {
                throw new StubError(404, "User " + user.name + " is not a member of group " + body.get("itemName") + ".");
            }
            return null;
        }
        if (r.is("GET", "admin", "groups")) {
            List<JSONObject> values = new ArrayList<>();
            for (String name : groups.keySet()) {
                if (name.toLowerCase().contains(r.param("filter").toLowerCase())) {
                    values.add(json("name", name, "deletable", true));
                }
            }
            return page(values, r);
        }
        if (r.is("POST", "admin", "groups")) {
            String name = required(r.param("name"), "group name");
            if (groups.containsKey(name)) {
                throw new StubError(409, "Group " + name + " already exists.");
            }
            groups.put(name, new LinkedHashSet<>());
            return json("name", name, "deletable", true);
        }
        if (r.is("DELETE", "admin", "groups")) {
            String name = group(r.param("name"));
            groups.remove(name);
            globalGroupPermissions.remove(name);
            return json("name", name, "deletable", true);
        }
        if (r.is("GET", "admin", "groups", "more-members")) {
            List<JSONObject> values = new ArrayList<>();
            for (String member : groups.get(group(r.param("context")))) {
                values.add(userJson(users.get(member)));
            }
            return page(values, r);
        }
        if (r.path.length == 3 && r.path[1].equals("permissions")) {
            return permissions(r, r.path[2], globalUserPermissions, globalGroupPermissions, GLOBAL_PERMISSIONS);
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }

    /** Permissions of users or groups at one level: global, project or repository. */
    Object permissions(Request r, String kind, Map<String, String> userPermissions, Map<String, String> groupPermissions, List<String> valid) {
        boolean isGroup = kind.equals("groups");
        if (!isGroup && !kind.equals("users")) {
            throw new StubError(404, "No such resource: " + String.join("/", r.path));
        }
        Map<String, String> permissions = isGroup ? groupPermissions : userPermissions;
        if (r.method.equals("GET")) {
            List<JSONObject> values = new ArrayList<>();
            permissions.forEach((name, permission) -> values.add(json(isGroup ? "group" : "user",
                    isGroup ? json("name", name) : userJson(users.get(name)), "permission", permission)));
            return page(values, r);
        }
        String name = isGroup ? group(required(r.param("name"), "name")) : user(required(r.param("name"), "name")).name;
        if (r.method.equals("PUT")) {
            permissions.put(name, permission(r.param("permission"), valid));
        } else if (r.method.equals("DELETE")) {
            permissions.remove(name);
        } else {
            throw new StubError(405, "Method not allowed.");
        }
        return null;
    }

    // ---- /rest/ssh/1.0 ----

    Object ssh(Request r) throws org.json.simple.parser.ParseException {
        if (r.is("DELETE", "keys", "*")) {
            found(sshKeys.remove(Long.parseLong(r.path[1])), "SSH key " + r.path[1]);
            return null;
        }
        String owner = user(r.param("user").isEmpty() ? r.user : r.param("user")).name;
        if (r.is("GET", "keys")) {
            List<JSONObject> values = new ArrayList<>();
            sshKeys.forEach((id, key) -> {
                if (key[0].equalsIgnoreCase(owner)) {
                    values.add(json("id", id, "text", key[1], "label", key[2]));
                }
            });
            return page(values, r);
        }
        if (r.is("POST", "keys")) {
            String text = required((String) r.json().get("text"), "key text").trim();
            String[] fields = text.split("\\s+", 3);
            if (fields.length < 2 || !fields[0].matches("ssh-[a-z0-9]+|ecdsa-[a-z0-9-]+") || !fields[1].matches("[A-Za-z0-9+/]+=*")) {
                throw new StubError(400, "The key is not a valid public SSH key.");
            }
            for (String[] key : sshKeys.values()) {
                if (key[1].equals(text)) {
                    throw new StubError(409, "This SSH key is already in use.");
                }
            }
            long id = nextId++;
            sshKeys.put(id, new String[] {owner, text, fields.length > 2 ? fields[2] : ""});
            return json("id", id, "text", text, "label", fields.length > 2 ? fields[2] : "");
        }
        if (r.is("DELETE", "keys")) {
            sshKeys.values().removeIf(key -> key[0].equalsIgnoreCase(owner));
            return null;
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }

    // ---- /rest/branch-permissions/1.0 ----

    Object branchPermissions(Request r) throws org.json.simple.parser.ParseException {
        String[] p = r.path;
        if (p.length < 5 || !p[0].equals("projects") || !p[2].equals("repos")) {
            throw new StubError(404, "No such resource: " + String.join("/", p));
        }
        Project project = found(projects.get(p[1].toUpperCase()), "Project " + p[1]);
        Repository repository = found(project.repositories.get(p[3]), "Repository " + p[3]);
        if (r.is("GET", "projects", "*", "repos", "*", "restricted")) {
            List<JSONObject> values = new ArrayList<>();
            repository.restrictions.forEach(restriction -> values.add(restrictionJson(restriction)));
            return page(values, r);
        }
        if (r.is("GET", "projects", "*", "repos", "*", "permitted")) {
            List<JSONObject> values = new ArrayList<>();
            for (Restriction restriction : repository.restrictions) {
                restriction.users.forEach(user -> values.add(json("restrictedId", restriction.id, "user", userJson(users.get(user)))));
                restriction.groups.forEach(group -> values.add(json("restrictedId", restriction.id, "group", group)));
            }
            return page(values, r);
        }
        if (r.is("POST", "projects", "*", "repos", "*", "restricted")) {
            Restriction restriction = new Restriction();
            setRestriction(repository, restriction, r.json());
            restriction.id = nextId++;
            repository.restrictions.add(restriction);
            return restrictionJson(restriction);
        }
        Restriction restriction = null;
        for (Restriction entry : repository.restrictions) {
            if (p.length == 6 && Long.toString(entry.id).equals(p[5])) {
                restriction = entry;
            }
        }
        found(restriction, "Branch permission " + (p.length == 6 ? p[5] : ""));
        if (r.is("PUT", "projects", "*", "repos", "*", "restricted", "*")) {
            setRestriction(repository, restriction, r.json());
            return restrictionJson(restriction);
        }
        if (r.is("DELETE", "projects", "*", "repos", "*", "restricted", "*")) {
            repository.restrictions.remove(restriction);
            return null;
        }
        throw new StubError(404, "No such resource: " + String.join("/", p));
    }

    /** Type and value keep their current values when the body has none. */
    void setRestriction(Repository repository, Restriction restriction, JSONObject body) {
        String type = body.get("type") == null ? restriction.type : ((String) body.get("type")).toUpperCase();
        if (!"BRANCH".equals(type) && !"PATTERN".equals(type)) {
            throw new StubError(400, "Invalid branch permission type: " + type + ".");
        }
        String value = body.get("value") == null || body.get("value").toString().isEmpty() ? restriction.value : (String) body.get("value");
        required(value, "branch or pattern");
        for (Restriction other : repository.restrictions) {
            if (other != restriction && other.value.equals(value)) {
                throw new StubError(409, "A branch permission for " + value + " already exists.");
            }
        }
        List<String> userList = new ArrayList<>();
        List<String> groupList = new ArrayList<>();
        for (Object user : (JSONArray) body.getOrDefault("users", new JSONArray())) {
            userList.add(user(user.toString()).name);
        }
        for (Object group : (JSONArray) body.getOrDefault("groups", new JSONArray())) {
            groupList.add(group(group.toString()));
        }
        if (userList.isEmpty() && groupList.isEmpty()) {
            throw new StubError(400, "At least one user or group is required.");
        }
        restriction.type = type;
        restriction.value = value;
        restriction.users = userList;
        restriction.groups = groupList;
    }

    JSONObject restrictionJson(Restriction restriction) {
        JSONArray userList = new JSONArray();
        restriction.users.forEach(user -> userList.add(userJson(users.get(user))));
        JSONArray groupList = new JSONArray();
        restriction.groups.forEach(group -> groupList.add(json("name", group)));
        return json("id", restriction.id, "type", restriction.type, "value", restriction.value, "users", userList, "groups", groupList);
    }

    // ---- /rest/build-status/1.0 ----

    Object buildStatus(Request r) throws org.json.simple.parser.ParseException {
        if (r.is("POST", "commits", "*")) {
            JSONObject body = r.json();
            String state = required((String) body.get("state"), "state").toUpperCase();
            body.put("state", state);
            if (!Arrays.asList("SUCCESSFUL", "FAILED", "INPROGRESS").contains(state)) {
                throw new StubError(400, "Invalid build state: " + state + ".");
            }
            String key = required((String) body.get("key"), "key");
            required((String) body.get("url"), "url");
            body.put("dateAdded", System.currentTimeMillis());
            buildStatuses.computeIfAbsent(r.path[1], id -> new LinkedHashMap<>()).put(key, body);
            return null;
        }
        if (r.is("GET", "commits", "*")) {
            return page(new ArrayList<>(buildStatuses.getOrDefault(r.path[1], new LinkedHashMap<>()).values()), r);
        }
        throw new StubError(404, "No such resource: " + String.join("/", r.path));
    }
}
