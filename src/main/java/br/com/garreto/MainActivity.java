/*
 * Hosts a web site inside a WebView and turns certain in-page links into native actions: external
 * apps, a share sheet, toasts and DownloadManager downloads. onCreate builds the start address,
 * then installs a WebViewClient that routes each navigation and a DownloadListener that enqueues
 * each download and registers a one-shot receiver for its completion. When a finished download is
 * a .rar archive, the receiver extracts it into the public Music folder and finds the newest
 * subfolder with nameDir. It then deletes the archive and a Desktop.ini, and retags and rescans
 * each file through ScanMedia. Every completed download then posts a notification naming that
 * folder.
 */
package br.com.garreto;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.github.junrar.Junrar;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.id3.ID3v22Tag;

public class MainActivity extends AppCompatActivity {

    private static final int ACTIVITY_RECORD_SOUND = 1;
    /**
     * Assigned in onCreate; the client callbacks use this field rather than their view parameter.
     */
    WebView webView;
    /**
     * Overwritten by every enqueue in onDownloadStart; each completion receiver compares against
     * its own copy, so this field only reflects the latest download.
     */
    long downloadID;
    private ProgressDialog mProgressDialog;

    /**
     * Asks for WRITE_EXTERNAL_STORAGE only when it is not yet granted, with request code 110. When
     * the system says a rationale should be shown, an explanatory dialog is displayed, but the
     * request is sent right away in both branches, so the dialog and the system prompt appear
     * together.
     */
    private void requestStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // ainda não possui a permissão de acesso... vamos fazer a solicitação

            // verificar se o usuário já recusou a permissão de acesso antes
            if(ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // o usuário já recusou a permissão anteriormente: mostra um alerta
                // explicando o motivo e solicita novamente a permissão de acesso
                AlertDialog alerta = new AlertDialog.Builder( this ).create();
                alerta.setTitle("Olá Arrocheiro(a)");
                alerta.setMessage("Notamos que você está no Android 10 e para um melhor funcionamento além de conseguir baixar as músicas habilite o armazenamento do seu smartphone, caso já tenha permitido, é só arrochar sem moderação pelo aplicativo");
                alerta.show();

                ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},110);

            } else {
                // ainda não possui permissão de acesso e não há a necessidade de mostrar
                // uma mensagem para convencer o usuário... então vamos solicitar
                ActivityCompat.requestPermissions( this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},110);
            }
        }
    }


    private static void copyFileUsingJava7Files(File source, File dest)
            throws IOException
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.copy(source.toPath(), dest.toPath());
        }
    }

    /**
     * Returns the name of the newest subdirectory of the public Music folder, judged by
     * lastModified, or null when it has none; plain files are ignored. A candidate is replaced
     * only by a strictly newer one, so on equal timestamps the one listed first wins. Callers rely
     * on the folder just extracted from an archive being the newest one.
     */
    public String nameDir() throws IOException {
         File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).listFiles();
        File lastModifiedFile = null;
        for (File f: files) {
            if ( f.isDirectory() ) {
                if (lastModifiedFile==null || lastModifiedFile.lastModified() < f.lastModified()) {
                    lastModifiedFile = f;
                    System.out.println(f.getName());
                }
            }
        }
        return lastModifiedFile == null ? null : lastModifiedFile.getName();

    }

    /**
     * True when the path ends in .mp3, in any letter case, with a non-whitespace character right
     * before the dot. Because find() may start anywhere, spaces earlier in the path don't matter:
     * "/Music/a/my song.MP3" matches on "song.MP3", while a name like "x .mp3" does not.
     */
    public boolean isMp3(File filePath){
        final Pattern patt = Pattern.compile("([^\\s]+(\\.(?i)(mp3))$)");
        final Matcher mat = patt.matcher(filePath.toString());
        boolean match = false;
        if (mat.find()) {
            match = true;
        }
        return match;
    }

    /**
     * For MP3 files, the album tag is replaced with a fixed prefix plus the folder name and saved
     * back to the file, and an ID3v2.2 tag is created when none exists. Every file, MP3 or not, is
     * then announced to the media scanner. Tag and I/O exceptions propagate, and the caller then
     * stops processing the remaining files.
     */
    private void ScanMedia(File fileinput, String pasta_final) throws TagException, ReadOnlyFileException, CannotReadException, InvalidAudioFrameException, IOException {
        if (isMp3(fileinput)) {
            MP3File f = (MP3File) AudioFileIO.read(fileinput);
            Tag tag = f.getTag();

            if(tag!=null){
            }else{
                tag = new ID3v22Tag();
            }

            tag.getFields(FieldKey.ALBUM);
            // Deleting before adding leaves a single album value instead of appending a second one
            // to an existing tag.
            tag.deleteField(FieldKey.ALBUM);
            tag.addField(FieldKey.ALBUM, "Canal Musical - "+pasta_final);


            f.setTag(tag);
            f.save();
        }
            // From KitKat on, only this file is scanned by its URI; older versions get a broadcast
            // for the whole external storage root instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(fileinput.getAbsoluteFile());
                intent.setData(contentUri);
                sendBroadcast(intent);
            }else{
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
                sendBroadcast(intent);
            }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the screen on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Random rand = new Random();
        // A random number from 0 to 19 is appended as the query, so launches request one of twenty
        // slightly different URLs.
        Uri startUri = Uri.parse("https://www.canalmusical.example/aplicativo.php?"+rand.nextInt(20));

        Intent intent = getIntent();
        // A VIEW intent replaces the start address only when its URI is http or https and its host
        // equals the default host, ignoring case; anything else falls back to the default page.
        if (Objects.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri viewUri = intent.getData();
            if (viewUri != null
                    && ("https".equalsIgnoreCase(viewUri.getScheme()) || "http".equalsIgnoreCase(viewUri.getScheme()))
                    && startUri.getHost().equalsIgnoreCase(viewUri.getHost())) {
                startUri = viewUri;
            }
        }
        webView = findViewById(R.id.web_view);
        WebViewClient yourWebClient = new WebViewClient() {

            // Removes chars from the end of str when str ends with it, ignoring case, and
            // otherwise returns str unchanged; for example, "a/b/compartilhar.php" with
            // "/compartilhar.php" gives "a/b". str must be at least as long as chars, which the
            // single caller ensures through its endsWith check.
            public String rtrim(String str, String chars) {
                if (str.substring(str.length() - chars.length(), str.length()).equalsIgnoreCase(chars))
                    return str.substring(0, str.length() - chars.length());
                return str;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Invokes the page's own sharing function with 'PA' after every load, including
                // the local error page loaded by onReceivedError.
                webView.loadUrl("javascript:sharing('PA')");
            }

            // Returning true means the app handled the URL and the WebView stays where it is;
            // false lets the WebView load it. The checks run in order, external-app prefixes
            // first, then the suffix matches, so a URL that fits several is handled by the first
            // one.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // On Android 10 and later, the permission check runs on every navigation;
                // requestStoragePermission does nothing once access is granted.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    requestStoragePermission();
                }


                // this code bellow will open certain links (links done on WebView) with external app, such as youtube
                if (url.startsWith("fb://")
                        || url.startsWith("fb-messenger://")
                        || url.startsWith("facebook://")
                        || url.startsWith("tel:")
                        || url.startsWith("https://api.whatsapp.com/")
                        || url.startsWith("intent://")
                        || url.startsWith("https://www.instagram.com")
                        || url.startsWith("https://www.facebook.com")
                        || url.startsWith("https://www.youtube.com")
                        || url.startsWith("https://www.twitter.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    // If no installed app handles the URI, the ActivityNotFoundException is caught
                    // and a toast is shown; the WebView still doesn't navigate.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(MainActivity.this, "Aplicativo não encontrado", Toast.LENGTH_SHORT).show();
                    }
                    return true; //do our stuff and do not load the page
                }

                else if(url.endsWith("/compartilhar.php")){
                    // The share sheet gets the URL with the /compartilhar.php suffix removed, so
                    // the page address is shared rather than the share endpoint.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    url = rtrim(url, "/compartilhar.php");
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(Intent.createChooser(intent, "Compartilhar!"));
                    return true;
                }
                else if(url.endsWith("/copiar.php")){
                    // Only a confirmation toast, placed 300 px above the bottom, is shown; nothing
                    // is put on the clipboard here.
                    Toast toast = Toast.makeText(MainActivity.this, "Link copiado...", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.BOTTOM, 0, 300);
                    toast.show();
                    return true;

                }

                else if(url.endsWith(".mp3")){

                        // Tell the system about the download
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                        // Allow the media scanner to index this download, if this download
                        // is not to be hidden from other apps.
                        request.allowScanningByMediaScanner();

                        // Make this download visible after the download has completed.
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // Direct .mp3 links go to DownloadManager without a destination or a
                        // completion receiver, so they skip the tagging and notification done in
                        // onDownloadStart. The suffix check is case-sensitive.
                        DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                        Objects.requireNonNull(downloadManager).enqueue(request);

                        Toast.makeText(MainActivity.this, "Música sendo baixada...", Toast.LENGTH_SHORT).show();

                    return true;
                }

                else if(url.contains("https://www.canalmusical.example/lancamentos")){
                    // These pages only trigger the permission request; the code falls through to
                    // return false, so the WebView still loads them.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        requestStoragePermission();
                   }

                }
                // Open links with HTTP, HTTPS protocols with WebView
                return false;
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
                // Exceptions from stopLoading are swallowed so the fallback always runs: the
                // history steps back if it can, then the bundled error.html is loaded.
                try {
                    webView.stopLoading();

                } catch (Exception e) {
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }


                webView.loadUrl("file:///android_asset/error.html");
                super.onReceivedError(webView, errorCode, description, failingUrl);

            }

        };



        webView.setWebViewClient(yourWebClient);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript is required for the javascript: call made in onPageFinished.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(startUri.toString());
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public
            void onDownloadStart(final String url, final String userAgent,
                                 final String contentDisposition, final String mimeType,
                                 long contentLength) {
                // One receiver per download: it captures url, contentDisposition and mimeType from
                // this call and keeps its own id, so several downloads running at once each finish
                // with the right file name.
                var onComplete = new BroadcastReceiver() {
                    long downloadID; // o deste download; o campo da atividade guarda só o último
                    public void onReceive(Context ctxt, Intent intent) {
                        // Every completion broadcast reaches every registered receiver; the id
                        // check below makes each one act only on its own download.
                        long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                        // The name is guessed with the same arguments as when enqueuing, so it
                        // matches the file DownloadManager wrote into Music.
                        String saveTo = URLUtil.guessFileName(url, contentDisposition, mimeType);
                        String separator = System.getProperty("file.separator");
                        if (downloadID == referenceId){
                            // Unregistering first makes the receiver one-shot, even when the
                            // extraction below fails.
                            unregisterReceiver(this);
                            try {
                                String ext = FilenameUtils.getExtension(saveTo);
                                System.out.println("teste atual = "+ext);



                                // Only RAR archives are extracted; any other file goes straight to
                                // the notification. The comparison is case-sensitive, so a name
                                // ending in .RAR is not extracted.
                                if(ext.equals("rar")){
                                    Toast.makeText(MainActivity.this, "Extraindo os arquivos", Toast.LENGTH_SHORT).show();
                                    File rar_file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator+saveTo);
                                    // Entries are written into Music with their archive paths, so
                                    // an archive holding one top-level folder produces that folder
                                    // as a Music subfolder.
                                    Junrar.extract(rar_file, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC));
                                    // pasta extraída mais recente dentro de Music
                                    String pasta_final = nameDir();
                                    File fdelete = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator+saveTo);
                                    if (fdelete.isFile()) {
                                        fdelete.delete();
                                    }
                                    System.out.println(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator + pasta_final + separator+"Desktop.ini");
                                    // A Desktop.ini file in the extracted folder is removed as
                                    // well, so it doesn't stay among the music files.
                                    File fdelete2 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator + pasta_final + separator+"Desktop.ini");
                                    if (fdelete2.isFile()) {
                                        fdelete2.delete();
                                    }



                                    File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator + pasta_final);
                                    // Only logs whether the folder exists; nothing below depends
                                    // on this check.
                                    if (file.exists()) {
                                        System.out.println("Exists");
                                        System.out.println(file);
                                    }
                                    else {
                                        System.out.println("Does not Exists");
                                        System.out.println(file);

                                    }

                                    // Every entry in the folder goes through ScanMedia, not only
                                    // MP3s: only MP3s are retagged, but all are sent to the media
                                    // scanner. Subfolders are not descended into.
                                    String[] fileNames = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+separator + pasta_final).list();
                                    for (String fileName : fileNames) {
                                        File fileinput = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)+File.separator + pasta_final + File.separator + fileName);
                                        ScanMedia(fileinput,pasta_final);
                                    }


                                }
                            }catch (Exception e){
                                // Any failure in extraction, tagging or scanning shows an error
                                // toast and returns, so no completion notification is posted for
                                // this download.
                                Toast.makeText(MainActivity.this, "Erro ao extrair os arquivos", Toast.LENGTH_LONG).show();
                                return;
                            }
                            Intent intent_notificacao = new Intent(MainActivity.this, NotificacaoActivity.class);
                            // Tapping the notification opens NotificacaoActivity; the same request
                            // code 0 is used every time.
                            PendingIntent pIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent_notificacao, 0);
                            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                            String CHANNEL_ID = "My_channel_1";
                            // Notification channels exist only from Android 8; creating the
                            // channel again with the same id on later downloads does not add a
                            // second channel.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                                CharSequence name = "Name_channel_1";
                                String description = "Name_description_1";
                                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                                mChannel.setDescription(description);

                                mChannel.enableLights(true);
                                mChannel.setLightColor(Color.RED);

                                notificationManager.createNotificationChannel(mChannel);
                            }
                            // The folder name is looked up again for every download, RAR or not.
                            // For a plain file, the notification names whatever Music subfolder is
                            // newest, or the text null when there is none.
                            String pasta_final = null;
                            try {
                                pasta_final = nameDir();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            NotificationCompat.Builder mBuilder =
                                    new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                                            .setAutoCancel( true )
                                            .setContentTitle("Download completo")
                                            .setContentText("Escute offline na pasta: 'Music/" + pasta_final + "' ou em seu player de música favorito!")
                                            .setStyle(new NotificationCompat.BigTextStyle().bigText("Escute offline na pasta: 'Music/" + pasta_final + "' ou em seu player de música favorito!"))
                                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                            .setContentIntent(pIntent);

                            // Lollipop and later get the transparent icon tinted red; older
                            // versions use a separate small icon.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                mBuilder.setSmallIcon(R.drawable.ic_portal_transp);
                                mBuilder.setColor(Color.RED);
                            }
                            else{
                                mBuilder.setSmallIcon(R.drawable.ic_portal_small);
                            }
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_portal));
                            // The fixed id 1 means each completion notification replaces the
                            // previous one.
                            notificationManager.notify(1, mBuilder.build());
                            Toast.makeText(MainActivity.this,"Download Completo",Toast.LENGTH_SHORT).show();
                        }
                    }
                };


                try {
                    // The request sends the WebView's cookies and user agent for this URL, shows
                    // the guessed name as its title, and saves the file under that name directly
                    // in the public Music folder.
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mimeType);
                    String cookies = CookieManager.getInstance().getCookie(url);
                    request.addRequestHeader("cookie", cookies);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.setDescription("Arrocha sendo baixado...");
                    request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));

                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MUSIC, URLUtil.guessFileName(url, contentDisposition, mimeType));
                    DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                    // The id is stored in the receiver, which filters completion broadcasts by it,
                    // before registerReceiver runs, so the receiver already knows its id when any
                    // broadcast arrives.
                    downloadID = onComplete.downloadID = dm.enqueue(request);
                    registerReceiver(onComplete,
                            new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    );
                    Toast.makeText(getApplicationContext(), "Arrocha sendo baixado...", Toast.LENGTH_LONG).show();

                }

                //Exceção onde deveria ser permitido o acesso de downloads
                catch (Exception e){
                    // Any exception while building or enqueuing the request is handled as missing
                    // storage access: the user is told and asked for the permission, but the
                    // download is not retried after a grant.
                    if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // ainda não possui a permissão de acesso... vamos fazer a solicitação

                        // verificar se o usuário já recusou a permissão de acesso antes
                        if(ActivityCompat.shouldShowRequestPermissionRationale( MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            // o usuário já recusou a permissão anteriormente: avisa e
                            // solicita novamente a permissão de acesso

                            Toast.makeText(getApplicationContext(), "Para baixar esse álbum é necessário você permitir o acesso.", Toast.LENGTH_LONG).show();

                            ActivityCompat.requestPermissions( MainActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},110);

                        } else {
                            // ainda não possui permissão de acesso... então vamos solicitar
                            Toast.makeText(getApplicationContext(), "Para baixar esse álbum é necessário você permitir o acesso.", Toast.LENGTH_LONG).show();

                            ActivityCompat.requestPermissions( MainActivity.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},110);
                        }
                    }


                }

            }
        });





    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == 7 && resultCode == RESULT_OK && resultData != null) {
            Uri selectedSound = resultData.getData();
        }

    }
}
