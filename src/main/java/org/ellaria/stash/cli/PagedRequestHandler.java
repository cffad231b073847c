/*
 * Walks a paged REST listing one page per call. getNext sends a GET with start and limit query
 * parameters, then reads the next start offset and the last-page flag from the JSON reply and
 * keeps them for the following call. Callers loop on hasNext and getNext, and the first call
 * always goes out because hasNext starts true.
 */
package org.ellaria.stash.cli;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

/**
 * @exclude
 */
public class PagedRequestHandler
{
    protected StashClient client;
    protected StashHelper helper;

    protected String request;
    protected Map<String,String> parameters;

    protected boolean hasNext = true;
    protected int start = 0;
    protected int limit = 25;

    public PagedRequestHandler(StashClient client, String request, Map<String,String> parameters)
    {
        this.client = client;
        this.request = request;
        this.parameters = parameters;
        if (this.parameters == null)
        {
            this.parameters = new HashMap<>();
        }
    }

    public PagedRequestHandler(StashHelper helper, String request, Map<String,String> parameters)
    {
        // Uses the helper's client and keeps the helper, so getNext can choose a service by the
        // helper's type.
        this(helper.client, request, parameters);
        this.helper = helper;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public JSONObject getNext() throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException
    {
        // When a map was passed in, it is stored without a copy, so these two entries are written
        // into the caller's map on every call.
        parameters.put("limit", Integer.toString(limit));
        parameters.put("start", Integer.toString(start));
        try
        {
            // Only these three helper types switch the client to their own service. Any other
            // helper, or none, sends the request on the client's current service.
            if (helper instanceof StashSshKeyHelper)
            {
                client.setService(StashSshKeyHelper.DEFAULT_SERVICE);
            }
            else if (helper instanceof StashBranchPermissionHelper)
            {
                client.setService(StashBranchPermissionHelper.DEFAULT_SERVICE);
            }
            else if (helper instanceof StashBuildStatusHelper)
            {
                client.setService(StashBuildStatusHelper.DEFAULT_SERVICE);
            }
            client.restRequest(AbstractRestClient.RequestType.GET, AbstractRestClient.RequestContentType.JSON, client.getStandardRequest(request), parameters, null);
        }
        finally
        {
            // Resetting in finally returns the client to its default service even when the request
            // throws.
            client.setService();
        }

        JSONObject json = client.getResponseJson();
        // Example: with limit 25 and start 0, a reply holding nextPageStart 25 and isLastPage
        // false makes the next call ask for start 25.
        start = CliUtils.getInteger(json, "nextPageStart");
        hasNext = !CliUtils.getBoolean(json, "isLastPage");

        return json;
    }

    public boolean hasNext()
    {
        return hasNext;
    }
}
