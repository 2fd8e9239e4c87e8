/*
 * Holds one user's received and read dates for a single message, parsed from a bracketed,
 * pipe-separated key:value string by stringToFechaGrupo. The parser fills one fresh instance field
 * by field. It returns that instance only when it has a positive message id, a positive user id
 * and a non-empty user type. toString then renders the name and whichever dates are set as a
 * multi-line block. _id, extra1 and extra2 are only reached through their accessors.
 */
package DTO;

import java.util.ArrayList;
import java.util.Arrays;

import utils.Ex;

/**
 * Clase para almacenar las fechas grupales de entrega y lectura de un id de mensaje
 */
public class FechaGrupo
{
    //<editor-fold desc="Propiedades">
    private long _id;
    private long idMsg; //= idMensaje al que pertenece
    private int userId; //id del usuario
    private String userType; //tipo de usuario
    private String fRecivido; //fecha recibido
    private String fLeido; //fecha leido
    private String name; //nombre del usuario
    private int extra1; //Int Extra
    private String extra2; //String Extra
    //</editor-fold>

    //<editor-fold desc="Getters">
    public long get_id() {
        return _id;
    }

    public long getIdMsg() {
        return idMsg;
    }

    public int getUserId() {
        return userId;
    }

    public String getUserType() {
        return userType;
    }

    public String getfRecivido() {
        return fRecivido;
    }

    public String getfLeido() {
        return fLeido;
    }

    public String getName() {
        return name;
    }

    public int getExtra1() {
        return extra1;
    }

    public String getExtra2() {
        return extra2;
    }
    //</editor-fold>

    //<editor-fold desc="Setters">
    public void set_id(long _id) {
        this._id = _id;
    }

    public void setIdMsg(long idMsg) {
        this.idMsg = idMsg;
    }


    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public void setfRecivido(String fRecivido) {
        this.fRecivido = fRecivido;
    }

    public void setfLeido(String fLeido) {
        this.fLeido = fLeido;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setExtra1(int extra1) {
        this.extra1 = extra1;
    }

    public void setExtra2(String extra2) {
        this.extra2 = extra2;
    }
    //</editor-fold>

    /**
     * Formato: [FR:{fecha}|FL:{fecha}|MID:{msg.id}|UID:{user.id}|UTYPE:{user.type}|UNAME:{user.name}]
     * Si falla el parseo de un campo se devuelve lo leido hasta ese momento.
     */
    public static FechaGrupo stringToFechaGrupo(String strFechaGrupo)
    {
        FechaGrupo retorno = null;
        FechaGrupo fGtemp = null;
        try
        {

            retorno = null;
            int i = 0;

            // Only the text between the first "[" and the first "]" is parsed. Without a "]" the
            // substring call throws and the catch returns null, because no instance exists yet; a
            // null argument ends the same way.
            String aux = strFechaGrupo.substring(strFechaGrupo.indexOf("[") + 1,
                    strFechaGrupo.indexOf("]"));
            ArrayList<String> fields = new ArrayList<String>(Arrays.asList(aux.split("\\|")));


            for (i = 0; i < fields.size(); i++)
            {

                // One instance is created on the first field and reused for every later one, so a
                // repeated key overwrites the earlier value and unknown keys are skipped. Example:
                // "[FR:10:30|MID:5|UID:7|UTYPE:O]" yields fRecivido "10:30", idMsg 5, userId 7 and
                // userType "O".
                if(fGtemp == null) fGtemp = new FechaGrupo();

                String[] keyValue = fields.get(i).split(":");

                if (keyValue[0].equals("FR"))
                {
                    // FR and FL keep everything after the three-character prefix instead of
                    // keyValue[1], because a time value like "10:30" would be cut at its own colon.
                    fGtemp.setfRecivido(fields.get(i).substring(3, fields.get(i).length()));
                }
                else if (keyValue[0].equals("FL"))
                {
                    fGtemp.setfLeido(fields.get(i).substring(3, fields.get(i).length()));
                }
                else if (keyValue[0].equals("MID"))
                {
                    // A key with nothing after its colon, such as "MID:", splits into one element.
                    // keyValue[1] then throws, and the catch returns the partly filled object.
                    fGtemp.setIdMsg(Long.parseLong(keyValue[1]));
                }
                else if (keyValue[0].equals("UID"))
                {
                    fGtemp.setUserId(Integer.parseInt(keyValue[1]));
                }
                else if (keyValue[0].equals("UTYPE"))
                {
                    fGtemp.setUserType(keyValue[1]);
                }
                else if (keyValue[0].equals("UNAME"))
                {
                    fGtemp.setName(keyValue[1]);
                }
            }

            // Zero or negative ids, or a missing or empty user type, reject the whole record. So
            // "[]" or a string holding only dates yields null.
            if(fGtemp.getIdMsg() < 1 ||
                    fGtemp.getUserId() < 1 ||
                    fGtemp.getUserType() == null) return null;

            if(fGtemp.getUserType().equals("")) return null;

            retorno = fGtemp;



        } catch (Exception ex)
        {
            // On an exception these id and type checks are skipped, so the caller may get an
            // object whose idMsg or userId is still 0.
            retorno = fGtemp;
            Ex.onError(ex);
        }

        return retorno;
    }

    @Override
    public String toString()
    {
        super.toString();

        String texto = "";

        // An empty stored name falls back to Contact.getFromList with this user's id and type.
        // When that finds nothing, the Nombre line is left out.
        if(name != null && !name.equals(""))
        {
            texto += "Nombre: " + name + "\n";
        }
        else
        {
            Contact c = Contact.getFromList(new ContactAbstract(userId, userType));
            if(c != null)
            {
                texto += "Nombre: " + c.toString() + "\n";
            }
        }

        // Each date line appears only for a non-null, non-empty value, so a record with neither
        // date gives just the name line or an empty string.
        if(fRecivido != null && !fRecivido.equals(""))
        {
            texto += "Recibido: " + fRecivido + "\n";
        }

        if(fLeido != null && !fLeido.equals(""))
        {
            texto += "Leido: " + fLeido + "\n";
        }

        return texto;
    }
}
