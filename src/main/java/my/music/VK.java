/*
 * Sends VK API calls as form-encoded POSTs carrying the signed-in token, reads the JSON answers,
 * and turns an error answer into a VKException. error shows such an exception as a toast. The
 * token and the API address are read from the "app" preferences on every call, so a new sign-in or
 * address applies without making a new VK.
 */
package my.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the VK API with the token that VKLogin stored. The API's base address ("api_url") and the
 * sign-in page's address ("auth_url") are settings in the "app" preferences; without them the real
 * VK addresses are used.
 */
public class VK {
    public static final String API_URL = "https://api.vk.com/method/";
    public static final String AUTH_URL = "https://oauth.vk.com/authorize";
    /**
     * Sent as v on every API call and to the sign-in page.
     */
    public static final String VERSION = "5.131";

    private final Context context;
    private final SharedPreferences share;

    public VK(Context context) {
        this.context = context;
        share = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    /**
     * POSTs the params with access_token and v to the method and returns the parsed answer. An
     * answer holding "error" is thrown as a VKException.
     */
    public JSONObject api(String method, List<NameValuePair> params) throws VKException, IOException, JSONException {
        // access_token and v come first, then each param in list order, every name and value
        // percent-encoded in UTF-8: q "red rock" goes as q=red+rock.
        StringBuilder form = new StringBuilder("access_token=" + encode(share.getString("token", "")) + "&v=" + VERSION);
        for (NameValuePair param : params) {
            form.append('&').append(encode(param.getName())).append('=').append(encode(param.getValue()));
        }
        // The method name is appended directly to the base address, so api_url must end with '/',
        // as API_URL does.
        HttpURLConnection connection = (HttpURLConnection) new URL(share.getString("api_url", API_URL) + method).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = connection.getOutputStream();
        out.write(form.toString().getBytes("UTF-8"));
        // Closing the output ends the request body before the answer is read.
        out.close();

        ByteArrayOutputStream text = new ByteArrayOutputStream();
        // For an HTTP status of 400 or more, getInputStream throws IOException before any JSON is
        // read.
        copy(connection.getInputStream(), text);
        JSONObject answer = new JSONObject(text.toString("UTF-8"));
        // VK reports errors inside a normal answer, so this check, and not the HTTP status, is
        // what throws for an error such as code 5.
        if (answer.has("error")) {
            JSONObject error = answer.getJSONObject("error");
            throw new VKException(error.getInt("error_code"), error.getString("error_msg"));
        }
        return answer;
    }

    /**
     * Shows the error's message to the user. Runs on the UI thread.
     */
    public void error(VKException e) {
        Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    /**
     * Copies in to out and closes both.
     */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        out.close();
    }
}
