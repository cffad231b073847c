/*
 * Manages the SSH keys of Stash users through the ssh REST service. It adds a key read from a
 * file, removes keys by id, by label or all at once for a user, lists keys as CSV and finds a key
 * by label. Direct requests go through the restRequest override, which points the shared client at
 * the SSH service for a single call and then resets it. The label-based operations page through
 * the user's keys to find a match.
 */
package org.ellaria.stash.cli;

import java.rmi.RemoteException;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.AbstractRemoteClient;
import org.ellaria.common.cli.AbstractRestClient;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.CliUtils;

public class StashSshKeyHelper extends StashHelper {
      
    /**
     * Service path that is set on the shared client only for the length of one request; every
     * other request uses the client's default service.
     */
    public static final String DEFAULT_SERVICE = "/rest/ssh";    
    
    StashSshKeyHelper(StashClient client){
        super(client);
    }
    
    @Override
    public void restRequest(AbstractRestClient.RequestType requestType, 
                            AbstractRestClient.RequestContentType contentType,
            String request, String parameters, String postData) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        // The client is shared with the other helpers, so switching its service is a temporary
        // change to shared state.
        try{
            client.setService(DEFAULT_SERVICE);
            super.restRequest(requestType, contentType, request, parameters, postData);
        }
        finally{
            // Runs even when the request throws, so a failed SSH call cannot leave later user or
            // project requests pointed at the SSH service.
            client.setService();// set back to default service
        }
    }
    
    public String addSshKey(String userId, String file) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        JSONObject data = new JSONObject();
        // The key text is the whole file, decoded with the encoding the user chose, and is sent as
        // the text field of the JSON body.
        data.put("text", client.getFileAsString(file, client.getString("encoding")));
        // Lookup with throwException true, so an unknown user fails here, before any POST is sent.
        getUserHelper().getRemoteUser(userId, true);
        restRequest(AbstractRestClient.RequestType.POST, AbstractRestClient.RequestContentType.JSON, 
                    client.getStandardRequest(RemoteSshKey.getRequest(userId)), "", data.toString());
        RemoteSshKey remoteSshKey = new RemoteSshKey(client.getResponseJson());
        // Records the new key's id in the client's replace map under sshKeyId.
        client.getReplaceMap().put("sshKeyId", Long.toString(remoteSshKey.getId()));
        
        return "Key added for user " + userId + " with id: " + remoteSshKey.getId();
    }
    
    public String removeSshKey(Long id) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, 
                    client.getStandardRequest(RemoteSshKey.getRequest(id)), "", null);
        return "SSH key with id " + id + " removed.";
    }
    
    /**
     * The label lookup throws when no key has that label, so the delete by id runs only for a key
     * that exists.
     */
    public String removeSshKey(String userId, String label) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        RemoteSshKey remoteSshKey = getRemoteSshKeyLookup(userId, label, true);
        removeSshKey(remoteSshKey.getId());
        return "SSH key with label " + label + " removed for " + userId + ".";
    }
    
    /**
     * Sends a DELETE to the same per-user path that addSshKey posts to.
     */
    public String removeSshKeys(String userId) throws CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        restRequest(AbstractRestClient.RequestType.DELETE, AbstractRestClient.RequestContentType.JSON, 
                    client.getStandardRequest(RemoteSshKey.getRequest(userId)), "", null);
        return "SSH keys removed for user " + userId + ".";
    }
    
    public String getSshKeyList(String userId) throws RemoteException, CliClient.ClientException, AbstractRemoteClient.RemoteRestException {
        int count = 0;
        StringBuilder builder = new StringBuilder();
        Pattern pattern = client.getRegexPattern();
        
        // The handler gets this helper rather than the bare client, unlike the lookups in
        // StashUserHelper; a null parameter map means no query filter.
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteSshKey.getRequest(userId), null);
        while (handler.hasNext()) {
            JSONObject jsonResponse = handler.getNext();
            List<JSONObject> list = (List<JSONObject>) jsonResponse.get("values");

            // The builder is empty only before the first page, so the CSV header is written once
            // however many pages come back.
            if (builder.length() == 0) {
                builder.append(RemoteSshKey.getCsvHeader());
                builder.append('\n');
            }
            for (JSONObject json : list) {
                RemoteSshKey remoteSshKey = new RemoteSshKey(json);
                // With no pattern every key is listed; matches() needs the whole label to match,
                // so deploy.* keeps deploy-1 but drops my-deploy.
                if (null != pattern) {
                    if (!pattern.matcher(remoteSshKey.getLabel()).matches()) {
                        continue;
                    }
                }
                remoteSshKey.appendCsv(builder, userId);
                count++;
            }
        }
        
        String message = count + " SSH keys in list";
        // When no key survives the filter, the header is dropped and empty text is returned
        // instead of a header-only CSV.
        return client.standardFinish(message, count > 0 ?
                builder.toString() : "", client.getString("encoding"), 
                client.getJsapResult().userSpecified("append"));
    }
    
    /**
     * Returns the first key whose label equals the given label exactly, case included. A miss
     * returns null, or throws when throwException is true.
     */
    public RemoteSshKey getRemoteSshKeyLookup(String userId, String label, boolean throwException) throws AbstractRemoteClient.RemoteRestException, CliClient.ClientException {
        RemoteSshKey remoteSshKey = null;
        PagedRequestHandler handler = new PagedRequestHandler(this, RemoteSshKey.getRequest(userId), null);        
        boolean done = false;
        
        // done stops paging after a match; the break inside only leaves the current page's loop.
        while (handler.hasNext() && !done) {
            JSONObject jsonResponse = handler.getNext();

            List<JSONObject> list = (JSONArray) jsonResponse.get("values");
            for (JSONObject json : list) {
                if (CliUtils.getString(json, "label").equals(label)) {
                    remoteSshKey = new RemoteSshKey(json);
                    done = true;
                    break; // for
                }        
            }
        }
        
        if (throwException && remoteSshKey == null) {
            throw new AbstractRemoteClient.RemoteRestException("SSH key: " + label + " not found for " +  userId + ".");
        }
        
        return remoteSshKey;
    }
}
