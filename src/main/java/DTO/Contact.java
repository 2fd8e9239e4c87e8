/*
 * Represents an operator or supervisor, with optional company data, as an OBJ of the contact type.
 * Contacts are built from SOAP responses, persisted through DS_Contact, and found again in the
 * contacts list held by VALUES. Identity in lookups is the pair ID plus supervisor flag, with type
 * "S" meaning supervisor and any other type meaning a non-supervisor. getContactAbstract emits the
 * same pair as "S" or "O", so its result can be fed back into getFromList.
 */
package DTO;

import db_utils.DS_Contact;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import others.VALUES;

import utils.Ex;
import utils.TOOL;

public class Contact extends OBJ {

    /**
     * Lookups and getContactAbstract use ID, not this field.
     */
    private int _id;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    private int ID;
    private int IdGrupo;
    private String Code;
    private String Name;
    private boolean isSupervisor;

    private int compId;
    private String compCode;

    public int getID() {
        return ID;
    }

    public int getIdGrupo() {
        return IdGrupo;
    }

    public String getCode() {
        return Code;
    }

    public String getName() {
        return Name;
    }

    public boolean isSupervisor() {
        return isSupervisor;
    }

    public int getCompId() {
        return compId;
    }

    public String getCompCode() {
        return compCode;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setIdGrupo(int idGrupo) {
        IdGrupo = idGrupo;
    }

    public void setCode(String code) {
        Code = code;
    }

    public void setName(String name) {
        Name = name;
    }

    public void setSupervisor(boolean supervisor) {
        isSupervisor = supervisor;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    /**
     * An empty code is replaced by "DESCONOCIDA". A null argument throws, because equals is called
     * on it.
     */
    public void setCompCode(String compCode) {
        if (compCode.equals(""))
            compCode = "DESCONOCIDA";
        this.compCode = compCode;
    }

    public Contact() {
        // Passes TYPE_CONTACT to OBJ, which separates contacts from groups.
        super(TYPE_CONTACT);
    }

    /**
     * Shows the name once when it equals the code, and the name alone when the code is null or
     * empty. The company suffix appears only when several companies are loaded. For example,
     * supervisor "Ana" with code "A1" and company "X" gives "SUP: Ana - A1 (X) ".
     */
    @Override
    public String toString() {
        super.toString();
        String comp = "";
        if(VALUES.getInstance().hasMultipleCompanies)
            comp = " ("+compCode+") ";
        if (isSupervisor)
            return "SUP: " + (Name.equals(Code) ? Name : Name + (Code == null || Code.equals("") ? "" : " - " + Code)) + comp;
        else
            return (Name.equals(Code) ? Name : Name + (Code == null || Code.equals("") ? "" : " - " + Code)) + comp;
    }

    /**
     * The type is "S" for supervisors and "O" otherwise, the same codes getFromList and Chat
     * compare against.
     */
    @Override
    public ContactAbstract getContactAbstract() {
        ContactAbstract contactAbstract = new ContactAbstract();
        contactAbstract.setIdAbstract(ID);
        contactAbstract.setTypeAbstract(isSupervisor ? "S" : "O");
        return contactAbstract;
    }

    public void Save() {
        DS_Contact.Save(this);
    }

    public void SaveAsCurrent() {
        DS_Contact.SaveAsCurrent(this);
    }

    public void SaveAsIntegrante() {
        DS_Contact.SaveAsIntegrante(this);
    }


    public static ArrayList<Contact> getAllContacts() {
        return DS_Contact.getAllContacts();
    }

    public static ArrayList<Contact> getAllContactsByGrupo(int idGrupo) {
        return DS_Contact.getAllContactsByGrupo(idGrupo);
    }

    public static Contact getCurrentContact() {
        return DS_Contact.getCurrent();
    }

    public static void deleteAllContacts() {
        DS_Contact.deleteAll();
    }

    /**
     * Linear search for the first contact whose ID and supervisor flag both match. It returns null
     * when nothing matches, when the input or the loaded list is missing, or on error.
     */
    public static Contact getFromList(ContactAbstract cA) {
        try {
            if (cA == null || VALUES.getInstance().data == null || VALUES.getInstance().data.contacts == null)
                return null;
            boolean isSup = cA.getTypeAbstract().equals("S");
            int id = cA.getIdAbstract();
            int length = VALUES.getInstance().data.contacts.size();
            for (int i = 0; i < length; i++) {
                Contact contact = VALUES.getInstance().data.contacts.get(i);
                if (isSup == contact.isSupervisor && id == contact.ID)
                    return contact;
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }

    /**
     * Same search keyed on the message destination. Any destination type other than "S" is matched
     * against non-supervisors, so Chat calls this only for "O" and "S".
     */
    public static Contact getFromList(Message message) {
        try {
            if (message == null || VALUES.getInstance().data == null || VALUES.getInstance().data.contacts == null)
                return null;
            boolean isSup = message.getDestinyType().equals("S");
            int id = message.getDestinyId();
            int length = VALUES.getInstance().data.contacts.size();
            for (int i = 0; i < length; i++) {
                Contact contact = VALUES.getInstance().data.contacts.get(i);
                if (isSup == contact.isSupervisor && id == contact.ID)
                    return contact;
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }

    /**
     * A null type or negative id returns null. An "O" sender whose id equals the current contact's
     * ID resolves to the current contact before the contacts list is searched. Only after that is
     * a missing list treated as no match.
     */
    public static Contact getFromListSender(Message message) {
        try {
            if (message == null || message.getSenderId() < 0 || message.getSenderType() == null)
                return null;
            if (VALUES.getInstance().data == null)
                return null;
            if (VALUES.getInstance().data.contact_CURRENT.getID() == message.getSenderId() && message.getSenderType().equals("O"))
                return VALUES.getInstance().data.contact_CURRENT;
            if (VALUES.getInstance().data.contacts == null)
                return null;
            boolean isSup = message.getSenderType().equals("S");
            int id = message.getSenderId();
            int length = VALUES.getInstance().data.contacts.size();
            for (int i = 0; i < length; i++) {
                Contact contact = VALUES.getInstance().data.contacts.get(i);
                if (isSup == contact.isSupervisor && id == contact.ID)
                    return contact;
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }


    /**
     * get contact from soapobject
     */
    public static Contact getNewFromSoapObject(SoapObject soapObject) {
        // Reads positions 0 to 4 as ID, group id, code, name and supervisor flag, while compId and
        // compCode are read by name only when present. The contact is created before any parsing,
        // so a failure returns a partly filled contact rather than null.
        Contact contact = null;
        try {
            contact = new Contact();
            contact.setID(Integer.parseInt(soapObject.getProperty(0).toString()));
            contact.setIdGrupo(Integer.parseInt(soapObject.getProperty(1).toString()));
            contact.setCode(TOOL.toValString(soapObject.getProperty(2)));
            contact.setName(TOOL.toValString(soapObject.getProperty(3)));
            contact.setSupervisor(Boolean.parseBoolean(soapObject.getProperty(4).toString()));

            if (soapObject.hasProperty("compId"))
                contact.setCompId(Integer.parseInt(soapObject.getProperty("compId").toString()));
            if (soapObject.hasProperty("compCode"))
                contact.setCompCode(TOOL.toValString(soapObject.getProperty("compCode")));
        } catch (Exception e) {
            Ex.onError(e);
        }
        return contact;
    }

    /**
     * get Lista of contacts from soapobject
     */
    public static ArrayList<Contact> getListFromSoapObject(SoapObject soapObject) {
        // Each child property must itself be a SoapObject. The result is null when there are no
        // children. A failure stops the loop and returns the contacts gathered so far.
        ArrayList<Contact> lista = null;
        try {
            for (int i = 0, length = soapObject.getPropertyCount(); i < length; i++) {
                SoapObject soapObject_operador = (SoapObject) soapObject.getProperty(i);
                Contact contact = getNewFromSoapObject(soapObject_operador);
                if (lista == null)
                    lista = new ArrayList<>();
                lista.add(contact);
            }
        } catch (Exception e) {
            Ex.onError(e);
        }
        return lista;
    }

    public interface ContactListener {
        void OnSuccess();

        void OnFailed();
    }

}
