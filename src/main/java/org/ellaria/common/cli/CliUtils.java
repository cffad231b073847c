package org.ellaria.common.cli;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Static helpers shared by the clients and the Remote* classes: JSON field access, output
 * formatting, CSV fields and request parameter handling.
 */
public class CliUtils {
    /**
     * Width of the label column in prettyOutput.
     */
    static final int LABEL_WIDTH = 20;

    /**
     * Returns "" when the key is absent or null. A nested object or array is returned as its JSON
     * text, so callers can parse it again with getJson.
     */
    public static String getString(JSONObject json, String key) {
        Object value = json == null ? null : json.get(key);
        return value == null ? "" : value.toString();
    }

    /**
     * Returns 0 when the key is absent or not a number.
     */
    public static long getLong(JSONObject json, String key) {
        String value = getString(json, key);
        try {
            return value.equals("") ? 0 : Long.parseLong(value);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    public static int getInteger(JSONObject json, String key) {
        return (int) getLong(json, key);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return Boolean.parseBoolean(getString(json, key));
    }

    /**
     * Parses JSON text as an object. Empty text gives an empty object; text that is not a JSON
     * object is an error.
     */
    public static JSONObject getJson(String data) throws AbstractRemoteClient.RemoteRestException {
        if (data == null || data.trim().equals("")) {
            return new JSONObject();
        }
        try {
            Object object = new JSONParser().parse(data);
            if (object instanceof JSONObject) {
                return (JSONObject) object;
            }
        } catch (ParseException ignore) {
        }
        throw new AbstractRemoteClient.RemoteRestException("Invalid JSON data: " + data);
    }

    public static String prettyOutput(String label, Object value) {
        return prettyOutput(label, value, 0);
    }

    /**
     * One "label: value" line, the label padded so values line up and the line indented by 4
     * spaces per level. A null value prints as empty.
     */
    public static String prettyOutput(String label, Object value, int indent) {
        StringBuilder line = new StringBuilder();
        line.append(" ".repeat(indent * 4)).append(label).append(':');
        line.append(" ".repeat(Math.max(1, LABEL_WIDTH - label.length())));
        line.append(value == null ? "" : value.toString());
        return line.toString();
    }

    public static String getYesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Appends one CSV field in double quotes, inner quotes doubled. Null is written as an empty
     * field.
     */
    public static void appendDoubleQuoteString(StringBuilder builder, String value) {
        builder.append('"').append(value == null ? "" : value.replace("\"", "\"\"")).append('"');
    }

    public static void appendDoubleQuoteStringWithComma(StringBuilder builder, String value) {
        appendDoubleQuoteString(builder, value);
        builder.append(',');
    }

    public static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * A written \n (backslash and n) becomes a new line.
     */
    public static String convertNewLine(String value) {
        return value == null ? null : value.replace("\\n", "\n");
    }

    public static boolean isNumeric(String value) {
        return value != null && value.matches("[0-9]+");
    }

    public static String getDateAsString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    public static AbstractRestClient.RequestType getRequestType(String type) throws CliClient.ParameterClientException {
        try {
            return AbstractRestClient.RequestType.valueOf(type.toUpperCase());
        } catch (IllegalArgumentException exception) {
            throw new CliClient.ParameterClientException("Invalid request type: " + type + ". Valid types are GET, POST, PUT, DELETE.");
        }
    }

    /**
     * The type option names the content type (JSON or FORM). Without it, parameters posted as
     * key=value pairs are form data and everything else is JSON.
     */
    public static AbstractRestClient.RequestContentType getContentType(AbstractRestClient.RequestType type, String parameters, String typeOption)
            throws CliClient.ParameterClientException {
        if (!typeOption.equals("")) {
            try {
                return AbstractRestClient.RequestContentType.valueOf(typeOption.toUpperCase());
            } catch (IllegalArgumentException exception) {
                throw new CliClient.ParameterClientException("Invalid content type: " + typeOption + ". Valid types are JSON, FORM.");
            }
        }
        boolean isBody = getPostData(type, parameters) != null;
        String text = parameters.trim();
        return isBody && !text.equals("") && !text.startsWith("{") && !text.startsWith("[")
                ? AbstractRestClient.RequestContentType.FORM : AbstractRestClient.RequestContentType.JSON;
    }

    /**
     * For POST and PUT the parameters are the request body; other types send none.
     */
    public static String getPostData(AbstractRestClient.RequestType type, String parameters) {
        return type == AbstractRestClient.RequestType.POST || type == AbstractRestClient.RequestType.PUT ? parameters : null;
    }

    /**
     * For GET and DELETE the parameters stay on the URL; for the others they are the body.
     */
    public static String getRequestParameters(AbstractRestClient.RequestType type, String parameters) {
        return getPostData(type, parameters) == null ? parameters : "";
    }
}
