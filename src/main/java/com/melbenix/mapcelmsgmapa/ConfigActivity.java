/*
 * Shows and saves the notification settings: the resend interval in minutes, two tone choices with
 * preview buttons, and an optional night-time silence window. onCreate wires the views, restores
 * the silence window from PREF and sets up the time pickers and spinners. onResume fills the
 * interval field and spinner positions from PREF, and OnBtnSave writes everything back to PREF and
 * to the VALUES singleton. The time listeners accept only night hours unless the extend-schedule
 * checkbox was unlocked with a password. A pair of empty silence times in PREF is how a disabled
 * window is stored.
 */
package com.melbenix.mapcelmsgmapa;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.Calendar;

import others.VALUES;

import utils.Ex;
import utils.MediaPlayerManager;
import utils.MsgBox;
import utils.NotificationAddOnManager;
import utils.PREF;

public class ConfigActivity extends AppCompatActivity
{
    private Button btn_config_save, btn_reproducir_tono, btn_reproducir_tono2, btn_time_init_change, btn_time_end_change;
    private Spinner spinner, spinner2;
    /**
     * Each dialog is rebuilt on every change-button click so that it opens at the time currently
     * shown in its label.
     */
    private TimePickerDialog horaInicialPicker, horaFinalPicker;
    private EditText edt_reintentos_envio;
    private CheckBox chb_habilitar_silenciar, chb_extender_horario;
    private TextView txt_time_init, txt_time_end;
    /**
     * Scratch values shared by both change buttons: they take the current time first and are
     * overwritten by the label's time when the label is not empty.
     */
    Calendar calendar;
    int currentHour, currentMinute;
    /**
     * Written by both time listeners just before they build the label text; it has no meaning
     * between picks.
     */
    String amPm;
    /**
     * Last position reported by each spinner's listener and read by save and preview; it stays 0
     * until the framework delivers a selection callback.
     */
    private int SelectedSpinner;
    private int SelectedSpinner2;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        // The up arrow arrives as android.R.id.home and is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        btn_config_save = findViewById(R.id.btn_config_save);
        btn_reproducir_tono = findViewById(R.id.btn_reproducir_tono);
        btn_reproducir_tono2 = findViewById(R.id.btn_reproducir_tono2);
        spinner = findViewById(R.id.tonos_spinner);
        spinner2 = findViewById(R.id.tonos_spinner2);
        edt_reintentos_envio = findViewById(R.id.edt_reintentos_envio);
        chb_habilitar_silenciar = findViewById(R.id.chb_habilitar_silenciar);
        chb_extender_horario = findViewById(R.id.chb_extender_horario);
        txt_time_init = findViewById(R.id.txt_time_init);
        txt_time_end = findViewById(R.id.txt_time_end);
        btn_time_init_change = findViewById(R.id.btn_time_init_change);
        btn_time_end_change = findViewById(R.id.btn_time_end_change);


        btn_config_save.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnBtnSave();
            }
        });

        btn_reproducir_tono.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnBtnRepTono();
            }
        });

        btn_reproducir_tono2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                OnBtnRepTono2();
            }
        });


        // Defaults for when nothing is stored; the else branch below replaces them with stored
        // times. Labels must keep "HH:mm" at fixed positions because the change buttons parse
        // characters 0-2 and 3-5.
        txt_time_init.setText("21:00 PM");
        txt_time_end.setText("07:00 AM");

        chb_habilitar_silenciar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dependent controls follow the checkbox right away, but the stored times
                // change only when the user saves.
                btn_time_init_change.setEnabled(chb_habilitar_silenciar.isChecked());
                btn_time_end_change.setEnabled(chb_habilitar_silenciar.isChecked());
                chb_extender_horario.setEnabled(chb_habilitar_silenciar.isChecked());

            }
        });

        chb_extender_horario.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Unchecking needs no password; only switching the option on is gated.
                if (!chb_extender_horario.isChecked()){
                    return;
                }
                // The checkbox is already checked when the dialog opens. OnSuccess sets it again
                // from the password result, and OnFailed clears it, so a cancelled dialog leaves
                // it off.
                MsgBox.Alrt_Password_OK_CANCEL(ConfigActivity.this, "Contraseña", "Ingrese contraseña:", "Ok", new MsgBox.MessageBoxListener()
                {
                    @Override
                    public void OnSuccess(Object obj)
                    {
                        EditText edt;
                        if (obj != null)
                        {
                            edt = (EditText) obj;

                            if (edt != null)
                            {

                                // Only an exact, case-sensitive match keeps the checkbox checked.
                                if (edt.getText().toString().equals("mapcelgps"))
                                {
                                    chb_extender_horario.setChecked(true);
                                }
                                else
                                {
                                    MsgBox.showToastShort(ConfigActivity.this, "Contraseña incorrecta.");
                                    chb_extender_horario.setChecked(false);
                                }

                            }
                        }

                    }
                    @Override
                    public void OnFailed(Object obj)
                    {
                        chb_extender_horario.setChecked(false);
                    }
                });
            }
        });

        String silenciar_time_ini = PREF.Get_STR("silenciar_time_ini", "");
        String silenciar_time_fin = PREF.Get_STR("silenciar_time_fin", "");

        // If either time is missing, both are blanked so the pair stays consistent, and the window
        // controls start disabled.
        if (silenciar_time_ini.equals("") || silenciar_time_fin.equals(""))
        {
            PREF.Put_STR("silenciar_time_ini", "");
            PREF.Put_STR("silenciar_time_fin", "");
            chb_habilitar_silenciar.setChecked(false);
            btn_time_init_change.setEnabled(false);
            btn_time_end_change.setEnabled(false);
            chb_extender_horario.setEnabled(false);
        }
        else
        {
            txt_time_init.setText(silenciar_time_ini);
            txt_time_end.setText(silenciar_time_fin);
            chb_habilitar_silenciar.setChecked(true);
            btn_time_init_change.setEnabled(true);
            btn_time_end_change.setEnabled(true);
            chb_extender_horario.setEnabled(true);
        }

        btn_time_init_change.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current time is the fallback for when the label is empty.
                calendar = Calendar.getInstance();
                currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                currentMinute = calendar.get(Calendar.MINUTE);
                String time = txt_time_init.getText().toString();
                if (!time.equals(""))
                {
                    // Text is shown as "HH:mm AM/PM"
                    String hour = time.substring(0, 2);
                    // For "21:00 PM" this yields "21" and "00", which become 21 and 0. Hours are
                    // stored in 24-hour form, so the AM/PM suffix can be ignored.
                    String minutes = time.substring(3, 5);
                    currentHour = Integer.parseInt(hour);
                    currentMinute = Integer.parseInt(minutes);
                }
                // The last argument selects 24-hour mode, matching the hour format the labels use.
                horaInicialPicker = new TimePickerDialog(ConfigActivity.this, horaInicialListener, currentHour, currentMinute, true);
                horaInicialPicker.show();
            }
        });

        btn_time_end_change.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                calendar = Calendar.getInstance();
                currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                currentMinute = calendar.get(Calendar.MINUTE);
                String time = txt_time_end.getText().toString();
                if (!time.equals(""))
                {
                    // Same fixed-position parse as the start time; "07:00 AM" gives hour 7 and
                    // minute 0.
                    String hour = time.substring(0, 2);
                    String minutes = time.substring(3, 5);
                    currentHour = Integer.parseInt(hour);
                    currentMinute = Integer.parseInt(minutes);
                }
                horaFinalPicker = new TimePickerDialog(ConfigActivity.this, horaFinalListener, currentHour, currentMinute, true);
                horaFinalPicker.show();
            }
        });

        // Both spinners list the same tone array, so a position means the same tone in each and is
        // passed as-is to MediaPlayerManager.playMedia.
        ArrayAdapter<CharSequence> adapterTono1 = ArrayAdapter.createFromResource(this, R.array.tonos_array, android.R.layout.simple_spinner_item);
        adapterTono1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        ArrayAdapter<CharSequence> adapterTono2 = ArrayAdapter.createFromResource(this, R.array.tonos_array, android.R.layout.simple_spinner_item);
        adapterTono2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // SelectedSpinner changes only through this callback. The framework calls it after
        // setAdapter and after the setSelection in onResume, so it ends up holding the stored
        // position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                SelectedSpinner = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        spinner.setAdapter(adapterTono1);

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                SelectedSpinner2 = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        spinner2.setAdapter(adapterTono1);

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the keyboard the resend-interval field may have opened before the screen leaves.
        hideSoftKeyboard();
    }
    @Override
    protected void onResume()
    {
        super.onResume();

        PREF.Get_BOOL("mantener_notification", true);
        // Defaults are 5 minutes and tone positions 2 and 0 when nothing is stored. Because this
        // runs on every resume, unsaved edits to these fields are replaced by the stored values.
        int cant_reintentos = PREF.Get_INT("reenvio_minutos", 5);

        edt_reintentos_envio.setText(Integer.toString(cant_reintentos));

        int positionSound = PREF.Get_INT("tono_notificacion", 2);
        spinner.setSelection(positionSound);

        int positionSound2 = PREF.Get_INT("tono_notificacion_2", 0);
        spinner2.setSelection(positionSound2);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        // A second password-gated entry: a match opens MapcelConfigActivity, and a cancel does
        // nothing.
        if (id == R.id.menu_mapcel_exclusive)
        {
            MsgBox.Alrt_Password_OK_CANCEL(ConfigActivity.this, "Contraseña", "Ingrese contraseña:", "Ok", new MsgBox.MessageBoxListener()
            {
                @Override
                public void OnSuccess(Object obj)
                {
                    EditText edt;
                    if (obj != null)
                    {
                        edt = (EditText) obj;


                        if (edt != null)
                        {

                            if (edt.getText().toString().equals("mapcelgps"))
                            {
                                Intent in = new Intent(ConfigActivity.this, MapcelConfigActivity.class);
                                startActivity(in);
                            }
                            else
                            {
                                MsgBox.showToastShort(ConfigActivity.this, "Contraseña incorrecta.");
                            }

                        }
                    }

                }

                @Override
                public void OnFailed(Object obj)
                {

                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void OnBtnSave()
    {
        try
        {
            // Parsing runs first, so an empty or non-numeric field throws before any preference is
            // written and the catch shows the error dialog.
            int minutos = Integer.parseInt(edt_reintentos_envio.getText().toString());
            PREF.Put_INT("reenvio_minutos", minutos);
            // The new interval is also copied into the VALUES singleton, so code reading it there
            // sees it without reloading PREF.
            VALUES.getInstance().minutos_renvio = minutos;

            PREF.Put_BOOL("mantener_notification", false);
            PREF.Put_INT("tono_notificacion", SelectedSpinner);

            PREF.Put_INT("tono_notificacion_2", SelectedSpinner2);

            // This is called only after both tone positions have been stored.
            NotificationAddOnManager.configNotification(null, false, false);


            // The label text is stored exactly as shown, for example "21:00 PM". Empty strings
            // mark the window as disabled, which is the case onCreate checks for.
            if (chb_habilitar_silenciar.isChecked())
            {
                PREF.Put_STR("silenciar_time_ini", txt_time_init.getText().toString());
                PREF.Put_STR("silenciar_time_fin", txt_time_end.getText().toString());
            }
            else
            {
                PREF.Put_STR("silenciar_time_ini", "");
                PREF.Put_STR("silenciar_time_fin", "");
            }

            MsgBox.showToastCenter("Datos guardados");
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
            MsgBox.Alrt(ConfigActivity.this, "Error al guardar", "Ocurrió un error al guardar los datos.");
        }


    }

    public void OnBtnRepTono()
    {
        try
        {

            // The spinner position is used directly as the media index.
            MediaPlayerManager.playMedia(SelectedSpinner);

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Android reads the array as alternating off/on durations in milliseconds, starting
            // with a 0 ms delay; -1 means play once. The durations total 1800 ms.
            long[] vibrationPattern = {0, 200, 200, 200, 250, 250, 150, 200, 150, 200};
            vibrator.vibrate(vibrationPattern, -1);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
            MsgBox.Alrt(ConfigActivity.this, "Error al guardar", "Ocurrió un error al intentar reproducir el sonido.");
        }

    }

    public void OnBtnRepTono2()
    {
        try
        {

            MediaPlayerManager.playMedia(SelectedSpinner2);

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A single 1000 ms vibration distinguishes the second tone's preview from the
            // patterned one.
            vibrator.vibrate(1000);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
            MsgBox.Alrt(ConfigActivity.this, "Error al guardar", "Ocurrió un error al intentar reproducir el sonido.");
        }

    }


    private TimePickerDialog.OnTimeSetListener horaInicialListener = new TimePickerDialog.OnTimeSetListener()
    {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {

            // A start before 21:00 is rejected unless the extended schedule is on. For example,
            // 20:30 shows the toast and the label keeps its old value.
            if (hourOfDay < 21 && !chb_extender_horario.isChecked())
            {
                MsgBox.showToastCenter("La hora inicial no debe ser menor a las 9 PM, solo se permite horario nocturno");
                return;
            }

            // Hours 12-23 get PM and 0-11 get AM; the hour itself stays in 24-hour form.
            if (hourOfDay >= 12)
            {
                amPm = "PM";
            }
            else
            {
                amPm = "AM";
            }

            // For example, 22 and 5 become "22:05 PM", the layout the change buttons parse back.
            txt_time_init.setText(String.format("%02d:%02d ", hourOfDay, minute) + amPm);
        }
    };

    private TimePickerDialog.OnTimeSetListener horaFinalListener = new TimePickerDialog.OnTimeSetListener()
    {

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {

            // Only the hour is compared, so any time up to 07:59 is accepted, while 08:00 is
            // rejected unless the extended schedule is on.
            if (hourOfDay > 7 && !chb_extender_horario.isChecked())
            {
                MsgBox.showToastCenter("La hora final no debe ser mayor a las 7 AM, solo se permite horario nocturno");
                return;
            }

            if (hourOfDay >= 12)
            {
                amPm = "PM";
            }
            else
            {
                amPm = "AM";
            }

            txt_time_end.setText(String.format("%02d:%02d ", hourOfDay, minute) + amPm);
        }
    };

    public void hideSoftKeyboard()
    {
        try
        {
            // With no focused view there is no window token to pass, so nothing is hidden.
            if (this.getCurrentFocus() != null)
            {
                InputMethodManager inputMethodManager = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

}
