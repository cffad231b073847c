package org.ellaria.common.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A client of a REST server: sends a request over HTTP and keeps the response code and data.
 */
public abstract class AbstractRestClient extends AbstractRemoteClient {
    public enum RequestType {
        GET, POST, PUT, DELETE
    }

    /**
     * Content types of a request body; toString gives the MIME type.
     */
    public enum RequestContentType {
        JSON("application/json"), FORM("application/x-www-form-urlencoded");

        private final String mimeType;

        RequestContentType(String mimeType) {
            this.mimeType = mimeType;
        }

        @Override
        public String toString() {
            return mimeType;
        }
    }

    protected int responseCode = 0;
    protected String responseData = "";
    protected String contentType = RequestContentType.JSON.toString();
    protected List<String> errorMessages = new ArrayList<>();
    protected boolean shouldPrintErrorMessages = true;
    protected RemoteRestException errorException;

    protected abstract String getService();

    public void restRequest(RequestType requestType, RequestContentType requestContentType, String url, Map<String, String> parameters, String postData)
            throws ClientException, RemoteRestException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(CliUtils.encode(entry.getKey())).append('=').append(CliUtils.encode(entry.getValue()));
        }
        restRequest(requestType, requestContentType.toString(), url, query.toString(), postData);
    }

    public void restRequest(RequestType requestType, RequestContentType requestContentType, String url, String parameters, String postData)
            throws ClientException, RemoteRestException {
        restRequest(requestType, requestContentType.toString(), url, parameters, postData);
    }

    /**
     * Sends the request with parameters (already encoded, name=value joined by &) added to the
     * URL, and postData as the body. A URL that does not start with http:// or https:// is put
     * under the server and the service current when the request is sent. A status of 400 or more ends in RemoteRestException, or
     * RemoteResourceNotFoundException for 404, with the server's error messages as text.
     */
    protected void restRequest(RequestType requestType, String requestContentType, String url, String parameters, String postData)
            throws ClientException, RemoteRestException {
        StringBuilder query = new StringBuilder();
        for (String pair : parameters == null ? new String[0] : parameters.split("&")) {
            if (!pair.equals("") && !valueExcludes.contains(pair.split("=")[0])) {
                query.append(query.length() == 0 ? "" : "&").append(pair);
            }
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = getString("server").replaceAll("/+$", "") + getService() + url;
        }
        if (query.length() > 0) {
            url = url + (url.contains("?") ? '&' : '?') + query;
        }
        responseCode = 0;
        responseData = "";
        errorMessages.clear();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(requestType.toString());
            contentType = requestContentType;
            setConnectionProperties(connection);
            if (postData != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(postData.getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            try (InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                responseData = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            if (responseCode >= 400) {
                setErrorMessages(responseData);
                String text = errorMessages.isEmpty() ? responseCode + " " + connection.getResponseMessage() : String.join("\n", errorMessages);
                errorException = responseCode == HttpURLConnection.HTTP_NOT_FOUND ? new RemoteResourceNotFoundException(text) : new RemoteRestException(text);
                printErrorMessages(shouldPrintErrorMessages);
                throw errorException;
            }
        } catch (IOException | IllegalArgumentException exception) {
            throw new RemoteRestException("Request to " + url + " failed: " + exception.getMessage());
        }
    }

    protected void setConnectionProperties(URLConnection urlConnection) {
        urlConnection.setRequestProperty("Content-Type", contentType);
        urlConnection.setRequestProperty("Accept", RequestContentType.JSON.toString());
    }

    protected void setBasicAuthentication(URLConnection urlConnection) {
        String user = getString("user");
        if (!user.equals("")) {
            String token = user + ":" + getString("password");
            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
    }

    protected void setErrorMessages(String errorData) {
        errorMessages.clear();
        addErrorData(errorData);
    }

    /**
     * Reads the messages of an error response such as {"errors":[{"message":..,"context":..}]};
     * a context is added in brackets. Data that is not such JSON is kept as one message.
     */
    protected void setErrorMessages(String errorData, String arrayKey, String messageKey, String contextKey) {
        errorMessages.clear();
        try {
            Object array = CliUtils.getJson(errorData).get(arrayKey);
            if (array instanceof JSONArray) {
                for (Object entry : (JSONArray) array) {
                    String context = CliUtils.getString((JSONObject) entry, contextKey);
                    errorMessages.add(CliUtils.getString((JSONObject) entry, messageKey) + (context.equals("") ? "" : " (" + context + ")"));
                }
                return;
            }
        } catch (RemoteRestException | ClassCastException ignore) {
        }
        addErrorData(errorData);
    }

    /**
     * Keeps error data as one message, unless it is blank. Private, so that an override of
     * setErrorMessages(errorData) that reads JSON does not come back here in a loop.
     */
    private void addErrorData(String errorData) {
        if (!errorData.trim().equals("")) {
            errorMessages.add(errorData.trim());
        }
    }

    public void printErrorMessages(boolean shouldPrint) {
        if (shouldPrint) {
            for (String message : errorMessages) {
                System.err.println(message);
            }
            // The messages are those of the last failed request, so its exception is not printed again.
            if (!errorMessages.isEmpty()) {
                errorException.printed = true;
            }
        }
    }

    public void setShouldPrintErrorMessages(boolean shouldPrintErrorMessages) {
        this.shouldPrintErrorMessages = shouldPrintErrorMessages;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseData() {
        return responseData;
    }

    public JSONObject getResponseJson() throws RemoteRestException {
        return getJson(responseData);
    }

    public JSONObject getJson(String data) throws RemoteRestException {
        return CliUtils.getJson(data);
    }

    /**
     * The request under the API version, for example "/projects" gives "/1.0/projects";
     * restRequest puts it under the server and the current service, so "/rest/api/1.0/projects"
     * by default and "/rest/ssh/1.0/keys" while an SSH key helper sends it.
     */
    public String getStandardRequest(String request) {
        return "/1.0" + request;
    }

    /**
     * A request starting with http:// or https:// is used whole. The response data goes through
     * findReplace.
     */
    public String renderRequest(RequestType requestType, String request, String parameters, String postData, String requestContentType)
            throws ClientException, RemoteRestException {
        restRequest(requestType, requestContentType, request.startsWith("http://") || request.startsWith("https://") ? request : getStandardRequest(request),
                parameters, postData);
        return standardFinish("", findReplace(getResponseData()), getString("encoding"));
    }
}
