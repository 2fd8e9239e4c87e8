/*
 * Lists contacts and groups, either all of them or only those of one company, and hands the chosen
 * entry on. Init loads data when needed, picks the list source and rebinds the adapter;
 * onActivityResult runs it again with the company id returned by CompaniesActivity. A tap, or the
 * context menu's send item, stores the entry's contact in the VALUES singleton. It then opens
 * ConversationActivity or, when the launching intent carried a non-empty "reenviar" text, returns
 * that text as the result and closes. Options menu items appear or hide depending on VALUES and on
 * whether an external package is installed.
 */
package com.melbenix.mapcelmsgmapa;

import DTO.Company;
import DTO.Config;
import DTO.Data;
import DTO.Grupo;
import DTO.OBJ;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import db_utils.DS_Contact;

import java.util.ArrayList;

import others.VALUES;

import utils.Ex;
import utils.MsgBox;
import utils.STATICS;

public class ContactsActivity extends AppCompatActivity implements AdapterView.OnItemClickListener
{
    /**
     * Intent extra holding a company id; any value below 1 means the full list.
     */
    public static final String EXTRA_BY_COMPANY = "BY_COMPANY";
    public static final int REQ_CODE_COMPANY_ACTIVITY = 1;


    private ListView lv_contacts_all_contacts;
    private TextView tv_contacts_no_contacts;
    private ArrayAdapter<OBJ> listAdapter;
    private Intent IntentMapCEL;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        lv_contacts_all_contacts = (ListView) findViewById(R.id.lv_contacts_all_contacts);
        tv_contacts_no_contacts = (TextView) findViewById(R.id.tv_contacts_no_contacts);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // -1 selects the full contact list.
        Init(-1);


    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            // data is null when the started activity returned without a result intent, for example
            // on back.
            int by_company = data != null ? data.getIntExtra(EXTRA_BY_COMPANY, -1) : -1;

            // When the result has no usable id, the id this screen was launched with is used; if
            // that is also below 1, Init shows all contacts.
            if (by_company < 1)
            {
                by_company = getIntent().getIntExtra(ContactsActivity.EXTRA_BY_COMPANY, -1);
            }

            Init(by_company);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }
    }

    @Override
    public void registerForContextMenu(View view)
    {
        super.registerForContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        try
        {
            super.onCreateContextMenu(menu, v, menuInfo);

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.contact_item, menu);

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            // The adapter is taken from the pressed list view rather than from the field.
            ArrayAdapter<OBJ> adapterList = (ArrayAdapter<OBJ>) ((ListView) v).getAdapter();

            MenuItem menuItemVerIntegrantes = menu.findItem(R.id.menu_contact_item_integrantes);

            OBJ selectedObject = adapterList.getItem(info.position);


            // The members item is shown only for groups; for other types it keeps the visibility
            // set in the menu resource.
            if (selectedObject != null)
            {
                if (selectedObject.TYPE == OBJ.TYPE_CONTACT)
                {
                    menuItemVerIntegrantes.setVisible(false);
                }

                if (selectedObject.TYPE == OBJ.TYPE_GROUP)
                {
                    menuItemVerIntegrantes.setVisible(true);
                }
            }
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        try
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            OBJ selectedObject = listAdapter.getItem(info.position);
            int id = item.getItemId();
            if (id == R.id.menu_contact_item_integrantes)
            {
                if (selectedObject != null && selectedObject.TYPE == OBJ.TYPE_GROUP)
                {
                    // The group is passed through a static field, not the intent. finish() runs
                    // first so this screen is not left on the back stack.
                    IntegrantesActivity.grupo = (Grupo) selectedObject;
                    Intent it = new Intent(ContactsActivity.this, IntegrantesActivity.class);
                    finish();
                    startActivity(it);
                }
                return true;
            }
            if (id == R.id.menu_contact_item_info)
            {
                MsgBox.Alrt(ContactsActivity.this, "Info", selectedObject.toString() + "");
                return true;
            }
            if (id == R.id.menu_contact_item_enviar_msg)
            {
                VALUES.getInstance().contactAbstract_current = selectedObject.getContactAbstract();
                // Same hand-off as onItemClick: a forwarding caller gets the text back as the
                // result, and anyone else gets a conversation opened.
                String textoReenviar = getIntent().getStringExtra("reenviar");
                if (textoReenviar != null && !textoReenviar.isEmpty())
                {
                    Intent data = new Intent();
                    data.putExtra("reenviar", textoReenviar);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                else
                {
                    startActivity(new Intent(ContactsActivity.this, ConversationActivity.class));
                }
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
            return true;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        try
        {
            OBJ obj = (OBJ) parent.getItemAtPosition(position);
            // The selected contact is shared through the singleton; ConversationActivity receives
            // nothing else through the intent.
            VALUES.getInstance().contactAbstract_current = obj.getContactAbstract();
            String textoReenviar = getIntent().getStringExtra("reenviar");
            if (textoReenviar != null && !textoReenviar.isEmpty())
            {
                Intent data = new Intent();
                data.putExtra("reenviar", textoReenviar);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
            else
            {
                startActivity(new Intent(ContactsActivity.this, ConversationActivity.class));
            }
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contacts, menu);

        MenuItem item = menu.findItem(R.id.menu_contacts_overflow);

        // The overflow item is shown only when VALUES reports more than one company.
        if (VALUES.getInstance().hasMultipleCompanies)
        {
            item.setVisible(true);
        }
        else
        {
            item.setVisible(false);
        }

        if (IntentMapCEL == null)
        {
            // getLaunchIntentForPackage returns null when the package is not installed. The result
            // is cached in the field, and the item below is hidden while it stays null.
            IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
        }

        MenuItem itemMapcel = menu.findItem(R.id.menu_contacts_mapcel);
        if (IntentMapCEL != null)
        {
            itemMapcel.setVisible(true);
        }
        else
        {
            itemMapcel.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try
        {
            int id = item.getItemId();

            if (id == R.id.menu_contacts_all)
            {
                // Restarting with the original intent resets the list to whatever that intent
                // selected, which is all contacts unless it carried a company id.
                finish();
                startActivity(getIntent());
            }
            else if (id == R.id.menu_contacts_empresa)
            {
                // The chosen company comes back through onActivityResult, which rebuilds the list.
                startActivityForResult(new Intent(ContactsActivity.this, CompaniesActivity.class), REQ_CODE_COMPANY_ACTIVITY);
            }
            else if (id == R.id.menu_contacts_files)
            {
                // Opens the system's downloads list.
                Intent it = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
                startActivity(it);
            }
            else if (id == R.id.menu_contacts_mapcel)
            {
                if (IntentMapCEL == null)
                {
                    IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");
                }
                if (IntentMapCEL != null)
                {
                    startActivity(IntentMapCEL);
                }
            }
            else if (id == R.id.menu_contacts_acercade)
            {
                STATICS.showAcercade(ContactsActivity.this);
            }
            else if (id == android.R.id.home)
            {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }
        // super is called for every item but home, which is handled above.
        return super.onOptionsItemSelected(item);
    }

    protected void Init(int by_company)
    {
        try
        {
            // The launch intent is queried again on every Init, so the cached value reflects the
            // current install state.
            IntentMapCEL = getPackageManager().getLaunchIntentForPackage("mapaloca.apps.mapcel");

            // Data is loaded only when no contacts are present yet.
            if (!Data.hasContacts())
            {
                Data.loadDataIfNeeded();
            }

            Config.loadDataConfigExtra();

            ArrayList<OBJ> listaOBJ;

            if (by_company > 0)
            {
                Company company = DS_Contact.getCompany(by_company);
                String titulo = "Por empresa";
                // The title falls back to "Por empresa" when the company is not found or its code
                // is empty.
                if (company != null && !company.getCode().equals(""))
                {
                    titulo = company.getCode();
                }
                setTitle(titulo);
                listaOBJ = DS_Contact.getAllContactsByCompany(by_company);
            }
            else
            {
                setTitle("Contactos");
                listaOBJ = VALUES.getInstance().data.convert();
            }

            // A null or empty list shows the empty-state text and a toast instead of the list.
            if (listaOBJ != null && listaOBJ.size() >= 1)
            {
                tv_contacts_no_contacts.setVisibility(View.GONE);
                lv_contacts_all_contacts.setVisibility(View.VISIBLE);

                if (this.listAdapter != null)
                {
                    // The previous adapter is emptied before a new one is built around the fresh
                    // list.
                    this.listAdapter.clear();
                }

                this.listAdapter = new ArrayAdapter<OBJ>(this, android.R.layout.simple_list_item_1, listaOBJ);
                lv_contacts_all_contacts.setAdapter(this.listAdapter);
                lv_contacts_all_contacts.setOnItemClickListener(this);
                // The click listener and context menu are attached only when there is something to
                // show.
                registerForContextMenu(lv_contacts_all_contacts);
            }
            else
            {
                tv_contacts_no_contacts.setVisibility(View.VISIBLE);
                lv_contacts_all_contacts.setVisibility(View.GONE);
                MsgBox.showToast(ContactsActivity.this, "Sin contactos");
            }
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }
    }


}
