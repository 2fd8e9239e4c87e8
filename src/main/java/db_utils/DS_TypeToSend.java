/*
 * Keeps pairs of a long message id and an integer send type in the local table types_to_send,
 * reached through DB.getInstance().getDataBaseSQL(). Save inserts without checking for duplicates,
 * delete removes rows matching both values, and deleteAll empties the table. get and getAll read
 * rows back through cursorTo_TypeToSend. Failures go to Ex.onError and are not thrown, so readers
 * return null or a partial list and deleters return false.
 */
package db_utils;

import DTO.TypeToSend;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

public class DS_TypeToSend {
    public static final String TABLE_NAME = "types_to_send";

    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_TYPE = "type_to_send";

    public static final String[] ALL_COLUMNS = { COLUMN_ID, COLUMN_TYPE };

    /**
     * There is no primary key or unique constraint, so saving the same pair twice stores two
     * identical rows. Column order must match ALL_COLUMNS for the positional reads.
     */
    public static final String CREATE_TABLE_QUERY = "create table "
            + TABLE_NAME
            + "("
            + COLUMN_ID + " long, "
            + COLUMN_TYPE + " integer); ";

    public static final String DESTROY_TABLE_QUERY = " DROP TABLE IF EXISTS " + TABLE_NAME;

    public DS_TypeToSend() {}

    public static void Save(TypeToSend pDato){

        try {
            ContentValues values = new ContentValues();

            values.put(COLUMN_ID, pDato.getId());
            values.put(COLUMN_TYPE, pDato.getType());

            DB.getInstance().getDataBaseSQL().insert(TABLE_NAME, null, values);
        } catch (Exception e) {

            Ex.onError(e);
        }
    }

    public static boolean delete(TypeToSend pDato){

        try {

            // Both values must match, so other types stored for the same id remain. True is
            // returned whatever the number of rows removed.
            DB.getInstance().getDataBaseSQL().delete(
                    TABLE_NAME,
                    COLUMN_ID + "=" + pDato.getId() + " AND " + COLUMN_TYPE +"=" + pDato.getType(),
                    null
            );

            return true;

        } catch (Exception e) {

            Ex.onError(e);
            return false;
        }
    }

    public static boolean deleteAll(){

        try {

            DB.getInstance().getDataBaseSQL().delete(TABLE_NAME,null,null);

            return true;

        } catch (Exception e) {

            Ex.onError(e);
            return false;
        }
    }

    public static TypeToSend get(long pMsgID)
    {
        TypeToSend dato = null;

        try {

            // One id may have several rows, one per type. The loop keeps the last one the cursor
            // returns, and no match yields null.
            Cursor cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME,
                    ALL_COLUMNS,
                    COLUMN_ID + "=" + Long.toString(pMsgID),
                    null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                dato = cursorTo_TypeToSend(cursor);
                cursor.moveToNext();
            }

            cursor.close();

        } catch (Exception e) {

            Ex.onError(e);
        }

        return dato;
    }

    public static ArrayList<TypeToSend> getAll()
    {
        ArrayList<TypeToSend> datos = new ArrayList<>();

        try {

            // No ordering is requested, so rows come back in whatever order SQLite yields.
            Cursor cursor = DB.getInstance().getDataBaseSQL().query(TABLE_NAME,
                    ALL_COLUMNS,
                    null,
                    null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                // A row that fails to map comes back as null and is still added to the list.
                TypeToSend dato = cursorTo_TypeToSend(cursor);

                datos.add(dato);

                cursor.moveToNext();
            }

            cursor.close();

        } catch (Exception e) {

            Ex.onError(e);
        }

        return datos;
    }

    private static TypeToSend cursorTo_TypeToSend(Cursor cursor) {

        try {

            // Column 0 is ID and column 1 is type_to_send, per ALL_COLUMNS.
            TypeToSend msgTypeToSend = new TypeToSend(cursor.getLong(0));
            msgTypeToSend.setType(cursor.getInt(1));

            return msgTypeToSend;

        } catch (Exception e) {

            Ex.onError(e);
            return null;
        }
    }


}
