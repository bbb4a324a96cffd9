/*
 * Starts whatever app handles the music category through a main-action selector intent, then
 * finishes at once; it never sets a layout of its own.
 */
package br.com.garreto;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Aberta pela notificação "Download completo": abre o player de música e fecha.
public class NotificacaoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_MUSIC));
        finish();
    }
}
