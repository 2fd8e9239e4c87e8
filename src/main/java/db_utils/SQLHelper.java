/*
 * Opens the app's SQLite database through SQLiteOpenHelper, building the schema from a
 * caller-supplied list of create statements and migrating older databases one version step at a
 * time. getDBUtil builds the helper and stores the create and destroy lists. The framework later
 * calls onCreate on the first open, or onUpgrade when the stored version is older than the one
 * passed in. Both paths reset the long preference last_data to 0 once every statement has
 * succeeded. DropTables and CreateTables drop and rebuild the same nine tables.
 */
package db_utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melbenix.mapcelmsgmapa.App;
import com.melbenix.mapcelmsgmapa.ChatsActivity;

import java.util.ArrayList;

import utils.Ex;
import utils.PREF;

public class SQLHelper extends SQLiteOpenHelper {
	
    /**
     * Statements that onCreate runs, in list order, on a new database; getDBUtil sets them.
     */
    public ArrayList<String> ListQueryTo_create; 
    public ArrayList<String> ListQueryTo_destroy;
    
    /**
     * _Name and _Version copy the values passed to the constructor.
     */
    public String _Name;
    public int _Version;

    public static SQLHelper getDBUtil(String pDBName, int pVersion, ArrayList<String> pListQueryTo_create, ArrayList<String> pListQueryTo_destroy){

        try {

            // SQLiteOpenHelper does not open the database in its constructor, so assigning the
            // create list after construction is still in time for onCreate. onCreate only runs on
            // the first getWritableDatabase or getReadableDatabase call. Returns null if
            // construction fails.
            SQLHelper helper = new SQLHelper(App.getContext(), pDBName, pVersion);

            helper.ListQueryTo_create = pListQueryTo_create;
            helper.ListQueryTo_destroy = pListQueryTo_destroy;

            helper._Name = pDBName;
            helper._Version = pVersion;

            return helper;

        } catch (Exception e) {

            Ex.onError(e);

            return null;
        }
    }

    private SQLHelper(Context context, String name, int version) {
        // A null cursor factory gives the platform's default cursors.
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {



        try {

            // Runs each statement in list order. The first one that throws skips the rest and the
            // reset of last_data, and the exception is only passed to Ex.onError, so onCreate
            // still returns normally.
            for (int i = 0; i < ListQueryTo_create.size(); i++){

                String createQuery = ListQueryTo_create.get(i);

                db.execSQL(createQuery);
            }

            //after create
            PREF.Put_LONG("last_data", (long) 0);

        } catch (Exception e) {

            Ex.onError(e);
        }
    }
    

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        try {

            // apply each version step after the old one up to the new one
            for (int i = oldVersion + 1; i <= newVersion; i++){

                // Each version after the old one is applied in turn. For example, oldVersion=10
                // and newVersion=15 runs steps 11, 12, 13, 14 and 15. Each step assumes the schema
                // left by the previous ones.
                switch (i){
                    case 3:

                        // Step 3 creates integrantes without dropping it first, so it expects no
                        // such table to exist.
                        db.execSQL("create table integrantes(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");

                        break;

                    case 4:

                        // Dropping and recreating messages discards every stored message; steps 7
                        // and 8 to 10 do the same.
                        db.execSQL(" DROP TABLE IF EXISTS messages");

                        db.execSQL("create table messages(_id integer primary key autoincrement, id long, destiny_id integer, destiny_type text, destiny_name text, sender_id integer, sender_type text, body text, fecha_enviado text, fecha_recivido text, fecha_leido text, is_out integer, is_sent integer, req_resp integer, is_resp integer, dont_repeat integer, is_reenviado integer, extras_v1 text, folio_id integer, proposito_id integer); ");

                        break;

                    case 5:

                        // Step 5 adds fechas_grupos, and step 7 rebuilds it with the same columns.
                        db.execSQL("create table fechas_grupos(_id integer primary key autoincrement, ID_Msg long, user_id integer, user_type text, f_recivido text, f_leido text, name text, extra1 integer, extra2 text); ");
                        break;
                    case 6:

                        // Step 6 rebuilds the three member tables with identical columns, which
                        // empties them.
                        db.execSQL(" DROP TABLE IF EXISTS contact_current");
                        db.execSQL("create table contact_current(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");

                        db.execSQL(" DROP TABLE IF EXISTS contacts");
                        db.execSQL("create table contacts(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");

                        db.execSQL(" DROP TABLE IF EXISTS integrantes");
                        db.execSQL("create table integrantes(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");

                        break;
                    case 7:

                        db.execSQL(" DROP TABLE IF EXISTS messages");

                        db.execSQL("create table messages(_id integer primary key autoincrement, id long, destiny_id integer, destiny_type text, destiny_name text, sender_id integer, sender_type text, body text, fecha_enviado text, fecha_recivido text, fecha_leido text, is_out integer, is_sent integer, req_resp integer, is_resp integer, dont_repeat integer, is_reenviado integer, extras_v1 text, folio_id integer, proposito_id integer); ");

                        db.execSQL(" DROP TABLE IF EXISTS fechas_grupos");

                        db.execSQL("create table fechas_grupos(_id integer primary key autoincrement, ID_Msg long, user_id integer, user_type text, f_recivido text, f_leido text, name text, extra1 integer, extra2 text); ");

                        db.execSQL(" DROP TABLE IF EXISTS types_to_send");

                        // types_to_send first appears here, without a key, built exactly as
                        // DS_TypeToSend.CREATE_TABLE_QUERY builds it.
                        db.execSQL("create table types_to_send(ID long, type_to_send integer); ");					

                        break;

                    // Cases 8 and 9 fall into 10, so each of steps 8, 9 and 10 drops and recreates
                    // messages. A jump from 7 to 11 runs this three times and ends with the
                    // version 10 shape.
                    case 8:

                    case 9:

                    case 10:
                        db.execSQL(" DROP TABLE IF EXISTS messages");

                        // The version 10 shape: step 11 adds folio_id and proposito_id.
                        db.execSQL("create table messages(_id integer primary key autoincrement, id long, destiny_id integer, destiny_type text, destiny_name text, sender_id integer, sender_type text, body text, fecha_enviado text, fecha_recivido text, fecha_leido text, is_out integer, is_sent integer, req_resp integer, is_resp integer, dont_repeat integer, is_reenviado integer, extras_v1 text); ");

                        break;
                    case 11:

                        // The new propositos table has the same columns that
                        // DS_Proposito.CREATE_TABLE_QUERY builds.
                        db.execSQL("create table propositos(_id integer primary key autoincrement, id long, code text, description text); ");

                        db.execSQL("create table folios(_id integer primary key autoincrement, id long, num_folio integer, estatus text, fecha_confirmacion text, fecha_asignado text, pdi_code integer, pdi_nombre text, pdi_dir text, pdi_lat text, pdi_long text, num_visto_confir text, motivo_rechazo text); ");

                        // Unlike the earlier rebuilds, messages is altered here. Rows kept since
                        // step 10 survive and read 0 in both new columns.
                        db.execSQL("ALTER TABLE messages ADD COLUMN folio_id INTEGER DEFAULT 0 ");
                        db.execSQL("ALTER TABLE messages ADD COLUMN proposito_id INTEGER DEFAULT 0 ");

                        break;
                    case 12:

                    // Case 12 falls into 13, so crossing both versions runs the forced sync and
                    // token clear twice. With no chat screen yet, the sync waits for the next
                    // start, as last_data is reset below.
                    case 13:
                        if (ChatsActivity.mInstance != null) ChatsActivity.mInstance.SynchronizeForced();

                        App.app.clearFcmToken();

                        break;
                    case 14:

                        // Steps 14 and 15 only add indexes, so no rows are touched. The statements
                        // lack IF NOT EXISTS, so an index that is already present makes execSQL
                        // throw and the upgrade fail.
                        db.execSQL("CREATE INDEX idx_destiny ON messages (destiny_id, destiny_type);");

                        break;

                    case 15:

                        db.execSQL("CREATE INDEX idx_destiny_req ON messages (destiny_id, destiny_type, req_resp);");

                        db.execSQL("CREATE INDEX idx_no_sent ON messages (is_sent, is_out, _id);");

                        db.execSQL("CREATE INDEX idx_leido_out ON messages (is_out, fecha_leido);");

                        db.execSQL("CREATE INDEX idx_leido_recibido_out ON messages (is_out, fecha_leido, fecha_recivido);");

                        db.execSQL("CREATE INDEX idx_col_id ON messages (id);");

                        break;

                    // Versions with no step here, such as 2 or anything above 15, change nothing.
                    default:

                        break;
                }
            }

            //after update



            PREF.Put_LONG("last_data", (long) 0);

        } catch (Exception e) {

            Ex.onError(e);
            // Thrown on, so the upgrade is rolled back and the version kept for the next open.
            throw e;
        }
    }
    
    /**
     * Drops the nine tables that CreateTables builds; IF EXISTS lets it run when some of them are
     * absent.
     */
    public void DropTables(SQLiteDatabase db) {

        db.execSQL(" DROP TABLE IF EXISTS contact_current");
        db.execSQL(" DROP TABLE IF EXISTS contacts");
        db.execSQL(" DROP TABLE IF EXISTS integrantes");
        db.execSQL(" DROP TABLE IF EXISTS fechas_grupos");
        db.execSQL(" DROP TABLE IF EXISTS folios");
        db.execSQL(" DROP TABLE IF EXISTS grupos");
        db.execSQL(" DROP TABLE IF EXISTS messages");
        db.execSQL(" DROP TABLE IF EXISTS propositos");
        db.execSQL(" DROP TABLE IF EXISTS types_to_send");
    }

    /**
     * Builds the full schema in one pass, including grupos, which no upgrade step creates. Plain
     * CREATE TABLE throws if a table exists, so DropTables has to run first on a database that
     * already holds them.
     */
    public void CreateTables(SQLiteDatabase db) {

        //Tablas
        //======

        db.execSQL("create table contacts(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");		

        db.execSQL("create table integrantes(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");

        db.execSQL("create table contact_current(_id integer primary key autoincrement, ID integer, id_group integer, Code text, Name text, is_supervisor integer, comp_id integer, comp_code text); ");


        db.execSQL("create table fechas_grupos(_id integer primary key autoincrement, ID_Msg long, user_id integer, user_type text, f_recivido text, f_leido text, name text, extra1 integer, extra2 text); ");

        db.execSQL("create table folios(_id integer primary key autoincrement, id long, num_folio integer, estatus text, fecha_confirmacion text, fecha_asignado text, pdi_code integer, pdi_nombre text, pdi_dir text, pdi_lat text, pdi_long text, num_visto_confir text, motivo_rechazo text); ");

        db.execSQL("create table grupos(_id integer primary key autoincrement, ID integer, Name text, fecha_gen text, id_oper_admin text); ");

        db.execSQL("create table messages(_id integer primary key autoincrement, id long, destiny_id integer, destiny_type text, destiny_name text, sender_id integer, sender_type text, body text, fecha_enviado text, fecha_recivido text, fecha_leido text, is_out integer, is_sent integer, req_resp integer, is_resp integer, dont_repeat integer, is_reenviado integer, extras_v1 text, folio_id integer, proposito_id integer); ");

        db.execSQL("create table propositos(_id integer primary key autoincrement, id long, code text, description text); ");

        db.execSQL("create table types_to_send(ID long, type_to_send integer); ");

    }

}
