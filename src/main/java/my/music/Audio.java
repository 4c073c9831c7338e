/*
 * An AsyncTask that fetches one track list off the UI thread and shows it, and that also runs the
 * player controls in the sliding drawer. onPreExecute hides the list, shows the progress bar and
 * wires the drawer's play and download buttons. doInBackground either reads the folder with
 * downloaded, or builds the call with request, sends it through VK.api and parses it with tracks.
 * onPostExecute fills the list or shows the empty text. A tapped row goes to play, and every Audio
 * task shares one static MediaPlayer and playing track, so pause and download act on the track
 * played last, even from another list.
 */
package my.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads one track list into the list view, and plays its tracks in the sliding drawer. The mode
 * picks the list: 0 and 3 the owner's tracks, 1 recommendations, 2 the files in the download
 * folder, 4 the audio attached to the owner's wall posts, 5 a search for q, 20 to 42 the popular
 * tracks of genre mode - 20 (20: all genres). A VKException goes to VK.error on the UI thread.
 */
public class Audio extends AsyncTask<Void, VKException, List<Audio.Track>> {
    /**
     * The one player of the app (made at the first play), and the track it holds.
     */
    static MediaPlayer player = null;
    /**
     * Set by play. pause and download do nothing while it is null.
     */
    static Track playing = null;

    private final Context context;
    private final SlidingDrawer slidingDrawer;
    private final ProgressBar progressBar;
    private final ListView listView;
    private final TextView textView;
    private final int mode;
    /**
     * Sent as the API's offset parameter. Mode 2 never uses it.
     */
    private final int offset;
    private final int user;
    /**
     * Empty until setQ is called. Only mode 5 reads it.
     */
    private String q = "";

    /**
     * A row of the list: "artist — title", and the address or file it plays from.
     */
    static class Track {
        /**
         * Shown as the row text and on the drawer handle, and used as the file name when the track
         * is saved.
         */
        final String name;
        /**
         * Either an http address from the API or a local path from downloaded. setDataSource
         * accepts both.
         */
        final String url;

        Track(String name, String url) {
            this.name = name;
            this.url = url;
        }

        /**
         * ArrayAdapter shows toString, so each row reads as the name.
         */
        @Override
        public String toString() {
            return name;
        }
    }

    public Audio(Context context, SlidingDrawer slidingDrawer, ProgressBar progressBar, ListView listView,
                 TextView textView, int mode, int offset, int user) {
        this.context = context;
        this.slidingDrawer = slidingDrawer;
        this.progressBar = progressBar;
        this.listView = listView;
        this.textView = textView;
        this.mode = mode;
        this.offset = offset;
        this.user = user;
    }

    /**
     * The search text of mode 5.
     */
    public void setQ(String q) {
        this.q = q;
    }

    /**
     * The download folder: the "folder" setting, by default VK Music in the shared music folder.
     */
    static String folder(Context context) {
        // Read on each call, so a folder changed in SettingsActivity applies to the next load or
        // download without a restart.
        return context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("folder",
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "VK Music").getPath());
    }

    /**
     * Adds the mode's parameters to post and returns the API method that answers it.
     */
    static String request(int mode, int user, String q, List<NameValuePair> post) {
        // Only the mode's own pair is added here, and doInBackground appends offset afterwards.
        // Modes 0 and 3 build the same request.
        switch (mode) {
            case 0:
            case 3:
                post.add(new BasicNameValuePair("owner_id", "" + user));
                return "audio.get";
            case 1:
                post.add(new BasicNameValuePair("user_id", "" + user));
                return "audio.getRecommendations";
            case 4:
                post.add(new BasicNameValuePair("owner_id", "" + user));
                return "wall.get";
            case 5:
                post.add(new BasicNameValuePair("q", q));
                return "audio.search";
            // Mode 23, for example, sends genre_id=3. Mode 2 never gets here, because
            // doInBackground answers it from the folder first.
            default:
                post.add(new BasicNameValuePair("genre_id", "" + (mode - 20)));
                return "audio.getPopular";
        }
    }

    /**
     * The tracks of an answer: "response" is the list itself (audio.getPopular) or holds it as
     * "items"; an item is an audio, or a wall post whose audio attachments are taken.
     */
    static List<Track> tracks(JSONObject answer) throws JSONException {
        Object response = answer.get("response");
        // A JSONArray response is used as it is. Anything else must be an object holding "items",
        // or getJSONArray throws JSONException.
        JSONArray items = response instanceof JSONArray ? (JSONArray) response : ((JSONObject) response).getJSONArray("items");
        List<Track> tracks = new ArrayList<Track>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray attachments = item.optJSONArray("attachments");
            // An item with "artist" is taken as an audio. Otherwise its attachments are searched,
            // and an item with neither adds no row.
            if (item.has("artist")) {
                tracks.add(track(item));
            } else if (attachments != null) {
                for (int a = 0; a < attachments.length(); a++) {
                    JSONObject attachment = attachments.getJSONObject(a);
                    // Only attachments of type audio become rows. getString throws if an
                    // attachment has no "type".
                    if ("audio".equals(attachment.getString("type"))) {
                        tracks.add(track(attachment.getJSONObject("audio")));
                    }
                }
            }
        }
        return tracks;
    }

    private static Track track(JSONObject audio) throws JSONException {
        // artist, title and url are all required. If any is missing, JSONException is thrown and
        // the whole list fails.
        return new Track(audio.getString("artist") + " — " + audio.getString("title"), audio.getString("url"));
    }

    /**
     * The .mp3 files in the folder, by name; a file's name without .mp3 is its row.
     */
    static List<Track> downloaded(String folder) {
        List<Track> tracks = new ArrayList<Track>();
        // null when the folder is missing or is not a directory.
        File[] files = new File(folder).listFiles();
        if (files != null) {
            // File compares full paths, and all of these share one folder, so the order is by file
            // name.
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (name.endsWith(".mp3")) {
                    // Drops the four characters of ".mp3": "a — 1.mp3" becomes the row "a — 1",
                    // which plays from the full path.
                    tracks.add(new Track(name.substring(0, name.length() - 4), file.getPath()));
                }
            }
        }
        return tracks;
    }

    @Override
    protected void onPreExecute() {
        // The list and the empty text stay hidden until onPostExecute decides which one to show.
        listView.setVisibility(View.GONE);
        textView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // Each new task sets these listeners again. What they run touches only the static player
        // and playing track, plus this task's drawer and context.
        playButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        slidingDrawer.getContent().findViewWithTag("download").setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
    }

    @Override
    protected List<Track> doInBackground(Void... v) {
        try {
            // Mode 2 never touches the network.
            if (mode == 2) {
                return downloaded(folder(context));
            }
            List<NameValuePair> post = new ArrayList<NameValuePair>();
            String method = request(mode, user, q, post);
            // offset follows the mode's pair. Mode 5 with q "red" and offset 0, for example, posts
            // q=red&offset=0 after the token and version.
            post.add(new BasicNameValuePair("offset", "" + offset));
            return tracks(new VK(context).api(method, post));
        } catch (VKException e) {
            // publishProgress passes the exception to onProgressUpdate on the UI thread, where a
            // Toast may be shown. The task then returns null.
            publishProgress(e);
        } catch (Exception e) {
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(VKException... e) {
        // A task publishes at most one exception, so only the first element is read.
        new VK(context).error(e[0]);
    }

    @Override
    protected void onPostExecute(final List<Track> tracks) {
        progressBar.setVisibility(View.GONE);
        // A null result (the load failed) and an empty list both show the empty text and keep the
        // list hidden.
        if (tracks == null || tracks.isEmpty()) {
            textView.setVisibility(View.VISIBLE);
            return;
        }
        listView.setVisibility(View.VISIBLE);
        // The adapter and the click listener share the same tracks list, so a tapped position maps
        // straight to its Track.
        listView.setAdapter(new ArrayAdapter<Track>(context, android.R.layout.simple_list_item_1, tracks));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                play(tracks.get(position));
            }
        });
    }

    /**
     * Plays the track once it is prepared, and shows it on the drawer's handle.
     */
    void play(Track track) {
        // Set before anything can fail, so pause and download see the new track even if preparing
        // it throws.
        playing = track;
        ((TextView) slidingDrawer.getHandle()).setText(track.name);
        playButton().setText("Пауза");
        try {
            if (player == null) {
                player = new MediaPlayer();
            }
            // reset returns the shared player to the idle state, so setDataSource is allowed
            // whatever it held before.
            player.reset();
            player.setDataSource(track.url);
            // prepareAsync returns at once and start runs only in this callback once the source is
            // ready, so the UI thread never waits on the network.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            // A failure in setDataSource or prepareAsync shows a toast with the track's name, and
            // playing stays set to that track.
            Toast.makeText(context, "Не удалось воспроизвести: " + track.name, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Pauses the playing track, or plays the paused one on.
     */
    void pause() {
        // Nothing has been played yet, so there is nothing to pause or resume.
        if (playing == null) {
            return;
        }
        // The button label follows the state: the pause label while playing, the play label after
        // a pause.
        if (player.isPlaying()) {
            player.pause();
            playButton().setText("Играть");
        } else {
            player.start();
            playButton().setText("Пауза");
        }
    }

    private Button playButton() {
        return (Button) slidingDrawer.getContent().findViewWithTag("play");
    }

    /**
     * Saves the playing track into the download folder as "artist — title.mp3". A downloaded
     * track plays from a file path, which is no URL, so it is not saved over itself.
     */
    void download() {
        // Captured now, so a later play can't change which track this download saves or names in
        // its toast.
        final Track track = playing;
        if (track == null) {
            return;
        }
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... v) {
                try {
                    File folder = new File(folder(context));
                    // mkdirs does nothing harmful when the folder already exists.
                    folder.mkdirs();
                    // A '/' in artist or title would read as a subfolder, so it becomes '_'.
                    File file = new File(folder, track.name.replace('/', '_') + ".mp3");
                    // copy closes both streams. An existing file of the same name is overwritten.
                    VK.copy(new URL(track.url).openStream(), new FileOutputStream(file));
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                // Runs on the UI thread, which is why the toast is shown here and not in
                // doInBackground.
                Toast.makeText(context, (saved ? "Загружено: " : "Не удалось загрузить: ") + track.name, Toast.LENGTH_LONG).show();
            }
        }.execute();
    }
}
