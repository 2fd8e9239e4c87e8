/*
 * Plays a notification tone chosen by index unless the mute switch or a quiet-hours window stored
 * in preferences says otherwise. setApplication must run first, since playMedia reads the
 * Application from a weak reference; the no-argument playMedia reads the tone index from
 * preferences and delegates. A single static player is kept and replaced on each play.
 */
package utils;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.R;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class MediaPlayerManager {
    /**
     * Weak so this class doesn't keep the Application alive; once it has been cleared, playMedia
     * does nothing.
     */
    private static WeakReference<Application> _app;

    private static MediaPlayer media_player;
    public static void setApplication(Application application) {
        _app = new WeakReference<Application>(application);
    }

    public static void playMedia() {
        try {
            // Default index 2 selects the tono_suave resource.
            int tono_notificacion = PREF.Get_INT("tono_notificacion",2);
            playMedia(tono_notificacion);
        } catch (Exception e) {
            Ex.onError(e);
        }
    }

    public static void playMedia(int tono_notificacion) {
        try {
            boolean playSound = true;
            Application application = _app.get();
            if (application != null) {
                playSound = !PREF.Get_BOOL("silenciar_main",false);
                String str_inicio = PREF.Get_STR("silenciar_time_ini", "");
                String str_final = PREF.Get_STR("silenciar_time_fin", "");
                // Quiet hours apply only when both start and end are stored; each must be at least
                // five characters, as only the HH:mm prefix is used, and a shorter value throws
                // and is logged.
                if (!str_inicio.equals("") && !str_final.equals("")) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    java.util.Date date = new java.util.Date();
                    String hora_ini = str_inicio.substring(0, 5);
                    String hora_fin = str_final.substring(0, 5);
                    // All three times are placed on the same fixed day so only the time of day is
                    // compared.
                    java.util.Date Hora_Inicio = dateFormat.parse("2020-01-01 " + hora_ini + ":00");
                    java.util.Date Hora_Fin = dateFormat.parse("2020-01-01 " + hora_fin + ":00");
                    java.util.Date HoraActual = dateFormat.parse("2020-01-01 " + timeFormat.format(date));
                    // Bounds are exclusive. Example: start 22:00 and end 07:00 make start after
                    // end, so 23:30 and 06:00 are silent while 12:00 and exactly 22:00:00 play.
                    // Equal start and end match neither branch and never silence.
                    if (Hora_Inicio.before(Hora_Fin)) {
                        if (HoraActual.after(Hora_Inicio) && HoraActual.before(Hora_Fin)) {
                            playSound = false;
                        }
                    } else if (Hora_Inicio.after(Hora_Fin)) {
                        // silent range crosses midnight
                        if (HoraActual.after(Hora_Inicio) || HoraActual.before(Hora_Fin)) {
                            playSound = false;
                        }
                    }
                }
                if (playSound) {
                    // The previous player is released before a new one takes its place.
                    if (media_player != null) media_player.release();
                    // Indexes 0 to 6 pick bundled raw sounds and 7 picks the system default
                    // notification sound.
                    if (tono_notificacion == 0) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.phone_ring_2);
                    } else if (tono_notificacion == 1) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.phone_ring_1);
                    } else if (tono_notificacion == 2) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.tono_suave);
                    } else if (tono_notificacion == 3) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.huawei_microwave);
                    } else if (tono_notificacion == 4) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.new_whatsapp);
                    } else if (tono_notificacion == 5) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.wa_suan);
                    } else if (tono_notificacion == 6) {
                        media_player = MediaPlayer.create(App.getContext(), R.raw.whatsap_web);
                    } else if (tono_notificacion == 7) {
                        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        media_player = MediaPlayer.create(App.getContext(), uri);
                    }
                    AudioManager manager = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
                    // The ring stream volume gates playback, so a phone with ringer volume at zero
                    // stays silent.
                    if (manager.getStreamVolume(AudioManager.STREAM_RING) > 0) {
                        media_player.start();
                    }
                }
            }
        }catch (Exception e) {
            Ex.onError(e);
        }
    }


}
