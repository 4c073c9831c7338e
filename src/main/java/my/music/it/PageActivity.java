/*
 * Lists the user's friends or groups, fetched from the VK API on a background task, and opens
 * MyActivity for the picked entry. onCreate reads the "friends" extra, starts the page task with
 * it, and sets up a banner and an interstitial. The task fills two parallel lists, pages with
 * names and owner_ids with owner ids, where index i of one matches index i of the other. Search
 * filters them into new parallel lists and leaves the originals unchanged. A click passes the id
 * and name as the "id" and "name" extras that MyActivity reads.
 */
package my.music.it;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import anti.dolsr.app.R;
import my.music.*;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PageActivity extends ActionBarActivity {
    /**
     * Set once in onCreate. It decides the API method, the request parameters, the title, and how
     * each entry's name and id are read.
     */
    boolean friends;
    VK VK;
    Context context;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Kept parallel with owner_ids. Both are replaced together in onPostExecute, so filtering
     * always starts from the last full result.
     */
    ArrayList<String> pages = new ArrayList<String>();
    ArrayList<Integer> owner_ids = new ArrayList<Integer>();
    private InterstitialAd interstitial = null;
    TextView textView;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);

        context = PageActivity.this;
        VK = new VK(context);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle b = getIntent().getExtras();
        // No extras, as sent by MyActivity's submenu6, means groups.
        friends = b == null ? false : b.getBoolean("friends", false);

        actionBar.setTitle(friends ? "Друзья" : "Группы");

        listView = (ListView) findViewById(R.id.listView5);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        textView = (TextView) findViewById(R.id.textView);

        // The flag is the task's only parameter and is read as v[0]; onPostExecute reads the outer
        // friends field instead.
        new page().execute(friends);

        // Создание баннера
        adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.banner3));
        adView.setAdSize(AdSize.BANNER);
        // Добавление макета
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.banner2);
        layout.addView(adView);
        // Загрузка adView с объявлением
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        // Создание состояния перехода
        interstitial = new InterstitialAd(this);
        // Задать идентификатор состояния перехода
        interstitial.setAdUnitId(getString(R.string.page));
        // Создание объявления
        AdRequest adRequest1 = new AdRequest.Builder().build();
        // Начало загрузки состояния перехода
        interstitial.loadAd(adRequest1);

    }

    /**
     * Follows the usual AsyncTask order. onPreExecute hides the list and empty text and shows
     * progress; doInBackground calls the API; onPostExecute shows the list or the empty text.
     */
    class page extends AsyncTask<Boolean, VKException, JSONArray> {
        protected void onPreExecute() {
            listView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
        }

        /**
         * VK errors come through publishProgress, so VK.error runs on the UI thread. A failure
         * while showing the interstitial is swallowed so that the error is still reported.
         */
        protected void onProgressUpdate(VKException... v) {
            VKException exception = v[0];
            try {
                displayInterstitial();
            } catch (Exception e) {

            }
            VK.error(exception);
        }

        /**
         * Friends use fields and order=hints; groups use extended=1 and count=1000. Both read
         * response.items. Any failure returns null, and only a VKException is also published.
         */
        protected JSONArray doInBackground(Boolean... v) {
            List<NameValuePair> post = new ArrayList<NameValuePair>();

            try {
                if (v[0]) {
                    post.add(new BasicNameValuePair("fields", "1"));
                    post.add(new BasicNameValuePair("order", "hints"));
                } else {
                    post.add(new BasicNameValuePair("extended", "1"));
                    post.add(new BasicNameValuePair("count", "1000"));
                }

                return VK.api(v[0] ? "friends.get" : "groups.get", post).getJSONObject("response").getJSONArray("items");
            } catch (VKException e) {
                this.publishProgress(e);
            } catch (Exception e) {
            }
            return null;
        }

        protected void onPostExecute(final JSONArray jsonArray) {
            progressBar.setVisibility(View.GONE);
            // A null result and an empty array are handled the same way.
            if (jsonArray == null) {
                textView.setVisibility(View.VISIBLE);
                try {
                    displayInterstitial();
                } catch (Exception e) {

                }
            } else if (jsonArray.length() == 0) {
                textView.setVisibility(View.VISIBLE);
                try {
                    displayInterstitial();
                } catch (Exception e) {

                }
            } else {
                listView.setVisibility(View.VISIBLE);
                pages = new ArrayList<String>();
                owner_ids = new ArrayList<Integer>();

                // A friend's name is "first_name last_name". A group's id is negated by prefixing
                // a minus sign, so 123 becomes -123. An entry that throws while being read calls
                // displayInterstitial, and the loop continues.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);
                        pages.add(friends ? object.getString("first_name") + " " + object.getString("last_name") : object.getString("name"));
                        owner_ids.add(friends ? object.getInt("id") : Integer.valueOf("-" + object.getInt("id")));
                    } catch (Exception e) {
                        try {
                            displayInterstitial();
                        } catch (Exception e2) {

                        }
                    }
                }
                // The adapter gets an array copy of pages, so the filter sets a new adapter rather
                // than changing this one.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, pages.toArray(new String[0]));
                listView.setAdapter(adapter);

                // Here, position indexes the full lists. The opened MyActivity sees an id
                // different from the stored one and shows its Up arrow.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Bundle b = new Bundle();
                        b.putInt("id", owner_ids.get(position));
                        b.putString("name", pages.get(position));
                        startActivity(new Intent(context, MyActivity.class).putExtras(b));
                    }
                });
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu
        getMenuInflater().inflate(R.menu.page, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search_page);
        SearchView searchView = (SearchView)MenuItemCompat.getActionView(menuItem);
        searchView.setQueryHint("Поиск");
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                try {
                    displayInterstitial();
                } catch (Exception e2){

                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // With no loaded entries there is nothing to filter, so the list is left as it is.
                if(pages == null){
                    try {
                        displayInterstitial();
                    } catch (Exception e2){

                    }

                } else if(pages.size()==0) {
                    try {
                        displayInterstitial();
                    } catch (Exception e2){

                    }

                } else {
                    final ArrayList<String> _pages = new ArrayList<String>();
                    final ArrayList<Integer> _owner_ids = new ArrayList<Integer>();
                    // This is a case-insensitive substring match. For example, the query "ro"
                    // matches "Rock Fans" because "rock fans" contains "ro". An empty query gives
                    // an index equal to the name's length, so every entry matches and the full
                    // list returns.
                    for (int i = 0; i < pages.size(); i++) {
                        String lower = (pages.get(i)).toLowerCase();
                        int index = lower.lastIndexOf(("" + s).toLowerCase());
                        if (index > -1) {
                            _pages.add(pages.get(i));
                            _owner_ids.add(owner_ids.get(i));
                        }
                    }
                    // When nothing matches, the list is hidden and the empty text is shown.
                    if (_pages.size() == 0) {
                        listView.setVisibility(View.GONE);
                        textView.setVisibility(View.VISIBLE);
                        try {
                            displayInterstitial();
                        } catch (Exception e) {

                        }
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.GONE);
                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, _pages.toArray(new String[0]));
                        listView.setAdapter(adapter);

                        // The listener is rebound to the filtered lists so that position maps to
                        // the shown entries.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                Bundle b = new Bundle();
                                b.putInt("id", _owner_ids.get(position));
                                b.putString("name", _pages.get(position));
                                startActivity(new Intent(context, MyActivity.class).putExtras(b));
                            }
                        });
                    }
                }
                return false;
            }
        });
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up arrow, always enabled here, goes back; other items go to the superclass.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void displayInterstitial() {
        // Если состояние перехода загружено, отобразить его
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    @Override
    public void onPause() {
        // adView is assigned on every run of onCreate, so these callbacks use it without a null
        // check.
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }
}
