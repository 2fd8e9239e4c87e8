/*
 * Base type for the things a conversation can target. It tags each instance with a TYPE code and
 * routes lookups by the one-letter type: "O" and "S" go to Contact.getFromList, "G" goes to
 * Grupo.getFromList, and any other letter yields null.
 */
package DTO;

import utils.Ex;

public class OBJ
{
    //region Data
    public final static int TYPE_CONTACT = 1;
    public final static int TYPE_GROUP = 2;
    public final static int TYPE_OTHER = 3;
    /**
     * Public and mutable; the no-argument constructor leaves it at TYPE_CONTACT, and Grupo passes
     * TYPE_GROUP.
     */
    public int TYPE = TYPE_CONTACT;
    //endregion

    //region Constructor
    public OBJ()
    {
        TYPE = TYPE_CONTACT;
    }

    public OBJ(int pType)
    {
        TYPE = pType;
    }
    //endregion

    //region Methods
    public static OBJ getFromList(Message msg)
    {
        OBJ obj = null;

        try
        {
            // A null destination type throws on equals and is caught, so the method logs the error
            // and returns null.
            if(msg == null) return null;

            if(msg.getDestinyType().equals("O"))
            {
                obj = Contact.getFromList(msg);
            }

            else if(msg.getDestinyType().equals("S"))
            {
                obj = Contact.getFromList(msg);
            }

            else if(msg.getDestinyType().equals("G"))
            {
                obj = Grupo.getFromList(msg);
            }


        } catch (Exception ex)
        {
            Ex.onError(ex);
        }


        return obj;
    }

    public static OBJ get(ContactAbstract cA)
    {
        if(cA == null) return null;

        try
        {

            OBJ obj = null;

            if(cA.getTypeAbstract().equals("O"))
            {
                obj = Contact.getFromList(cA);
            }

            else if(cA.getTypeAbstract().equals("S"))
            {
                obj = Contact.getFromList(cA);
            }

            else if(cA.getTypeAbstract().equals("G"))
            {
                obj = Grupo.getFromList(cA);
            }

            return obj;

        } catch (Exception ex)
        {
            Ex.onError(ex);
            return null;
        }
    }
    //endregion

    //region Methods public
    public ContactAbstract getContactAbstract()
    {
        // The base has no abstract form and returns null; Grupo overrides this.
        return null;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
    //endregion
}
