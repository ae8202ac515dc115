/*
 * Shows an information screen with a toolbar and a two-row list. Tapping the first row opens the
 * privacy policy page in whichever app handles a view intent, and tapping the second row, the
 * version label, does nothing.
 */
package com.garvetra.games;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InfoActivity extends AppCompatActivity {

    String politicaPrivacidade;
    ListView lv;
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String[] listaItens = new String[] {getString(R.string.politica_privacidade), getString(R.string.versao_do_app)};

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacoes);

        // The privacy page address is the site_url resource followed by /privacy-policy.
        politicaPrivacidade = getString(R.string.site_url) + "/privacy-policy";

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Informações");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Only a trailing space is appended to the version label; no version number is added here.
        listaItens[1] = listaItens[1] + " ";

        lv = findViewById(R.id.lv);

        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, listaItens);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    abrirUrl(politicaPrivacidade);
                }
            }
        });
    }

    /**
     * startActivity throws ActivityNotFoundException if no installed app can view the URI.
     */
    public void abrirUrl(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
