/*
 * Shows one conversation's messages and lets the user send new ones, mark the next one as needing
 * a reply, and act on single messages or on the whole conversation through menus. The conversation
 * is taken from VALUES.getInstance().contactAbstract_current, or from a "NotificationMessage"
 * extra that also overwrites that global. onResume then calls reloadMessages, which fills the
 * adapter from DS_Message and stamps received and read dates on incoming messages. Sending first
 * waits for a MapcelBridge token, then saves the message locally, shows it, and hands it to
 * ServiceOnBG_SendMessages in the background. Adding a contact calls SERVER.addContact with
 * retries and then Synchronize, whose taskSynchronize callbacks come back to this activity and
 * restart it on success. The static mInstance, FOCUSED and REQ_RESP fields carry state outside any
 * single instance.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Config;
import DTO.Contact;
import DTO.ContactAbstract;
import DTO.Data;
import DTO.FechaGrupo;
import DTO.Grupo;
import DTO.Message;
import DTO.OBJ;
import DTO.TypeToSend;

import Interfaces.ILoadingProgressBar;

import adapters.ConversationArrayAdapter;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import db_utils.DB;
import db_utils.DS_FechasGrupos;
import db_utils.DS_Message;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import others.MapcelBridge;
import others.ProxyChatUtil;
import others.SERVER;
import others.SenderMessageParams;
import others.VALUES;
import others.taskSynchronize;
import others.taskTool;

import utils.Ex;
import utils.Logger;
import utils.MsgBox;
import utils.NotificationAddOnManager;
import utils.PREF;
import utils.STATICS;
import utils.TOOL;

public class ConversationActivity
extends AppCompatActivity
implements taskSynchronize.taskSynchronizeListener, ILoadingProgressBar, AdapterView.OnItemClickListener
{
    /**
     * Set in onCreate. showLoading and some dialog callbacks go through this static reference
     * instead of this, so they act on whichever instance was created last.
     */
    public static ConversationActivity mInstance;
    /**
     * True between onResume and onPause of the visible instance.
     */
    public static boolean FOCUSED;
    /**
     * Whether the next outgoing message requires a reply. _OnSendClickHandle turns it into
     * ValReqResp 1 (true) or 0 (false). OnMsgFlagClickHandle toggles it. Init and each successful
     * send reset it to false.
     */
    public static boolean REQ_RESP;
    /**
     * Holds the Message objects shown in lv_msgs. It is created in Init, so onResume and
     * reloadMessages depend on Init having run.
     */
    private ConversationArrayAdapter adapter;
    private ListView lv_msgs;
    /**
     * Same key in both directions: it sends a message body to ContactsActivity, and
     * onActivityResult reads the returned text from it.
     */
    public static final String EXTRA_DATA = "reenviar";
    public static final int REQ_CODE_CONTACTS_ACTIVITY = 1;
    /**
     * The OBJ that OBJ.get finds for the visible conversation. Null means the contact is not in
     * the user's lists. In that case the title reads "** NO AGREGADO" and the add menu item is
     * shown.
     */
    public OBJ Obj_current;
    /**
     * Kept from onCreateOptionsMenu so onResume and the mute and unmute handlers can change items
     * later. It is null until the options menu has been created.
     */
    private Menu _menu;
    private ImageButton imb_send;
    private ImageButton imb_msg_flag;
    private EditText edt_Msg;
    private RelativeLayout RelLay_ProgressBar;
    private TextView tv_pgr_msg;
    private TextView tv_pgr_msg2;
    /**
     * Launch intent for the "mapaloca.apps.mapcel" package, or null when the package manager finds
     * none. A null value hides the MapCEL menu item.
     */
    private Intent IntentMapCEL;
    /**
     * The conversation actually on screen. onResume and onNewIntent refresh it from the global
     * current contact. Most handlers dereference it without a null check and rely on their catch
     * blocks.
     */
    private ContactAbstract contactAbstract_current_visible;
    /**
     * Last list read by reloadMessages. The UI Runnable reads this field rather than a local, so a
     * later call replaces the list a pending Runnable will see.
     */
    private ArrayList<Message> messages_list;
    public static final int REQ_CODE_WEB_ACTIVITY = 3;
    public static final String PREF_CC_ID = "contact_abstract_id_notif";
    public static final String PREF_CC_NAME = "contact_abstract_name_notif";
    public static final String PREF_CC_TYPE = "contact_abstract_type_notif";

    /**
     * mInstance is assigned before Init, so showLoading and other mInstance-based calls work as
     * soon as views are bound. An exception in Init is only logged.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Logger.Log(Logger.FName.MSG,new Logger.Exception(Logger.ExType.Info,0,"ConversationActivity","","onCreate"));
        setContentView(R.layout.activity_conversation);
        // The up arrow comes back as android.R.id.home in onOptionsItemSelected, which routes it
        // to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try
        {
            mInstance = ConversationActivity.this;
            Init();
        }
        catch (Exception e) {Ex.onError(e);}
        lv_msgs.requestFocus();
    }

    @Override public void registerForContextMenu(View view)
    {
        super.registerForContextMenu(view);
    }

    /**
     * Chooses which per-message items are visible for the long-pressed row. Example: an incoming
     * message in a group conversation, whose sender is not in the contact list, shows send_msg,
     * received, read and add_contact, and hides fechas.
     */
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.msg_item, menu);

        // info.position indexes the adapter that is attached to the pressed ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final ConversationArrayAdapter adapter = (ConversationArrayAdapter)((ListView)v).getAdapter();
        final Message m = adapter.getItem(info.position);

        MenuItem mi = menu.findItem(R.id.menu_msg_item_send_msg);
        // Only incoming group messages offer send_msg. That option switches the conversation to
        // the sender (see onContextItemSelected).
        if (!m.isOut() && m.getContactAbstract().getTypeAbstract().equals("G"))//si no es enviado por mi y es de grupo
            mi.setVisible(true);
        else
            mi.setVisible(false);

        MenuItem mItemFe = menu.findItem(R.id.menu_msg_item_fe);
        MenuItem mItemFr = menu.findItem(R.id.menu_msg_item_fr);
        MenuItem mItemFl = menu.findItem(R.id.menu_msg_item_fl);
        MenuItem mItemReqResp = menu.findItem(R.id.menu_msg_item_req_resp);
        MenuItem mItemIsResp = menu.findItem(R.id.menu_msg_item_is_resp);
        MenuItem mItemFechas = menu.findItem(R.id.menu_msg_item_fechas);

        // Outgoing group messages have per-member dates, listed by the fechas item, so the single
        // received and read items are hidden for them.
        if (m.isOut() && m.getDestinyType().equals("G")) {
            mItemFechas.setVisible(true);
            mItemFr.setVisible(false);
            mItemFl.setVisible(false);
        }
        else {
            mItemFechas.setVisible(false);
            mItemFr.setVisible(true);
            mItemFl.setVisible(true);
        }

        // A date replaces an item's title only when it is non-empty. Otherwise the title inflated
        // from R.menu.msg_item stays.
        if (m.getfEnviado() != null  && !m.getfEnviado().equals(""))
            mItemFe.setTitle("ENV: " + m.getfEnviado());
        if (m.getfRecido() != null  && !m.getfRecido().equals(""))
            mItemFr.setTitle("REC: " + m.getfRecido());
        if (m.getfLeido() != null && !m.getfLeido().equals(""))
            mItemFl.setTitle("LEI: " + m.getfLeido());
        // 1 means a reply is required, 2 means it was answered, and 0 hides the item. Any other
        // value keeps the default title and leaves the item visible.
        if (m.ValReqResp() == 1)
            mItemReqResp.setTitle("Req. Respuesta");
        if (m.ValReqResp() == 2)
            mItemReqResp.setTitle("Respondido");
        if (m.ValReqResp() == 0)
            mItemReqResp.setVisible(false);

        m.hasFolioAndProposito();
        if (m.isResp())
            mItemIsResp.setTitle("Msj de respuesta");
        else
            mItemIsResp.setVisible(false);

        // Destiny types "O" and "S" offer add_contact only when Contact.getFromList finds no
        // match. For "G", outgoing messages never offer it, and incoming ones depend on whether
        // the sender is already listed. Any other type keeps the inflated visibility.
        mi = menu.findItem(R.id.menu_msg_item_add_contact);
        if (m.getDestinyType().equals("O") || m.getDestinyType().equals("S"))//si no es de un grupo, si se puede agregar contacto
        {
            if (Contact.getFromList(m) != null)
                mi.setVisible(false);
            else
                mi.setVisible(true);
        }
        else if (m.getDestinyType().equals("G"))//si es de un grupo
        {
            if (m.isOut())
                mi.setVisible(false);
            else
            {
                if (Contact.getFromListSender(m) != null)
                    mi.setVisible(false);
                else
                    mi.setVisible(true);
            }
        }
    }

    /**
     * Each handled item returns true. Unmatched ids fall through to super. An exception is logged,
     * and the event is still reported as consumed.
     */
    @Override public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            final ConversationArrayAdapter adapter = (ConversationArrayAdapter)lv_msgs.getAdapter();
            final Message msg = adapter.getItem(info.position);

            int itemId = item.getItemId();
            if (itemId == R.id.menu_msg_item_send_msg)
            {
                // The group case targets the sender, so the restarted activity opens a one-to-one
                // conversation. onResume already removed the notification extra from this intent,
                // so the restarted instance picks up the global just set here.
                if (msg.getContactAbstract().getTypeAbstract().equals("G"))//si es un grupo, ponerle el ContactSenderAbstract
                    VALUES.getInstance().contactAbstract_current = msg.getContactSenderAbstract();
                else
                    VALUES.getInstance().contactAbstract_current = msg.getContactAbstract();
                finish();
                startActivity(getIntent());
                return true;
            }
            if (itemId == R.id.menu_msg_item_add_contact)
            {
                // Without a network, the no-internet dialog is shown and no server call is made.
                if (!App.app.hasNetwork())
                    showMsgWithoutRed();
                else
                {
                    //sacar los valores para agregar operador
                    final int userId = VALUES.getInstance().data.contact_CURRENT.getID();
                    ContactAbstract ca = null;
                    // The decision uses the visible conversation's type, not the message's. In a
                    // group conversation the sender is added; otherwise the conversation contact
                    // itself is added.
                    if (contactAbstract_current_visible.getTypeAbstract().equals("G"))//si es de un grupo, obtener el contactSender guardado
                        ca = msg.getContactSenderAbstract();
                    else//si no es de un grupo, usar el contactAbstract_current_visible
                        ca = contactAbstract_current_visible;

                    // A group message without sender data cannot be assigned, so only an error
                    // alert is shown.
                    if (ca == null)
                        MsgBox.Alrt(ConversationActivity.this, "Error al asignar", "Ocurrió un error al asignar el contacto, mensaje con mal formato");
                    else
                    {
                        final int idFromAdd = ca.getIdAbstract();
                        final String userFromType = ca.getTypeAbstract();
                        (new taskTool(ConversationActivity.this, "Cargando", "Asignando contacto", new taskTool.taskToolListener()
                        {
                            @Override public Object DoInBackground()
                            {
                                int intentos = 0;
                                String subret = "";
                                do
                                {
                                    // This makes at most five calls to the server, because the
                                    // post-increment test passes for intentos 0 through 3 and fails
                                    // at 4. The loop stops early on "OK" or "ERR_NO_ADDON". Any
                                    // other reply is retried, and the last reply is what gets
                                    // returned.
                                    subret = SERVER.addContact(userId, userFromType, idFromAdd);
                                    if (subret.equals("OK") || subret.equals("ERR_NO_ADDON"))
                                        break;
                                }
                                while (intentos++ <= 3);
                                // The last reply is returned. After five failures it is whatever
                                // the server answered last, and "ERR_NO_ADDON" is returned right
                                // away. Neither has its own branch below, so both reach the "Error
                                // desconocido" branch.
                                return subret;
                            }
                            @Override public void OnPosExecute(Object o)
                            {
                                try
                                {
                                    // A null result throws here, and the catch hides the loading
                                    // panel and logs the error.
                                    String subret = o.toString();
                                    // Appended to the two enterprise alerts so the user can report
                                    // exactly which ids and type were involved, for example "
                                    // [12,O,34]".
                                    String params = " ["+userId+","+userFromType+","+idFromAdd+"]";
                                    // On "OK", the loading panel is not hidden in the sync path,
                                    // because Synchronize's listener callbacks show and hide it
                                    // themselves.
                                    if (subret.equals("OK"))
                                    {
                                        MsgBox.showToast(ConversationActivity.this, "Se agregó el contacto");
                                        if (!App.app.hasNetwork())
                                        {
                                            showLoading(false);
                                            showMsgWithoutRed();
                                        }
                                        else
                                        {
                                            // last_data is zeroed before each Synchronize call in
                                            // this class, including the retry buttons in
                                            // onFailureSynchronize.
                                            PREF.Put_LONG("last_data", 0l);
                                            Synchronize();
                                        }
                                    }
                                    else if (subret.equals("ERR"))
                                    {
                                        showLoading(false);
                                        MsgBox.showToast(ConversationActivity.this, "Error al agregar contacto (En el servidor)");
                                    }
                                    else if (subret.equals("ERR_NOT_ENTERPRISE"))
                                    {
                                        showLoading(false);
                                        MsgBox.Alrt(ConversationActivity.this, "Alto", "Se detectó que el operador que se intenta agregar se " +
                                                " encuentra en otro grupo o empresa al original, " +
                                                "por lo tanto, es probable que no pueda mensajear con este operador, " +
                                                "por favor, contacte al administrador del sistema."
                                                + params);
                                    }
                                    else if (subret.equals("ERR_NOT_ENTERPRISE_CATCH"))
                                    {
                                        showLoading(false);
                                        MsgBox.Alrt(ConversationActivity.this, "Error", "Se detectó un error al verificar el grupo o empresa " +
                                                "del operador que se intenta agregar, " +
                                                "por lo tanto, es probable que no pueda mensajear con este operador, " +
                                                "por favor, contacte al administrador del sistema."
                                                + params);
                                    }
                                    else
                                    {
                                        showLoading(false);
                                        MsgBox.showToast(ConversationActivity.this, "Error desconocido");
                                        // Logs the raw reply so an unexpected status string can be
                                        // diagnosed.
                                        Ex.onError(subret);
                                    }
                                }
                                catch (Exception e) {showLoading(false);Ex.onError(e);}
                            }
                        }
                                )).Run();
                    }
                }
                return true;
            }
            if (itemId == R.id.menu_msg_item_reply)
            {
                // Forwards the body to ContactsActivity. When that screen returns RESULT_OK,
                // onActivityResult places its EXTRA_DATA text in the input field.
                if (msg != null && msg.getBody() != null)
                {
                    Intent i = new Intent(ConversationActivity.this, ContactsActivity.class);
                    i.putExtra(EXTRA_DATA, msg.getBody());
                    startActivityForResult(i, REQ_CODE_CONTACTS_ACTIVITY);
                }
                return true;
            }
            if (itemId == R.id.menu_msg_item_copy)
            {
                if (msg != null && msg.getBody() != null)
                {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", msg.getBody());
                    clipboard.setPrimaryClip(clip);
                    MsgBox.showToast(mInstance, "Mensaje copiado a portapapeles");
                }
                return true;
            }
            if (itemId == R.id.menu_msg_item_delete)
            {
                // The row is removed from DS_Message only after confirmation. Then the whole list
                // is reloaded with validation on, instead of removing one adapter item.
                MsgBox.Alrt_OK_CANCEL(mInstance, "Eliminar", "¿Desea eliminar el mensaje?", new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        if (msg != null)
                        {
                            DS_Message.delete(msg);
                            reloadMessages(contactAbstract_current_visible, true);
                        }
                    }
                });
                return true;
            }
            if (itemId == R.id.menu_msg_item_fe)
            {
                // The full date shows in a dialog, or the fallback text when the date is missing
                // or empty.
                MsgBox.Alrt			(mInstance, "ENVIADO ", msg.getfEnviado() != null && !msg.getfEnviado().equals("") ? msg.getfEnviado() : "Sin recibir");
                return true;
            }
            if (itemId == R.id.menu_msg_item_fr)
            {
                MsgBox.Alrt			(mInstance, "RECIBIDO ", msg.getfRecido() != null && !msg.getfRecido().equals("")  ? msg.getfRecido() : "Sin recibir");
                return true;
            }
            if (itemId == R.id.menu_msg_item_fl)
            {
                MsgBox.Alrt			(mInstance, "LEIDO: "   , msg.getfLeido()  != null && !msg.getfLeido().equals("")   ? msg.getfLeido()  : "Sin leer");
                return true;
            }
            if (itemId == R.id.menu_msg_item_fechas)
            {
                // Per-member dates are loaded by message id and passed to FechasActivity through
                // its static lst field, set before the activity starts. With no rows, only an
                // alert is shown.
                ArrayList<FechaGrupo> fechas = DS_FechasGrupos.getAll(msg.getID());
                if (fechas == null || fechas.size() < 1)
                    MsgBox.Alrt(ConversationActivity.this, "Sin fechas", "Aun no se han recibido fechas de leído o recibido");
                else
                {
                    FechasActivity.lst = fechas;
                    startActivity(new Intent(ConversationActivity.this, FechasActivity.class));
                }
                return true;
            }
            return super.onContextItemSelected(item);
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
        return true;
    }

    @Override protected void onPause()
    {
        try
        {
            super.onPause();
            // Marks the conversation as no longer in the foreground. The keyboard is hidden before
            // the draft is saved.
            FOCUSED = false;
            hideSoftKeyboard();
            // Keeps the unsent text for contactAbstract_current_visible. The draft text is stored
            // per conversation, and onResume restores it when the field is empty.
            App.app.setTxtInput(contactAbstract_current_visible, edt_Msg.getText().toString());
        }
        catch (Exception e) {Ex.onError(e);}
    }

    /**
     * Only delegates to the superclass; any exception is logged.
     */
    @Override protected void onStart()
    {
        try
        {
            super.onStart();
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }

    @Override protected void onResume()
    {
        try
        {
            // Obj_current and the adapter are cleared first, so nothing from the previously shown
            // conversation remains while the new one loads.
            super.onResume();
            FOCUSED = true;
            Obj_current = null;
            adapter.clearData();
            try
            {
                ContactAbstract currAbs = VALUES.getInstance().contactAbstract_current;
                ContactAbstract absExtras = getFromExtras(getIntent());
                if (absExtras == null)
                    absExtras = getFromExtras(getIntent());

                // Extras from a notification take priority over the global current contact and
                // also overwrite it, so later screens see the same conversation. They are taken
                // once: a later resume or restart keeps the contact picked since.
                if (absExtras != null)
                {
                    // Removing the extra from the held intent means the finish-and-restart paths
                    // that reuse getIntent() do not switch back to the notification's contact.
                    getIntent().removeExtra("NotificationMessage");
                    VALUES.getInstance().contactAbstract_current = absExtras;
                    contactAbstract_current_visible = VALUES.getInstance().contactAbstract_current;
                }
            }
            catch (Exception e) {Ex.onError(e);}

            // Without synced data or a current user, the activity goes to ChatsActivity. finish()
            // does not return from this method, so the draft, menu and version checks below still
            // run.
            if (VALUES.getInstance().data != null && VALUES.getInstance().data.contact_CURRENT != null)
            {
                contactAbstract_current_visible = VALUES.getInstance().contactAbstract_current;
                // With no conversation chosen there is nothing to show, so control goes to
                // ChatsActivity.
                if (contactAbstract_current_visible == null)
                {
                    Intent intent = new Intent(this, ChatsActivity.class);
                    finish();
                    startActivity(intent);
                }
                else
                {
                    // Obj_current was cleared at the start of onResume, so this lookup runs on
                    // every resume. A null result produces the "** NO AGREGADO" title.
                    if (Obj_current == null)
                        Obj_current = OBJ.get(contactAbstract_current_visible);
                    setTitle(Obj_current != null ? Obj_current.toString() : "** NO AGREGADO");
                    reloadMessages(contactAbstract_current_visible, true);
                }
            }
            else
            {
                MsgBox.showToast("Sin datos sincronizados, por lo tanto no se pueden enviar mensajes");
                startActivity(new Intent(this, ChatsActivity.class));
                finish();
            }

            // The saved draft is restored only into an empty field. Text put there by
            // onActivityResult, which runs before onResume, is not overwritten.
            if (edt_Msg.getText().toString().equals(""))
                edt_Msg.setText(App.app.getTxtInput(contactAbstract_current_visible));
            // On the first resume _menu is still null, because the options menu is created
            // afterwards and applies the same preference itself.
            if (_menu != null)
            {
                MenuItem itSilence = _menu.findItem(R.id.menu_conversation_mute);
                MenuItem itUnsilence = _menu.findItem(R.id.menu_conversation_unmute);
                // The "habilitar_opcion_silenciar_chats" preference, false by default, decides
                // whether mute and unmute can be used at all.
                if (PREF.Get_BOOL("habilitar_opcion_silenciar_chats", false))
                {
                    itSilence.setEnabled(true);
                    itUnsilence.setEnabled(true);
                }
                else
                {
                    itSilence.setEnabled(false);
                    itUnsilence.setEnabled(false);
                }
            }
            // Runs the version check on every resume, so a required update blocks the screen each
            // time it returns.
            CompareVersionApp();
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }

    @Override public void onBackPressed() {
        // RESULT_OK with a data Uri is set on the intent that started this activity, for a caller
        // that used startActivityForResult.
        Intent returnIntent = getIntent();
        returnIntent.setData(Uri.parse("Result to be returned...."));
        setResult(RESULT_OK, returnIntent);
        super.onBackPressed();
        finish();
    }

    /**
     * Mute or unmute is shown depending on whether the conversation id is in App's muted set. Both
     * are enabled only by the preference. Add appears only when Obj_current is null, members only
     * for groups, and MapCEL only when a launch intent exists.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        try
        {
            getMenuInflater().inflate(R.menu.conversation, menu);
            MenuItem itAdd                  = menu.findItem(R.id.menu_conversation_add);
            MenuItem itIntegrantes          = menu.findItem(R.id.menu_conversation_integrantes);
            MenuItem itSilence              = menu.findItem(R.id.menu_conversation_mute);
            MenuItem itUnsilence            = menu.findItem(R.id.menu_conversation_unmute);
            // Validar si debe de aparecer opcion de silenciar o reanudar de acuerdo a id
            if(App.app.isContactIDMuted(contactAbstract_current_visible.getIdAbstract()))
            {
                itSilence.setVisible(false);
                itUnsilence.setVisible(true);
            }
            else
            {
                itSilence.setVisible(true);
                itUnsilence.setVisible(false);
            }
            if(PREF.Get_BOOL("habilitar_opcion_silenciar_chats", false))
            {
                itSilence.setEnabled(true);
                itUnsilence.setEnabled(true);
            }
            else
            {
                itSilence.setEnabled(false);
                itUnsilence.setEnabled(false);
            }
            if (Obj_current == null)
                itAdd.setVisible(true);
            else
                itAdd.setVisible(false);
            if (contactAbstract_current_visible.getTypeAbstract().equals("G"))
                itIntegrantes.setVisible(true);
            else
                itIntegrantes.setVisible(false);

            // The lookup is retried here because the one in Init may have found nothing.
            if (IntentMapCEL == null)
                IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
            MenuItem itMapcel = menu.findItem(R.id.menu_conversation_mapcel);
            if (IntentMapCEL != null)
                itMapcel.setVisible(true);
            else
                itMapcel.setVisible(false);

            // Saved last, so if an earlier line throws, _menu keeps its previous value and
            // onResume will not update these items.
            _menu = menu;
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }
        return true;
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, whose result is returned for all
     * items.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_conversation_sync_msj)
            {
                // Hides any leftover progress panel first. tryToGetMessagesNotReceived shows its
                // own taskTool progress.
                showLoading(false);
                if (!App.app.hasNetwork())
                    showMsgWithoutRed();
                else
                    tryToGetMessagesNotReceived();
            }
            else if (itemId == R.id.menu_conversation_webview)
            {
                if (App.app.hasNetwork())
                {
                    Intent intent = new Intent(ConversationActivity.this, WebViewActivity.class);
                    startActivityForResult(intent, REQ_CODE_WEB_ACTIVITY);
                }
                else
                    showMsgWithoutRed();
            }
            else if (itemId == R.id.menu_conversation_integrantes)
            {
                // The members screen receives the group through its static grupo field before it
                // starts. The item is visible only for group conversations, where Obj_current is
                // expected to be a Grupo.
                IntegrantesActivity.grupo = (Grupo) Obj_current;
                Intent itIntent = new Intent(ConversationActivity.this, IntegrantesActivity.class);
                finish();
                startActivity(itIntent);
            }
            else if (itemId == R.id.menu_conversation_add)
            {
                final int userId = VALUES.getInstance().data.contact_CURRENT.getID();
                boolean sePuede = true;
                // A group can be added only if it is already in the user's Grupo list. Otherwise
                // the user is told to synchronize.
                if (contactAbstract_current_visible.getTypeAbstract().equals("G"))//si es de tipo grupo, y no esta en mi lista
                {
                    if (Grupo.getFromList(contactAbstract_current_visible) == null)
                    {
                        MsgBox.Alrt(this, "Atención", "No puede agregar a este grupo a su lista, intente 'sincronizar' para agregarlo si está dado de alta dentro del mismo");
                        sePuede = false;
                    }
                }
                if (sePuede)
                {
                    if (!App.app.hasNetwork())
                        showMsgWithoutRed();
                    else
                    {
                        final int idFromAdd = contactAbstract_current_visible.getIdAbstract();
                        final String userFromType = contactAbstract_current_visible.getTypeAbstract();

                        (new taskTool(ConversationActivity.this, "Cargando", "Asignando contacto", new taskTool.taskToolListener()
                        {
                            // Same retry rule as the context-menu add: at most five
                            // SERVER.addContact calls, stopping at "OK" or "ERR_NO_ADDON", with
                            // the last reply returned.
                            @Override public Object DoInBackground()
                            {
                                int intentos = 0;
                                String subret = "";
                                do
                                {
                                    subret = SERVER.addContact(userId, userFromType, idFromAdd);
                                    if (subret.equals("OK") || subret.equals("ERR_NO_ADDON"))
                                        break;
                                }
                                while (intentos++ <= 3);
                                return subret;
                            }
                            @Override public void OnPosExecute(Object o)
                            {
                                try
                                {
                                    String subret = o.toString();
                                    String params = " ["+userId+","+userFromType+","+idFromAdd+"]";
                                    if (subret.equals("OK"))
                                    {
                                        MsgBox.showToast(ConversationActivity.this, "Se agregó el contacto");
                                        if (!App.app.hasNetwork())
                                        {
                                            showLoading(false);
                                            showMsgWithoutRed();
                                        }
                                        else
                                        {
                                            PREF.Put_LONG("last_data", 0l);
                                            Synchronize();
                                        }
                                    }
                                    else if (subret.equals("ERR"))
                                    {
                                        showLoading(false);
                                        MsgBox.showToast(ConversationActivity.this, "Error al agregar contacto (En el servidor)");
                                    }
                                    else if (subret.equals("ERR_NOT_ENTERPRISE"))
                                    {
                                        showLoading(false);
                                        MsgBox.Alrt(ConversationActivity.this, "Alto", "Se detectó que el operador que se intenta agregar se " +
                                                " encuentra en otro grupo o empresa al original, " +
                                                "por lo tanto, es probable que no pueda chatear con este operador, " +
                                                "por favor, contacte al administrador del sistema."
                                                + params);
                                    }
                                    else if (subret.equals("ERR_NOT_ENTERPRISE_CATCH"))
                                    {
                                        showLoading(false);
                                        MsgBox.Alrt(ConversationActivity.this, "Error", "Se detectó un error al verificar el grupo o empresa " +
                                                "del operador que se intenta agregar, " +
                                                "por lo tanto, es probable que no pueda chatear con este operador, " +
                                                "por favor, contacte al administrador del sistema."
                                                + params);
                                    }
                                    else
                                    {
                                        MsgBox.showToast(ConversationActivity.this, "Error desconocido");
                                        Ex.onError(subret);
                                    }
                                }
                                catch (Exception e) {showLoading(false);Ex.onError(e);}
                            }
                        }
                                )).Run();
                    }
                }
            }
            else if (itemId == R.id.menu_conversation_mute)
            {
                // Records the id as muted in App, then swaps which of the two menu items is
                // visible so the opposite action is offered.
                App.app.addContactIDMuted(contactAbstract_current_visible.getIdAbstract());
                item.setVisible(false);
                _menu.findItem(R.id.menu_conversation_unmute).setVisible(true);
            }
            else if (itemId == R.id.menu_conversation_unmute)
            {
                App.app.removeContactIDMuted(contactAbstract_current_visible.getIdAbstract());
                item.setVisible(false);
                _menu.findItem(R.id.menu_conversation_mute).setVisible(true);
            }
            else if (itemId == R.id.menu_conversation_delete)
            {
                MsgBox.Alrt_OK_CANCEL(this, "¿Borrar?", "¿Desea borrar toda la conversación?", new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        // DS_Message.delete returns whether the whole conversation was removed. On
                        // success the activity restarts with an empty list.
                        if (DS_Message.delete(contactAbstract_current_visible))
                        {
                            MsgBox.showToast(ConversationActivity.this, "Conversación borrada");
                            finish();
                            startActivity(getIntent());
                        }
                        else
                            MsgBox.Alrt(ConversationActivity.this, "Error al borrar", "Ocurrió un error al borrar la conversación.");
                    }
                });
            }
            else if (itemId == R.id.menu_conversation_contador)
            {
                // Index 0 is shown as received messages and index 1 as sent messages.
                int[] vals = DS_Message.getCount(contactAbstract_current_visible);
                MsgBox.Alrt(this, "Mensajes en esta conversación", "Mensajes recibidos: " + vals[0] + "\nMensajes enviados: " + vals[1] + ".");
            }
            else if (itemId == R.id.menu_conversation_info)
            {
                MsgBox.Alrt(this, "Info", Obj_current != null ? Obj_current.toString() : "** NO AGREGADO");
            }
            else if (itemId == R.id.menu_conversation_files)
            {
                // Opens the system's download list, where downloaded files can be found.
                startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
            }
            else if (itemId == R.id.menu_conversation_mapcel)
            {
                if (IntentMapCEL == null)
                    IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
                // Launches the other app only if a launch intent was found; otherwise nothing
                // happens.
                if (IntentMapCEL != null)
                    startActivity(IntentMapCEL);
            }
            else if (itemId == R.id.menu_conversation_acercade)
            {
                STATICS.showAcercade(this);
            }
            else if (itemId == android.R.id.home)
            {
                onBackPressed();
            }
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A notification that reaches the running activity switches the global and the visible
     * conversation. setIntent is not called, so onResume, which Android runs next, still reads the
     * old intent but finds the updated global.
     */
    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        ContactAbstract absExtras = getFromExtras(intent);
        if (absExtras != null)
        {
            VALUES.getInstance().contactAbstract_current = absExtras;
            contactAbstract_current_visible = VALUES.getInstance().contactAbstract_current;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);
            // Only a RESULT_OK reply to the contacts request is handled. A missing extra or null
            // data throws and is logged.
            if (requestCode == REQ_CODE_CONTACTS_ACTIVITY && resultCode == RESULT_OK)
            {
                String sub = data.getExtras().getCharSequence(EXTRA_DATA).toString();
                if (sub != null && !sub.isEmpty()) edt_Msg.setText(sub);
            }
        }
        catch (Exception e) {Ex.onError(e);}
    }

    @Override public void onPreExecuteSynchronize()
    {
        showLoading(true);
    }

    /**
     * progress[0] becomes the second line under the "Sincronizando..." heading.
     */
    @Override public void onProgressUpdateSynchronize(String... progress)
    {
        showLoading(true, "Sincronizando...", progress[0]);
    }

    /**
     * -1 reports a failed registration, and -2, -3 and -4 report failed contact downloads. Each
     * offers a retry that zeroes last_data and calls Synchronize again. Unknown codes use
     * MsgBox.Alrt with the same retry.
     */
    @Override public void onFailureSynchronize(int err)
    {
        showLoading(false);
        try
        {
            switch (err)
            {
                case -3:
                    MsgBox.Alrt_OK_CANCEL(ConversationActivity.this, "Error", "Error al traer los contactos (E3)", "Reintentar", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            PREF.Put_LONG("last_data", 0l);
                            Synchronize();
                        }
                    });
                    break;

                case -2:
                    MsgBox.Alrt_OK_CANCEL(ConversationActivity.this, "Error", "Error al traer los contactos (E2)", "Reintentar", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            PREF.Put_LONG("last_data", 0l);
                            Synchronize();
                        }
                    });
                    break;

                case -1:
                    MsgBox.Alrt_OK_CANCEL(ConversationActivity.this, "Error", "Falló el registro.", "Reintentar", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            PREF.Put_LONG("last_data", 0l);
                            Synchronize();
                        }
                    });
                    break;

                case -4:
                    MsgBox.Alrt_OK_CANCEL(ConversationActivity.this, "Error", "Error al traer los contactos (E4)", "Reintentar", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            PREF.Put_LONG("last_data", 0l);
                            Synchronize();
                        }
                    });
                    break;

                default:
                    MsgBox.Alrt(ConversationActivity.this, "Error", "Ocurrió un error desconocido.", "Reintentar", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            PREF.Put_LONG("last_data", 0l);
                            Synchronize();
                        }
                    });
                    break;
            }
        }
        catch (Exception e) {Ex.onError(e);}
    }

    /**
     * A full restart rebuilds the conversation, title and menus from the freshly synchronized
     * data.
     */
    @Override public void onSuccessSynchronize(int result_code)
    {
        showLoading(false);
        MsgBox.showToastCenter("Se realizó la sincroizaci\u00F3n correctamente.");
        finish();
        startActivity(getIntent());
    }

    // ***** PRIVATE ***** //
    protected void CompareVersionApp()
    {
        // Config is reloaded before each check, so VALUES.getInstance().config reflects the latest
        // stored values.
        Config.loadDataConfigExtra();
        if (VALUES.getInstance().config != null)
        {
            // Two lines appended to the optional-update text, each ending with a period: the
            // installed STATICS.APP_Version and the config's LastAppVersion.
            final String msg = "\nVersion actual: " + STATICS.APP_Version + "." + "\nVersion nueva: " + VALUES.getInstance().config.LastAppVersion + ".";
            if (App.app.isAppVersionDifferent())
            {
                // A required update shows a dialog whose close finishes the activity through
                // mInstance, so the installed version cannot be used.
                if (VALUES.getInstance().config.LastAppVersionIsRequired)
                {
                    MsgBox.Alrt_ON_CLOSE(ConversationActivity.this, "NUEVA VERSION!", "Hay una version nueva del AddOn-1 (" + VALUES.getInstance().config.LastAppVersion + ") disponible, por lo tanto, no puede usar la version instalada, contacte a su supervisor para actualizarla", new DialogInterface.OnClickListener()
                    {
                        @Override public void onClick(DialogInterface dialog, int which)
                        {
                            mInstance.finish();
                        }
                    });
                }
                else
                {
                    // The optional notice appears only when isNewDayVersionApp is true. Closing it
                    // records the date through setDateMsgNewVersionApp.
                    if (App.app.isNewDayVersionApp())
                    {
                        MsgBox.Alrt_ON_CLOSE(ConversationActivity.this, "NUEVA VERSION!", "Hay una version nueva del AddOn-1 disponible, contacte a su supervisor para actualizarla." + msg, new DialogInterface.OnClickListener()
                        {
                            @Override public void onClick(DialogInterface dialog, int which)
                            {
                                App.app.setDateMsgNewVersionApp();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Asks the server for messages this user has not received and stores the new ones locally. It
     * reports the number saved in a dialog; OnPosExecute does nothing.
     */
    protected void tryToGetMessagesNotReceived()
    {
        try
        {
            (new taskTool(ConversationActivity.this, "Sincronizando msjs", "Descargando mensajes faltantes...", new taskTool.taskToolListener()
            {
                @Override public Object DoInBackground()
                {
                    SoapObject ret = null;
                    int totalCount = 0;
                    int intentos = 0;
                    do
                    {
                        // -1 is sent as the user id when there is no synced current contact.
                        ret = SERVER.getMessagesNotReceived(VALUES.getInstance().data != null && VALUES.getInstance().data.contact_CURRENT != null ? VALUES.getInstance().data.contact_CURRENT.getID() : -1);
                        // Only a reply with Estatus "OK" ends the loop, whether or not it carries
                        // MessagesList. Other replies are retried, up to five calls in total.
                        if (ret != null && TOOL.toValString(ret.getProperty("Estatus")).equals("OK"))
                        {
                            String Descripcion = TOOL.toValString(ret.getProperty("Descripcion"));
                            SoapObject MessagesList = null;
                            if (ret.hasProperty("MessagesList")) MessagesList = (SoapObject)ret.getProperty("MessagesList");
                            if (MessagesList != null)
                            {
                                int ln = MessagesList.getPropertyCount();
                                int count = 0;
                                ArrayList<Message> messages_nuevos = null;
                                for (int i = 0; i < ln; i++)
                                {
                                    Message nuevo = Message.getNewFromSoapObject((SoapObject)MessagesList.getProperty(i));
                                    // The list is created on the first item, so an empty
                                    // MessagesList leaves it null and skips the ProxyChatUtil
                                    // pass.
                                    if (messages_nuevos == null) messages_nuevos = new ArrayList<Message>();
                                    // Only messages that existeMessageYNoEsReenviado reports as
                                    // not present are saved, updated and counted. Example: three
                                    // returned with one already stored gives a count of 2, so "Se
                                    // descargaron 2 mensajes nuevos."
                                    if (!DS_Message.existeMessageYNoEsReenviado(nuevo.getID()))
                                    {
                                        DS_Message.Save(nuevo);

                                        //actualizar las respuestas si es que requiere respuesta
                                        DS_Message.updateRespuestas(nuevo, true);

                                        (new SenderMessageParams(nuevo)).Send();
                                        count++;
                                        messages_nuevos.add(nuevo);
                                    }
                                }
                                // Each new message is handed to ProxyChatUtil.
                                if (messages_nuevos != null) for (Message m : messages_nuevos) ProxyChatUtil.addMessage(m, true);
                                totalCount = count;
                            }
                            break;
                        }
                    }
                    while (intentos++ <= 3);
                    // Five failed replies and an OK reply with nothing new both end in the "Sin
                    // nuevos mensajes" dialog, shown from DoInBackground.
                    if (totalCount > 0)
                        MsgBox.AlrtResolveAct("\u00A1Nuevos mensajes!", "Se descargaron "+totalCount+" mensajes nuevos.");
                    else
                        MsgBox.AlrtResolveAct("Sin nuevos mensajes", "No se encontraron mensajes nuevos.");
                    return ret;
                }
                @Override public void OnPosExecute(Object o) {}
            })).Run();
        }
        catch (Exception e) {Ex.onError(e);}
    }
    /**
     * Parses the "NotificationMessage" extra, split on "|" (escaped because split takes a regex).
     * "15|abc|G" gives id 15, "abc" and type "G". "15|abc" gives an empty type. A non-numeric
     * first part, a missing second part or a null string is logged, and null is returned.
     */
    private ContactAbstract getFromExtras(Intent intent)
    {
        try
        {
            Bundle extras = intent.getExtras();
            if (extras != null && extras.containsKey("NotificationMessage"))
            {
                String NotificationMessage = extras.getString("NotificationMessage");
                String[] comps = NotificationMessage.split("\\|");
                String type = comps.length >= 3 ? comps[2] : "";
                return new ContactAbstract(Integer.parseInt(comps[0]), comps[1], type);
            }
        }
        catch (Exception e) {Ex.onError(e);}
        return null;
    }
    // ***** PUBLIC ***** //
    public void addMsgComing (final Message msg)
    {
        if (msg == null) return;
        try
        {
            Logger.Log(Logger.FName.MSG,new Logger.Exception(Logger.ExType.Info,0,"ConversationActivity","","addMsgComing"));
            runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    adapter.add(msg);
                    adapter.notifyDataSetChanged();
                }
            });

            //aqui se actualizan fechas
            int toSend = msg.resolveTypeToSend();
            // Uses the same date rules as reloadMessages; keep the two in step.
            if (!msg.isOut())//es mensaje enviado desde otro usuario para mí
            {
                // A resolveTypeToSend value of TYPE_NONE means the dates are neither stamped nor
                // queued.
                if (toSend != TypeToSend.TYPE_NONE)
                {
                    boolean update = false;
                    //fecha de msg recibido
                    if (msg.getfRecido() == null || msg.getfRecido().equals(""))
                    {
                        update = true;
                        // An incoming message being shown counts as received and read. Both empty
                        // dates take the current time, and the change is saved once through the
                        // update flag.
                        msg.setfRecido(TOOL.getDateNowTOTALStr());
                    }
                    //fecha de msg leido
                    if (msg.getfLeido() == null || msg.getfLeido().equals(""))
                    {
                        update = true;
                        msg.setfLeido(TOOL.getDateNowTOTALStr());
                    }
                    if (update)
                    {
                        // Stores the new dates, then saves a TypeToSend for this message id with
                        // the type from resolveTypeToSend.
                        DS_Message.UpdateFechas(msg);
                        TypeToSend ts = new TypeToSend(msg.getID());
                        ts.setType(toSend);
                        ts.Save();
                    }
                }
            }
        }
        catch (Exception e) { Ex.onError(e); }
    }
    /**
     * Binds views, click handlers and the adapter, and registers the list for long-press menus. It
     * must run before onResume, which uses adapter and edt_Msg.
     */
    protected void Init()
    {
        try
        {
            RelLay_ProgressBar 	= (RelativeLayout) 	findViewById(R.id.loadingPanel);
            imb_send 			= (ImageButton)		findViewById(R.id.imb_send);
            imb_msg_flag		= (ImageButton)		findViewById(R.id.imb_msg_flag);
            edt_Msg 			= (EditText)		findViewById(R.id.edt_Msg);
            tv_pgr_msg 			= (TextView) 		findViewById(R.id.tv_pgr_msg);
            tv_pgr_msg2 		= (TextView) 		findViewById(R.id.tv_pgr_msg2);
            lv_msgs 			= (ListView) 		findViewById(R.id.lv_msgs);
            // First lookup of the MapCEL launch intent. The options menu retries when this is
            // null.
            IntentMapCEL 		= getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");

            imb_send.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v) { OnSendClickHandle(); }
            });
            imb_msg_flag.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v) { OnMsgFlagClickHandle(); }
            });

            adapter = new ConversationArrayAdapter(this, R.layout.listitem_conversation);
            lv_msgs.setAdapter(adapter);
            lv_msgs.setOnItemClickListener(this);
            // A long press on a row opens the R.menu.msg_item context menu built in
            // onCreateContextMenu.
            registerForContextMenu(lv_msgs);
            // REQ_RESP is static, so resetting it here stops a flag left by an earlier instance
            // from carrying into this one.
            REQ_RESP = false;
            DB.getInstance();
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }
    /**
     * Reloads only when contactAbstract equals the visible conversation; otherwise it returns
     * before touching the adapter or the notification. Messages are read for
     * contactAbstract_current_visible, and the adapter is rebuilt on the UI thread, stamping dates
     * when ToValidate is true.
     */
    public void reloadMessages(final ContactAbstract contactAbstract, final boolean ToValidate)
    {
        try
        {
            // Data and config are loaded before the comparison, because later steps depend on
            // them.
            Data.loadDataIfNeeded();
            Config.loadDataConfigExtra();

            if (!isSameContactAbstract(contactAbstract)) return;
            messages_list = DS_Message.getAllMessages(contactAbstract_current_visible);
            runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    try
                    {
                        adapter.clearData();
                        if (messages_list != null)
                        {
                            for (int i = 0; i < messages_list.size(); i++)
                            {
                                // When validating, each incoming message with an empty received or
                                // read date gets the current time. The change is persisted, and a
                                // TypeToSend record is queued so the new dates can be reported.
                                // Messages whose resolveTypeToSend is TYPE_NONE are left untouched.
                                if (ToValidate)//si se deben de validar los datos
                                {
                                    Message msg = messages_list.get(i);
                                    int toSend = msg.resolveTypeToSend();
                                    if (!msg.isOut())//es mensaje enviado desde otro usuario para mí
                                    {
                                        if (toSend != TypeToSend.TYPE_NONE)
                                        {
                                            boolean update = false;
                                            //fecha de msg recibido
                                            if (msg.getfRecido() == null || msg.getfRecido().equals(""))
                                            {
                                                update = true;
                                                msg.setfRecido(TOOL.getDateNowTOTALStr());
                                            }
                                            //fecha de msg leido
                                            if (msg.getfLeido() == null || msg.getfLeido().equals(""))
                                            {
                                                update = true;
                                                msg.setfLeido(TOOL.getDateNowTOTALStr());
                                            }
                                            if (update)
                                            {
                                                DS_Message.UpdateFechas(msg);
                                                TypeToSend ts = new TypeToSend(msg.getID());
                                                ts.setType(toSend);
                                                ts.Save();
                                            }
                                        }
                                    }
                                }
                                // Every message is added, whether or not it was validated or
                                // stamped.
                                adapter.add(messages_list.get(i));
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    catch (Exception e) {Ex.onError(e);}
                }
            });
        }
        catch (Exception e) {Ex.onError(e);}
        // When called off the UI thread, this can run before the posted Runnable has refilled the
        // adapter.
        NotificationAddOnManager.configNotification(null, false, false);
    }
    public void SyncProcess(String UniqueID, boolean ExisteCuentaWIFI, int state_mapcel)
    {
        try
        {
            // Starts the sync task with this activity as listener. Its results come back through
            // onPreExecuteSynchronize, onProgressUpdateSynchronize and the success and failure
            // callbacks.
            taskSynchronize task = new taskSynchronize(UniqueID, ExisteCuentaWIFI, this);
            task.execute();
        }
        catch (Exception e){ Ex.onError(e); }
    }
    /**
     * The token comes through MapcelBridge and only state_mapcel 0 is handled. A different unique
     * id wipes all local data first. An empty user stops the sync and asks the user to log in
     * again.
     */
    public void Synchronize()
    {
        try
        {
            MapcelBridge mapcelBridge = new MapcelBridge(this, new MapcelBridge.OnGetToken_Listener()
            {
                @Override public void onGetToken(String uniqueID, final String user, int state_mapcel, int type)
                {
                    if (state_mapcel == 0)
                    {
                        Boolean cambioIMEI = App.app.isDifferentUniqueID(uniqueID);
                        // Clears all local data before anything is stored under the new unique id.
                        if (cambioIMEI) App.app.RESET_ALL_DATA();//Resetear todos los datos si el unique id es diferente

                        if (user == null || user.equals(""))
                        {
                            // The alert is shown on ChatsActivity's instance. Its button finishes
                            // this activity through mInstance.
                            MsgBox.Alrt(ChatsActivity.mInstance, "Alto", "La versión instalada de mapcel debe ser mayor a 3.1.01, debe volver a logearse a MAPCel.", "Sincronizar", new DialogInterface.OnClickListener()
                            {
                                @Override public void onClick(DialogInterface dialog, int which)
                                {
                                    mInstance.finish();
                                }
                            });
                        }
                        else
                        {
                            // Unique id and user are stored before SyncProcess so the sync runs
                            // under the new identity.
                            App.app.setUniqueID(uniqueID);
                            App.app.setUser(user);
                            SyncProcess(uniqueID, false, state_mapcel);
                        }
                    }
                }
            }, 2);
            mapcelBridge.getToken();
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }
    /**
     * Waits for the MapCEL token before sending. The callback ignores the token values and always
     * continues to _OnSendClickHandle.
     */
    protected void OnSendClickHandle()
    {
        new MapcelBridge(this, new MapcelBridge.OnGetToken_Listener()
        {
            @Override public void onGetToken(String uniqueID, String user, int state_mapcel, int type)
            {
                _OnSendClickHandle();
            }
        }, 1).getToken();
    }
    /**
     * Checks group membership, network and text in that order, and stops at the first failure with
     * a message. The text is turned into an outgoing Message for the visible conversation.
     */
    protected void _OnSendClickHandle()
    {
        try
        {
            boolean sePuede = true;
            if (contactAbstract_current_visible.getTypeAbstract().equals("G"))//si es de tipo grupo, y no esta en mi lista
            {
                if (Grupo.getFromList(contactAbstract_current_visible) == null)
                {
                    MsgBox.Alrt(this, "Atención", "No tiene a este grupo en su lista, por lo tanto no puede responder los mensajes, puede intentar " +
                            "'sincronizar' para traerlo a su lista si está agregado al grupo.");
                    sePuede = false;
                }
            }
            if (sePuede)
            {
                if (!App.app.hasNetwork())
                    MsgBox.showToast(ConversationActivity.this, "¡Sin conexión a internet!\n Por lo tanto no se puede enviar el mensaje.");
                else
                {
                    // Only zero-length text is refused; text made only of spaces is still sent.
                    if (edt_Msg.getText().toString().length() < 1)
                        MsgBox.showToast(ConversationActivity.this, "El mensaje no puede estar vacio.");
                    else
                    {
                        final Message msg = Message.stringToMessage_ONLY_OUT(edt_Msg.getText().toString(), contactAbstract_current_visible);
                        msg.setValReqResp(REQ_RESP ? 1 : 0);
                        // The message is saved before it is shown and before the background send,
                        // so it stays in DS_Message even if the send does not complete.
                        DS_Message.Save(msg);

                        //aqui se envia el msj
                        adapter.add(msg);
                        adapter.notifyDataSetChanged();
                        taskTool tool = new taskTool(null, new taskTool.taskToolListener()
                        {
                            @Override public Object DoInBackground()
                            {
                                // The actual network send runs inside the taskTool. Nothing is
                                // returned or checked afterwards.
                                ServiceOnBG_SendMessages.getInstance().tryToSendOneMessage(msg);
                                return null;
                            }
                            @Override public void OnPosExecute(Object o) { }
                        });
                        tool.Run();
                        // The field is cleared and the reply flag and icon reset right after the
                        // send is started, not after it finishes.
                        setInputMessageToSend("");
                        REQ_RESP = false;
                        // setBackground exists only from API 16 (JELLY_BEAN); older devices use
                        // setBackgroundDrawable.
                        if (App.app.getCurrentVersionSDK() < Build.VERSION_CODES.JELLY_BEAN)
                            imb_msg_flag.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_flag));
                        else
                            imb_msg_flag.setBackground(getResources().getDrawable(R.drawable.ic_action_flag));
                    }
                }
            }
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }
    /**
     * Toggles REQ_RESP, swaps the flag icon between ic_action_flag and ic_action_flag_red, and
     * confirms the new state with a short toast.
     */
    protected void OnMsgFlagClickHandle()
    {
        try
        {
            if (REQ_RESP)
            {
                REQ_RESP = false;
                if (App.app.getCurrentVersionSDK() < Build.VERSION_CODES.JELLY_BEAN)
                    imb_msg_flag.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_flag));
                else
                    imb_msg_flag.setBackground(getResources().getDrawable(R.drawable.ic_action_flag));
                MsgBox.showToastShort(this, "Mensaje NO requiere respuesta");
            }
            else
            {
                REQ_RESP = true;
                if (App.app.getCurrentVersionSDK() < Build.VERSION_CODES.JELLY_BEAN)
                    imb_msg_flag.setBackgroundDrawable(getResources().getDrawable(R.drawable.ic_action_flag_red));
                else
                    imb_msg_flag.setBackground(getResources().getDrawable(R.drawable.ic_action_flag_red));
                MsgBox.showToastShort(this, "Mensaje requiere respuesta");
            }
        }
        catch (Exception e)
        {
            Ex.onError(e);
        }
    }
    // simple getter and setters
    public boolean isSameContactAbstract(ContactAbstract contactAbstract)
    {
        // Compares with equals on the visible conversation. A null visible value throws, and
        // callers' try blocks catch it.
        return contactAbstract_current_visible.equals(contactAbstract);
    }
    /**
     * Posts to the UI thread, so it can be called from any thread. It does nothing if views have
     * not been bound yet.
     */
    public void setInputMessageToSend(final String msg)
    {
        try
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (edt_Msg != null)
                        edt_Msg.setText(msg);
                }
            });
        }
        catch(Exception e)
        {
            Ex.onError(e);
        }
    }
    //***** INTERFACE: ILoadingProgressBar *****//
    @Override public void showLoading(final boolean Visible)
    {
        try
        {
            mInstance.runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    mInstance.tv_pgr_msg.setText("Sincronizando");
                    mInstance.tv_pgr_msg2.setText("");
                    if (Visible)
                        mInstance.RelLay_ProgressBar.setVisibility(View.VISIBLE);
                    else
                        mInstance.RelLay_ProgressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e) { Ex.onError(e); }
    }
    /**
     * Same as the one-argument form, but with caller-supplied heading and second line.
     */
    @Override public void showLoading(final boolean Visible, final String Msg, final String Msg2)
    {
        try
        {
            mInstance.runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    mInstance.tv_pgr_msg.setText(Msg);
                    mInstance.tv_pgr_msg2.setText(Msg2);
                    if (Visible)
                        mInstance.RelLay_ProgressBar.setVisibility(View.VISIBLE);
                    else
                        mInstance.RelLay_ProgressBar.setVisibility(View.GONE);
                }
            });
        }
        catch (Exception e) { Ex.onError(e); }
    }
    /**
     * A tap on a row does nothing; the actions on a row come from the long-press context menu.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id){ }
    //***** PUBLIC *****//
    public void showMsgWithoutRed()
    {
        try
        {
            AlertDialog alertDialog = new AlertDialog.Builder(ConversationActivity.this).create();
            alertDialog.setCancelable(false);
            alertDialog.setIcon(android.R.drawable.stat_sys_warning);
            alertDialog.setTitle("Atención, sin internet");
            alertDialog.setMessage("No tiene acceso a internet, para poder usar las funcionalidades del App es necesario que tenga acceso al mismo.");
            alertDialog.setButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override public void onClick(DialogInterface dialog, int which)
                {
                }
            });
            alertDialog.show();
        }
        catch (Exception e){Ex.onError(e);}
    }
    public void hideSoftKeyboard()
    {
        // A window token is needed to hide the keyboard, so without a focused view nothing is
        // done.
        if (getCurrentFocus() != null)
        {
            InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
