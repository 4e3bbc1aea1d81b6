/*
 * Shows the text stored in the "directorio" setting as HTML under a bold heading, with its links
 * clickable.
 */
package com.syvovan.apprender;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.text.HtmlCompat;

import com.syvovan.apprender.database.Parametros;

public class frmDirectorio extends AppCompatActivity {
    Context contexto = this;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frmdirectorio);
        Configuration.backToolBar(this);
        EditText txtDirectorio  = findViewById(R.id.txtDirectorio);
        txtDirectorio.setMovementMethod(LinkMovementMethod.getInstance());
        Parametros parametros = Configuration.getConfiguracion(contexto, "directorio");
        // HTML parsing ignores plain line breaks, so each newline becomes <br/>, and "A\nB" shows
        // as two lines.
        String texto = parametros.getValor().replace("\n","<br/>");
        txtDirectorio.setText(HtmlCompat.fromHtml("<b>DIRECTORIO</b><br/><br/>"+texto, HtmlCompat.FROM_HTML_MODE_LEGACY));
    }
}
