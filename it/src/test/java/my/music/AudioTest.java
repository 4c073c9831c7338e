/*
 * Checks Audio's static helpers without any network: request fills the POST list and names the API
 * method for each mode, tracks reads the three answer shapes, and downloaded lists the .mp3 files
 * of a folder. The tests run under Robolectric, so the Android classes that Audio extends and
 * imports can load.
 */
package my.music;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules Audio's lists rest on: which request each mode makes, the answer shapes it reads, and
 * which files are downloaded tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Runs request with user 7 and q "red" on a fresh list, so the list's toString, e.g.
     * "[owner_id=7]", shows exactly the one pair the mode adds. The offset pair is added later by
     * doInBackground, not by request.
     */
    private static void assertRequest(int mode, String method, String param) {
        List<NameValuePair> post = new ArrayList<NameValuePair>();
        assertEquals(method, Audio.request(mode, 7, "red", post));
        assertEquals("[" + param + "]", post.toString());
    }

    @Test
    public void eachModeMakesItsRequest() {
        assertRequest(0, "audio.get", "owner_id=7");
        assertRequest(3, "audio.get", "owner_id=7");
        assertRequest(1, "audio.getRecommendations", "user_id=7");
        assertRequest(4, "wall.get", "owner_id=7");
        assertRequest(5, "audio.search", "q=red");
        // Every mode without its own case falls to default and sends mode - 20, so 20 gives genre
        // 0 and 41 gives 21.
        assertRequest(20, "audio.getPopular", "genre_id=0");
        assertRequest(41, "audio.getPopular", "genre_id=21");
    }

    @Test
    public void answerShapes_itemsOrTheListItself_wallPostsGiveTheirAudioAttachments() throws Exception {
        // Three answer shapes: items inside a response object, the bare array that
        // audio.getPopular returns, and wall posts. Among the posts, one without attachments adds
        // nothing and the photo attachment is skipped, so each shape yields the single row "A —
        // T".
        String audio = "{'artist': 'A', 'title': 'T', 'url': 'http://x/1.mp3'}";
        assertEquals("[A — T]", Audio.tracks(new JSONObject("{'response': {'count': 1, 'items': [" + audio + "]}}")).toString());
        assertEquals("[A — T]", Audio.tracks(new JSONObject("{'response': [" + audio + "]}")).toString());
        assertEquals("[A — T]", Audio.tracks(new JSONObject("{'response': {'count': 2, 'items': [{'text': 'no attachments'},"
                + " {'attachments': [{'type': 'photo', 'photo': {}}, {'type': 'audio', 'audio': " + audio + "}]}]}}")).toString());
    }

    @Test
    public void downloaded_theMp3FilesByName_noneWithoutTheFolder() throws Exception {
        // The files are made out of order, so the expected a before b proves the sort, and
        // cover.jpg proves that non-.mp3 files are left out.
        folder.newFile("b — 2.mp3");
        folder.newFile("a — 1.mp3");
        folder.newFile("cover.jpg");
        assertEquals("[a — 1, b — 2]", Audio.downloaded(folder.getRoot().getPath()).toString());
        // listFiles gives null for a folder that doesn't exist, and downloaded turns that into an
        // empty list.
        assertEquals("[]", Audio.downloaded(new File(folder.getRoot(), "missing").getPath()).toString());
    }
}
