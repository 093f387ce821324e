package br.com.ixvetor.nr18.biometria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.ixvetor.nr18.R;
import br.com.ixvetor.utils.Crashlytics;

import com.digitalpersona.uareu.ReaderCollection;
import com.digitalpersona.uareu.UareUException;
import com.digitalpersona.uareu.UareUGlobal;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached fingerprint readers. Tapping one returns its name as "device_name" with
 * RESULT_OK; leaving with back returns no data, which BiometriaActivity reports as no reader. The
 * reader named in the "device_name" extra starts checked.
 */
public class GetReaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.biometria_get_reader_activity);

        List<String> nomes = new ArrayList<>();
        try {
            ReaderCollection readers = UareUGlobal.GetReaderCollection(getApplicationContext());
            readers.GetReaders();
            for (int i = 0; i < readers.size(); i++) {
                nomes.add(readers.get(i).GetDescription().name);
            }
        } catch (UareUException e) {
            // The list stays empty and shows the "no reader" message.
            Crashlytics.logException(e);
        }

        ListView lvLeitores = findViewById(R.id.list);
        lvLeitores.setEmptyView(findViewById(R.id.tvListaVazia));
        lvLeitores.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvLeitores.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, nomes));

        String atual = getIntent().getStringExtra("device_name");
        if (atual != null && nomes.contains(atual)) {
            lvLeitores.setItemChecked(nomes.indexOf(atual), true);
        }

        lvLeitores.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("device_name", nomes.get(position));
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
