/*
 * Main chat-list screen. onStart checks Google Play services and runtime permissions. Once they
 * are granted, Init binds the views, opens the database, fills the list from stored chats and asks
 * the bridge for a device token (type 1). A successful type-1 answer may lead through
 * SyncIfHasInternetOrIfNeeded to SynchronizeForced, which asks the bridge again with type 2. The
 * type-2 answer stores token and user and calls SyncProcess, which registers for FCM and runs
 * taskSynchronize; its success or failure callbacks reload the list or offer retries. The static
 * mInstance, the synchronizing flag and the "last_data" preference tie these steps together, and
 * notification intents are handled on each resume and new intent.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Chat;
import DTO.Config;
import DTO.ContactAbstract;
import DTO.Data;
import DTO.Grupo;
import DTO.Message;
import DTO.TypeToSend;

import Interfaces.ILoadingProgressBar;

import adapters.ChatArrayAdapter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import db_utils.DB;
import db_utils.DS_Message;

import java.io.File;
import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import others.MapcelBridge;
import others.ProxyChatUtil;
import others.SERVER;
import others.SenderMessageParams;
import others.VALUES;
import others.taskSynchronize;
import others.taskTool;

import utils.Common;
import utils.Ex;
import utils.Logger;
import utils.MsgBox;
import utils.NotificationAddOnManager;
import utils.PREF;
import utils.STATICS;
import utils.TOOL;

/**
 * Implements the database, synchronization, loading-overlay, list-click and token-bridge callbacks
 * itself, so each of those components reports back into this same activity instance.
 */
public class ChatsActivity extends AppCompatActivity implements DB.DataBaseListener, taskSynchronize.taskSynchronizeListener, ILoadingProgressBar,
		AdapterView.OnItemClickListener, MapcelBridge.OnGetToken_Listener {

    /**
     * Request codes passed to startActivityForResult for the contacts, conversation and web
     * screens.
     */
    public static final int REQ_CODE_CONTACTS_ACTIVITY 		= 1;
    public static final int REQ_CODE_CONVERSATION_ACTIVITY 	= 2;
    public static final int REQ_CODE_WEB_ACTIVITY 	        = 3;
    /**
     * Static handle to the live activity, assigned in onCreate before onStart can reach Init.
     * showLoading, the bridge, the sync task and many dialog buttons go through it, so each new
     * instance replaces the previous one here.
     */
    public static ChatsActivity mInstance;
    /**
     * Set false in onPause and true in Init; removeNotification only clears the stored
     * notification data while this is true.
     */
    public static boolean FOCUSED = false;
    /**
     * Request code given to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int PERMISSIONS_REQUEST_READ_PHONE_STATE = 999;
    /**
     * Result of the last checkPlayServices call, refreshed in onCreate and on every onStart.
     */
    private boolean playServicesAvailable = false;

    /**
     * Launch intent for the companion package, or null when it is not installed. Several handlers
     * re-query it when it is still null before using it.
     */
    private Intent IntentMapCEL;

    /**
     * Current synchronization task; SyncProcess cancels any previous one before creating a new
     * one.
     */
    private taskSynchronize synchronize;
    /**
     * True from the start of SyncProcess until onSuccessSynchronize or onFailureSynchronize runs;
     * while true, Init does not request a new token.
     */
    private boolean synchronizing;
    /**
     * Copies of the stored unique ID and user, read in Init and used only for logging.
     */
    private String token, user;
    private ListView lv_chats;
    private ChatArrayAdapter adapter;

    /**
     * Placeholder shown instead of lv_chats when there are no chats; the two views are always
     * toggled together.
     */
    private LinearLayout ln_sn_msj;

    /**
     * Loading overlay and its two text lines, driven by both showLoading overloads.
     */
    private RelativeLayout RelLay_ProgressBar;
    private TextView tv_pgr_msg, tv_pgr_msg2;

    /**
     * Registered as a field initializer because the Activity Result API needs registration before
     * the activity is started. Only handleExternalActivity launches it.
     */
    private ActivityResultLauncher<Intent> launchSomeActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Removing the notification extras stops the next onResume, which re-reads
                    // getIntent(), from opening the same conversation again after the user
                    // returns.
                    ChatsActivity.this.getIntent().removeExtra("NotificationMessage");
                    ChatsActivity.this.getIntent().removeExtra("ACTION");
                    result.getResultCode();
                }
            });

    /**
     * Only checks Play services and records mInstance here. The views, adapter and database are
     * set up later in Init, once onStart has confirmed the permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);

        // checkPlayServices itself shows its own toast and finishes when services are missing;
        // this branch adds a second message.
        playServicesAvailable = checkPlayServices();
        if (!playServicesAvailable) {
            MsgBox.showToast(this, "El dispositivo no soporta lo necesario para que Mapcel Chats funcione.");
            finish();
        }

        // Must be set before onStart, because Init, showLoading and the token bridge all reach the
        // activity through mInstance.
        ChatsActivity.mInstance = this;

    }
    /**
     * Clears FOCUSED so removeNotification leaves notification state alone while the screen is in
     * the background.
     */
    @Override
    protected void onPause() {
        try {
            super.onPause();
            FOCUSED = false;
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
    /**
     * Runs on every start, not only the first, so Init (reached through checkPermissions) rebuilds
     * the adapter, re-registers the database listener, reloads chats and re-requests the token
     * each time the screen becomes visible again.
     */
    @Override
    protected void onStart() {
        try {
            super.onStart();
            playServicesAvailable = checkPlayServices();
            if (!playServicesAvailable) {
                MsgBox.showToast(this, "El dispositivo no soporta lo necesario para que Mapcel Chats funcione.");
                finish();
            } else {
                hideSoftKeyboard();
                // Calls Init(true) directly when every permission is already granted; otherwise
                // the request is asynchronous and Init runs from onRequestPermissionsResult.
                checkPermissions();
            }

        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }


    /**
     * Re-checks permissions through Common.hasPermissions instead of reading grantResults. API 29
     * and later use the PERMISSIONS_Q list, older devices use PERMISSIONS. If any permission is
     * still missing, a dialog closes the activity; if all are granted, Init(true) continues
     * startup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty permissions array means the request was interrupted before the user answered,
        // so nothing is decided and no dialog is shown.
        if (permissions.length == 0) {
            return;
        }
        boolean allPermissionsGranted = false;
        // The Q request code is only sent on API 29 and above by checkPermissions; the inner
        // version check still falls back to the base list if it arrives on an older device.
        if (requestCode == Common.REQUEST_PERMISSIONS_Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                allPermissionsGranted = Common.hasPermissions(this, Common.PERMISSIONS_Q);
                if (!allPermissionsGranted) {
                    showRequiredPermissions();
                } else {
                    Init(true);
                }
            } else {
                allPermissionsGranted = Common.hasPermissions(this, Common.PERMISSIONS);
                if (!allPermissionsGranted) {
                    showRequiredPermissions();
                } else {
                    Init(true);
                }
            }

        } else if (requestCode == Common.REQUEST_PERMISSIONS) {
            allPermissionsGranted = Common.hasPermissions(this, Common.PERMISSIONS);
            if (!allPermissionsGranted) {
                showRequiredPermissions();
            } else {
                Init(true);
            }
        }
    }

    /**
     * Handles launch extras on every resume. This is why the launcher callback strips them after a
     * conversation opened from a notification returns.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
            // Verifica que la activity fue iniciada con otra intent externa
            handleExternalActivity(getIntent());
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Returning false when the companion app is missing keeps the whole options menu from showing;
     * the dialog from showMsgNotMAPCel then closes the activity when dismissed. Otherwise the
     * launcher item is made visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.chats, menu);
        MenuItem menuIt = menu.findItem(R.id.menu_chat_mapcel);

        // Check if there MAPCel app installed
        IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
        if (IntentMapCEL == null) {
            // MAPCel is not installed
            showMsgNotMAPCel();
            return false;
        }
        // Exists MapCEL
        menuIt.setVisible(true);
        return true;
    }


    /**
     * Dispatches on the selected item id. Every branch falls through to the super call at the end,
     * and exceptions are logged and swallowed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            // The overlay is hidden first; with no network the dialog's Ok button closes the
            // activity, otherwise missing messages are fetched in a background task.
            if (id == R.id.menu_chat_sync_msj) {
                showLoading(false);
                if (!App.app.hasNetwork()){
                    showMsgWithoutRed();
                }else{
                    tryToGetMessagesNotReceived();
                }

            } else if (id == R.id.menu_chat_new_msg) {
                showContacts();
            } else if (id == R.id.menu_chat_webview) {
                if (!App.app.hasNetwork()) {
                    showMsgWithoutRed();
                }else{
                    Intent i_webview = new Intent(this, WebViewActivity.class);
                    startActivityForResult(i_webview, REQ_CODE_WEB_ACTIVITY);
                }
            } else if (id == R.id.menu_chat_refrescar) {

                // Full refresh: with network, "last_data" is zeroed and SynchronizeForced requests
                // a type-2 token, which restarts the whole sync.
                showLoading(false);
                if (!App.app.hasNetwork()){
                    showMsgWithoutRed();
                }else{
                    // Force to clear all and put new fecha correcta para traer los datos
                    PREF.Put_LONG("last_data", 0);
                    SynchronizeForced();
                }
            } else if (id == R.id.menu_chat_borrar_msgs) {
                // Asks for confirmation, then deletes all messages through
                // Message.deleteAllMessages_DB and applies the result in its callbacks.
                MsgBox.Alrt(this, "¿Eliminar mensajes?", "¿Desea eliminar TODOS los mensajes?", true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On success the adapter, the TypeToSend settings and the notification are
                        // cleared, then the chat list is re-read so the empty placeholder can be
                        // shown.
                        Message.deleteAllMessages_DB(new Message.MessageListener() {
                            @Override
                            public void OnFailed() {
                                MsgBox.Alrt(ChatsActivity.this, "Error", "Ocurrió un error al eliminar los mensajes.");
                            }

                            @Override
                            public void OnSuccess() {
                                // Delete del adaptador
                                ChatsActivity.this.adapter.clearData();
                                ChatsActivity.this.adapter.notifyDataSetChanged();

                                // Borra la configuracion del tipo a enviar
                                TypeToSend.DeleteAll();

                                NotificationAddOnManager.configNotification(null, false, false);

                                MsgBox.showToast(ChatsActivity.this, "Mensajes eliminados");
                                // Re-reading from the database keeps VALUES.chats consistent with
                                // the emptied adapter; the placeholder appears only if nothing
                                // came back.
                                VALUES.getInstance().chats = Chat.getAllDistinct();
                                if (VALUES.getInstance().chats == null || VALUES.getInstance().chats.size() < 1) {
                                    ln_sn_msj.setVisibility(View.VISIBLE);
                                    lv_chats.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                });
            } else if (id == R.id.menu_chat_config) {
                Intent i_config = new Intent(this, ConfigActivity.class);
                startActivity(i_config);

            }else if (id == R.id.menu_chat_files) {

                // Opens the system downloads screen, where files received through chats can be
                // found.
                Intent intent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);

                startActivity(intent);

            } else if (id == R.id.menu_chat_mapcel) {
                // Execute the MAPCel app
                if(IntentMapCEL == null) {
                    // The intent may still be null here if the menu was built before the companion
                    // app was installed, so it is resolved again before launching.
                    IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
                }
                if(IntentMapCEL != null){
                    startActivity(IntentMapCEL);
                }
            } else if (id == R.id.menu_chat_acercade) {
                STATICS.showAcercade(this);

            } else if (id == R.id.menu_chat_key) {
                STATICS.showApiKey(this);

            } else if (id == R.id.menu_chat_log) {
                // Log sharing: records the device ID and user, collects the latest logger files
                // and sends them as attachments with ACTION_SEND_MULTIPLE.
                String Token = App.app.getUniqueID();
                String User= App.app.getUser_2();
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Preparing to send log. TOKEN: "+Token + " USER: "+User));

                final File[] loggerFiles = Logger.GetLastFiles();

                // With no log files at all, a "no data" alert is shown instead of a share screen.
                if(loggerFiles != null && loggerFiles.length >= 1) {

                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    for (int i = 0; i < loggerFiles.length; i++) {
                        if (loggerFiles[i].exists()) {
                            // Files are wrapped as content URIs through FileProvider with this
                            // authority, because other apps cannot open this app's private file
                            // paths directly. Files that no longer exist are skipped.
                            uris.add(FileProvider.getUriForFile(this, "com.google.firebase.encoders.json.provider", loggerFiles[i]));
                        }
                    }


                    // The chooser receives the recipient address, a subject containing the user, a
                    // body with token and user, and the list of URIs as EXTRA_STREAM.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"soporte@chatlogs.example"});
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "MapCEL Error Log: " + User);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "Log de errores from TOKEN: " + Token + " USER: " + User);
                    sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                    startActivity(sendIntent);

                } else {
                    MsgBox.Alrt(this, "Sin datos", "No hay archivos de log para enviar.");
                }

            } else if (id == android.R.id.home) {
                // Execute the MAPCel app
                if(IntentMapCEL == null) {
                    // The home button opens the companion app instead of navigating back,
                    // resolving its launch intent first when needed.
                    IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
                }
                startActivity(IntentMapCEL);

            }
        }catch (Exception ex){
            Ex.onError(ex);

        }
        // Handled items still return whatever the base class answers for this item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the conversation for the tapped chat. Its contact is stored in the shared VALUES
     * singleton first; no extras are put on the intent.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Chat item = (Chat) parent.getItemAtPosition(position);
            VALUES.getInstance().contactAbstract_current = item.getContactAbstract();

            Intent i_conversation = new Intent(this, ConversationActivity.class);
            startActivityForResult(i_conversation, ChatsActivity.REQ_CODE_CONVERSATION_ACTIVITY);
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Only delegates to the framework; Init calls it so long presses on lv_chats open the
     * chat_item menu.
     */
    @Override
    public void registerForContextMenu(View view) { super.registerForContextMenu(view); }

    /**
     * Builds the per-chat context menu. The message counters are read from the database each time
     * it opens, and "add contact" is shown only when the chat has no linked object, as the code's
     * own comment describes.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chat_item, menu);

        // The long-pressed row position comes from the menu info; the adapter is taken from the
        // list view that raised the menu.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        ListView listView = (ListView) v;
        final ChatArrayAdapter adapter = (ChatArrayAdapter) listView.getAdapter();
        final Chat chat = adapter.getItem(info.position);

        MenuItem menuItemAddContact = menu.findItem(R.id.menu_chat_item_add_contact);
        MenuItem menuItemMsjsIn = menu.findItem(R.id.menu_chat_item_cont_msjs_in);
        MenuItem menuItemMsjsOut = menu.findItem(R.id.menu_chat_item_cont_msjs_out);

        // getCount returns a pair: index 0 is received messages and index 1 is sent messages, as
        // the two titles use them.
        int msgs[] = DS_Message.getCount(chat.getContactAbstract());
        menuItemMsjsIn.setTitle(" Mensajes recibidos: " + msgs[0]);
        menuItemMsjsOut.setTitle(" Mensajes enviados: " + msgs[1]);

        if (chat.getOBJ() == null) { // Is not contact
            menuItemAddContact.setVisible(true);
        } else {
            menuItemAddContact.setVisible(false);
        }
    }
    /**
     * Handles the context-menu choice for the chat at the long-pressed position. Every handled id
     * returns true, and an exception is logged and also reported as handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "onCreateContextMenu item id: "+Integer.toString(item.getItemId())));
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            ChatArrayAdapter adapter = (ChatArrayAdapter) lv_chats.getAdapter();
            final Chat chat = adapter.getItem(info.position);

            int itemId = item.getItemId();
            // Add contact: a group contact (type "G") is only accepted when Grupo.getFromList
            // finds it; otherwise an alert explains that a sync is needed and nothing is sent.
            if (itemId == R.id.menu_chat_item_add_contact) {
                boolean can_to_add = false;
                int operador_id = VALUES.getInstance().data.contact_CURRENT.getID();
                ContactAbstract contactAbs = chat.getContactAbstract();

                if (contactAbs.getTypeAbstract().equals("G") && Grupo.getFromList(contactAbs) == null){
                    MsgBox.Alrt(this, "Atención", "No puede agregar a este grupo a su lista, intente 'sincronizar' para agregarlo si está dado de alta dentro del mismo");
                }else{
                    can_to_add = true;
                }
                if (can_to_add) {
                    // With no network, the dialog closes the activity; otherwise the assignment
                    // runs in a taskTool with a progress message.
                    if (!App.app.hasNetwork()){
                        showMsgWithoutRed();
                    }else{
                        // Operator ID, contact type and contact ID are copied into final locals so
                        // the background callback can read them.
                        final int userId = operador_id, idFromAdd = contactAbs.getIdAbstract();
                        final String userFromType = contactAbs.getTypeAbstract();
                        taskTool asig = new taskTool(this, "Cargando", "Asignando contacto", new taskTool.taskToolListener() {

                            @Override
                            public Object DoInBackground() {
                                String res = "";
                                int intentos = 0;
                                while (true) {
                                    res = SERVER.addContact(userId, userFromType, idFromAdd);
                                    if (res.equals("OK") || res.equals("ERR_NO_ADDON") || intentos > 3){
                                        break;
                                    }
                                    intentos++;
                                }
                                return res;
                            }

                            // Runs with the background result. "OK" triggers a full resync so the
                            // new contact appears. The enterprise errors show the IDs for the
                            // administrator, and any other value, including "ERR_NO_ADDON", falls
                            // to the unknown-error toast and is logged.
                            @Override
                            public void OnPosExecute(Object result) {
                                try {
                                    String res = result.toString();

                                    // Example suffix for operator 12 adding contact 40 of type
                                    // "O": " [12,O,40]".
                                    String datos = " ["+userId+","+userFromType+","+idFromAdd+"]";

                                    if (res.equals("OK")) {
                                        MsgBox.showToast(ChatsActivity.this, "Se agregó el contacto");
                                        // The network is checked again because the connection may
                                        // have dropped while the background call ran.
                                        if (!App.app.hasNetwork()) {
                                            showLoading(false);
                                            showMsgWithoutRed();
                                        } else {
                                            // Force to clear all and put new fecha correcta para traer los datos
                                            PREF.Put_LONG("last_data", 0);
                                            SynchronizeForced();
                                        }
                                    } else if (res.equals("ERR")) {
                                        MsgBox.showToast(ChatsActivity.this, "Error al agregar contacto (En el servidor)");
                                    } else if (res.equals("ERR_NOT_ENTERPRISE")) {
                                        MsgBox.Alrt(ChatsActivity.this, "Alto", "Se detectó que el operador que se intenta agregar se  encuentra en otro grupo o empresa al original, por lo tanto, es probable que no pueda chatear con este operador, por favor, contacte al administrador del sistema."+datos);
                                    } else if (res.equals("ERR_NOT_ENTERPRISE_CATCH")) {
                                        MsgBox.Alrt(ChatsActivity.this, "Error", "Se detectó un error al verificar el grupo o empresa del operador que se intenta agregar, por lo tanto, es probable que no pueda chatear con este operador, por favor, contacte al administrador del sistema." +datos);
                                    }  else {
                                        MsgBox.showToast(ChatsActivity.this, "Error desconocido");
                                        Ex.onError(res);
                                    }
                                } catch (Exception ex) {
                                    Ex.onError(ex);
                                }
                            }
                        });
                        asig.Run();
                    }
                }
                // Returns true for this id even when nothing was sent.
                return true;
            } else if (itemId == R.id.menu_chat_item_delete) {
                // Deletion only happens after the OK button; on success the chat list is rebuilt
                // through reloadChats.
                MsgBox.Alrt_OK_CANCEL(this, "¿Borrar?", "¿Desea borrar toda la conversación?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean res = DS_Message.delete(chat.getContactAbstract());
                        if (res) {
                            MsgBox.showToast(ChatsActivity.this, "Conversación borrada");
                            reloadChats();
                        } else {
                            MsgBox.Alrt(ChatsActivity.this, "Error al borrar", "Ocurrió un error al borrar la conversación.");
                        }
                    }
                });

                return true;
            } else if (itemId == R.id.menu_chat_item_cont_msjs_in) {
                // Both counter items re-query the database when clicked rather than reusing the
                // numbers shown in the menu title.
                int msgs[] = DS_Message.getCount(chat.getContactAbstract());
                MsgBox.Alrt(this, "Mensajes recibidos", msgs[0] + " mensajes");
                return true;

            } else if (itemId == R.id.menu_chat_item_cont_msjs_out) {
                int msgs[] = DS_Message.getCount(chat.getContactAbstract());
                MsgBox.Alrt(this, "Mensajes enviados", msgs[1] + " mensajes");
                return true;
            } else {
                return super.onContextItemSelected(item);
            }
        }catch (Exception ex){
            Ex.onError(ex);
            return true;
        }
    }


    /**
     * Handles the new intent directly. setIntent is not called, so later onResume calls still read
     * the intent the activity was first started with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Verifica que la activity fue iniciada con otra intent externa
        handleExternalActivity(intent);
    }
    /**
     * Reads an optional "NotificationMessage" of the form "id|name|third", plus an optional int
     * "ACTION", and decides whether to open a conversation.
     */
    private void handleExternalActivity(Intent intent) {
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "handleExternalActivity()"));
        // With no intent the method returns before reading any extras.
        if (intent == null) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Intent empty"));
            return;
        }
        if (intent.hasExtra("")) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Intent empty"));
            return;
        }
        Bundle extras = intent.getExtras();
        ContactAbstract contactAbs = null;
        String notificationMsg = null;
        int action = -1;
        if (extras != null) {
            // Example: "15|Ana|X" gives id 15, name Ana and third field X; "15|Ana" leaves the
            // third field empty. A non-numeric id makes Integer.parseInt throw, which escapes this
            // method.
            if (extras.containsKey("NotificationMessage")) {
                notificationMsg = extras.getString("NotificationMessage");
                String[] parts = notificationMsg.split("\\|"); // El | tiene un significado especial, Pipe, por es el caracter de escape \\
                String nameNotif = parts[1], ccNotif = "";
                if (parts.length >= 3) {
                    ccNotif = parts[2];
                }
                contactAbs = new ContactAbstract(Integer.parseInt(parts[0]), nameNotif, ccNotif);
            }
            // action stays -1 when the extra is absent.
            if (extras.containsKey("ACTION")) {
                action = extras.getInt("ACTION");
            }
        }

        // Only ACTION_NOTIFICATION_CONV with a payload opens a conversation.
        // ACTION_NOTIFICATION_CHATS and any other value just keep this list on screen.
        if (action == STATICS.ACTION_NOTIFICATION_CONV) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Intent conversation start"));
            // The raw notification string is forwarded unchanged, and the launcher's callback
            // removes the extras from this activity's intent afterwards.
            if (notificationMsg != null) {
                Intent i_conversation = new Intent(this, ConversationActivity.class);
                i_conversation.putExtra("NotificationMessage", notificationMsg);
                launchSomeActivity.launch(i_conversation);
            } else {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Intent bad request"));
            }
        } else if (action == STATICS.ACTION_NOTIFICATION_CHATS) {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Intent Action CHATS"));
        }
    }


    /**
     * Database listener callback, registered in Init through DB.setOnDBListener before
     * DB.getInstance is called.
     */
    @Override
    public void OnOpenDataBaseSuccess() {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "OnOpenDataBaseSuccess OK"));
            MsgBox.showToast(this, "Se abrió la Base de datos.");
        } catch (Exception ex){
            Ex.onError(ex);
        }
    }
    /**
     * Shows an error dialog whose retry button calls DB.getInstance() again.
     */
    @Override
    public void OnOpenDataBaseFailed() {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "OnOpenDataBaseFailed ERROR"));
            MsgBox.Alrt_OK_CANCEL(this, "Error", "Error al abrir la base de datos", "Reintentar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DB.getInstance();
				}
			});
        } catch (Exception ex){
            Ex.onError(ex);
        }
    }



    // Register process
    public void onPreExecuteSynchronize() { showLoading(true); }
    /**
     * Shows the first progress value as the overlay's second line, so it expects at least one
     * value.
     */
    public void onProgressUpdateSynchronize(String... values) { showLoading(true, "Sincronizando...", values[0]); }
    /**
     * Ends a failed sync: clears synchronizing and the overlay, then maps the status to a dialog.
     * -100 shows nothing. -1 (also used when FCM registration fails in SyncProcess) through -10,
     * and any unknown status, offer a retry that zeroes "last_data" and goes through
     * SyncIfHasInternetOrIfNeeded, which restarts only when its conditions hold. 404 sends the
     * user to the companion app.
     */
    public void onFailureSynchronize(int Status) {
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "onFailureSynchronize result: "+Integer.toString(Status)));
        synchronizing = false;
        showLoading(false);
        showLoading(false);
        try {
            switch (Status) {
                case -100:
                    break;
                case -10:
                    MsgBox.Alrt_OK_CANCEL(this, "Error", "Error algunos datos, error desconocido (E10)", "Reintentar",  new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});
                    break;
                case -5:
					MsgBox.Alrt_OK_CANCEL(this, "Error", "Error al cargar la configuración extra en AddOn1 (E5)", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});

                    break;
                case -4:
					MsgBox.Alrt_OK_CANCEL(this, "Error", "Error al traer configuración extra (E4)", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});

                    break;
                case -3:
					MsgBox.Alrt_OK_CANCEL(this, "Error", "Error al traer los contactos (E3)", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});

                    break;
                case -2:
                    MsgBox.Alrt_OK_CANCEL(this, "Error", "Error al traer los contactos (E2)", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});

                    break;
                case -1:
					MsgBox.Alrt_OK_CANCEL(this, "Error", "Falló el registro.", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});

                    break;
                case 404:
					// Ok opens the companion app when installed; if it is not, the activity is
					// closed.
					MsgBox.Alrt(this, "Alto", "No se encontró dado de alta este equipo, es necesario iniciar sesion de nuevo en MAPCel.", "Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							if(IntentMapCEL == null) {
								IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
							}
							if (IntentMapCEL != null) {
								startActivity(IntentMapCEL);
							} else {
								mInstance.finish();
							}
						}
					});
                    break;
                // Any status not listed, including positive codes other than 404, gets the generic
                // retry dialog.
                default:
					MsgBox.Alrt(this, "Error", "Ocurrió un error desconocido.", "Reintentar", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Force to clear all and put new fecha correcta para traer los datos
							PREF.Put_LONG("last_data", 0);
							SyncIfHasInternetOrIfNeeded();
						}
					});
                    break;
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
    /**
     * Ends a successful sync: records that this app version has been used, clears synchronizing
     * and the overlay, reports whether contacts exist, rebuilds the list and runs a forced version
     * check.
     */
    public void onSuccessSynchronize(int result_code) {
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "onSuccessSynchronize result: "+Integer.toString(result_code)));
        App.app.setThisVersionAppIsUsed();
        synchronizing = false;
        showLoading(false);

        if (Data.hasContacts())
            MsgBox.showToast("Se realizó la sincronización correctamente.");
        else
            MsgBox.showToast("Se realizó la sincronización correctamente, NO tiene contactos asignados");

        // Llenado del listview
        reloadChats();

        // Compare the version of APP
        CompareVersionApp(true);
    }

    /**
     * Can be called from background callbacks because the work is posted to the UI thread through
     * mInstance. It always resets the texts to "Sincronizando" and clears the second line before
     * changing visibility.
     */
    public void showLoading(final boolean show) {
        try {
            ChatsActivity.mInstance.runOnUiThread(new Runnable() {
                public void run() {
                    ChatsActivity.mInstance.tv_pgr_msg.setText("Sincronizando");
                    ChatsActivity.mInstance.tv_pgr_msg2.setText("");
                    if(show)
                        ChatsActivity.mInstance.RelLay_ProgressBar.setVisibility(View.VISIBLE);
                    else
                        ChatsActivity.mInstance.RelLay_ProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
    /**
     * Interface overload that sets both overlay lines to the given texts before showing or hiding
     * it, also on the UI thread.
     */
    @Override
    public void showLoading(final boolean show, final String msg, final String msg2) {
        try {
            ChatsActivity.mInstance.runOnUiThread(new Runnable() {
                public void run() {
                    ChatsActivity.mInstance.tv_pgr_msg.setText(msg);
                    ChatsActivity.mInstance.tv_pgr_msg2.setText(msg2);
                    if(show)
                        ChatsActivity.mInstance.RelLay_ProgressBar.setVisibility(View.VISIBLE);
                    else
                        ChatsActivity.mInstance.RelLay_ProgressBar.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }


    // AfterGet Token from FCM MapCEL
    @Override
    public void onGetToken(String Token, String User, int state_mapcel, int type) {
        // Token callback from the bridge. Type 1 comes from Init at startup; type 2 comes from
        // SynchronizeForced and leads to a full sync. state_mapcel 0 means success, and the other
        // codes choose the message.
        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "onGetToken: Type: "+type));
        if (type == 1){
            //Get the Unique ID
            switch (state_mapcel){
                // -3 and -2 only show a toast and leave the screen usable.
                case -3:
                case -2:
                    MsgBox.showToast( "Ocurrió un error desconocido al obtener ID equipo, intente sincronizar de nuevo mas tarde.");
                    break;
                case -1:
                    break;
                // On success the version check runs without forcing, so its stored flag and
                // per-day limits apply. The sync only starts if SyncIfHasInternetOrIfNeeded finds
                // a reason.
                case 0: // Success
                    // Verify the version of APP
                    CompareVersionApp(false);

                    // It has internet or the device has been synchronized
                    SyncIfHasInternetOrIfNeeded();
                    break;

                // 400 and 401 each show a dialog whose only button closes the activity.
                case 400:
                    MsgBox.Alrt(mInstance, "Alto", "La versión instalada de MAPCel debe ser mayor o igual a 3.1.01, instale el app y después debe volver a logearse en MAPCel.", "Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });
                    break;
                case 401:
                    MsgBox.Alrt(mInstance, "Alto", "Es necesario volver a logearse en MAPCel.", "Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });
                    break;
                // For type 1, any other state, including 404, closes the activity after the
                // dialog; -1 alone shows nothing.
                default:
                    MsgBox.Alrt(mInstance, "Alto", "No se pudo obtener el ID del equipo, es posible que no esté logeado en MAPCel.", "Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });
            }
        }else if (type == 2){
            // Get the Unique ID, but if its different than application delete all data taked
            switch (state_mapcel){
                case -3:
                case -2:
                    MsgBox.showToast( "Ocurrió un error desconocido al obtener ID equipo, intente sincronizar de nuevo mas tarde.");
                    break;
                // On success the token and user are compared with the stored ones. If either
                // differs, all local data is wiped before the new values are saved, so data from
                // the previous identity is not kept alongside the new one.
                case 0: // Success
                    // Compare the ID here, if it is different all data must be clear
                    Boolean diffToken = App.app.isDifferentUniqueID(Token);
                    Boolean diffUser = App.app.isDifferentUser(User);
                    if (diffToken || diffUser) {
                        App.app.RESET_ALL_DATA();
                    }

                    App.app.setUniqueID(Token);
                    App.app.setUser(User);
                    // Starts FCM registration and then the synchronization task with the token
                    // just received.
                    SyncProcess(Token);
                    break;

                case 400:
                    MsgBox.Alrt(mInstance, "Alto", "La versión instalada de MAPCel debe ser mayor o igual a 3.1.01, instale el app y después debe volver a logearse en MAPCel.", "Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });
                    break;
                case 401:
                    MsgBox.Alrt(mInstance, "Alto", "Es necesario volver a logearse en MAPCel.", "Salir", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });
                    break;
                // Unlike type 1, 404 here only informs and leaves the activity open.
                case 404:
                    MsgBox.Alrt(mInstance, "Alto", "No se pudo obtener el ID del equipo, es posible que no esté logeado en MAPCel.");
                    break;

                // Any other state, including -1, is ignored for type 2.
                default:
                    break;
            }
        }

    }


    /**************************************** OTHER ****************************************************************************/

	protected void Init(boolean registerFCM) {
		// Startup sequence, reached from checkPermissions or onRequestPermissionsResult; every
		// call passes true. Views are looked up before anything that toggles them. The DB listener
		// is set before DB.getInstance so open callbacks reach this activity. The adapter exists
		// before reloadChats fills it, and FOCUSED is set before removeNotification, which only
		// acts when it is true.
		try {
			// Check if there MAPCEL app installed
			IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
			// A missing companion app shows the closing dialog, but the rest of Init still runs
			// until the user dismisses it.
			if(IntentMapCEL == null) {
				// MAPCel is not installed
                showMsgNotMAPCel();
			}

			// Views
			RelLay_ProgressBar = findViewById(R.id.loadingPanel);
			tv_pgr_msg = findViewById(R.id.tv_pgr_msg);
			tv_pgr_msg2 = findViewById(R.id.tv_pgr_msg2);
			lv_chats = findViewById(R.id.lv_chats);
			ln_sn_msj = findViewById(R.id.ln_sn_msj);
			// The placeholder starts hidden; reloadChats later decides which of the two views is
			// visible.
			ln_sn_msj.setVisibility(View.GONE);

			lv_chats.setVisibility(View.VISIBLE);

			// Init the DB
			DB.setOnDBListener(mInstance);
			// Read once per Init; later token changes from the bridge do not update these fields.
			token = App.app.getUniqueID();
			user = App.app.getUser_2();

			lv_chats.requestFocus();
            // Loaded here and again in reloadChats and CompareVersionApp.
            Config.loadDataConfigExtra();

			Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Init token: "+token + " user: "+user));

			// Inicia la DB
			DB.getInstance();

			// Adapter
			adapter = new ChatArrayAdapter(this, R.layout.listitem_chat);
			// A new adapter is created on every Init, so the list starts empty until reloadChats
			// fills it.
			lv_chats.setAdapter(adapter);
			lv_chats.setOnItemClickListener(this);
			registerForContextMenu(lv_chats);

			// Canales de notificacion
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Channels exist only on API 26 and above, and notifications posted to a channel
				// ID need the channel created first.
				createNotificationChannels(); // Crea el canal de notificaciones foreground y general
			}

			if (registerFCM){
				// The caller name is passed along as a tag.
				FireMessagingServiceIntentService.Start("ChatsActivity");
			}

			// Load the chats
			ChatsActivity.FOCUSED = true;
			// Fills the list from local storage straight away, before any network sync.
			reloadChats();

			// remove notification
			removeNotification();

			// Do not start again while a synchronization is running
			if (synchronizing){
				return;
			}

			// Obtiene el token UNICO del telefono para saber quien es el dispositivo
			Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "",  "onStartEvent: new MapcelBridge(...)"));
			// Type 1 makes onGetToken run the startup branch; the alarm for periodic sync is
			// registered right after.
			MapcelBridge mapcelBridge = new MapcelBridge(mInstance, mInstance, 1);
			mapcelBridge.getToken();

			// Inicializa los alarmas para sincronizar
			MyAlarmReceiver.setAlarm(this);
		} catch (Exception ex) {
			Ex.onError(ex);
		}
	}

    /**
     * Parses "NotificationMessage" like handleExternalActivity but requires all three fields. A
     * two-field value makes parts[2] throw, which is caught, and null is returned.
     */
    private ContactAbstract getFromExtras(Intent intent) {
        try {
            ContactAbstract conAb = null;
            Bundle extras = intent.getExtras();
            String notific_name_captated = intent.getStringExtra("NotificationMessage");
            if (extras != null && extras.containsKey("NotificationMessage")) {
                String[] parts = extras.getString("NotificationMessage").split("\\|");
                conAb = new ContactAbstract(Integer.parseInt(parts[0]), parts[1], parts[2]);
            }
            return conAb;
        } catch (Exception ex) {
            Ex.onError(ex);
            return null;
        }
    }


    /**
     * Creates the foreground and general channels, both with high importance, using IDs and names
     * from STATICS.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannels() {
        String id_foreground = STATICS.NOTIFICATION_CHANNEL_FOREGROUND_ID;
        CharSequence name_foreground = STATICS.NOTIFICATION_CHANNEL_FOREGROUND_NAME;
        String description_foreground = "Notificaciones foreground de Mapcel Chats";
        int importance_foreground = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel_foreground = new NotificationChannel(id_foreground, name_foreground, importance_foreground);
        mChannel_foreground.setDescription(description_foreground);
        NotificationManager notificationManager_foreground = getSystemService(NotificationManager.class);
        notificationManager_foreground.createNotificationChannel(mChannel_foreground);

        String id_general = STATICS.NOTIFICATION_CHANNEL_ID;
        CharSequence name_general = STATICS.NOTIFICATION_CHANNEL_NAME;
        String description_general = "Notificaciones de Mapcel Chats";
        int importance_general = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel mChannel_general = new NotificationChannel(id_general, name_general, importance_general);
        mChannel_general.setDescription(description_general);
        NotificationManager notificationManager_general = getSystemService(NotificationManager.class);
        notificationManager_general.createNotificationChannel(mChannel_general);
    }

    /**
     * Lists which of three permissions are still denied and, if any are, shows a dialog whose
     * close button finishes the activity. Example: with only notifications denied the message ends
     * with " POST_NOTIFICATIONS |".
     */
    public void  showRequiredPermissions() {
        String mess_permissions = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " RECEIVE_BOOT_COMPLETED |";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " FOREGROUND_SERVICE |";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " POST_NOTIFICATIONS |";
            }
            if (mess_permissions != "") {
                MsgBox.Alrt_ON_CLOSE(this, "ALTO", "Para el funcionamiento del Mapcel Chats, es necesario tener permisos requeridos, permisos faltantes: " + mess_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInstance.finish();
                    }
                });
            }
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_BOOT_COMPLETED) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " RECEIVE_BOOT_COMPLETED |";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " FOREGROUND_SERVICE |";
            }
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                mess_permissions += " POST_NOTIFICATIONS |";
            }
            if (mess_permissions != "") {
                MsgBox.Alrt_ON_CLOSE(this, "ALTO", "Para el funcionamiento del Mapcel Chats, es necesario tener permisos requeridos, permisos faltantes: " + mess_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mInstance.finish();
                    }
                });
            }
        }


    }
    /**
     * Picks the permission list and request code by API level. When something is missing it starts
     * the system request, whose answer arrives in onRequestPermissionsResult; otherwise it calls
     * Init(true) at once.
     */
    public void checkPermissions() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean hasAllPermissions = Common.hasPermissions(this, Common.PERMISSIONS_Q);
            if (!hasAllPermissions) {
                ActivityCompat.requestPermissions(this, Common.PERMISSIONS_Q, Common.REQUEST_PERMISSIONS_Q);
            } else {
                Init(true);
            }
        } else {
            boolean hasAllPermissions = Common.hasPermissions(this, Common.PERMISSIONS);
            if (!hasAllPermissions) {
                if(!hasAllPermissions) {
                    ActivityCompat.requestPermissions(this, Common.PERMISSIONS, Common.REQUEST_PERMISSIONS);
                } else {
                    Init(true);
                }
            } else {
                Init(true);
            }
        }
    }

    /**
     * Runs in a background taskTool: fetches messages the server marks as not received for the
     * current operator, stores the new ones and reports how many were saved. OnPosExecute does
     * nothing; all reporting happens inside DoInBackground.
     */
    protected void tryToGetMessagesNotReceived() {
        try {
            taskTool getMsjs_task = new taskTool(this, "Sincronizando msjs", "Descargando mensajes faltantes...", new taskTool.taskToolListener() {

                @Override
                public Object DoInBackground() {
                    SoapObject bAll = null;
                    int savedMsgs = 0, i;

                    int intentos = 0;
                    // Retries when the reply is missing or its Estatus is not "OK". As in the
                    // add-contact loop, the check before the increment allows at most five
                    // requests. The first "OK" reply ends the loop even when it has no
                    // MessagesList.
                    while (true) {
                        int operador_id = -1;
                        // Uses -1 as the operator ID when the current contact has not been loaded
                        // yet.
                        if(VALUES.getInstance().data != null && VALUES.getInstance().data.contact_CURRENT != null){
                            operador_id = VALUES.getInstance().data.contact_CURRENT.getID();
                        }

                        // Trae los mensajes no recibidos
                        bAll = SERVER.getMessagesNotReceived(operador_id);

                        if(bAll != null && TOOL.toValString(bAll.getProperty("Estatus")).equals("OK")) {
                            String descr = TOOL.toValString(bAll.getProperty("Descripcion"));

                            SoapObject bMsgs = null;
                            if(bAll.hasProperty("MessagesList")) {
                                bMsgs = (SoapObject) bAll.getProperty("MessagesList");
                            }
                            if (bMsgs != null)  {
                                // Each entry of MessagesList is a SoapObject turned into a Message
                                // by Message.getNewFromSoapObject.
                                int lengthData = bMsgs.getPropertyCount();

                                // Procedimiento de guardar los mensajes
                                Message msg = null;
                                Message lastSaved = null;
                                ArrayList<Message> msgsAdded = null;
                                for (i = 0; i < lengthData; i++) {
                                    msg = Message.getNewFromSoapObject((SoapObject) bMsgs.getProperty(i));

                                    if(msgsAdded == null) {
                                        msgsAdded = new ArrayList<>();
                                    }

                                    // Messages for which existeMessageYNoEsReenviado is true are
                                    // skipped. Each remaining one is saved, has its replies
                                    // updated, is passed to SenderMessageParams and is counted.
                                    if (!DS_Message.existeMessageYNoEsReenviado(msg.getID())){
                                        DS_Message.Save(msg);
                                        DS_Message.updateRespuestas(msg, true);
                                        new SenderMessageParams(msg).Send();
                                        savedMsgs++;
                                        msgsAdded.add(msg);
                                        lastSaved = msg;
                                    }
                                }

                                // Only the last saved message is passed on to the chat proxy
                                if(lastSaved != null) {
                                    ProxyChatUtil.addMessage(lastSaved, true);
                                }

                            }
                            break;
                        }


                        if (intentos > 3){
                            break;
                        }
                        intentos++;
                    }

                    // Example: five messages returned and two already present, so savedMsgs is 3
                    // and the alert says 3 new messages were downloaded.
                    if (savedMsgs > 0) {
                        MsgBox.AlrtResolveAct("¡Nuevos mensajes!", "Se descargaron " + savedMsgs + " mensajes nuevos.");
                    } else {
                        MsgBox.AlrtResolveAct("Sin nuevos mensajes", "No se encontraron mensajes nuevos.");
                    }



                    // Returns the last SOAP reply, or null if every request failed.
                    return bAll;
                }

                @Override
                public void OnPosExecute(Object result) {
                }
            });
            getMsjs_task.Run();
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Without network, hides the overlay and shows the no-internet dialog, which closes the
     * activity. With network, it forces a sync only when no FCM token is stored, the data is from
     * a new day, or this app version is running for the first time; otherwise it does nothing.
     */
    protected void SyncIfHasInternetOrIfNeeded() {
        try {
            boolean hasInternet = App.app.hasNetwork();
            if(!hasInternet) {
                // No Internet
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "SyncIfHasInternet: hasInternet == false"));
                showLoading(false);

                showMsgWithoutRed();
            } else {
                // Synchronize if is needed
                // Is difrent day
                // Is diferent app
                // It has not FCM Token
                if (!App.app.hasFcmToken() || App.app.isNewDayOfData() || App.app.isFirsTimeUsingThisVersionApp()) {
                    SynchronizeForced();
                }
            }

        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Starts a full sync with the given token: cancels any earlier task and ignores errors while
     * cancelling, shows the overlay and sets synchronizing. It then asks for the FCM ID
     * asynchronously. An error reports failure -1; otherwise a new taskSynchronize reports back to
     * mInstance through the sync callbacks.
     */
    public void SyncProcess(String Token) {
        try {
            // Only one synchronized work
            if (synchronize != null)
                try {
                    synchronize.cancel(true);
                } catch (Exception e) {
                }

            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "SyncProcess token: "+Token+" user: "+user));

            // Start synchronizing
            showLoading(true, "Sincronizando", "Registrando servicio FCM...");
            // Set before the asynchronous FCM call so a concurrent Init does not request another
            // token while registration is pending.
            synchronizing = true;

            // Process for get ID Token for FCMTask
            SERVER.FCM_SERVICE_GET_ID(new SERVER.regiterListener() {
                @Override
                public void onGetTokenFcmID(boolean err) {
                    Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "Respuesta Registrando servicio FCM: "+Boolean.toString(err)));
                    if (err) {
                        // Error al obtener el TOKEN del Servicio FCM
                        onFailureSynchronize(-1);
                    } else {
                        // Token FCM registered
                        synchronize = new taskSynchronize(Token, false, mInstance);
                        synchronize.execute();
                    }
                }
            });
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
    /**
     * Resets "last_data", the shown-version flag and the stored FCM token, then asks the bridge
     * for a type-2 token. That answer leads to SyncProcess, or to the closing dialog when the
     * companion app is missing.
     */
    public void SynchronizeForced() {
        try {
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "SynchronizeForced"));
            // Force to clear all and put new fecha correcta para traer los datos
            PREF.Put_LONG("last_data", 0);
            App.app.clear_AppVersion_MessageShowed();
            App.app.clearFcmToken();

            // Check if there MAPCEL app installed
            IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
            if(IntentMapCEL == null) {
                // MAPCel is not installed
                showMsgNotMAPCel();
            } else {
                // Get the unique ID from MAPCel
                MapcelBridge mapcelBridge = new MapcelBridge(mInstance, mInstance, 2);
                mapcelBridge.getToken();
            }


        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Loads data and extra config, reads the distinct chats into VALUES, then posts the view
     * changes to the UI thread so sync callbacks on other threads can call it.
     */
    public void reloadChats() {
        try {
            Data.loadDataIfNeeded();
            Config.loadDataConfigExtra();
            VALUES.getInstance().chats = Chat.getAllDistinct();
            // Null or empty shows the placeholder and hides the list.
            if (VALUES.getInstance().chats == null || VALUES.getInstance().chats.size()<1){
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ln_sn_msj.setVisibility(View.VISIBLE);
						lv_chats.setVisibility(View.GONE);
					}
				});
            } else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							ln_sn_msj.setVisibility(View.GONE);
							lv_chats.setVisibility(View.VISIBLE);

							adapter.clearData();
							// VALUES.chats is read again inside the runnable, which runs later
							// when posted from another thread, so it is null-checked again.
							if (VALUES.getInstance().chats != null) {
								for (int i = 0; i < VALUES.getInstance().chats.size(); i++) {
									adapter.add(VALUES.getInstance().chats.get(i));
								}
							}
							// The adapter is cleared and refilled in order, then notified once.
							adapter.notifyDataSetChanged();
						} catch (Exception ex) {
							Ex.onError(ex);
						}
					}
				});
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    /**
     * Opens the contact picker when contacts exist. Otherwise it offers a "Sincronizar" button
     * that resets "last_data" and forces a sync. Any exception is also shown to the user as an
     * alert.
     */
    public void showContacts() {
        try {
            if (Data.hasContacts()) {
                Intent i_contacts = new Intent(this, ContactsActivity.class);
                startActivityForResult(i_contacts, ChatsActivity.REQ_CODE_CONTACTS_ACTIVITY);
                MsgBox.showToastCenter("Seleccione contacto para enviar mensaje");
            } else {
				MsgBox.Alrt_OK_CANCEL(this, "Sin contactos", "No tiene contactos asignados para enviar mensajes, pongase en contacto con su supervisor o intente descargarlos en el botón 'Sincronizar'", "Sincronizar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Force to clear all and put new fecha correcta para traer los datos
						PREF.Put_LONG("last_data", 0);
						SynchronizeForced();
					}
				});

            }
        } catch (Exception ex) {
            Ex.onError(ex);
            // The alert shows the exception's raw message.
            MsgBox.Alrt(this, "Error", ex.getMessage());
        }
    }

    /**
     * Prompts about a newer app version from the extra config. No config, or no version
     * difference, shows nothing. The prompt only appears while the stored shown-flag is null,
     * empty or "FALSE", and the flag is set as soon as it is shown. forced (used after a
     * successful sync) ignores both the flag and the once-per-day limit.
     */
    protected void CompareVersionApp(boolean forced) {
        Config.loadDataConfigExtra();
        // A missing server message becomes blank text appended after the version line.
        String MessageFromServer = VALUES.getInstance().config != null ? VALUES.getInstance().config.MessageFromServer : null;

        if (MessageFromServer == null) {
            MessageFromServer = "";
        }
        if (VALUES.getInstance().config == null || !App.app.isAppVersionDifferent()) {
            // There is not updates
        } else {
            String msgver = App.app.getMessageAppVersionShowed();
            boolean isnewday = App.app.isNewDayVersionApp();

            // Example: forced=false with the flag already set shows nothing; forced=true always
            // reaches the prompt when a newer version exists.
            if (forced) {
                isnewday = true;
                msgver = "";
            }

            if(msgver == null || msgver.equals("") || msgver.equals("FALSE")) {
                App.app.setMessageAppVersionShowed();
                String msg = "Hay una version nueva del AddOn-1 ("+ VALUES.getInstance().config.LastAppVersion +") disponible.\n" + MessageFromServer;

                // A required version gets a dialog whose only button closes the activity.
                if ( VALUES.getInstance().config.LastAppVersionIsRequired) {
                    MsgBox.Alrt_ON_CLOSE(this, "¡NUEVA VERSIÓN!", msg, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mInstance.finish();
                        }
                    });

                } else {
                    // An optional version is prompted at most on a new day (or when forced), with
                    // a download button when a URL exists, or as plain information otherwise; the
                    // prompt date is stored either way.
                    if (isnewday) {
                        if ( VALUES.getInstance().config.URL_DownloadAPK != null) {
                            App.app.setDateMsgNewVersionApp();
                            MsgBox.Alrt_OK_CANCEL(this, "¡NUEVA VERSIÓN!", msg, "Ir a URL para descargar nueva versión", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( VALUES.getInstance().config.URL_DownloadAPK));
                                    ChatsActivity.this.startActivity(i);
                                }
                            });
                        } else { // null url
                            App.app.setDateMsgNewVersionApp();
                            MsgBox.Alrt_ON_CLOSE(this, "¡NUEVA VERSIÓN!", msg, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                        }
                    }

                }
            }

        }
    }
    /**
     * Non-cancelable dialog whose Ok button finishes the activity, so every no-network path in
     * this screen ends by closing it.
     */
    public void showMsgWithoutRed() {
        try {
            AlertDialog alert = new AlertDialog.Builder(this).create();
            alert.setCancelable(false);
            alert.setIcon(android.R.drawable.stat_sys_warning);
            alert.setTitle("Atención, sin internet");
            alert.setMessage("No tiene acceso a internet, para poder usar las funcionalidades del App es necesario que tenga acceso al mismo.");
            alert.setButton("Ok", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }

    // Remove the notification of this operator selected
    public void removeNotification() {
        // Only while FOCUSED, resets the stored notification contact (id -1 and blank type and
        // name) and clears the notification shown by NotificationAddOnManager.
        try {
            if (ChatsActivity.FOCUSED) {
                PREF.Put_INT("contact_abstract_id_notif", -1);
                PREF.Put_STR("contact_abstract_type_notif", "");
                PREF.Put_STR("contact_abstract_name_notif", "");
                NotificationAddOnManager.configNotification(null, false, false);
            }
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }


    /**
     * Uses GoogleApiAvailability. When services are not ready, shows the resolution dialog if the
     * error can be fixed by the user, logs, toasts, finishes the activity and returns false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if(googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "CHATS", "", "checkPlayServices: there is not PlayServices"));
            MsgBox.showToast(this, "El dispositivo no soporta el app.");
            finish();
            return false;
        }
        return true;
    }

    /**
     * The keyboard is hidden with the focused view's window token; if no view has focus, nothing
     * is done.
     */
    public void hideSoftKeyboard() {
        if(getCurrentFocus()!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Dialog that closes the activity through mInstance when dismissed; used wherever the
     * companion app cannot be found.
     */
    private void showMsgNotMAPCel() {
        MsgBox.Alrt_ON_CLOSE(this, "Alto", "No tiene instalada el app de MAPCel (version 3.1.01 o superior), es necesaria para poder utilizar AddOn.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChatsActivity.mInstance.finish();
            }
        });
    }
}
