/*
 * Keeps per-user received and read dates for messages in the fechas_grupos table, keyed by message
 * id, user id and user type. SaveOrUpdate looks the key up with get, then either inserts through
 * Save or merges the non-empty incoming dates into the stored row and writes them back through
 * Update by its local _id. Deletes can target one key, a whole message, one user or the whole
 * table. Every call goes through DB.getInstance() and reports exceptions to Ex.onError rather than
 * throwing.
 */
package db_utils;

import DTO.ContactAbstract;
import DTO.FechaGrupo;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

public class DS_FechasGrupos{
		
	///
	public static final String TABLE_NAME  = "fechas_grupos";

    /////////////////////////////////////////////////////////////////////////////////////////////
    //COLUMNS
    //
	public static final String COL_ID_LOCAL  = "_id";
	public static final String COL_ID_MSG    = "ID_Msg";
	public static final String COL_USER_ID   = "user_id";
	public static final String COL_USER_TYPE = "user_type";
	public static final String COL_FRECIVIDO = "f_recivido";
	public static final String COL_FLEIDO    = "f_leido";
    public static final String COL_NAME      = "name";
    public static final String COL_EXTRA1    = "extra1";
    public static final String COL_EXTRA2    = "extra2";

    /**
     * Column order here matches ALL_COLUMNS and the positional reads in cursorTo_FechaGrupo, where
     * extra1 is read with getInt and extra2 with getString.
     */
    public static final String CREATE_TABLE_QUERY =
			"create table "+TABLE_NAME+"(" +
					COL_ID_LOCAL+" integer primary key autoincrement, "+
					COL_ID_MSG+" long, "+
					COL_USER_ID+" integer, "+
					COL_USER_TYPE+" text, "+
					COL_FRECIVIDO+" text, "+
					COL_FLEIDO +" text, "+
					COL_NAME +" text, "+
                    COL_EXTRA1 +" integer, "+
                    COL_EXTRA2 +" text); ";

    /**
     * cursorTo_FechaGrupo reads by position, so this order, from _id at 0 to extra2 at 8, has to
     * match the setter order there.
     */
    public static final String[] ALL_COLUMNS = {
					COL_ID_LOCAL,
					COL_ID_MSG,
					COL_USER_ID,
					COL_USER_TYPE,
					COL_FRECIVIDO,
					COL_FLEIDO,
                    COL_NAME,
                    COL_EXTRA1,
                    COL_EXTRA2
    };

    public static final String DESTROY_TABLE_QUERY = " DROP TABLE IF EXISTS "+TABLE_NAME;


    /**************************************************************************************************************************
     *
     *                                FECHAS TABLE OPERATIONS
     *
     ***************************************************************************************************************************/




    public static void SaveOrUpdate(FechaGrupo FechaToS_U)
    {
        try {

            // The lookup matches message id, user id and user type together, so the same message
            // for a user of another type is a separate row.
            FechaGrupo FechaFromDb = get(FechaToS_U);

            if(FechaFromDb == null){  //addNew

                Save(FechaToS_U);

            }else {

                //SOLO SI HAY algo que reemplazar lo hacemos

                if( FechaToS_U.getfRecivido() != null && !FechaToS_U.getfRecivido().equals("")){

                    FechaFromDb.setfRecivido(FechaToS_U.getfRecivido());

                }

                if( FechaToS_U.getfLeido() != null && !FechaToS_U.getfLeido().equals("")){

                    FechaFromDb.setfLeido(FechaToS_U.getfLeido());

                }

                //REEMPLAZAMOS
                Update(FechaFromDb);

            }

        }catch (Exception ex){Ex.onError(ex);}

    }

    public static void Save(FechaGrupo FechaToSave)
    {
        try{

            ContentValues contentValues = new ContentValues();

            contentValues.put(COL_ID_MSG,     FechaToSave.getIdMsg());
            contentValues.put(COL_USER_ID,    FechaToSave.getUserId());
            contentValues.put(COL_USER_TYPE,  FechaToSave.getUserType());
            contentValues.put(COL_FRECIVIDO,  FechaToSave.getfRecivido());
            contentValues.put(COL_FLEIDO,     FechaToSave.getfLeido());
            contentValues.put(COL_NAME,       FechaToSave.getName());
            contentValues.put(COL_EXTRA1,     FechaToSave.getExtra1());
            contentValues.put(COL_EXTRA2,     FechaToSave.getExtra2());

            // insert returns -1 when the row could not be added, and that value is then stored as
            // the object's _id.
            long id = DB.getInstance().getDataBaseSQL().insert(TABLE_NAME, null,contentValues);

            // Keeping the new row id on the object lets a later Update find the row by _id.
            FechaToSave.set_id(id);

        }catch (Exception ex){Ex.onError(ex);}
    }

    /**
     * Writes only the two date columns, each only when non-empty, and matches the row by local
     * _id, so the object must come from get or Save; message and user fields are never changed
     * here.
     */
    public static void Update(FechaGrupo FechaToUpd)
    {
        try{

            ContentValues contentValues = new ContentValues();

            if( FechaToUpd.getfRecivido() != null && !FechaToUpd.getfRecivido().equals("")){

                contentValues.put(COL_FRECIVIDO,  FechaToUpd.getfRecivido());

            }

            if( FechaToUpd.getfLeido() != null && !FechaToUpd.getfLeido().equals("")){

                contentValues.put(COL_FLEIDO,  FechaToUpd.getfLeido());

            }

            DB.getInstance().getDataBaseSQL().update(TABLE_NAME, contentValues, "("+COL_ID_LOCAL+"="+FechaToUpd.get_id()+")", null);

        }catch (Exception ex){ Ex.onError(ex); }
    }



      
      public static boolean delete(FechaGrupo FechaToDel){

    	  try {
    		  
    		  // The numeric parts of the key are concatenated into the clause, while user type is
    		  // bound as the ? argument; true is returned whenever no exception occurred, even if
    		  // no row matched.
    		  DB.getInstance().getDataBaseSQL().delete(TABLE_NAME, "("+COL_ID_MSG+"="+FechaToDel.getIdMsg()+" and "+
                                                                      COL_USER_ID+"="+FechaToDel.getUserId()+" and "+
                                                                      COL_USER_TYPE+"=? )",
                                                                      new String[]{String.valueOf(FechaToDel.getUserType())});
    			  
    		  return true;
    		  
    	  }  catch (Exception ex) {Ex.onError(ex);return false;}
      }

      /**
       * Removes the dates of every user for one message.
       */
      public static boolean delete(long id_msg){

          try {

              DB.getInstance().getDataBaseSQL().delete(TABLE_NAME, COL_ID_MSG+"="+id_msg,null);

              return true;

          }  catch (Exception ex) {Ex.onError(ex);return false;}
      }

      /**
       * Removes every row for one user across all messages, matched by the id and type the
       * ContactAbstract reports.
       */
      public static boolean delete(ContactAbstract contactAbstract){

          try {

              DB.getInstance().getDataBaseSQL().delete(TABLE_NAME,  " ( " +
                                                                     COL_USER_ID+"="+contactAbstract.getIdAbstract()+" AND " +
                                                                     COL_USER_TYPE+"=?) ",
                                                                     new String[]{String.valueOf(contactAbstract.getTypeAbstract())});

              return true;

          }  catch (Exception ex) {Ex.onError(ex);return false;}
      }
      
      public static boolean deleteAll() {

          try {

              ///SE BORRAN TODOS LOS FECHAS
              DB.getInstance().getDataBaseSQL().delete(TABLE_NAME, null,null);

              return true;

          }  catch (Exception ex) {Ex.onError(ex); return false;}

      }
	  

      /**
       * When several rows share the key, each is read in turn and the last one is returned; null
       * means no match or a reported error.
       */
      public static FechaGrupo get(FechaGrupo FechaToGet){
    	  	FechaGrupo Fecha = null;
		    Cursor cursor = null;
		    try {  
		    	   cursor =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS,"("+
                                                                                                       COL_ID_MSG+"="+FechaToGet.getIdMsg()+" and "+
                                                                                                       COL_USER_ID+"="+FechaToGet.getUserId()+" and "+
                                                                                                       COL_USER_TYPE+"=?)",
                                                                                                       new String[]{String.valueOf(FechaToGet.getUserType())},null,null,null);
	  			   	    
		    	   
		    	   cursor.moveToFirst();
		    	   while (!cursor.isAfterLast()) {
		    		  Fecha = cursorTo_FechaGrupo(cursor);		    		  
		    	      cursor.moveToNext();
		    	   }
		    	   cursor.close();
		    	   
		    	   
		    } catch (Exception ex) { Ex.onError(ex);}

		
		    return Fecha;
      }

    /**
     * The list is created before the query, so an error yields an empty list or the rows read so
     * far, never null, unlike the list readers in DS_Contact.
     */
    public static ArrayList<FechaGrupo> getAll(long idMsg){

        ArrayList<FechaGrupo> fechaGrupoList= new ArrayList<>();;
        Cursor cursor = null;
        try {
            cursor =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS,"("+
                    COL_ID_MSG+"="+idMsg+")",null,null,null,null);




            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                FechaGrupo Fecha = cursorTo_FechaGrupo(cursor);
                fechaGrupoList.add(Fecha);

                cursor.moveToNext();

            }
            cursor.close();


        } catch (Exception ex) { Ex.onError(ex);}


        return fechaGrupoList;
    }

    /**
     * Expects the cursor on a row in ALL_COLUMNS order; _id and ID_Msg are read as long, user_id
     * and extra1 as int, the rest as strings, and any read error gives null.
     */
    private static FechaGrupo cursorTo_FechaGrupo(Cursor cursor) {

        try{

            FechaGrupo Fecha    =  new FechaGrupo();
            int 	   i        =	0;

            Fecha.set_id( cursor.getLong(i++) );
            Fecha.setIdMsg( cursor.getLong(i++) );
            Fecha.setUserId(cursor.getInt(i++));
            Fecha.setUserType(cursor.getString(i++));
            Fecha.setfRecivido(cursor.getString(i++));
            Fecha.setfLeido(cursor.getString(i++));
            Fecha.setName(cursor.getString(i++));
            Fecha.setExtra1(cursor.getInt(i++));
            Fecha.setExtra2(cursor.getString(i++));

            return Fecha;
        }catch (Exception ex){Ex.onError(ex);return null;}


    }
   	     	    
}
