/*
 * Calls VK.api as the running app does: a Cyrillic search term must arrive intact and come back as
 * a matching track, and an error answer must surface as a VKException carrying its code and
 * message.
 */
package my.music;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * VK against the stand-in: parameters go form-encoded in UTF-8, an error answer is thrown.
 */
public class VKTest extends RunningApp {

    @Test
    public void paramsAreSentInUtf8() throws Exception {
        // api sends the stored token as access_token on every call.
        prefs().edit().putString("token", "token-of-100").commit();
        assertEquals("Северный ветер", new VK(RuntimeEnvironment.getApplication())
                .api("audio.search", singletonList((NameValuePair) new BasicNameValuePair("q", "ветер")))
                .getJSONObject("response").getJSONArray("items").getJSONObject(0).getString("artist"));
    }

    @Test
    public void errorAnswer_isThrownWithItsCodeAndMessage() throws Exception {
        // api throws on any answer holding "error", so reaching fail() means the answer came back
        // without one.
        try {
            new VK(RuntimeEnvironment.getApplication()).api("audio.get", Collections.<NameValuePair>emptyList());
            fail();
        } catch (VKException e) {
            assertEquals(5, e.error_code);
            assertEquals("User authorization failed: invalid access_token.", e.getMessage());
        }
    }
}
