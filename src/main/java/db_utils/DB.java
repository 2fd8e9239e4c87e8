package db_utils;

import android.database.sqlite.SQLiteDatabase;

import com.melbenix.mapcelmsgmapa.App;

import java.sql.SQLException;
import java.util.ArrayList;

import utils.Ex;

/**
 * Singleton wrapper around one SQLite file opened through SQLHelper. Obtain it with getInstance(),
 * which creates it on first use and opens the writable handle; the constructor is public, but a
 * second instance would rebuild the static query lists and helper that the first one shares.
 */
public class DB {


	/**
	 * Statements run in list order when the tables are created. The list is static, so every
	 * construction replaces it for all instances.
	 */
	private static ArrayList<String> ListQuery_ToCreate;
	/**
	 * The DROP statements for every table in ListQuery_ToCreate. The helper decides when these
	 * statements run; they must come before the create list.
	 */
	private static ArrayList<String> ListQuery_ToDestroy;
	
	private         SQLiteDatabase          _SQLiteDB;
	private static  SQLHelper               mSQLHelper;
	private static  DB                      mInstance;
	private static  DataBaseListener        db_listener ;
	/**
	 * Passed to SQLHelper with both query lists. Raising it is how a schema change in the lists
	 * above reaches installed databases.
	 */
	private static  int DB_VERSION         = 15;
    private static  String _DB_NAME = "MapCelAddOn.db";
    private static  String FULL_DB_NAME = "";


	
	  public SQLiteDatabase getDataBaseSQL() {	  
	    return _SQLiteDB;	  
	  }

	  public DB(){

          try {

              ///INFORMACIÓN A CREAR
              ListQuery_ToCreate = new ArrayList<>();
              ListQuery_ToCreate.add(DS_Contact.CREATE_TABLE_QUERY_CURRENT);
              ListQuery_ToCreate.add(DS_Contact.CREATE_TABLE_QUERY);
              // These column names are relied on by the index statements added below. Renaming a
              // column here means changing those indexes too.
              ListQuery_ToCreate.add("create table messages(_id integer primary key autoincrement, id long, destiny_id integer, destiny_type text, destiny_name text, sender_id integer, sender_type text, body text, fecha_enviado text, fecha_recivido text, fecha_leido text, is_out integer, is_sent integer, req_resp integer, is_resp integer, dont_repeat integer, is_reenviado integer, extras_v1 text, folio_id integer, proposito_id integer); ");
              ListQuery_ToCreate.add("create table types_to_send(ID long, type_to_send integer); ");
              ListQuery_ToCreate.add("create table grupos(_id integer primary key autoincrement, ID integer, Name text, fecha_gen text, id_oper_admin text); ");
              ListQuery_ToCreate.add(DS_Contact.CREATE_TABLE_QUERY_INTEGRANTES);
              ListQuery_ToCreate.add(DS_FechasGrupos.CREATE_TABLE_QUERY);
              ListQuery_ToCreate.add("create table folios(_id integer primary key autoincrement, id long, num_folio integer, estatus text, fecha_confirmacion text, fecha_asignado text, pdi_code integer, pdi_nombre text, pdi_dir text, pdi_lat text, pdi_long text, num_visto_confir text, motivo_rechazo text); ");
              ListQuery_ToCreate.add("create table propositos(_id integer primary key autoincrement, id long, code text, description text); ");
              // The indexes come after messages, whose columns they name.
              ListQuery_ToCreate.add("CREATE INDEX idx_destiny ON messages (destiny_id, destiny_type);");
              ListQuery_ToCreate.add("CREATE INDEX idx_destiny_req ON messages (destiny_id, destiny_type, req_resp);");
              ListQuery_ToCreate.add("CREATE INDEX idx_no_sent ON messages (is_sent, is_out, _id);");
              ListQuery_ToCreate.add("CREATE INDEX idx_leido_out ON messages (is_out, fecha_leido);");
              ListQuery_ToCreate.add("CREATE INDEX idx_leido_recibido_out ON messages (is_out, fecha_leido, fecha_recivido);");
              ListQuery_ToCreate.add("CREATE INDEX idx_col_id ON messages (id);");




              /// INFORMACIÓN A DESTRUIR Y CREAR
              ListQuery_ToDestroy = new ArrayList<>();
              ListQuery_ToDestroy.add(DS_Contact.DESTROY_TABLE_QUERY_CURRENT);
              ListQuery_ToDestroy.add(DS_Contact.DESTROY_TABLE_QUERY);
              ListQuery_ToDestroy.add(" DROP TABLE IF EXISTS messages");
              ListQuery_ToDestroy.add(" DROP TABLE IF EXISTS types_to_send");
              ListQuery_ToDestroy.add(" DROP TABLE IF EXISTS grupos");
              ListQuery_ToDestroy.add(DS_Contact.DESTROY_TABLE_QUERY_INTEGRANTES);
              ListQuery_ToDestroy.add(DS_FechasGrupos.DESTROY_TABLE_QUERY);
              ListQuery_ToDestroy.add(DS_Folio.DESTROY_TABLE_QUERY);
              ListQuery_ToDestroy.add(DS_Proposito.DESTROY_TABLE_QUERY);



              ///CREAR O OPEN DB_SQL_HELPER
              FULL_DB_NAME = GetPathString() + _DB_NAME;
              // Failures here are only reported through Ex.onError. mSQLHelper can then stay null,
              // and the later Open() call will throw.
              mSQLHelper = SQLHelper.getDBUtil(FULL_DB_NAME, DB_VERSION, ListQuery_ToCreate, ListQuery_ToDestroy);

          } catch (Exception ex){Ex.onError(ex);}
      }



    /**
     * The path comes from getExternalFilesDir(null). If that returns null, string concatenation
     * turns it into "null/DB/" and the file ends up under a relative path.
     */
    private static synchronized String GetPathString() {
        return App.app.getApplicationContext().getExternalFilesDir(null) +"/"+ "DB/";
    }



	        
	  /**
	   * Opens the handle at most once; the cached handle is reused as long as it is non-null.
	   * Errors are reported here, not thrown, so the SQLException in the signature never reaches
	   * callers, and _SQLiteDB stays null on failure; openIfNeeded tells the listener.
	   */
	  private void Open() throws SQLException {

          try {
              if(_SQLiteDB == null)   _SQLiteDB = mSQLHelper.getWritableDatabase();
          } catch (Exception ex){
              Ex.onError(ex);
          }

      }


	  /**
	   * A handle that was closed elsewhere reports false here, so openIfNeeded will call Open()
	   * again.
	   */
	  private boolean isOpen(){
	    
	    if(_SQLiteDB == null)  return false;
	    
	    return _SQLiteDB.isOpen();
	  }



	  /**
	   * This closes the helper and drops the cached _SQLiteDB reference, so the next getInstance()
	   * opens it again.
	   */
	  public void Close() {

          try {
              mSQLHelper.close();
              _SQLiteDB = null;
          } catch (Exception ex){
              Ex.onError(ex);
          }
      }
          

	  /**
	   * Called by openIfNeeded after each open, with whether the handle is open.
	   */
	  private static void CallListener(boolean success){

          try {
              if(db_listener != null) {
                  if (success) db_listener.OnOpenDataBaseSuccess();
                  else db_listener.OnOpenDataBaseFailed();
              }
          } catch (Exception ex){
              Ex.onError(ex);
          }
      }
	  
	  
	  /**
	   * mInstance must already be set. getInstance assigns it before calling this method.
	   */
	  private static void openIfNeeded(){

          try {
              // Open the database for writing if needed
              if (!mInstance.isOpen()) {
                  mInstance.Open();
                  CallListener(mInstance.isOpen());
              }


          } catch (SQLException ex){
              Ex.onError(ex);
              CallListener(false);
          } catch (Exception ex){
              Ex.onError(ex);
              CallListener(false);
          }
      }
	         
	           
	  public static void setOnDBListener(DataBaseListener listener){

          db_listener = listener;
      }
	  
	  
	  /**
	   * Every data-access call goes through here. Synchronization keeps concurrent first calls
	   * from building two instances, and every call after the first re-checks that the handle is
	   * open.
	   */
	  public static synchronized DB getInstance() {  

          if (mInstance == null) {

              mInstance = new DB();
          }

          // Open the database for writing if needed

          openIfNeeded();

          return mInstance;

      }


      /**
       * The drops must run before the creates. If a create ran while its table still existed, it
       * would fail.
       */
      public void DropAndCreateTables() {

          mSQLHelper.DropTables(getDataBaseSQL());
          mSQLHelper.CreateTables(getDataBaseSQL());

      }


      public interface DataBaseListener{
          void OnOpenDataBaseSuccess();
          void OnOpenDataBaseFailed();
      }

}
