/*
 * Builds a vertical form in code with two check boxes, each showing a stored boolean preference
 * (false when it was never saved), and a Guardar button. Preferences are written only by
 * OnBtnSave; leaving through the up arrow or back discards any unsaved ticks. A failed save keeps
 * the screen open and shows an alert.
 */
package com.melbenix.mapcelmsgmapa;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import utils.Ex;
import utils.MsgBox;
import utils.PREF;
import utils.STATICS;

/**
 * MAPCel-exclusive settings, opened from ConfigActivity after the password: whether conversations
 * offer mute/unmute (habilitar_opcion_silenciar_chats) and whether incoming sounds are silenced
 * (silenciar_main).
 */
public class MapcelConfigActivity extends AppCompatActivity {

    private CheckBox chb_habilitar_opcion_silenciar_chats, chb_silenciar_main;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Converts 16 dp to pixels; for example, density 2.0 gives 32 px on every side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        chb_habilitar_opcion_silenciar_chats = new CheckBox(this);
        chb_habilitar_opcion_silenciar_chats.setText("Habilitar opción de silenciar chats");
        chb_habilitar_opcion_silenciar_chats.setChecked(PREF.Get_BOOL(STATICS.PROP_HABILITAR_OPCION_SILENCIAR_CHATS, false));
        layout.addView(chb_habilitar_opcion_silenciar_chats);

        chb_silenciar_main = new CheckBox(this);
        chb_silenciar_main.setText("Silenciar sonidos de mensajes");
        chb_silenciar_main.setChecked(PREF.Get_BOOL(STATICS.PROP_SILENCIAR_MAIN, false));
        layout.addView(chb_silenciar_main);

        Button btn_guardar = new Button(this);
        btn_guardar.setText("Guardar");
        btn_guardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnBtnSave();
            }
        });
        layout.addView(btn_guardar);

        setContentView(layout);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Writes both preferences and then closes with a toast. If a write throws, the remaining steps
     * are skipped and the error alert is shown instead, so one preference may already be changed.
     */
    public void OnBtnSave() {
        try {
            PREF.Put_BOOL(STATICS.PROP_HABILITAR_OPCION_SILENCIAR_CHATS, chb_habilitar_opcion_silenciar_chats.isChecked());
            PREF.Put_BOOL(STATICS.PROP_SILENCIAR_MAIN, chb_silenciar_main.isChecked());

            MsgBox.showToastCenter("Datos guardados");
            finish();
        } catch (Exception ex) {
            Ex.onError(ex);
            // Uses the activity itself as the dialog's context, because this runs inside the
            // button's click handling.
            MsgBox.Alrt(MapcelConfigActivity.this, "Error al guardar", "Ocurrió un error al guardar los datos.");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
