/*
 * Models one chat message, incoming or outgoing, with its send, received and read dates,
 * alert-response flags, attached links and an optional folio and purpose. Incoming messages come
 * from a Firebase data map through messageBuilder or from a SOAP object through
 * getNewFromSoapObject; outgoing ones come from stringToMessage_ONLY_OUT. The destiny fields name
 * the other side of the conversation, and the sender fields name the individual author within a
 * group. resolveTypeToSend turns the two dates into a TypeToSend code, and getURIS_From_Extras_V1
 * pulls up to four links out of Extras_V1.
 */
package DTO;

import android.text.TextUtils;

import com.google.firebase.messaging.RemoteMessage;

import db_utils.DS_Message;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;

import others.VALUES;

import utils.Ex;
import utils.Logger;
import utils.TOOL;

public class Message
{
    /**
     * _id and ID are separate. ID comes from the bd_id or ID server fields, and
     * stringToMessage_ONLY_OUT sets it to -1.
     */
    private long _id;
    private long ID;
    private int destinyId;
    private String destinyType;
    private String destinyName;
    private int senderId;
    private String senderType;
    private String body;
    private String fEnviado;
    private String fRecido;
    private String fLeido;
    private boolean isOut;
    private boolean isSent;
    private boolean isResp; //si es respondido de un mensaje de alerta
    private int valReqResp; //valor de si es mensaje de alerta -> 0 = false, 1 = true
    private boolean dontRepeat;
    private boolean isReenviado; //es reenviado al servidor
    private String Extras_V1;
    /**
     * FolioId and PropositoId follow the attached objects when set through setFolio and
     * setProposito. Setting the ids directly leaves folio and proposito untouched.
     */
    private long FolioId;
    private int PropositoId;
    private Folio folio;
    private Proposito proposito;




    //<editor-fold desc="Getters">
    public long get_id() {
        return _id;
    }

    public long getID() {
        return ID;
    }


    public int getDestinyId() {
        return destinyId;
    }

    public String getDestinyType() {
        return destinyType;
    }

    public String getDestinyName() {
        return destinyName;
    }

    public int getSenderId() {
        return senderId;
    }
    //</editor-fold>

    //<editor-fold desc="Getters">
    public String getSenderType() {
        return senderType;
    }

    public String getBody() {
        return body;
    }

    public String getfEnviado() {
        return fEnviado;
    }

    public String getfRecido() {
        return fRecido;
    }

    public String getfLeido() {
        return fLeido;
    }

    public boolean isOut() {
        return isOut;
    }

    public boolean isSent() {
        return isSent;
    }

    public String getBodyShort()
    {
        // Shorter bodies are returned as stored, without trimming. A 45-character body becomes its
        // first 30 trimmed characters plus "...", 33 characters in all.
        if(body == null) return "";

        // Bodies longer than 30 characters once trimmed are cut to 30 plus "...".
        if(body.trim().length() > 30) return body.trim().substring(0, 30) + "...";
        else return  body;
    }

    public int ValReqResp() {
        return valReqResp;
    }

    public boolean isResp() {
        return isResp;
    }

    public boolean isDontRepeat() {
        return dontRepeat;
    }

    public boolean isReenviado() {
        return isReenviado;
    }

    public String getExtras_V1() {
        return Extras_V1;
    }



    /**
     * Obtiene el array de ligas si el mensaje las tiene
     */
    public String[] getURIS_From_Extras_V1()
    {

        if(this.Extras_V1 == null) return null;

        if(TextUtils.isEmpty(Extras_V1)) return null;

        // Only the presence of the marker is checked. The parsing below takes the first eight
        // characters as the marker and needs another ":::" after them; without one, lastIndexOf
        // gives -1 and substring throws, and nothing in this method catches it.
        if (!this.Extras_V1.contains("LIGAS:::")) return null;


        String[] v1;

        // Room for at most four links, unused slots hold ""; links after the fourth are left out.
        String[] uris = new String[4];
        for (int i = 0; i < uris.length; i++) uris[i] = "";

        String substring1 = Extras_V1.substring(8, Extras_V1.length()); //le quitamos "LIGAS:::" desde el indice
        String substring = substring1.substring(0, substring1.lastIndexOf(":::")); //le quitamos el v3(total de ligas) con lastIndexOf
        v1 = substring.split("#:#");

        for (int i = 0; i < v1.length && i < uris.length; i++)
        {
            if(!v1[i].contains("http"))
            {
                v1[i] = "https://" + v1[i];
            }
            uris[i] = v1[i];
        }

        return uris;
    }
    //</editor-fold>

    public long getFolioId() {
        return FolioId;
    }

    public int getPropositoId() {
        return PropositoId;
    }

    public Folio getFolio() {
        return folio;
    }

    public Proposito getProposito() {
        return proposito;
    }

    /**
     * devuelve true si tiene folio y proposito
     */
    public boolean hasFolioAndProposito()
    {
        return (getFolioId() > 0 && getPropositoId() > 0);
    }

    /**
     * Codes from the date fields: both received and read give TYPE_NONE, only received TYPE_LEIDO,
     * only read TYPE_RECIVIDO, neither TYPE_AMBOS.
     */
    public int resolveTypeToSend()
    {
        // A date counts as present only when it is non-null and non-empty.
        if((getfRecido() != null && !getfRecido().equals("")) ||
                (getfLeido() != null && !getfLeido().equals("")))
        {
            if(getfRecido() != null && !getfRecido().equals(""))
            {
                if(getfLeido() != null && !getfLeido().equals(""))
                {
                    return TypeToSend.TYPE_NONE;
                }
                else
                {
                    return TypeToSend.TYPE_LEIDO;
                }
            }
            else
            {
                return TypeToSend.TYPE_RECIVIDO;
            }
        }
        else
        {
            return TypeToSend.TYPE_AMBOS;
        }
    }

    /**
     * Same as above except both dates give TYPE_AMBOS instead of TYPE_NONE; the argument is not
     * read.
     */
    public int resolveTypeToSend(boolean enPublicacion)
    {
        if((getfRecido() != null && !getfRecido().equals("")) ||
                (getfLeido() != null && !getfLeido().equals("")))
        {
            if(getfRecido() != null && !getfRecido().equals(""))
            {
                if(getfLeido() != null && !getfLeido().equals(""))
                {
                    return TypeToSend.TYPE_AMBOS;
                }
                else
                {
                    return TypeToSend.TYPE_LEIDO;
                }
            }
            else
            {
                return TypeToSend.TYPE_RECIVIDO;
            }
        }
        else
        {
            return TypeToSend.TYPE_AMBOS;
        }
    }

    //<editor-fold desc="Setters">
    public void set_id(long _id) {
        this._id = _id;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setDestinyId(int destinyId) {
        this.destinyId = destinyId;
    }

    public void setDestinyType(String destinyType) {
        this.destinyType = destinyType;
    }

    public void setDestinyName(String destinyName) {
        this.destinyName = destinyName;
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void setSenderType(String senderType) {
        this.senderType = senderType;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setfEnviado(String fEnviado) {
        this.fEnviado = fEnviado;
    }

    public void setfRecido(String fRecido) {
        this.fRecido = fRecido;
    }

    public void setfLeido(String fLeido) {
        this.fLeido = fLeido;
    }

    public void setOut(boolean isOut) {
        this.isOut = isOut;
    }

    public void setSent(boolean sent) {
        isSent = sent;
    }

    public void setValReqResp(int valReqResp) {
        this.valReqResp = valReqResp;
    }

    public void setResp(boolean resp) {
        isResp = resp;
    }

    public void setDontRepeat(boolean dontRepeat) {
        this.dontRepeat = dontRepeat;
    }

    public void setIsReenviado(boolean isReenviado) {
        this.isReenviado = isReenviado;
    }

    public void setExtras_V1(String extras_V1) {
        Extras_V1 = extras_V1;
    }

    public void setFolioId(long folioId) {
        FolioId = folioId;
    }

    public void setPropositoId(int propositoId) {
        PropositoId = propositoId;
    }

    public void setFolio(Folio folio) {

        // Keeps FolioId in step with the object. A null folio resets it to 0, which also makes
        // hasFolioAndProposito false; setProposito below does the same for PropositoId.
        if(folio != null) setFolioId(folio.getID());
        else setFolioId(0);

        this.folio = folio;
    }

    public void setProposito(Proposito proposito) {
        if(proposito != null) setPropositoId(proposito.getID());
        else setPropositoId(0);

        this.proposito = proposito;
    }
    //</editor-fold>

    @Override
    public String toString()
    {
        super.toString();
        return this.body;
    }

    public ContactAbstract getContactAbstract()
    {
        ContactAbstract contactAbstract = null;

        try
        {
            // Built from the destination fields; if the constructor throws, the error is logged
            // and null is returned.
            contactAbstract = new ContactAbstract(this.destinyId, this.destinyType, this.destinyName);

        } catch (Exception ex){
            Ex.onError(ex);
        }

        return contactAbstract;
    }

    /**
     * Obtiene el ContactAbstract referente al SENDER del mensaje, si es para mostrar
     * al contenido
     */
    public ContactAbstract getContactSenderAbstract()
    {
        ContactAbstract contactAbstract = null;

        try
        {
            // Only id and type are filled, taken from the sender fields; on an exception null is
            // returned.
            contactAbstract = new ContactAbstract();

            contactAbstract.setIdAbstract(this.senderId);
            contactAbstract.setTypeAbstract(this.senderType);

        } catch (Exception ex){
            Ex.onError(ex);
            return null;
        }

        return contactAbstract;
    }

    /**
     * Construye un mensaje a partir del obtenido vía fire mesaging
     */
    public static Message messageBuilder(RemoteMessage pMessage)
    {
        if(pMessage == null) return null;

        // The message is created before parsing. A failure such as a missing req_resp or a
        // non-numeric bd_id therefore returns a partly filled message rather than null; only null
        // input and proxy messages give null.
        Message message = new Message();
        try
        {

            Map<String, String> stringMap = pMessage.getData();
            String aux = stringMap.get("mainNode");

            // The whole data map is written to the MSG log before any field is checked.
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "FireMessaging", "", "Message->messageBuilder-data: " + stringMap));

            String bd_id = stringMap.get("bd_id");
            String title = stringMap.get("title");
            String bodyM = stringMap.get("body");
            String from_type = stringMap.get("from_type");
            String from_id = stringMap.get("from_id");
            String name = stringMap.get("name");
            String req_res = stringMap.get("req_resp");
            String is_reenv = stringMap.get("is_reenv");
            String is_Proxy = stringMap.get("is_Proxy");
            String fe = stringMap.get("fe");
            String fr = stringMap.get("fr");
            String fl = stringMap.get("fl");
            String ext = stringMap.get("ext");

            // Proxy messages are dropped before any field is set; a missing is_Proxy parses as
            // false.
            if(Boolean.parseBoolean(is_Proxy)) return null;

            // The notification's from_type and from_id fill the destiny fields. sender_id and
            // sender_type are read only when sender_id is present.
            message.setDestinyType(from_type);
            message.setDestinyId(Integer.parseInt(from_id));
            if (stringMap.containsKey("sender_id"))
            {
                message.setSenderId(Integer.parseInt(stringMap.get("sender_id")));
                message.setSenderType(stringMap.get("sender_type"));
            }
            message.setfEnviado(fe);
            message.setfRecido(fr);
            message.setfLeido(fl);

            message.setID(Long.parseLong(bd_id));
            message.setDestinyName(name);
            // The alert and forwarded flags turn on only for the exact string "1"; any other value
            // counts as off.
            message.setValReqResp(req_res.equals("1") ? 1 : 0);
            message.setIsReenviado(is_reenv.equals("1"));

            // The "|EXTRAS_V1:" marker is removed wherever it occurs, joining what follows onto
            // the link section; a null ext stays null.
            message.setExtras_V1(ext != null && ext.contains("|EXTRAS_V1:") ? ext.replace("|EXTRAS_V1:", "") : ext);

            message.setDontRepeat(false);
            message.setOut(false);

            // An empty body is stored as null rather than "".
            if(bodyM == null || bodyM.isEmpty()) message.setBody(null);
            else message.setBody(bodyM);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }
        return message;
    }

    public static void deleteAllMessages_DB(MessageListener listener)
    {
        // The listener, when given, hears the outcome of DS_Message.deleteAll; with a null
        // listener the callback is skipped.
        boolean deleted = DS_Message.deleteAll();

        if(listener != null)
        {
            if(deleted) listener.OnSuccess();
            else listener.OnFailed();
        }
    }

    public static Message stringToMessage_ONLY_OUT(String texto, ContactAbstract emisor)
    {
        Message retorno = new Message();

        try
        {
            retorno.setBody(texto);
            retorno.setOut(true);

            //region Fecha
            retorno.setfEnviado(TOOL.getDateNowTOTALStr());
            //endregion

            //region IDs
            retorno.setID(-1);
            // emisor is the conversation partner and must not be null. Otherwise the exception is
            // logged, and the message comes back with only body, out flag, send date and ID -1
            // set.
            retorno.setDestinyId(emisor.getIdAbstract());
            retorno.setDestinyType(emisor.getTypeAbstract());

            // For a group destination the current contact is recorded as sender with type "O".
            // Without a current contact, the sender fields keep 0 and null.
            if(emisor.getTypeAbstract().equals("G"))
            {
                if(VALUES.getInstance().data != null &&
                        VALUES.getInstance().data.contact_CURRENT != null)
                {
                    retorno.setSenderId(VALUES.getInstance().data.contact_CURRENT.getID());
                    retorno.setSenderType("O"); //somos un operador
                }
            }

            retorno.setSent(false);
            //endregion
        } catch (Exception ex)
        {
            Ex.onError(ex);
        }


        return retorno;
    }

    public static Message getNewFromSoapObject(SoapObject soMSG)
    {
        Message retorno = null;

        try
        {
            // Created first, so a missing or malformed property still returns the fields read so
            // far instead of null.
            retorno = new Message();

            retorno.setDestinyType(soMSG.getProperty("FromType").toString());
            retorno.setDestinyId(Integer.parseInt(soMSG.getProperty("FromId").toString()));
            // A group message names its sender apart from the group it came through
            if (soMSG.hasProperty("SenderId"))
            {
                retorno.setSenderId(Integer.parseInt(soMSG.getProperty("SenderId").toString()));
                retorno.setSenderType(soMSG.getProperty("SenderType").toString());
            }

            retorno.setfEnviado(TOOL.toValString(soMSG.getProperty("FechaEnvio").toString()));


            if (soMSG.hasProperty("FechaRecibido"))
            {
                retorno.setfRecido(TOOL.toValString(soMSG.getProperty("FechaRecibido").toString()));
            }

            if (soMSG.hasProperty("FechaLeido"))
            {
                retorno.setfLeido(TOOL.toValString(soMSG.getProperty("FechaLeido").toString()));
            }

            retorno.setID(Integer.parseInt(soMSG.getProperty("ID").toString()));
            retorno.setDestinyName("");
            // The alert flag is 1 only for the exact text "True"; DontRepeat below needs the exact
            // lowercase "true".
            retorno.setValReqResp(soMSG.getProperty("ReqResp").toString().equals("True") ? 1 : 0);

            // A missing or empty send date is replaced with the current time.
            if (retorno.getfEnviado() == null || retorno.getfEnviado().equals(""))
                retorno.setfEnviado(TOOL.getDateNowTOTALStr());

            // The received date is always set to now, after any FechaRecibido read above, so it
            // replaces that value.
            retorno.setfRecido(TOOL.getDateNowTOTALStr());

            ContactAbstract cAbs = retorno.getContactAbstract();

            // isResp turns on when DS_Message.hasMessageWithReqResp, called with this destination,
            // true and 1, returns true; otherwise it stays false.
            boolean hasResp = DS_Message.hasMessageWithReqResp(cAbs, true, 1);
            if(hasResp) retorno.setResp(true);

            retorno.setBody(TOOL.toValString(soMSG.getProperty("Body").toString()));
            retorno.setDontRepeat(soMSG.getProperty("DontRepeat").toString().equals("true"));

            // LIGAS:::{Liga1}#:#{Liga2}:::{Numero de ligas totales}:::[EXTRAS_V1:]{CAMPOS}
            if(soMSG.hasProperty("Extra"))
            {
                String aux = TOOL.toValString(soMSG.getProperty("Extra").toString());
                retorno.setExtras_V1(aux.contains("|EXTRAS_V1:") ? aux.replace("|EXTRAS_V1:", "") : aux);
            }



            retorno.setOut(false);
        }
        catch (Exception ex)
        {
            Ex.onError(ex);
        }


        return  retorno;
    }


    //region MessageListener
    public interface MessageListener
    {
        void OnSuccess();
        void OnFailed();
    }

    //endregion
}
