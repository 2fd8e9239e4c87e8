/*
 * Pairs a stored Message with the contact or group on the other side of the conversation, so a
 * chat list can show who each thread is with. getAllDistinct builds that list from the local
 * messages table. It takes each distinct destination, keeps its last message, resolves the party
 * from the lists loaded in VALUES, and orders the chats so the highest message _id comes first.
 * When no contact or group is resolved, getContactAbstract falls back to the message's own
 * identity.
 */
package DTO;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import db_utils.DB;
import db_utils.DS_Message;

import java.util.ArrayList;

import utils.Ex;

public class Chat {

    private Message message;
    private OBJ obj;

    public OBJ getOBJ(){
        return obj;
    }

    public Message getMessage(){
        return message;
    }

    public void setOBJ(OBJ o){
        obj = o;
    }

    public void setMessage(Message m){
        message = m;
    }

    /**
     * Resolves obj from the destination: "O" and "S" are looked up as contacts, "G" as a group.
     * Any other type, or withObj false, leaves obj null.
     */
    public  Chat(Message message, boolean withObj){
        this.message = message;
        if(withObj){
            if(message.getDestinyType().equals("O")){
                obj = Contact.getFromList(this.message);
            }
            else if(message.getDestinyType().equals("S")){
                obj = Contact.getFromList(this.message);
            }
            else if(message.getDestinyType().equals("G")){
                obj = Grupo.getFromList(this.message);
            }
        }
    }

    /**
     * Resolves obj from the sender side instead, and only for "O" and "S" senders. The third
     * argument is not read; it only selects this overload.
     */
    public Chat(Message message, boolean withObj, boolean sender){
        this.message = message;
        if(withObj){
            if(message.getSenderType().equals("O"))
                obj = Contact.getFromListSender(this.message);
            else  if(message.getSenderType().equals("S"))
                obj = Contact.getFromListSender(this.message);
        }
    }

    /**
     * Prefers the resolved contact or group, and falls back to the identity carried by the message
     * when nothing was resolved.
     */
    public ContactAbstract getContactAbstract(){
        if(getOBJ() != null){
            return  obj.getContactAbstract();
        }
        return getMessage().getContactAbstract();
    }

    /**
     * Returns null rather than an empty list when no destination yields a last message, and also
     * on any error.
     */
    public static ArrayList<Chat> getAllDistinct() {
        try {
            SQLiteDatabase db = DB.getInstance().getDataBaseSQL();

            ArrayList<Chat> list = null;
            Cursor c = db.rawQuery(" select distinct destiny_id, destiny_type from messages", null);
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Destinations for which DS_Message.getLast returns null are skipped.
                Message message = DS_Message.getLast(c.getInt(0), c.getString(1));
                if (message != null) {
                    Chat chat = new Chat(message, true);
                    if (list == null)
                        list = new ArrayList<>();
                    list.add(chat);
                }
                c.moveToNext();
            }
            c.close();
            if(list != null) {
                try {
                    if (list.size() >= 1) {
                        // Repeated adjacent swaps sort the chats by last-message _id, descending.
                        // For example, ids 3,7,5 become 7,3,5 and then 7,5,3 in the first pass.
                        for (int i = 0; i < list.size(); i++) {
                            for (int j = 0; j < list.size(); j++) {
                                if (j + 1 < list.size()) {
                                    Chat o = list.get(j);
                                    Chat o2 = list.get(j + 1);
                                    if (o2.getMessage().get_id() > o.getMessage().get_id()) {
                                        list.set(j, o2);
                                        list.set(j + 1, o);
                                    }
                                }
                            }
                        }
                    }
                }
                catch(Exception e){
                    Ex.onError(e);
                }
            }
            return list;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }
}
