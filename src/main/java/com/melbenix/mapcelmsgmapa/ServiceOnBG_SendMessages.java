package com.melbenix.mapcelmsgmapa;

import DTO.Message;

import db_utils.DS_Message;

import org.ksoap2.serialization.SoapObject;

import others.SERVER;
import others.WSResult;

import utils.Ex;
import utils.Logger;

/**
 * Sends outgoing messages to the server. The calls block on the network, so callers run them off
 * the main thread (ConversationActivity through taskTool, MyAlarmReceiver on its own thread).
 */
public class ServiceOnBG_SendMessages {

    private static ServiceOnBG_SendMessages mInstance;

    public static synchronized ServiceOnBG_SendMessages getInstance() {
        if (mInstance == null)
            mInstance = new ServiceOnBG_SendMessages();
        return mInstance;
    }

    /**
     * On success the message gets the server id and its sent mark, in memory and in the database,
     * and the incoming messages it answers are marked answered. Synchronized and re-checked
     * against the stored row, so the send button and the alarm never send the same message twice.
     * Returns true when the message is (already) sent.
     */
    public synchronized boolean tryToSendOneMessage(Message msg) {
        if (msg == null)
            return false;

        try {
            if (msg.get_id() > 0) {
                Message stored = DS_Message.getByIdLocal(msg.get_id());
                if (stored != null && stored.isSent()) {
                    msg.setID(stored.getID());
                    msg.setSent(true);
                    return true;
                }
            }

            if (!App.app.hasNetwork()) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SendMessages", "", "tryToSendOneMessage: sin red, _id: " + msg.get_id()));
                return false;
            }

            SoapObject soapObject = SERVER.sendOneMessage(msg);
            WSResult result = WSResult.getNewFromSoapObject(soapObject);

            if (result == null) {
                Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SendMessages", "", "tryToSendOneMessage: sin respuesta, _id: " + msg.get_id()));
                return false;
            }

            Logger.Log(Logger.FName.MSG, new Logger.Exception(Logger.ExType.Info, 0, "SendMessages", "",
                    "tryToSendOneMessage Estatus: " + result.getEstatus() + ", IdInsertado: " + result.getIdInsertado() + ", Descripcion: " + result.getDescripcionStr()));

            // OK_ERR still stored the message (some recipients failed), so it counts as sent;
            // sending it again would duplicate it on the server.
            boolean estatusOk = WSResult.STATUS.OK.name().equals(result.getEstatus()) || WSResult.STATUS.OK_ERR.name().equals(result.getEstatus());
            if (!estatusOk || result.getIdInsertado() < 1)
                return false;

            msg.setID(result.getIdInsertado());
            msg.setSent(true);
            DS_Message.UpdateSent(msg);

            // The ids of the incoming messages that required a reply went with this message.
            DS_Message.updateRespuestas(msg, false);

            refreshScreens(msg);
            return true;
        } catch (Exception ex) {
            Ex.onError(ex);
        }
        return false;
    }

    /**
     * Both reloads post their view work to the UI thread themselves.
     */
    private void refreshScreens(Message msg) {
        try {
            if (ConversationActivity.FOCUSED && ConversationActivity.mInstance != null)
                ConversationActivity.mInstance.reloadMessages(msg.getContactAbstract(), false);
            else if (ChatsActivity.FOCUSED && ChatsActivity.mInstance != null)
                ChatsActivity.mInstance.reloadChats();
        } catch (Exception ex) {
            Ex.onError(ex);
        }
    }
}
