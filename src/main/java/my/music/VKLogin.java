/*
 * Signs the user in through VK's token OAuth flow inside a WebView, and hands the result to the
 * rest of the app through the "app" preferences. The page loads from auth_url with client_id, the
 * scopes and REDIRECT. The WebViewClient watches every page start and acts only on the redirect
 * that carries a token. It then stores the token, the user id and the login flag, restarts the
 * launcher activity and finishes.
 */
package my.music;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The VK sign-in screen: the OAuth authorize page in a WebView. VK redirects to the blank page
 * with #access_token=…&user_id=…; the token, "id" and "login" are stored in "app" and the app's
 * launcher activity opens on a fresh task. The VK application's id is the "client_id" setting.
 */
public class VKLogin extends Activity {
    /**
     * Also sent below as redirect_uri. A page starting with this address is how onPageStarted
     * knows sign-in has finished.
     */
    public static final String REDIRECT = "https://oauth.vk.com/blank.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences share = getSharedPreferences("app", MODE_PRIVATE);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any other page, including this redirect without a token, loads untouched.
                if (!url.startsWith(REDIRECT) || !url.contains("access_token=")) {
                    return;
                }
                // The token arrives in the fragment, which getQueryParameter can't read, so '#'
                // becomes '?'. For example, blank.html#access_token=abc&user_id=100 gives token
                // "abc" and id 100.
                Uri answer = Uri.parse(url.replace('#', '?'));
                // user_id must be present and numeric, or parseInt throws. commit writes
                // synchronously, so the launcher activity reads the new values.
                share.edit()
                        .putString("token", answer.getQueryParameter("access_token"))
                        .putInt("id", Integer.parseInt(answer.getQueryParameter("user_id")))
                        .putBoolean("login", true)
                        .commit();
                Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
                // NEW_TASK with CLEAR_TASK starts the launcher activity on a fresh task, so Back
                // can't return to the sign-in screen, and finish closes this one.
                startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            }
        });
        webView.loadUrl(share.getString("auth_url", VK.AUTH_URL)
                + "?client_id=" + share.getString("client_id", "")
                + "&scope=audio,friends,groups,wall&redirect_uri=" + REDIRECT
                + "&display=mobile&response_type=token&v=" + VK.VERSION);
    }
}
