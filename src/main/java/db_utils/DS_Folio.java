/*
 * Maps Folio objects to rows of the local folios table and back, through static calls on the
 * shared DB instance. Writes build ContentValues from Folio getters. Reads run a query, walk the
 * cursor and rebuild each row with cursorToFolio, which reads columns by position, so every query
 * must return columns in ALL_COLUMNS order. Deletes, updates and get match rows on the id column,
 * while getByIdLocal matches _id, the autoincremented local key copied back into the Folio on
 * insert. Every method catches its own exceptions and passes them to Ex.onError, so callers see
 * failure only as null, an empty list, false, a partly filled Folio or an unchanged row.
 */
package db_utils;

import DTO.Folio;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

public class DS_Folio {

    // Nombre de la tabla.
    public static final String TABLE_NAME = "folios";
    // Nombre de las columnas.
    public static final String COL_ID_LOCAL = "_id";
    /**
     * Separate from the local _id; it is not declared unique, so several rows may share a value
     * unless inserts go through SaveIfNotExist.
     */
    public static final String COL_ID = "id";
    public static final String COL_NUM_FOLIO = "num_folio";
    public static final String COL_ESTATUS = "estatus";
    public static final String COL_FECHA_CONFIRMADO = "fecha_confirmacion";
    public static final String COL_FECHA_ASIGNADO = "fecha_asignado";
    public static final String COL_PDI_CODE = "pdi_code";
    public static final String COL_PDI_NOMBRE = "pdi_nombre";
    public static final String COL_PDI_DIR = "pdi_dir";
    public static final String COL_PDI_LAT = "pdi_lat";
    public static final String COL_PDI_LONG = "pdi_long";
    public static final String COL_NUM_VISTO_CONFIR = "num_visto_confir";
    public static final String COL_MOTIVO_RECHAZO = "motivo_rechazo";

    /**
     * The order matches CREATE_TABLE_QUERY and the positional indexes in cursorToFolio: index 0 is
     * _id, 9 is pdi_lat and 12 is motivo_rechazo. Reordering here without changing cursorToFolio
     * shifts every field.
     */
    public static final String[] ALL_COLUMNS = new String[] {
            COL_ID_LOCAL, COL_ID, COL_NUM_FOLIO, COL_ESTATUS,
            COL_FECHA_CONFIRMADO, COL_FECHA_ASIGNADO, COL_PDI_CODE, COL_PDI_NOMBRE,
            COL_PDI_DIR, COL_PDI_LAT, COL_PDI_LONG, COL_NUM_VISTO_CONFIR,
            COL_MOTIVO_RECHAZO };
    /**
     * Yields each value of the id column once, even when several rows repeat it.
     */
    public static final String SEL_DISTINCT = " select distinct " +
            COL_ID + " from " + TABLE_NAME;

    // SQL para crear la tabla.
    public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + "("
            + COL_ID_LOCAL  + " integer primary key autoincrement, " +
            COL_ID + " long, " +
            COL_NUM_FOLIO + " integer, " +
            COL_ESTATUS + " text, " +
            COL_FECHA_CONFIRMADO + " text, " +
            COL_FECHA_ASIGNADO + " text, " +
            COL_PDI_CODE + " integer, " +
            COL_PDI_NOMBRE + " text, " +
            COL_PDI_DIR + " text, " +
            COL_PDI_LAT + " text, " +
            COL_PDI_LONG + " text, " +
            COL_NUM_VISTO_CONFIR + " text, " +
            COL_MOTIVO_RECHAZO + " text); ";

    // SQL para borrar la tabla.
    public static final String DESTROY_TABLE_QUERY = " DROP TABLE IF EXISTS " + TABLE_NAME;

    /************* METODOS PERSONALIZADOS *************/

    public static void SaveIfNotExist(Folio f){
        try {
            // Skips the insert when any row already has this id. Because get swallows its own
            // errors and returns null, a failed lookup also leads to an insert.
            if (get(f.getID()) == null) {
                // Guardamos el Folio.
                ContentValues values = new ContentValues();
                // _id is left out so the table assigns it through autoincrement.
                values.put(DS_Folio.COL_ID, f.getID());
                values.put(DS_Folio.COL_NUM_FOLIO, f.getNumFolio());
                values.put(DS_Folio.COL_ESTATUS, f.getEstatus());
                values.put(DS_Folio.COL_FECHA_CONFIRMADO, f.getFechaConfirmacion());
                values.put(DS_Folio.COL_FECHA_ASIGNADO, f.getFechaAsignado());
                values.put(DS_Folio.COL_PDI_CODE, f.getPDI_Code());
                values.put(DS_Folio.COL_PDI_NOMBRE, f.getPDI_Nombre());
                values.put(DS_Folio.COL_PDI_DIR, f.getPDI_Dir());
                values.put(DS_Folio.COL_PDI_LAT, f.getPDI_Lat());
                values.put(DS_Folio.COL_PDI_LONG, f.getPDI_Long());
                values.put(DS_Folio.COL_NUM_VISTO_CONFIR, f.getNumVecesVistoConfirmar());
                values.put(DS_Folio.COL_MOTIVO_RECHAZO, f.getMotivoRechazado());

                // The value returned by insert becomes the Folio's local _id, so f refers to the
                // stored row after this call. When a row already existed, f is not touched.
                long insertId = DB.getInstance().getDataBaseSQL().insert(DS_Folio.TABLE_NAME, null, values);

                // Asignamos el ID local.
                f.set_id(insertId);
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    public static boolean delete(Folio f){
        try {
            // Removes every row with this id, not just one. It returns true whenever no exception
            // is thrown, even if no row matched.
            DB.getInstance().getDataBaseSQL().delete(DS_Folio.TABLE_NAME, DS_Folio.COL_ID + "=" + f.getID(), null);
            return true;
        }catch (Exception ex){
            Ex.onError(ex);
            return  false;
        }
    }

    public static boolean deleteAll(){
        try {
            // A null where clause deletes all rows of the table.
            DB.getInstance().getDataBaseSQL().delete(DS_Folio.TABLE_NAME, null, null);
            return true;
        }catch (Exception ex){
            Ex.onError(ex);
            return  false;
        }
    }

    public static void UpdateNumeroVecesVistoConfirmar(Folio f){
        try {
            ContentValues values = new ContentValues();
            // Writes only when the folio is confirmed; otherwise the method returns without any
            // update.
            if (f.isConfirmado()) {
                values.put(DS_Folio.COL_NUM_VISTO_CONFIR, f.getNumVecesVistoConfirmar());
                DB.getInstance().getDataBaseSQL().update(DS_Folio.TABLE_NAME, values, DS_Folio.COL_ID + "=" + Long.toString(f.getID()), null);
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    public static void UpdateConfirmar(Folio f){
        try {
            ContentValues values = new ContentValues();
            // Only the confirmation date column changes, and every row sharing the id gets the
            // same value.
            if (f.isConfirmado()) {
                values.put(DS_Folio.COL_FECHA_CONFIRMADO, f.getFechaConfirmacion());
                DB.getInstance().getDataBaseSQL().update(DS_Folio.TABLE_NAME, values, DS_Folio.COL_ID + "=" + Long.toString(f.getID()), null);
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    public static void UpdateMotivoRechazo(Folio f){
        try {
            ContentValues values = new ContentValues();
            // The reason is written only when isConfirmado() returns true; all other columns stay
            // as they are.
            if (f.isConfirmado()) {
                values.put(DS_Folio.COL_MOTIVO_RECHAZO, f.getMotivoRechazado());
                DB.getInstance().getDataBaseSQL().update(DS_Folio.TABLE_NAME, values, DS_Folio.COL_ID + "=" + Long.toString(f.getID()), null);
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    public static void UpdateAsignado(Folio f){
        try {
            ContentValues values = new ContentValues();
            // This update checks isAsignado rather than isConfirmado, so nothing is written for an
            // unassigned folio.
            if (f.isAsignado()) {
                values.put(DS_Folio.COL_FECHA_ASIGNADO, f.getFechaAsignado());
                DB.getInstance().getDataBaseSQL().update(DS_Folio.TABLE_NAME, values, DS_Folio.COL_ID + "=" + Long.toString(f.getID()), null);
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    public static Folio get(long id){
        Folio folio = null;
        try {
            Cursor cursor = DB.getInstance().getDataBaseSQL().query(DS_Folio.TABLE_NAME, DS_Folio.ALL_COLUMNS, DS_Folio.COL_ID + "=" + Long.toString(id), null, null, null, null);
            cursor.moveToFirst();
            // Walks every matching row and keeps the last one, so if two rows share id 7 the
            // result is the second in cursor order. With no match the loop never runs and null is
            // returned.
            while (!cursor.isAfterLast()) {
                folio = cursorToFolio(cursor);
                cursor.moveToNext();
            }
            // asegurarse de cerrar el cursor.
            cursor.close();
        }catch (Exception ex){
            Ex.onError(ex);
        }
        return folio;
    }

    public static Folio getByIdLocal(long id){
        Folio folio = null;
        try {
            // Matches on the local _id, which is the primary key, so at most one row is read.
            Cursor cursor = DB.getInstance().getDataBaseSQL().query(DS_Folio.TABLE_NAME, DS_Folio.ALL_COLUMNS, DS_Folio.COL_ID_LOCAL + "=" + Long.toString(id), null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                folio = cursorToFolio(cursor);
                cursor.moveToNext();
            }
            // asegurarse de cerrar el cursor.
            cursor.close();
        }catch (Exception ex){
            Ex.onError(ex);
        }
        return folio;
    }

    public static ArrayList<Folio> getAllFolios(){
        ArrayList<Folio> folios = new ArrayList<>();
        try {
            // select * returns columns in table-definition order, which is the order cursorToFolio
            // reads by index. Rows come back by ascending _id.
            Cursor cursor = DB.getInstance().getDataBaseSQL().rawQuery(" select * from " + DS_Folio.TABLE_NAME + " order by " + DS_Folio.COL_ID_LOCAL + " asc ", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Folio folio = cursorToFolio(cursor);
                folios.add(folio);
                cursor.moveToNext();
            }
            // asegurarse de cerrar el cursor.
            cursor.close();
        }catch (Exception ex){
            Ex.onError(ex);
        }
        return folios;
    }

    public static ArrayList<Folio> getSinConfirmar(){
        ArrayList<Folio> folios = new ArrayList<>();
        try {
            // A null confirmation date and an empty-string date are both treated as unconfirmed.
            Cursor cursor = DB.getInstance().getDataBaseSQL().rawQuery(" select * from " + DS_Folio.TABLE_NAME + " where (" + DS_Folio.COL_FECHA_CONFIRMADO +
                    " is null or " + DS_Folio.COL_FECHA_CONFIRMADO + " = '')  order by " + DS_Folio.COL_ID_LOCAL + " asc ", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Folio folio = cursorToFolio(cursor);
                folios.add(folio);
                cursor.moveToNext();
            }
            // asegurarse de cerrar el cursor.
            cursor.close();
        }catch (Exception ex){
            Ex.onError(ex);
        }
        return folios;
    }

    public static Folio cursorToFolio(Cursor cursor) {
        // Reads only the row the cursor currently points at; moving the cursor is left to the
        // caller.
        if (cursor == null){
            return null;
        }
        Folio folio = new Folio();
        // If a getter throws partway through, the error goes to Ex.onError and the Folio is
        // returned with only the fields set before the failure.
        try {
            folio.set_id(cursor.getLong(0));
            folio.setID(cursor.getLong(1));
            folio.setNumFolio(cursor.getString(2));
            folio.setEstatus(cursor.getString(3));
            folio.setFechaConfirmacion(cursor.getString(4));
            folio.setFechaAsignado(cursor.getString(5));
            folio.setPDI_Code(cursor.getString(6));
            folio.setPDI_Nombre(cursor.getString(7));
            folio.setPDI_Dir(cursor.getString(8));
            folio.setPDI_Lat(cursor.getFloat(9));
            folio.setPDI_Long(cursor.getFloat(10));
            folio.setNumVecesVistoConfirmar(cursor.getInt(11));
            folio.setMotivoRechazado(cursor.getString(12));
        } catch (Exception e) {
            Ex.onError(e);
        }

        return folio;
    }
}
