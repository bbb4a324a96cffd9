/*
 * Builds MainActivity through Robolectric's full lifecycle and checks its jobs through shadows.
 * These are the start URL and window flags, incoming VIEW links, the script run after a page
 * loads, and the routing of clicked links. Clicks are simulated by calling
 * shouldOverrideUrlLoading directly: true means the activity handled the link, and false leaves it
 * to the WebView. Tests that need to get past the storage check grant the permission before the
 * activity exists.
 */
package br.com.garreto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

// Abre o MainActivity como o Android o abriria e segue cada trabalho dele.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String SITE = "https://www.canalmusical.example";

    private MainActivity open(Intent intent) {
        // setup() runs create, start and resume, so the WebView has already loaded its first URL
        // when the helper returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String loaded(MainActivity activity) {
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    private boolean click(MainActivity activity, String url) {
        return shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url);
    }

    private MainActivity openWithStorage() {
        // The permission is granted before open, so link clicks pass the storage check instead of
        // requesting permission, as linkAsksForStoragePermissionWithDialogAfterRefusal shows
        // without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open();
    }

    @Test
    public void opensStartPageWithJavaScriptAndScreenOn() {
        MainActivity activity = open();
        // The query must be one or two digits from 0 to 19: aplicativo.php?7 and ?19 match, while
        // ?20 and ?007 do not.
        assertTrue(loaded(activity).matches("https://www\\.canalmusical\\.example/aplicativo\\.php\\?(1?[0-9])"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void siteLinkFromAnotherAppLoadsThatPageOtherHostsTheStartPage() {
        String page = "http://www.canalmusical.example/lancamentos/arrocha";
        // A link to the site's own host is loaded unchanged, even over plain http.
        assertEquals(page, loaded(open(new Intent(Intent.ACTION_VIEW, Uri.parse(page)))));
        String other = loaded(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/lancamentos"))));
        // A link to any other host falls back to the start page with its numbered query.
        assertTrue(other.startsWith(SITE + "/aplicativo.php?"));
    }

    @Test
    public void finishedPageRunsSharingScript() {
        MainActivity activity = open();
        // onPageFinished is called by hand. The activity answers by loading a javascript: URL,
        // which becomes the last loaded URL.
        shadowOf(activity.webView).getWebViewClient().onPageFinished(activity.webView, loaded(activity));
        assertEquals("javascript:sharing('PA')", loaded(activity));
    }

    @Test
    public void appLinksGoToOtherAppsAndSiteLinksStay() {
        MainActivity activity = openWithStorage();
        // Dial links, YouTube links and intent: URLs each return true and start ACTION_VIEW with
        // the clicked URL as data.
        for (String url : new String[] {"tel:+5571999999999", "https://www.youtube.com/watch?v=1", "intent://x#Intent;end"}) {
            assertTrue(click(activity, url));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }
        // Site pages and other https hosts return false, so the WebView loads them itself and no
        // activity is started.
        assertFalse(click(activity, SITE + "/lancamentos"));
        assertFalse(click(activity, "https://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With checkActivities on, startActivity fails when no installed app resolves the intent.
        // The click still returns true and shows the toast below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // nenhum app instalado trata o link
        assertTrue(click(activity, "fb://profile/1"));
        assertEquals("Aplicativo não encontrado", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareLinkOpensChooserWithPageUrl() {
        MainActivity activity = openWithStorage();
        // A link ending in /compartilhar.php is intercepted, and the shared text is that URL
        // without the suffix: /musica/42/compartilhar.php becomes /musica/42.
        assertTrue(click(activity, SITE + "/musica/42/compartilhar.php"));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Compartilhar!", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(SITE + "/musica/42", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copyLinkShowsToast() {
        assertTrue(click(open(), SITE + "/musica/42/copiar.php"));
        assertEquals("Link copiado...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songLinkIsEnqueuedInDownloadManager() {
        MainActivity activity = open();
        // This test runs without the storage grant, yet the .mp3 link is still enqueued rather
        // than triggering the permission request.
        assertTrue(click(activity, SITE + "/musicas/faixa.mp3"));
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(SITE + "/musicas/faixa.mp3", shadowOf(request).getUri().toString());
        assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, shadowOf(request).getNotificationVisibility());
        assertEquals("Música sendo baixada...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkAsksForStoragePermissionWithDialogAfterRefusal() {
        MainActivity activity = open();
        // Without the grant and before any refusal, the click only requests permission with code
        // 110 and shows no dialog.
        click(activity, SITE + "/lancamentos");
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(110, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Once a rationale is due, as after a refusal, the click shows the explanation dialog and
        // still asks again.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        click(activity, SITE + "/lancamentos");
        assertEquals("Olá Arrocheiro(a)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    @SuppressWarnings("deprecation")
    public void failedPageGoesBackAndShowsErrorPage() throws Exception {
        MainActivity activity = open();
        // Pretending there is history lets the error path take its goBack branch, which is counted
        // below.
        shadowOf(activity.webView).setCanGoBack(true);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // The deprecated code-based overload is the one driven here, with a host-lookup failure.
        client.onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "sem rede", SITE);
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertEquals("file:///android_asset/error.html", loaded(activity));
        try (InputStream page = activity.getAssets().open("error.html")) {
            // read() returns -1 for an empty asset, so a positive first byte proves error.html
            // exists and has content.
            assertTrue(page.read() > 0);
        }
    }

    @Test
    public void applicationIsMyApplication() {
        MainActivity activity = open();
        assertTrue(activity.getApplication() instanceof MyApplication);
        // The static accessor must return the very application object that Robolectric built for
        // this test.
        assertSame(RuntimeEnvironment.getApplication(), MyApplication.getmInstance());
    }
}
