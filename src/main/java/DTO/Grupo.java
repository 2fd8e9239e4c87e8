/*
 * Models a group of contacts that is built from a SOAP response, saved and listed through
 * DS_Grupo, and looked up by id in the shared group list held by VALUES.getInstance().data. As an
 * OBJ subclass it carries TYPE_GROUP. Both its toString and its ContactAbstract use the "G" type
 * with the label "GRP: " plus the name, which lets OBJ.get route "G" abstracts back here through
 * getFromList.
 */
package DTO;

import db_utils.DS_Grupo;

import java.util.ArrayList;

import org.ksoap2.serialization.SoapObject;

import others.VALUES;

import utils.Ex;
import utils.TOOL;

public class Grupo extends OBJ
{
    private int _id;
    private int ID;
    private String Name;
    private String fGenerado;
    private Contact AdminContact;

    /**
     * Members are filled only when the SOAP object has OperadoresEnGrupo; otherwise this list
     * stays null.
     */
    private ArrayList<Contact> contactsIn;


    public Grupo()
    {
        // Passing TYPE_GROUP lets code holding an OBJ tell a group from a contact through the TYPE
        // field.
        super(TYPE_GROUP);
    }

    @Override
    public ContactAbstract getContactAbstract()
    {
        return new ContactAbstract(ID, "G", "GRP: " + Name);
    }

    @Override
    public String toString()
    {
        return "GRP: " + Name;
    }

    public int get_id() {
        return _id;
    }

    public int getID() {
        return ID;
    }

    public String getName() {
        return Name;
    }

    public String getfGenerado() {
        return fGenerado;
    }

    public Contact getAdminContact() {
        return AdminContact;
    }

    public ArrayList<Contact> getContactsIn() {
        return contactsIn;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setName(String Name) {
        this.Name = Name;
    }

    public void setfGenerado(String fGenerado) {
        this.fGenerado = fGenerado;
    }

    public void setAdminContact(Contact adminContact) {
        AdminContact = adminContact;
    }

    public void setContactsIn(ArrayList<Contact> contactsIn) {
        this.contactsIn = contactsIn;
    }

    public void Save()
    {
        DS_Grupo.Save(this);
    }


    public static Grupo getNewFromSoapObject(SoapObject soGrp)
    {
        Grupo retorno = null;

        try
        {
            // The instance is created before any field is read. A failed parse, such as a
            // non-numeric ID, therefore still returns a partly filled group instead of null.
            retorno = new Grupo();

            retorno.setID(Integer.parseInt(soGrp.getProperty("ID").toString()));
            retorno.setName(TOOL.toValString(soGrp.getProperty("Name").toString()));
            retorno.setfGenerado(TOOL.toValString(soGrp.getProperty("FechaGenerado")));

            // The admin contact and member list are optional and are parsed only when their
            // properties are present.
            if(soGrp.hasProperty("Operador_Admin"))
            {
                retorno.setAdminContact(Contact.getNewFromSoapObject((SoapObject) soGrp.getProperty("Operador_Admin")));
            }

            if(soGrp.hasProperty("OperadoresEnGrupo"))
            {
                retorno.setContactsIn(Contact.getListFromSoapObject((SoapObject) soGrp.getProperty("OperadoresEnGrupo")));
            }



        } catch (Exception ex)
        {
            Ex.onError(ex);
        }
        return retorno;
    }

    public static void deleteAll()
    {
        DS_Grupo.deleteAll();
    }

    public static ArrayList<Grupo> getAll()
    {
        return DS_Grupo.getAll();
    }

    public static Grupo getFromList(ContactAbstract cA)
    {
        if(cA == null) return null;

        try
        {

            // Only ContactAbstracts of type "G" are searched; a null type throws inside the try,
            // is logged, and null is returned.
            if(!cA.getTypeAbstract().equals("G")) return null;

            if (VALUES.getInstance().data != null &&
                    VALUES.getInstance().data.grupos != null)
            {
                int size = VALUES.getInstance().data.grupos.size();

                // Linear scan that returns the first group whose ID matches. It returns null when
                // the shared data or its group list is missing, or when nothing matches.
                for (int i = 0; i < size; i++)
                {
                    Grupo g = VALUES.getInstance().data.grupos.get(i);
                    if(cA.getIdAbstract() == g.ID) return g;
                }
            }

            return null;
        } catch (Exception ex)
        {
            Ex.onError(ex);
            return null;
        }
    }

    public static Grupo getFromList(Message msg)
    {
        if(msg == null) return null;

        try
        {

            // Matches on the message's destination: only "G" destinations are searched, comparing
            // destinyId with each group ID.
            if(!msg.getDestinyType().equals("G")) return null;

            if (VALUES.getInstance().data != null &&
                    VALUES.getInstance().data.grupos != null)
            {
                int size = VALUES.getInstance().data.grupos.size();

                for (int i = 0; i < size; i++)
                {
                    Grupo g = VALUES.getInstance().data.grupos.get(i);
                    if(msg.getDestinyId() == g.ID) return g;
                }
            }

            return null;
        } catch (Exception ex)
        {
            Ex.onError(ex);
            return null;
        }
    }
}
