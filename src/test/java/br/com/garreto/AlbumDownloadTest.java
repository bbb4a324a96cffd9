/*
 * Calls MainActivity's download listener directly, then acts as the device by writing archive
 * bytes into the public Music folder and broadcasting ACTION_DOWNLOAD_COMPLETE with a chosen id.
 * The main looper is idled after each broadcast, so the receiver's extraction, tagging, scanning,
 * notification and toasts have all run before the assertions read the shadows. setUp builds a
 * fresh activity for every test. activity.downloadID holds only the most recent enqueue, so a test
 * that starts two downloads copies the id first.
 */
package br.com.garreto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.util.Pair;
import android.webkit.CookieManager;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

// O Robolectric anota os pedidos ao DownloadManager mas não baixa nada: aqui o teste faz a parte do
// aparelho, pondo o álbum (src/test/resources/album.rar, RAR 4) no destino e avisando que o download acabou.
@RunWith(RobolectricTestRunner.class)
public class AlbumDownloadTest {
    /**
     * This is both the download URL and the cookie domain, so the cookie stored for it is the one
     * the request must carry.
     */
    private static final String URL = "https://www.canalmusical.example/baixar/7";
    private MainActivity activity;
    private File music;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The request destination is expected here, and downloadCompletes drops the archive in
        // this folder.
        music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    private void startDownload() {
        startDownload("Arrocha 2026.rar");
    }

    private void startDownload(String name) {
        // The cookie has to be stored before the listener fires, because the test expects it
        // copied into the request's cookie header.
        CookieManager.getInstance().setCookie(URL, "sessao=abc");
        // The filename inside the quoted Content-Disposition becomes the request title and the
        // destination file name.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(URL, "Navegador/1.0",
                "attachment; filename=\"" + name + "\"", "application/x-rar-compressed", 2829);
    }

    private void downloadCompletes(long id) throws Exception {
        // The archive comes from the test classpath root. If the resource is missing, album is
        // null and readAllBytes throws.
        try (InputStream album = getClass().getResourceAsStream("/album.rar")) {
            downloadCompletes(id, album.readAllBytes());
        }
    }

    private void downloadCompletes(long id, byte[] archive) throws Exception {
        // The file is always written as Arrocha 2026.rar, whatever name startDownload was given.
        // With an id that does not match, the file stays in place.
        Files.write(new File(music, "Arrocha 2026.rar").toPath(), archive);
        // The id extra decides which registered receiver, if any, acts on this completion.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void albumDownloadIsEnqueuedWithCookieAndUserAgent() {
        startDownload();
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow keeps requests by the id that enqueue returned, and the activity stored that
        // id in downloadID.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(activity.downloadID));
        assertTrue(request.getRequestHeaders().contains(Pair.create("cookie", "sessao=abc")));
        assertTrue(request.getRequestHeaders().contains(Pair.create("User-Agent", "Navegador/1.0")));
        assertEquals("Arrocha 2026.rar", request.getTitle());
        assertEquals("Arrocha sendo baixado...", request.getDescription());
        assertEquals(new File(music, "Arrocha 2026.rar").getPath(), request.getDestination().getPath());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)));
        assertEquals("Arrocha sendo baixado...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedRequestWithoutPermissionAsksForIt() throws Exception {
        music.getParentFile().mkdirs();
        music.delete();
        // A plain file now stands where the Music folder should be. The assertTrue guards that
        // this replacement actually happened.
        assertTrue(music.createNewFile()); // sem pasta Music o pedido falha
        startDownload();
        assertEquals("Para baixar esse álbum é necessário você permitir o acesso.", ShadowToast.getTextOfLatestToast());
        // The link-click permission path in MainActivityTest uses the same request code, 110.
        assertEquals(110, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void completedAlbumIsExtractedTaggedScannedAndNotified() throws Exception {
        File older = new File(music, "Antigo");
        // A pre-existing folder, last modified 1000 ms after the epoch, sits beside the album. The
        // assertions below show the album still ends up in its own folder.
        assertTrue(older.mkdirs() && older.setLastModified(1000));
        startDownload();
        // The id is saved now because the second startDownload overwrites downloadID with the id
        // of the Forró request.
        long album = activity.downloadID;
        startDownload("Forró 2026.rar"); // outro download começa antes do álbum terminar
        downloadCompletes(album);

        File folder = new File(music, "Arrocha 2026");
        // After extraction the downloaded archive is gone, and no Desktop.ini is left in the album
        // folder.
        assertFalse(new File(music, "Arrocha 2026.rar").exists());
        assertFalse(new File(folder, "Desktop.ini").exists());
        for (String song : new String[] {"01 Faixa.mp3", "02 Faixa.mp3"}) {
            // jaudiotagger reads back each song's ALBUM tag, which must be the Canal Musical
            // prefix followed by the folder name.
            assertEquals("Canal Musical - Arrocha 2026", AudioFileIO.read(new File(folder, song)).getTag().getFirst(FieldKey.ALBUM));
        }
        assertArrayEquals("capa do album\n".getBytes(), Files.readAllBytes(new File(folder, "capa.txt").toPath()));
        // The scan requests are reduced to file names and sorted, so the order of scanning does
        // not matter.
        List<String> scanned = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction()))
                .map(i -> new File(i.getData().getPath()).getName()).sorted().collect(Collectors.toList());
        // Exactly the three extracted files are scanned: neither the deleted archive nor any
        // Desktop.ini.
        assertEquals(List.of("01 Faixa.mp3", "02 Faixa.mp3", "capa.txt"), scanned);

        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("My_channel_1", notification.getChannelId());
        assertEquals("Download completo", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text names the album folder relative to external storage, wrapped in single quotes.
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("'Music/Arrocha 2026'"));
        assertEquals("Download Completo", ShadowToast.getTextOfLatestToast());
        // só o receptor do download ainda em curso continua registrado
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size());
    }

    @Test
    public void corruptAlbumShowsErrorInsteadOfCompletion() throws Exception {
        startDownload();
        downloadCompletes(activity.downloadID, "isto não é um rar".getBytes());
        // When extraction fails, no completion notification is posted and the error toast takes
        // its place.
        assertNull(shadowOf(notifications()).getNotification(1));
        assertEquals("Erro ao extrair os arquivos", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedSongWithNoFolderInMusicIsNotified() throws Exception {
        startDownload("faixa.mp3");
        // An empty file under the rar name, sent for a song request, still produces the completion
        // notification.
        downloadCompletes(activity.downloadID, new byte[0]);
        assertEquals("Download completo", shadowOf(notifications()).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void completionOfAnotherDownloadDoesNothing() throws Exception {
        startDownload();
        // An id that was never enqueued is ignored: the archive stays and nothing is notified.
        downloadCompletes(activity.downloadID + 1);
        assertTrue(new File(music, "Arrocha 2026.rar").exists());
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void tappingNotificationOpensMusicPlayer() throws Exception {
        startDownload();
        downloadCompletes(activity.downloadID);
        // The Intent is pulled out of the notification's PendingIntent, and the activity is
        // launched with it as a tap would.
        Intent tap = shadowOf(shadowOf(notifications()).getNotification(1).contentIntent).getSavedIntent();
        NotificacaoActivity opened = Robolectric.buildActivity(NotificacaoActivity.class, tap).setup().get();
        Intent player = shadowOf(opened).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, player.getAction());
        // makeMainSelectorActivity puts the music category on the selector intent, not on the
        // outer ACTION_MAIN intent.
        assertTrue(player.getSelector().hasCategory(Intent.CATEGORY_APP_MUSIC));
        assertTrue(opened.isFinishing());
    }
}
