/*
 * Wraps the SOAP web service calls used for configuration and messaging, plus Firebase token
 * retrieval. Each public call builds a request with getSoapObject from named PropertySoap pairs.
 * It then sends the request through CALL_REQUEST, which expects a complex SoapObject reply, or
 * CALL_REQUEST_PRIMITIVE, which expects a single value. The endpoint URLs and the messaging
 * namespace come from App.app's server URL at call time. Failures do not propagate as exceptions.
 * Methods return null, "", "ERR" or -1 instead, and the public methods that catch exceptions
 * report them through Ex.onError.
 */
package others;

import DTO.Message;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.melbenix.mapcelmsgmapa.App;

import db_utils.DS_Message;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

import utils.Ex;
import utils.Logger;

public class SERVER {

    //region __PARAMETROS

    /**
     * Objeto para compartir las propiedades
     */
    public static class PropertySoap {
        /**
         * Name becomes the SOAP element name and Value its content, added in the order the pairs
         * are passed.
         */
        String Name;
        Object Value;

        /**
         * Each setter returns this, so a property can be built inline as new
         * PropertySoap().setName(..).setValue(..) inside an argument list.
         */
        public PropertySoap setName(String _name) {
            this.Name = _name;
            return this;
        }

        public PropertySoap setValue(Object _value) {
            this.Value = _value;
            return this;
        }
    }

    /**
     * The config namespace and the config SOAP action hold the same text. Calls that pass
     * SOAP_ACTION_CONFIG as the namespace therefore build the same request as calls that pass
     * NAMESPACE_Config.
     */
    final static String METHOD_NAME_SEND_MSG = "sendMessage",
            METHOD_NAME_SEND_FECHAS = "setFechas",
            METHOD_NAME_MESSAGES_NOT_RECEIVED_GET = "mensajesPendientes",
            METHOD_SET_KEY = "setKeyGCM",
            METHOD_ADD_CONTACT = "addContact",
            METHOD_GET_CONFIG_EXTRA_V2 = "getConfigExtraV2",
            METHOD_GET_DATA = "getData",
            METHOD_MSG_RECHAZADO = "mgsRechazado",
            METHOD_MSG_KEEPALIVE = "keepAlive",
            NAMESPACE_Config = "http://www.mapcel.com/addon/",
            SOAP_ACTION_CONFIG = "http://www.mapcel.com/addon/";

    /**
     * Regresa el WebService de AddOnConfig
     *
     * @return String
     */
    public static String getURL_FOR_CONFIG() {
        // The server base URL is read on every call, so a change in App.app applies to the next
        // request without any reset here.
        return App.app.getSERVER_URL() + "GCMMapCEL/FireCloudMessaging_DATA_V2/WS_AddOnConfig.asmx";
    }

    /**
     * Regresa el WebService de Messaging
     *
     * @return String
     */
    public static String getURL_FOR_MESSAGING() {
        return App.app.getSERVER_URL() + "GCMMapCEL/GCM_MESSAGES/WSGCM.asmx";
    }

    /**
     * ulr base para todas las peticiones y acciones de mensajeria
     */
    public static String getSOAP_ACTION_MESSAGES() {
        // The messaging methods use the server base URL both as SOAP namespace and as action
        // prefix, which is why two getters return the same value.
        return App.app.getSERVER_URL();
    }

    public static String getNAMESPACE_Msg() {
        return App.app.getSERVER_URL();
    }

    //endregion

    //region PROCECOS SOPAP
    /**
     * Crea un obejt formado de datos
     *
     * @param METHOD Nombre del metodo
     * @param NAMESPACE Espaceio del metodo
     * @param properties Propiedades que se enviaran
     * */
    private static SoapObject getSoapObject(String METHOD, String NAMESPACE, PropertySoap... properties) {
        // An exception while adding properties is logged, and the method returns null instead of a
        // partial request.
        try {
            SoapObject request = new SoapObject(NAMESPACE, METHOD);
            for (int index = 0; index < properties.length; index++)
                request.addProperty(properties[index].Name, properties[index].Value);
            return request;
        } catch (Exception e) {
           Ex.onError(e);
        }
        return null;
    }

    /**
     * Hace el llamado al publico
     *
     * @param SOAP_ACTION url del namespace
     * @param URL WSDL del metodo
     * @param request Objeto con propiedades
     * */
    private static SoapObject CALL_REQUEST(String URL, String SOAP_ACTION, SoapObject request) {
        try {
            // The request goes out as a SOAP 1.1 envelope, with ksoap2's dotNet flag set for a
            // .NET-style service. The SOAPAction header is the prefix plus the method name. For
            // sendOneMessage that is the server base URL followed by "sendMessage".
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            try {
                androidHttpTransport.call(SOAP_ACTION + request.getName(), envelope);
                // If the reply is a primitive, the cast throws ClassCastException. That exception
                // is not caught by the inner handlers, so the outer catch logs it and the method
                // returns null.
                return (SoapObject) envelope.getResponse();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                Ex.onError(e);
                e.printStackTrace();
            }
        } catch (Exception e) {
           Ex.onError(e);
        }
        return null;
    }

    /**
     * Same transport as CALL_REQUEST, for methods that answer with a single value such as a number
     * or string. Any failure, including a complex reply that fails the cast, returns null.
     */
    private static SoapPrimitive CALL_REQUEST_PRIMITIVE(String URL, String SOAP_ACTION, SoapObject request) {
        try {
            final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);
            final HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);
            try {
                androidHttpTransport.call(SOAP_ACTION + request.getName(), envelope);
                return (SoapPrimitive) envelope.getResponse();
            } catch (IOException e) {
                Ex.onError(e);
            } catch (XmlPullParserException e) {
                Ex.onError(e);
            }
        } catch (Exception e) {
           Ex.onError(e);
        }
        return null;
    }
    //endregion

    //region METODOS GET

    /**
     * Obtiene la tabla de configuraciones
     *
     * @param _UniqueID Id del usuario
     * @param _UniqueIdIsIMEI Si es true entonces el id sera IMEI
     * */
    public static SoapObject getData(String _UniqueID, boolean _UniqueIdIsIMEI) {
        try {
            SoapObject request = getSoapObject(METHOD_GET_DATA, NAMESPACE_Config,
                    new PropertySoap().setName("UniqueID").setValue(_UniqueID),
                    new PropertySoap().setName("UniqueIdIsIMEI").setValue(_UniqueIdIsIMEI)
            );
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "getData UniqueID: " + _UniqueID + ", UniqueIdIsIMEI: " + _UniqueIdIsIMEI));
            // A null result means the call failed or the reply was not a complex object. Callers
            // must check for null before reading fields.
            return CALL_REQUEST(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, request);
        } catch (Exception ex) {
           Ex.onError(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Obtiene la configuracion extra
     *
     * @param _UniqueID   Id del usuario
     * @param _UniqueIdIsIMEI Si es true entonces el id sera IMEI
     * @param _APP_VERSION Version de la app
     * */
    public static SoapObject getConfigExtra_V2(String _UniqueID, boolean _UniqueIdIsIMEI, String _APP_VERSION) {
        try {
            SoapObject soapObject = getSoapObject(METHOD_GET_CONFIG_EXTRA_V2, NAMESPACE_Config,
                    new PropertySoap().setName("UniqueID").setValue(_UniqueID),
                    new PropertySoap().setName("UniqueIdIsIMEI").setValue(_UniqueIdIsIMEI),
                    new PropertySoap().setName("AppVersion").setValue(_APP_VERSION)
            );
            return CALL_REQUEST(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, soapObject);
        } catch (Exception ex) {
           Ex.onError(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /*
     * Add contato
     *
     * @param userId
     * @param toAddType
     * @param idToAdd
     *
     * @return respuesta del servidor, o "ERR" si falla
     * */
    public static String addContact(int userId, String toAddType, int idToAdd) {
        try {
            SoapObject request = getSoapObject(METHOD_ADD_CONTACT, NAMESPACE_Config,
                    new PropertySoap().setName("userId").setValue(userId),
                    new PropertySoap().setName("toAddType").setValue(toAddType),
                    new PropertySoap().setName("idToAdd").setValue(idToAdd)
            );
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "addContact userId: " + userId + ", ToAddType: " + toAddType + ", idToAdd: " + idToAdd));
            SoapPrimitive primitiveResponse = CALL_REQUEST_PRIMITIVE(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, request);
            // The text "ERR" covers both a failed call and an exception while building the
            // request. A server reply that is itself "ERR" cannot be told apart from these.
            return primitiveResponse == null ? "ERR" : primitiveResponse.toString();
        } catch (Exception ex) {
           Ex.onError(ex);
            return "ERR";
        }
    }

    /**
     * Envia la fecha recibida o fecha leida de un mensaje
     * */
    public static synchronized String sendMsgParams(Message _msg) {
        try {
            SoapObject soapObject = getSoapObject(METHOD_NAME_SEND_FECHAS, getNAMESPACE_Msg(),
                    new PropertySoap().setName("idUser").setValue(VALUES.getInstance().data.contact_CURRENT.getContactAbstract().getIdAbstract()),
                    new PropertySoap().setName("typeUser").setValue(VALUES.getInstance().data.contact_CURRENT.getContactAbstract().getTypeAbstract()),
                    new PropertySoap().setName("idmessage_str").setValue(_msg.getID()),
                    new PropertySoap().setName("fRecibido").setValue(_msg.getfRecido()),
                    new PropertySoap().setName("fLeido").setValue(_msg.getfLeido())
            );
            SoapPrimitive primitiveResponse = CALL_REQUEST_PRIMITIVE(getURL_FOR_MESSAGING(), getSOAP_ACTION_MESSAGES(), soapObject);
            return primitiveResponse != null ? primitiveResponse.toString() : "";
        } catch (Exception e) {
           Ex.onError(e);
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Hace el envío del mensaje al servidor
     * */
    public static synchronized SoapObject sendOneMessage(Message _msg) {
        // When no current contact is loaded, the message is still sent with an empty fromName and
        // fromId -1.
        try {
            String name = "";
            int userId = -1;
            if (VALUES.getInstance().data != null && VALUES.getInstance().data.contact_CURRENT != null) {
                userId = VALUES.getInstance().data.contact_CURRENT.getID();
                name = VALUES.getInstance().data.contact_CURRENT.getName();
            }

            // The ids of the messages being answered are taken from the local store and sent as a
            // single string.
            String _IdsAResponder = DS_Message.getIds(_msg);
            SoapObject soapObject = getSoapObject(METHOD_NAME_SEND_MSG, getNAMESPACE_Msg(),
                    new PropertySoap().setName("fromName").setValue(name),
                    new PropertySoap().setName("fromType").setValue("O"),
                    new PropertySoap().setName("fromId").setValue(userId),
                    new PropertySoap().setName("toType").setValue(_msg.getContactAbstract().getTypeAbstract()),
                    new PropertySoap().setName("toIdUser").setValue(_msg.getContactAbstract().getIdAbstract()),
                    new PropertySoap().setName("message_str").setValue(_msg.getBody()),
                    new PropertySoap().setName("fecEnviado").setValue(_msg.getfEnviado()),
                    new PropertySoap().setName("IdsAResponder").setValue(_IdsAResponder),
                    new PropertySoap().setName("reqRespuesta").setValue(_msg.ValReqResp() == 1)
            );
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "sendOneMessage BODY: " + _msg.getBody() + ", fromId: " + userId + ", toIdUser: " + _msg.getContactAbstract().getIdAbstract() + ", toType: " + _msg.getContactAbstract().getTypeAbstract()));
            return CALL_REQUEST(getURL_FOR_MESSAGING(), getSOAP_ACTION_MESSAGES(), soapObject);
        } catch (Exception ex) {
           Ex.onError(ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Obtiene los mensajes que no se han recibido
     *
     * @param fromId Identificador del usuario que consulta sus mensajes pendientes
     * */
    public static SoapObject getMessagesNotReceived(int fromId) {
        try {
            SoapObject request = getSoapObject(METHOD_NAME_MESSAGES_NOT_RECEIVED_GET, getNAMESPACE_Msg(),
                    new PropertySoap().setName("toUserId").setValue(fromId),
                    new PropertySoap().setName("toUserType").setValue("O")
            );
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "getMessagesNotReceived fromId: " + fromId));
            return CALL_REQUEST(getURL_FOR_MESSAGING(), getSOAP_ACTION_MESSAGES(), request);
        } catch (Exception ex) {
           Ex.onError(ex);
            ex.printStackTrace();
        }
        return null;
    }


    /**
     * hasError is true when reading or storing the Firebase token threw.
     */
    public interface regiterListener {
        void onGetTokenFcmID(boolean hasError);
    }

    /**
     * Returns -1 without any network call when the id or the FCM token is empty. Otherwise it
     * returns the server's integer reply. The log line masks the token. The code treats values of
     * 1 or more as registered and logs -1 and -2 as null and empty parameters on the server side.
     */
    public static int sendGCMIdToServer(String _UniqueID, boolean _UniqueIdIsIMEI, String regIdFCM) {
        int res = -1;
        if (_UniqueID == null || _UniqueID.equals("") || regIdFCM.equals(""))
            return res;

        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "sendGCMIdToServer _UniqueID: " + _UniqueID + ", UniqueIdIsIMEI: " + _UniqueIdIsIMEI + ", regIdGCM: ***"));
        SoapObject request = getSoapObject(METHOD_SET_KEY, SOAP_ACTION_CONFIG,
                new PropertySoap().setName("UniqueID").setValue(_UniqueID),
                new PropertySoap().setName("UniqueIdIsIMEI").setValue(_UniqueIdIsIMEI),
                new PropertySoap().setName("regGCMId").setValue(regIdFCM)
        );
        try {
            SoapPrimitive RESP = CALL_REQUEST_PRIMITIVE(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, request);
            String res_str = RESP.toString();
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "sendGCMIdToServer CALL_REQUEST_PRIMITIVE->res: " + res_str));
            // If parsing throws, res keeps its starting value of -1, so a non-numeric reply looks
            // like a failure to callers.
            res = Integer.parseInt(res_str);
            if (res >= 1)
                Log.d("MapCELChats", "Registrado en mi servidor.");
            else if (res == -1)
                Log.d("MapCELChats", "Parametros en servidor NULL.");
            else if (res == -2)
                Log.d("MapCELChats", "Parametros en servidor VACIOS.");

        } catch (Exception e0) {
           Ex.onError(e0);
            Log.d("MapCELChats", "Error registro en mi servidor: " + e0.getCause() + " || " + e0.getMessage());
        }
        return res;
    }

    /**
     * When a token is already stored, the listener is told at once with no error. The asynchronous
     * token request is still made either way.
     */
    public static void FCM_SERVICE_GET_ID(regiterListener regiterListener) {
        try {
            if (App.app.hasFcmToken()) {
                regiterListener.onGetTokenFcmID(false);
            }
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                // A failed task is only logged and the listener is not called. Success stores the
                // token in App.app before the listener runs, so the listener can read it from
                // there.
                if (task.isSuccessful()) {
                    boolean hasError;
                    try {
                        final String TOKEN = task.getResult();
                        App.app.setFCM_TokenId(TOKEN);
                        Log.d("MapCELChats", "Registrado en GCM");
                        hasError = false;
                    } catch (Exception ex) {
                       Ex.onError(ex);
                        Log.d("MapCELChats", "Error registro en FCM onComplete:" + ex.getMessage());
                        hasError = true;
                    }
                    regiterListener.onGetTokenFcmID(hasError);
                } else {
                    Log.w("MapCELChats", "getInstanceId failed", task.getException());
                }
            });
        } catch (Exception ex) {
           Ex.onError(ex);
            Log.d("MapCELChats", "Error registro en FCM:" + ex.getMessage());
        }
    }

    /**
     * @param _MOTIVO Motivo del rechazo
     * @param _MSGID  Id del mensaje rechazado
     * @return respuesta del servidor, o -1 si falla
     * */
    public static int send_MotivoMsgRechazo(String _MOTIVO, long _MSGID) {
        // Returns -1 without a call when the reason is empty or the message id is below 1. A
        // negative server reply is also passed to Ex.onError, as well as being returned.
        int res = -1;
        if (_MOTIVO == null || _MOTIVO.equals("") || _MSGID < 1)
            return res;

        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "send_MotivoMsgRechazo Motivo: " + _MOTIVO + ", MessageId: " + _MSGID));
        SoapObject request = getSoapObject(METHOD_MSG_RECHAZADO, SOAP_ACTION_CONFIG,
                new PropertySoap().setName("Motivo").setValue(_MOTIVO),
                new PropertySoap().setName("MessageId").setValue(_MSGID)
        );
        try {
            SoapPrimitive RESP = CALL_REQUEST_PRIMITIVE(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, request);
            String res_str = RESP.toString();
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "send_MotivoMsgRechazo CALL_REQUEST_PRIMITIVE->res: " + res_str));
            res = Integer.parseInt(res_str);
            if (res < 0) {
                Log.d("MapCELChats", "Error al actualizar MSG rechazado : " + _MSGID);
                Ex.onError("Error al actualizar MSG rechazado : " + _MSGID);
            }
        } catch (Exception e0) {
           Ex.onError(e0);
            Log.d("MapCELChats", "Error al actualizar MSG rechazado : " + e0.getCause() + " || " + e0.getMessage());
        }
        return res;
    }

    /**
     * @param _token Atributo para diferenciar al usuario
     * @return respuesta del servidor, o -1 si falla
     * */
    public static int send_KeepAlive(String _token) {
        int res = -1;
        if (_token == null || _token.equals(""))
            return res;

        Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "send_KeepAlive token: ***"));
        SoapObject request = getSoapObject(METHOD_MSG_KEEPALIVE, SOAP_ACTION_CONFIG,
                new PropertySoap().setName("token").setValue(_token)
        );
        try {
            SoapPrimitive RESP = CALL_REQUEST_PRIMITIVE(getURL_FOR_CONFIG(), SOAP_ACTION_CONFIG, request);
            String res_str = RESP.toString();
            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SERVER", "", "send_KeepAlive CALL_REQUEST_PRIMITIVE->res: " + res_str));
            res = Integer.parseInt(res_str);
            if (res < 0) {
                Log.d("MapCELChats", "Error keepAlive");
                Ex.onError("Error keepAlive");
            }
        } catch (Exception e0) {
           Ex.onError(e0);
            Log.d("MapCELChats", "Error keepAlive" + e0.getCause() + " || " + e0.getMessage());
        }
        return res;
    }

    //endregion


}
