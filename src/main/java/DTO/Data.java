/*
 * Holds one service response: its status, the current contact, the other contacts and the groups.
 * getNew parses it from SOAP, and SaveOnDB persists it. loadDataIfNeeded fills the VALUES copy
 * from the local database wherever a piece is missing or empty, and convert flattens groups and
 * contacts into one list. Both SaveOnDB and loadDataIfNeeded recompute the multiple-companies flag
 * that Contact.toString reads.
 */
package DTO;

import com.melbenix.mapcelmsgmapa.ChatsActivity;

import db_utils.DS_Contact;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import others.VALUES;

import utils.Ex;
import utils.MsgBox;
import utils.TOOL;

/**
 * CLase DATA, contiene la respuesta del servicio
 */
public class Data {

    public String Estatus;
    public String Descripcion;
    public Contact contact_CURRENT;
    public ArrayList<Contact> contacts;
    public ArrayList<Grupo> grupos;

    public static boolean hasContacts() {
        try {
            if (VALUES.getInstance().data == null)
                return false;
            if (VALUES.getInstance().data.contacts == null && VALUES.getInstance().data.grupos == null)
                return false;
            // It returns false when there is no data, when both lists are null, or when both lists
            // are present but empty. For example, null contacts with an empty group list gives
            // true.
            return VALUES.getInstance().data.contacts == null || VALUES.getInstance().data.contacts.size() >= 1 || VALUES.getInstance().data.grupos == null || VALUES.getInstance().data.grupos.size() >= 1;
        } catch (Exception e) {
            Ex.onError(e);
            return false;
        }
    }

    /**
     * get data from soapobject
     */
    public static Data getNew(SoapObject soapObject) {
        if (soapObject == null)
            return null;
        Data data = new Data();
        try {
            data.Estatus = TOOL.toValString(soapObject.getProperty("Estatus"));
            data.Descripcion = TOOL.toValString(soapObject.getProperty("Descripcion"));
            // Only an "OK" status fills the contacts. The current contact is read from position 2,
            // while the lists are read by name.
            if (data.Estatus.equals("OK")) {
                data.contact_CURRENT = Contact.getNewFromSoapObject((SoapObject) soapObject.getProperty(2));

                // A list stays null rather than empty when its section is absent or has no
                // children.
                if (soapObject.hasProperty("Operadores")) {
                    SoapObject soapObject_operadores = (SoapObject) soapObject.getProperty("Operadores");
                    for (int i = 0, length = soapObject_operadores.getPropertyCount(); i < length; i++) {
                        SoapObject soapObject_operador = (SoapObject) soapObject_operadores.getProperty(i);
                        Contact contact = Contact.getNewFromSoapObject(soapObject_operador);
                        if (data.contacts == null)
                            data.contacts = new ArrayList<>();
                        data.contacts.add(contact);
                    }
                }
                if (soapObject.hasProperty("Grupos")) {
                    SoapObject soapObject_grupos = (SoapObject) soapObject.getProperty("Grupos");
                    for (int i = 0, length = soapObject_grupos.getPropertyCount(); i < length; i++) {
                        SoapObject soapObject_grupo = (SoapObject) soapObject_grupos.getProperty(i);
                        Grupo grupo = Grupo.getNewFromSoapObject(soapObject_grupo);
                        if (data.grupos == null)
                            data.grupos = new ArrayList<>();
                        data.grupos.add(grupo);
                    }
                }
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        // The data is returned even after a failure, holding whatever was parsed up to that point.
        return data;
    }

    public void SaveOnDB() {
        try {
            // The current contact is saved first; if this fails, the outer handler skips all
            // remaining saves.
            contact_CURRENT.SaveAsCurrent();
            String errores = "";
            if (contacts != null) {
                int longitud = contacts.size();
                for (int i = 0; i < longitud; i++) {
                    try {
                        contacts.get(i).Save();
                    } catch (Exception e) {
                        // One failing contact or group does not stop the others. Each message is
                        // appended as "message | " and all of them are shown in a single alert at
                        // the end.
                        errores += e.getMessage() + " | ";
                    }
                }
            }
            if (grupos != null) {
                int longitud = grupos.size();
                for (int i = 0; i < longitud; i++) {
                    try {
                        grupos.get(i).Save();
                    } catch (Exception e) {
                        errores += e.getMessage() + " | ";
                    }
                }
            }
            // The flag is true only when the database holds more than one company, checked after
            // the saves above.
            if(DS_Contact.getCompanies() != null && DS_Contact.getCompanies().size() > 1){
                VALUES.getInstance().hasMultipleCompanies = true;
            }else{
                VALUES.getInstance().hasMultipleCompanies = false;
            }
            if (!errores.equals(""))
                MsgBox.Alrt(ChatsActivity.mInstance, "Error al guardar datos", errores);
        } catch (Exception e) {
            Ex.onError(e);
            MsgBox.Alrt(ChatsActivity.mInstance, "Error al guardar datos (EG2)", String.valueOf(e.getMessage()));
        }
    }

    /**
     * obtiene datos de contactos, currentContact y grupos
     */
    public static void loadDataIfNeeded() {
        // Fills only pieces that are null or empty, so lists already in memory are kept. Chats are
        // built after contacts because Chat resolves each destination against VALUES
        // data.contacts.
        try {
            if (VALUES.getInstance().data == null)
                VALUES.getInstance().data = new Data();
            if (VALUES.getInstance().data.contact_CURRENT == null)
                VALUES.getInstance().data.contact_CURRENT = Contact.getCurrentContact();
            if (VALUES.getInstance().data.contacts == null || VALUES.getInstance().data.contacts.size() < 1)
                VALUES.getInstance().data.contacts = Contact.getAllContacts();

            if (VALUES.getInstance().data.grupos == null || VALUES.getInstance().data.grupos.size() < 1)
                VALUES.getInstance().data.grupos = Grupo.getAll();

            if (VALUES.getInstance().chats == null || VALUES.getInstance().chats.size() < 1)
                VALUES.getInstance().chats = Chat.getAllDistinct();

            if(DS_Contact.getCompanies() != null && DS_Contact.getCompanies().size() > 1){
                VALUES.getInstance().hasMultipleCompanies = true;
            }else{
                VALUES.getInstance().hasMultipleCompanies = false;
            }

        } catch (Exception e) {
            Ex.onError(e);
        }
    }

    /**
     * transforma data a array
     * incluye grupos y contactos
     * contact_current no esta en esta array
     */
    public ArrayList<OBJ> convert() {
        // Groups come first, then contacts. Both lists missing gives an empty list; null is
        // returned only on error.
        try {
            ArrayList<OBJ> objs = new ArrayList<>();
            if (grupos != null && grupos.size() > 0) {
                for (int i = 0, length = grupos.size(); i < length; i++) {
                    objs.add(grupos.get(i));
                }
            }
            if (contacts != null && contacts.size() > 0) {
                for (int i = 0, length = contacts.size(); i < length; i++) {
                    objs.add(contacts.get(i));
                }
            }
            return objs;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }
}
