/*
 * Stores Message objects in one SQL table through static methods and reads them back. The
 * column-name constants feed both the schema strings (create, drop, index, alter) and every query
 * and ContentValues write. Reads select columns in the ALL_COLUMNS order and turn each row into a
 * Message through cursorToMessage. Rows carry two ids: the autoincrement _id set on insert, and
 * the message's own id column; some lookups and updates key on one and some on the other. Folio,
 * proposito and DS_FechasGrupos rows are loaded, saved or deleted alongside messages, and failures
 * go to Ex.onError and become a default return value instead of an exception.
 */
package db_utils;

import DTO.ContactAbstract;
import DTO.Message;

import android.content.ContentValues;
import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.Ex;
import utils.TOOL;

public class DS_Message {

	public static final String TABLE_NAME="messages";
	/**
	 * Autoincrement key filled in by Save from the insert result; getByIdLocal, UpdateSent and
	 * delete(Message) key on it.
	 */
	public static final String COL_ID_LOCAL="_id";
	/**
	 * The message's own id, matched by get, UpdateFechas, updateIsResp and
	 * existeMessageYNoEsReenviado; the schema does not make it unique, so several rows may share
	 * one value.
	 */
	public static final String COL_ID="id";
	public static final String COL_DESTINY_ID="destiny_id";
	public static final String COL_DESTINY_TYPE="destiny_type";
    public static final String COL_DESTINY_NAME="destiny_name";
	public static final String COL_SENDER_ID="sender_id";
	public static final String COL_SENDER_TYPE="sender_type";
	public static final String COL_BODY="body";
	public static final String COL_FECHA_ENVIADO="fecha_enviado";
	/**
	 * SQL text uses only this constant, whose value is the stored column name.
	 */
	public static final String COL_FECHA_RECIBIDO="fecha_recivido";
	public static final String COL_FECHA_LEIDO="fecha_leido";
	public static final String COL_IS_OUT="is_out";
	public static final String COL_IS_SENT="is_sent";
	/**
	 * Holds 0, 1 or 2 as used here: queries look for 1, and updateRespuestas moves rows from 1 to
	 * 2 so they no longer match.
	 */
	public static final String COL_REQ_RESP="req_resp";
	public static final String COL_IS_RESP="is_resp";
	public static final String COL_IS_REENVIADO="is_reenviado";
	public static final String COL_DONT_REPEAT_NOTIF="dont_repeat";
    public static final String COL_EXTRAS_V1 = "extras_v1";
    public static final String COL_FOLIO_ID = "folio_id";
    public static final String COL_PROPOSITO_ID = "proposito_id";

    // ------------- TABLE ---------------

    public static final String ALTER_ADD_COLUMN_FOLIO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_FOLIO_ID + " INTEGER DEFAULT 0 ";
    /**
     * Both ALTER statements are meant for a table that lacks these columns, and existing rows then
     * read 0. CREATE_TABLE_QUERY already defines both, so running them on such a table fails with
     * a duplicate column.
     */
    public static final String ALTER_ADD_COLUMN_PROPOSITO = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PROPOSITO_ID + " INTEGER DEFAULT 0 ";

    public static final String CREATE_TABLE_QUERY="create table "+TABLE_NAME+"(" +
			COL_ID_LOCAL +" integer primary key autoincrement, "+
			COL_ID+" long, "+
			COL_DESTINY_ID+" integer, "+
			COL_DESTINY_TYPE+" text, "+
            COL_DESTINY_NAME+" text, "+
			COL_SENDER_ID+" integer, "+
			COL_SENDER_TYPE+" text, "+
			COL_BODY+" text, "+
			COL_FECHA_ENVIADO+" text, "+
			COL_FECHA_RECIBIDO+" text, "+
			COL_FECHA_LEIDO+" text, "+
			COL_IS_OUT+" integer, "+
            COL_IS_SENT+" integer, "+
            COL_REQ_RESP+" integer, "+
			COL_IS_RESP+" integer, "+
			COL_DONT_REPEAT_NOTIF+" integer, "+
			COL_IS_REENVIADO+" integer, "+
			COL_EXTRAS_V1+" text, "+
            COL_FOLIO_ID+" integer, "+
            COL_PROPOSITO_ID+" integer"+
			"); ";

	public static final String DESTROY_TABLE_QUERY=" DROP TABLE IF EXISTS "+TABLE_NAME;

	/**
	 * Each index matches a WHERE clause below: destination id and type for getAllMessages and
	 * getLast, plus req_resp for the req/resp checks, direction and read date for the unread
	 * queries, id for get, and is_sent/is_out/_id for getAllMessagesNotSent.
	 */
	public static final String CREATE_INDEX_ID_TYPE="CREATE INDEX idx_destiny ON "+TABLE_NAME+" ("+COL_DESTINY_ID+", "+COL_DESTINY_TYPE+");";
	public static final String CREATE_INDEX_ID_TYPE_REQ="CREATE INDEX idx_destiny_req ON "+TABLE_NAME+" ("+COL_DESTINY_ID+", "+COL_DESTINY_TYPE+", "+COL_REQ_RESP+");";
	public static final String CREATE_INDEX_LEIDO_OUT="CREATE INDEX idx_leido_out ON "+TABLE_NAME+" ("+COL_IS_OUT+", "+COL_FECHA_LEIDO+");";
    public static final String CREATE_INDEX_COL_ID = "CREATE INDEX idx_col_id ON " + TABLE_NAME + " ("+COL_ID+");";

    public static final String CREATE_INDEX_NO_SENT = "CREATE INDEX idx_no_sent ON " +TABLE_NAME+" ("+COL_IS_SENT+", "+COL_IS_OUT+", "+COL_ID_LOCAL+");";
	public static final String CREATE_INDEX_LEIDO_RECIBIDO_OUT="CREATE INDEX idx_leido_recibido_out ON "+TABLE_NAME+" ("+COL_IS_OUT+", "+COL_FECHA_LEIDO+", "+COL_FECHA_RECIBIDO+");";

    /**
     * Yields one row for each distinct destination id and type pair in the table.
     */
    public static final String SEL_DISTINCT=" select distinct "+COL_DESTINY_ID+", "+COL_DESTINY_TYPE+" from "+TABLE_NAME;

    /**
     * The order here must match ALL_COLUMNS_ARRAY and the positions 0 to 19 that cursorToMessage
     * reads; inserting or moving a column shifts every getter after it.
     */
    public static final String ALL_COLUMNS_STR=
            COL_ID_LOCAL+", "+
            COL_ID+", "+
            COL_DESTINY_ID+", "+
            COL_DESTINY_TYPE+", "+
            COL_DESTINY_NAME+", "+
            COL_SENDER_ID+", "+
            COL_SENDER_TYPE+", "+
            COL_BODY+", "+
            COL_FECHA_ENVIADO+", "+
            COL_FECHA_RECIBIDO+", "+
            COL_FECHA_LEIDO+", "+
            COL_IS_OUT+", "+
            COL_IS_SENT+", "+
            COL_REQ_RESP+", "+
            COL_IS_RESP+", "+
            COL_DONT_REPEAT_NOTIF+", "+
            COL_IS_REENVIADO+", "+
            COL_EXTRAS_V1+", "+
            COL_FOLIO_ID+", "+
            COL_PROPOSITO_ID;

    public static final String[] ALL_COLUMNS_ARRAY=new String[]{
            COL_ID_LOCAL,
            COL_ID,
            COL_DESTINY_ID,
            COL_DESTINY_TYPE,
			COL_DESTINY_NAME,
            COL_SENDER_ID,
            COL_SENDER_TYPE,
            COL_BODY,
            COL_FECHA_ENVIADO,
            COL_FECHA_RECIBIDO,
            COL_FECHA_LEIDO,
            COL_IS_OUT,
            COL_IS_SENT,
            COL_REQ_RESP,
            COL_IS_RESP,
			COL_DONT_REPEAT_NOTIF,
			COL_IS_REENVIADO,
            COL_EXTRAS_V1,
            COL_FOLIO_ID,
            COL_PROPOSITO_ID
	};



    //------------------- CRUD ------------------------

    public static Message get(long id){
		// Matches on the id column, not _id; the loop keeps the last row read, so duplicate ids
		// return the last one in cursor order, and no match or an error returns null.
		Message message=null;
		Cursor cursor;
		try {
			cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS_ARRAY, COL_ID + "=" + Long.toString(id), null, null, null, null);

			// On an empty cursor moveToFirst leaves it after the last row, so the loop body never
			// runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				message=cursorToMessage(cursor);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return message;
	}

	/**
	 * _id is the primary key, so at most one row can match and the loop runs once or not at all.
	 */
	public static Message getByIdLocal(long id_local){
		Message message=null;
		Cursor cursor;
		try {
			cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS_ARRAY, COL_ID_LOCAL + "=" + Long.toString(id_local), null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				message=cursorToMessage(cursor);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return message;
	}

	/**
	 * The destination id is put straight into the SQL while the type is bound to the placeholder.
	 * Ascending _id gives insertion order, and no match or an error yields an empty list.
	 */
	public static ArrayList<Message> getAllMessages(ContactAbstract ca){
		ArrayList<Message> lmessages=new ArrayList<>();
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select " +
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" where ("+COL_DESTINY_ID+" = "+ca.getIdAbstract() +
					" and "+COL_DESTINY_TYPE+" = ?" +
					") " +
					" order by "+COL_ID_LOCAL+" asc ", new String[]{String.valueOf(ca.getTypeAbstract())});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				lmessages.add(cursorToMessage(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return lmessages;
	}

	/**
	 * Selects outgoing rows still flagged unsent. Because the method is synchronized, two callers
	 * never build this list at once. UpdateSent later flips is_sent on each row by its _id.
	 */
	public static synchronized ArrayList<Message> getAllMessagesNotSent(){
		ArrayList<Message> lmessages=new ArrayList<>();
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().query(TABLE_NAME,ALL_COLUMNS_ARRAY,COL_IS_SENT+"=0 and "+COL_IS_OUT+"=1 and "+COL_ID_LOCAL+" > 0",null,null,null,null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				lmessages.add(cursorToMessage(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return lmessages;
	}

	public static int[] getCount(ContactAbstract ca){
		// Slot 0 counts incoming rows (is_out=0) and slot 1 outgoing; for example 3 received and 2
		// sent gives {3, 2}, and an error leaves any slot not yet filled at 0.
		int[] count={0,0};
		try {
			String q1 = " select count(*) from " +
					TABLE_NAME +
					" where "+COL_DESTINY_ID+" = "+ca.getIdAbstract() +
					" and "+COL_DESTINY_TYPE+" = ?" +
					"  and "+ COL_IS_OUT+"=0";

			String q2 = " select count(*) from " +
					TABLE_NAME +
					" where "+COL_DESTINY_ID+" = "+ca.getIdAbstract() +
					" and "+COL_DESTINY_TYPE+" = ?" +
					"  and "+ COL_IS_OUT+"=1";
			// Both queries have one placeholder, so the same argument array serves each.
			String[] args = new String[]{String.valueOf(ca.getTypeAbstract())};
			Cursor cursor;
			cursor=DB.getInstance().getDataBaseSQL().rawQuery(q1, args);
			cursor.moveToFirst();
			// count(*) always returns one row, so moveToFirst succeeds even when the count is 0.
			count[0]=cursor.getInt(0);
			cursor.close();

			cursor=DB.getInstance().getDataBaseSQL().rawQuery(q2, args);
			cursor.moveToFirst();
			count[1]=cursor.getInt(0);
			cursor.close();

		}catch (Exception ex){
			Ex.onError(ex);
		}
		return count;
	}

	/**
	 * Joins the ids of incoming rows still marked req_resp=1 for the message's contact; rows with
	 * ids 15 and 22 give "15,22", and no rows or an error gives "".
	 */
	public static String getIds(Message message){
		String res="";
		try {
			String q1 = " select "+DS_Message.COL_ID+" from " +
					DS_Message.TABLE_NAME +
					"  where "+DS_Message.COL_IS_OUT+"=0 " +
					" and "+DS_Message.COL_REQ_RESP+"=1 " +
					" and "+DS_Message.COL_DESTINY_ID+"="+message.getContactAbstract().getIdAbstract()+
					" and "+DS_Message.COL_DESTINY_TYPE+"=?";

			Cursor cursor;
			cursor=DB.getInstance().getDataBaseSQL().rawQuery(q1, new String[]{String.valueOf(message.getContactAbstract().getTypeAbstract())});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// A comma is added only before the second and later ids, so the string never
				// starts or ends with one.
				if(!res.equals(""))res+=",";
				res+=cursor.getString(0);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
			return "";
		}
		return res;
	}

	/**
	 * Looks at every contact: the unread incoming row with the highest _id, meaning the one
	 * inserted last, or null if none.
	 */
	public static Message getLastUnreadMessage(){
		Message message=null;
		try {

			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" WHERE "+COL_IS_OUT+"=0" +
					" AND ("+COL_FECHA_LEIDO+" is null or "+COL_FECHA_LEIDO+" = '') "+
					" order by "+COL_ID_LOCAL+" desc LIMIT 1",null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				message=cursorToMessage(cursor);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return message;
	}

	//Solo se consideran los mensajes no leidos recibidos hace 3 min o mas
	public static ArrayList<Message> getUnreadMessageAndOld(){
		// Returns null only on an error, so callers can tell a failure apart from an empty list.
		ArrayList<Message> res=null;;
		try {
			res=new ArrayList<>();
			Date hastaFecha=TOOL.addMinutesToDate(-3, new Date());//Restar 3 min de la fecha actual
			// SimpleDateFormat(String) uses the default time zone, and the filter compares text,
			// so it works only if fecha_recibido is stored in this same format. At 10:05:00 the
			// cutoff is 10:02:00: a row received at 10:01:30 qualifies, one at 10:03:00 does not,
			// and a null date never matches.
			String mySQLDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(hastaFecha);
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" WHERE "+COL_IS_OUT+"=0" +
					" AND ("+COL_FECHA_LEIDO+" is null or "+COL_FECHA_LEIDO+" = '') "+
					" AND "+COL_FECHA_RECIBIDO+" <= Datetime('"+mySQLDate+"') ",null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res.add(cursorToMessage(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
			return null;
		}
		return res;
	}

	/**
	 * Same filter as getUnreadMessageAndOld, stopped at one row; true if any row exists, false if
	 * none or on error.
	 */
	public static boolean hasUnreadMessageAndOld(){
		boolean res=false;;
		try {
			Date hastaFecha=TOOL.addMinutesToDate(-3, new Date());//Restar 3 min de la fecha actual
			String mySQLDate=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(hastaFecha);

			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" WHERE "+COL_IS_OUT+"=0" +
					" AND ("+COL_FECHA_LEIDO+" is null or "+COL_FECHA_LEIDO+" = '') "+
					" AND "+COL_FECHA_RECIBIDO+" <= Datetime('"+mySQLDate+"') " +
					" LIMIT 1",null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
                res = true;
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return res;
	}

	/**
	 * Same unread test without the three-minute age limit, over all contacts.
	 */
	public static boolean hasUnreadMessage(){
		boolean res=false;
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" WHERE "+COL_IS_OUT+"=0" +
					" AND ("+COL_FECHA_LEIDO+" is null or "+COL_FECHA_LEIDO+" = '') "+
					"LIMIT 1",null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res = true;
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
        return res;
	}

    /**
     * True only if a row with this id has is_reenviado=0; a row with the id but the flag set gives
     * false, the same as no row.
     */
    public static boolean existeMessageYNoEsReenviado(long id) {
        boolean res=false;;
        try {
            Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
                    " where "+DS_Message.COL_ID+"="+Long.toString(id) +
                    " AND "+DS_Message.COL_IS_REENVIADO+"=0 "+
                    " LIMIT 1",null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                res=true;
                cursor.moveToNext();
            }
            cursor.close();
        }catch (Exception ex){
            Ex.onError(ex);
        }
        return res;
    }

	/**
	 * Checks the contact's rows for the given req_resp value in either direction.
	 */
	public static boolean hasMessageWithReqResp(ContactAbstract ca, int reqResp) {
		boolean res=false;;
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" where "+COL_DESTINY_ID+"="+ca.getIdAbstract() +
					" AND "+COL_DESTINY_TYPE+"=?" +
					" AND "+COL_REQ_RESP+"="+reqResp+
					" LIMIT 1",new String[]{String.valueOf(ca.getTypeAbstract())});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res=true;
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return res;
	}

	/**
	 * Adds a direction filter to the two-argument version: isOut true matches is_out=1, false
	 * matches 0.
	 */
	public static boolean hasMessageWithReqResp(ContactAbstract ca, boolean isOut, int reqResp) {
		boolean res=false;;
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" where "+COL_DESTINY_ID+"="+ca.getIdAbstract() +
					" AND "+COL_DESTINY_TYPE+"=?" +
					" AND "+COL_IS_OUT+"="+((isOut)?"1":"0")+
					" and "+COL_REQ_RESP+"="+reqResp+
					" LIMIT 1",new String[]{String.valueOf(ca.getTypeAbstract())});

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res=true;
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return res;
	}

	/**
	 * Looks across all contacts for a row in the given direction with req_resp still at 1.
	 */
	public static boolean hasAnyMessageWithReqResp(boolean isOut) {
		boolean res=false;;
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" where "+COL_IS_OUT+"="+((isOut)?"1":"0")+
					" and "+COL_REQ_RESP+"= 1"+
					" LIMIT 1",null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res=true;
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return res;
	}

	/**
	 * Same selection as getAllMessages, but takes the destination id and type directly and keeps
	 * only the highest _id row.
	 */
	public static Message getLast(int destiny_id, String destiny_type) {
		Message res=null;
		try {
			Cursor cursor= DB.getInstance().getDataBaseSQL().rawQuery(" select  "+
                    ALL_COLUMNS_STR+" from "+ TABLE_NAME+
					" where ("+COL_DESTINY_ID+" = "+destiny_id +
					" and "+COL_DESTINY_TYPE+" = ?" +
					") " +
					" order by "+COL_ID_LOCAL+" desc LIMIT 1 ", new String[]{String.valueOf(destiny_type)});
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				res=cursorToMessage(cursor);
				cursor.moveToNext();
			}
			cursor.close();
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return res;
	}

	/**
	 * Reads by position and expects the cursor to sit on a row whose columns are in ALL_COLUMNS
	 * order. If a getter throws, the partly filled Message is still returned.
	 */
	public static Message cursorToMessage(Cursor cursor) {
		if(cursor==null)return null;
		Message message=new Message();
		try {
			message.set_id(cursor.getLong(0));
			message.setID(cursor.getLong(1));
			message.setDestinyId(cursor.getInt(2));
			message.setDestinyType(cursor.getString(3));
			message.setDestinyName(cursor.getString(4));
			message.setSenderId(cursor.getInt(5));
			message.setSenderType(cursor.getString(6));
			message.setBody(cursor.getString(7));
			message.setfEnviado(cursor.getString(8));
			message.setfRecido(cursor.getString(9));
			message.setfLeido(cursor.getString(10));
			// Flags are stored as integers, and only exactly 1 reads as true.
			message.setOut((cursor.getInt(11)==1));
			message.setSent((cursor.getInt(12)==1));
			message.setValReqResp(cursor.getInt(13));
			message.setResp((cursor.getInt(14)==1));
			message.setDontRepeat((cursor.getInt(15)==1));
			message.setIsReenviado(cursor.getInt(16)==1);
			message.setExtras_V1(cursor.getString(17));
   			message.setFolioId(cursor.getInt(18));
   			message.setPropositoId(cursor.getInt(19));
			//Se cargan el folio y el proposito leidos, solo si el mensaje tiene ambos; sin ellos
			//guardados, su id vuelve a 0
			if (message.hasFolioAndProposito()) {
				// Each message with both ids costs two extra lookups, so a list of N such messages
				// runs 2N more queries.
				message.setFolio(DS_Folio.get(message.getFolioId()));
				message.setProposito(DS_Proposito.get(message.getPropositoId()));
			}
		}catch (Exception ex){
			Ex.onError(ex);
		}
		return message;
	}

	//------------------- CRUD ------------------------

	public static void Save(Message message){
		// Each call inserts a new row and never updates one, so saving the same message twice
		// leaves two rows with the same id column. The value returned by insert is written back to
		// _id.
		try {
			ContentValues values=new ContentValues();
			values.put(COL_ID,message.getID());
			values.put(COL_DESTINY_ID,message.getDestinyId());
			values.put(COL_DESTINY_TYPE,message.getDestinyType());
			values.put(COL_DESTINY_NAME,message.getDestinyName());
			values.put(COL_SENDER_ID,message.getSenderId());
			values.put(COL_SENDER_TYPE,message.getSenderType());
			values.put(COL_BODY,message.getBody());
			values.put(COL_FECHA_ENVIADO,message.getfEnviado());
			values.put(COL_FECHA_RECIBIDO,message.getfRecido());
			values.put(COL_FECHA_LEIDO,message.getfLeido());
			values.put(COL_IS_OUT,(message.isOut())?1:0);
			values.put(COL_IS_SENT,(message.isSent())?1:0);
			values.put(COL_REQ_RESP,message.ValReqResp());
			values.put(COL_IS_RESP,(message.isResp())?1:0);
			values.put(COL_DONT_REPEAT_NOTIF,(message.isDontRepeat())?1:0);
			values.put(COL_IS_REENVIADO,(message.isReenviado())?1:0);
            values.put(COL_EXTRAS_V1,message.getExtras_V1());
            values.put(COL_FOLIO_ID,message.getFolioId());
            values.put(COL_PROPOSITO_ID,message.getPropositoId());
				long insertId= DB.getInstance().getDataBaseSQL().insert(TABLE_NAME,null,values);
				message.set_id(insertId);

				// Folio and proposito are saved only when both are present, the same condition
				// cursorToMessage uses to load them.
				if(message.hasFolioAndProposito()) {
					DS_Folio.SaveIfNotExist(message.getFolio());
					DS_Proposito.SaveIfNotExist(message.getProposito());
				}
		}catch (Exception ex){
			Ex.onError(ex);
		}
	}

	public static void UpdateFechas(Message message){
		try {
			ContentValues values = new ContentValues();

			// A date is written only when it is non-null and non-empty, so a blank field on the
			// message never overwrites a stored date.
			if(message.getfRecido()!=null && !message.getfRecido().equals(""))
				values.put(COL_FECHA_RECIBIDO, message.getfRecido());

			if(message.getfLeido()!=null && !message.getfLeido().equals(""))
				values.put(COL_FECHA_LEIDO, message.getfLeido());

				// Keyed on the id column, so every row sharing that id gets the new dates.
				DB.getInstance().getDataBaseSQL().update(TABLE_NAME,values,COL_ID+"="+Long.toString(message.getID()),null);
		}catch (Exception ex){
			Ex.onError(ex);
		}
	}

	public static void UpdateSent(Message message){
		try {
			ContentValues values=new ContentValues();
			  values.put(DS_Message.COL_ID,message.getID());
			  values.put(DS_Message.COL_IS_SENT,(message.isSent())?1:0);
			  // Finds the row by _id and also writes the id column, so an id set on the message
			  // after insertion is stored along with the sent flag.
			  DB.getInstance().getDataBaseSQL().update(DS_Message.TABLE_NAME, values,DS_Message.COL_ID_LOCAL + "=" + Long.toString(message.get_id()), null);
		}catch (Exception ex){
			Ex.onError(ex);
		}
	}

	public static void updateRespuestas(Message message, boolean isOut) {
		try {
			ContentValues values = new ContentValues();
			// Sets req_resp to 2 on all of the contact's rows in the given direction that still
			// hold 1. After that, getIds and the req/resp checks for value 1 no longer see them.
			values.put(DS_Message.COL_REQ_RESP, 2);
			DB.getInstance().getDataBaseSQL().update(DS_Message.TABLE_NAME, values, DS_Message.COL_IS_OUT + "=" + ((isOut) ? "1" : "0")
					+ " and " + DS_Message.COL_DESTINY_ID + "=" + Integer.toString(message.getContactAbstract().getIdAbstract())
					+ " and " + DS_Message.COL_DESTINY_TYPE + "=?"
					+ "  AND " + DS_Message.COL_REQ_RESP + "=1", new String[]{String.valueOf(message.getContactAbstract().getTypeAbstract())});
		}catch (Exception ex){
			Ex.onError(ex);
		}
	}

	public static void updateIsResp(Message message) {
		try {
			ContentValues values = new ContentValues();
			// Sets the flag on every row with this message's id; no method here sets it back to 0.
			values.put(DS_Message.COL_IS_RESP,1);
			DB.getInstance().getDataBaseSQL().update(DS_Message.TABLE_NAME,values,DS_Message.COL_ID+"="+message.getID(),null);
		}catch (Exception ex){
			Ex.onError(ex);
		}
	}

	//-----------------

	public static boolean delete(Message message) {
		try {
			// The row is removed by _id first, then the DS_FechasGrupos entry by the id column. If
			// that second step throws, the row is already gone and false is returned.
			DB.getInstance().getDataBaseSQL().delete(TABLE_NAME,DS_Message.COL_ID_LOCAL+"=?",new String[]{String.valueOf(message.get_id())});
			//Se borra de la tabla que guarda la fecha de cuando se asigno en el grupo
			DS_FechasGrupos.delete(message.getID());
		}catch (Exception ex){
			Ex.onError(ex);
			return false;
		}
		return true;
	}

	public static boolean delete(ContactAbstract ca) {
		try {
			// On error getAllMessages returns an empty list, so the loop does nothing and the
			// contact-level cleanup still runs.
			ArrayList<Message> lmessages=DS_Message.getAllMessages(ca);
			for(int i=0;i<lmessages.size();i++){
				Message message=lmessages.get(i);
				// The boolean from each per-message delete is not checked, so this method returns
				// true unless an exception reaches its own catch.
				delete(message);
			}
			//cuando se borran los mensajes se tiene que borrar
			//de la tabla que guarda la fecha de cuando se asigno en el grupo
			DS_FechasGrupos.delete(ca);
		}catch (Exception ex){
			Ex.onError(ex);
			return false;
		}
		return true;
	}

	public static boolean deleteAll() {
		try {
			// The tables are cleared in this order, and an exception stops the remaining deletes
			// and returns false.
			DB.getInstance().getDataBaseSQL().delete(TABLE_NAME,null,null);
			//Se borra tambien las tablas
			DS_FechasGrupos.deleteAll();
            DS_Folio.deleteAll();
            DS_Proposito.deleteAll();
		}catch (Exception ex){
			Ex.onError(ex);
			return false;
		}
		return true;
	}

}
