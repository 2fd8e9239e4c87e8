/*
 * Stores Proposito records in the local SQLite table propositos, reached through
 * DB.getInstance().getDataBaseSQL(), and turns rows back into Proposito objects. SaveIfNotExist
 * inserts a record only when no row holds its id yet. delete removes rows by that id, and
 * deleteAll empties the table. The readers fetch by local _id or by id, or list every row, and all
 * of them map rows through cursorToProposito. Failures go to Ex.onError and are not thrown, so
 * readers return null or a partial list and deleters return false.
 */
package db_utils;

import DTO.Proposito;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

public class DS_Proposito {

	public static final String TABLE_NAME = "propositos";

	public static final String COL_ID_LOCAL = "_id";
	public static final String COL_ID = "id";
	public static final String COL_CODE = "code";
	public static final String COL_DESCRIPTION = "description";

	/**
	 * Column order here matches ALL_COLUMNS, and cursorToProposito reads by position: 0 is _id, 1
	 * id, 2 code, 3 description.
	 */
	public static final String CREATE_TABLE_QUERY = "create table "
			+ TABLE_NAME 
			+ "(" 
			+ COL_ID_LOCAL + " integer primary key autoincrement, " 
			+ COL_ID + " long, " 
			+ COL_CODE + " text, " 
			+ COL_DESCRIPTION + " text); "; 

	public static final String DESTROY_TABLE_QUERY = " DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String[] ALL_COLUMNS = { COL_ID_LOCAL, COL_ID, COL_CODE, COL_DESCRIPTION };

	public static final String SEL_DISTINCT = " select distinct " + COL_ID +  " from "+ TABLE_NAME;

	public static void SaveIfNotExist(Proposito proposito){

		try {

			// Duplicate check on id: when a row is found nothing is written, and proposito keeps
			// whatever local _id it already had.
			Proposito tempo = get(proposito.getID());

			if (tempo == null){

				ContentValues values = new ContentValues();
				values.put(COL_ID, proposito.getID()); 
				values.put(COL_CODE, proposito.getCode()); 
				values.put(COL_DESCRIPTION, proposito.getDescription()); 

				// insert returns the new row's _id, or -1 if the row could not be added, and that
				// value is written back into proposito.
				long idLocal = DB.getInstance().getDataBaseSQL().insert(TABLE_NAME, null, values);
				proposito.set_id(idLocal);
			}

		} catch (Exception e) {
			Ex.onError(e);
		}
	}

	public static boolean delete(Proposito proposito){

		try {

			// The id is joined straight into the where clause, so every row with that id is
			// removed. True is returned even when none matched, since the count is not checked.
			DB.getInstance().getDataBaseSQL().delete(
					TABLE_NAME, 
					COL_ID + "=" + proposito.getID()
					,null
					);	    

			return true;

		} catch (Exception e) {
			Ex.onError(e);
			return false;
		}
	}	

	public static boolean deleteAll(){

		try {

			DB.getInstance().getDataBaseSQL().delete(
					TABLE_NAME, 
					null
					,null
					);	    

			return true;

		} catch (Exception e) {
			Ex.onError(e);
			return false;
		}
	}	

	public static Proposito getByIdLocal(long ID_Local)
	{

		Proposito proposito = null;

		try {

			// _id is the primary key, so at most one row matches; no match leaves the result null.
			Cursor cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS, COL_ID_LOCAL + "=" + Long.toString(ID_Local), null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				proposito = cursorToProposito(cursor);
				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {

			Ex.onError(e);
		}

		return proposito;		

	}

	public static Proposito get(long id)
	{

		Proposito proposito = null;

		try {

			// If several rows share the id, the loop keeps the last one the cursor returns; no
			// match leaves null.
			Cursor cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS, COL_ID + "=" + Long.toString(id), null, null, null, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				proposito = cursorToProposito(cursor);
				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {

			Ex.onError(e);
		}

		return proposito;		

	}	

	public static ArrayList<Proposito> getAllPropositos()
	{
		ArrayList<Proposito> listPropositos = new ArrayList<Proposito>();

		try {

			// Ordering by the autoincrement _id lists records in insertion order.
			String strSQL = " select * from " + TABLE_NAME + " order by " + COL_ID_LOCAL + " asc ";

			Cursor cursor = DB.getInstance().getDataBaseSQL().rawQuery(strSQL, null);

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {

				Proposito proposito = cursorToProposito(cursor);
				listPropositos.add(proposito);

				cursor.moveToNext();
			}

			cursor.close();

		} catch (Exception e) {
			Ex.onError(e);
		}

		return listPropositos;
	}

	/**
	 * Expects the cursor on a row whose columns follow the table order. On a read failure the
	 * partly filled object is still returned.
	 */
	public static Proposito cursorToProposito(Cursor cursor) {

		if (cursor == null) {
			return null;
		} else {

			Proposito proposito = new Proposito();

			try {

				proposito.set_id(cursor.getLong(0));

				proposito.setID(cursor.getInt(1));

				proposito.setCode(cursor.getString(2));

				proposito.setDescription(cursor.getString(3));

				return proposito;				

			} catch (Exception e) {

				Ex.onError(e);

				return proposito;
			}

		}

	}


}
