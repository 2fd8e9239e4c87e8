/*
 * Stores and reads contacts in three SQLite tables that share one column layout: contacts,
 * integrantes and contact_current. Every method gets the shared handle through DB.getInstance(),
 * which opens the database first when needed, and reports any exception to Ex.onError instead of
 * throwing it. Writes map a Contact's fields to ContentValues. Reads walk a cursor and turn each
 * row into a Contact through cursorToContact, which relies on ALL_COLUMNS listing the columns in
 * schema order. Company data has no table of its own; it is read back from the comp_id and
 * comp_code columns of contacts.
 */
package db_utils;

import DTO.Company;
import DTO.Contact;
import DTO.OBJ;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

public class DS_Contact {
		
	///
	public static final String TABLE_NAME         = "contacts";
	public static final String TABLE_NAME_CURRENT = "contact_current";
	public static final String TABLE_NAME_INTEGRANTES = "integrantes";

    /////////////////////////////////////////////////////////////////////////////////////////////
    //COLUMNS
    //
	public static final String COL_ID_LOCAL    = "_id";
	public static final String COL_ID          = "ID";
	public static final String COL_ID_GROUP    = "id_group";
	public static final String COL_CODE        = "Code";
	public static final String COL_NAME        = "Name";
	public static final String COL_IS_SUP      = "is_supervisor";
	public static final String COL_COMP_ID    = "comp_id";
	public static final String COL_COMP_CODE    = "comp_code";



    /**
     * The three create statements differ only in table name, so the same ContentValues mapping
     * writes to any of them and the same cursorToContact reads all three; a column added to one
     * table has to be added to the other two and to ALL_COLUMNS.
     */
    public static final String CREATE_TABLE_QUERY =
			"create table "+TABLE_NAME+"(" +
					COL_ID_LOCAL+" integer primary key autoincrement, "+
					COL_ID+" integer, "+
					COL_ID_GROUP+" integer, "+
                    COL_CODE+" text, "+
					COL_NAME+" text, "+
                    COL_IS_SUP +" integer, "+
                    COL_COMP_ID+" integer, "+
                    COL_COMP_CODE+" text); ";

    public static final String CREATE_TABLE_QUERY_CURRENT =
            "create table "+TABLE_NAME_CURRENT+"(" +
                    COL_ID_LOCAL+" integer primary key autoincrement, "+
                    COL_ID+" integer, "+
                    COL_ID_GROUP+" integer, "+
                    COL_CODE+" text, "+
                    COL_NAME+" text, "+
                    COL_IS_SUP +" integer, "+
                    COL_COMP_ID+" integer, "+
                    COL_COMP_CODE+" text); ";

    public static final String CREATE_TABLE_QUERY_INTEGRANTES =
            "create table "+TABLE_NAME_INTEGRANTES+"(" +
                    COL_ID_LOCAL+" integer primary key autoincrement, "+
                    COL_ID+" integer, "+
                    COL_ID_GROUP+" integer, "+
                    COL_CODE+" text, "+
                    COL_NAME+" text, "+
                    COL_IS_SUP +" integer, "+
                    COL_COMP_ID+" integer, "+
                    COL_COMP_CODE+" text); ";

    /**
     * Order matters because cursorToContact reads by position: index 0 is _id, 1 is ID, 2 is
     * id_group, and so on up to comp_code at 7.
     */
    public static final String[] ALL_COLUMNS = {
            COL_ID_LOCAL,
            COL_ID,
            COL_ID_GROUP,
            COL_CODE,
            COL_NAME,
            COL_IS_SUP,
            COL_COMP_ID,
            COL_COMP_CODE
    };



    /**
     * DB hands these to its helper for schema rebuilds; IF EXISTS lets a drop run even when the
     * table was never created.
     */
    public static final String DESTROY_TABLE_QUERY         = " DROP TABLE IF EXISTS "+TABLE_NAME;
    public static final String DESTROY_TABLE_QUERY_CURRENT = " DROP TABLE IF EXISTS "+TABLE_NAME_CURRENT;
    public static final String DESTROY_TABLE_QUERY_INTEGRANTES         = " DROP TABLE IF EXISTS "+TABLE_NAME_INTEGRANTES;


    /**************************************************************************************************************************
     *
     *                                CONTACTS TABLE OPERATIONS
     *
     ***************************************************************************************************************************/




    public static void Save(Contact contact) {
        try{

            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_ID, contact.getID());
            contentValues.put(COL_ID_GROUP, contact.getIdGrupo());
            contentValues.put(COL_CODE, contact.getCode());
            contentValues.put(COL_NAME, contact.getName());
            // The boolean is stored as 1 or 0, and cursorToContact turns any value above zero back
            // into true.
            contentValues.put(COL_IS_SUP, contact.isSupervisor() ? 1 : 0);
            contentValues.put(COL_COMP_ID, contact.getCompId());
            contentValues.put(COL_COMP_CODE, contact.getCompCode());
            // The new row id returned by insert is not written back to the Contact, and nothing
            // checks for an existing ID, so saving the same contact twice gives two rows.
            DB.getInstance().getDataBaseSQL().insert(TABLE_NAME, null,contentValues);

        }catch (Exception ex){Ex.onError(ex);}
    }

    /**
     * Same mapping as Save but into integrantes, whose id_group column is what
     * getAllContactsByGrupo and deleteAll(int) filter on.
     */
    public static void SaveAsIntegrante(Contact contact) {
        try{

            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_ID, contact.getID());
            contentValues.put(COL_ID_GROUP, contact.getIdGrupo());
            contentValues.put(COL_CODE, contact.getCode());
            contentValues.put(COL_NAME, contact.getName());
            contentValues.put(COL_IS_SUP, contact.isSupervisor() ? 1 : 0);
            contentValues.put(COL_COMP_ID, contact.getCompId());
            contentValues.put(COL_COMP_CODE, contact.getCompCode());
            DB.getInstance().getDataBaseSQL().insert(TABLE_NAME_INTEGRANTES, null,contentValues);

        }catch (Exception ex){Ex.onError(ex);}
    }

    public static void SaveAsCurrent(Contact contact) {
        try{

            // Clearing the table first means that, once the insert succeeds, contact_current holds
            // just this contact for getCurrent to return.
            deleteCurrent();

            ContentValues contentValues = new ContentValues();
            contentValues.put(COL_ID, contact.getID());
            contentValues.put(COL_ID_GROUP, contact.getIdGrupo());
            contentValues.put(COL_CODE, contact.getCode());
            contentValues.put(COL_NAME, contact.getName());
            contentValues.put(COL_IS_SUP, contact.isSupervisor() ? 1 : 0);
            contentValues.put(COL_COMP_ID, contact.getCompId());
            contentValues.put(COL_COMP_CODE, contact.getCompCode());
            DB.getInstance().getDataBaseSQL().insert(TABLE_NAME_CURRENT, null,contentValues);


        }catch (Exception ex){Ex.onError(ex);}
    }
   

      
      public static void deleteCurrent(){
    	  
    	  try {    		            

              DB.getInstance().getDataBaseSQL().delete(TABLE_NAME_CURRENT,null,null);
              
          }  catch (Exception ex) {Ex.onError(ex);}          
          
      }


      /**
       * Clears contacts and integrantes; contact_current and the other tables are left as they
       * are.
       */
      public static void deleteAll(){

    	  try {
    	  
    	  ///SE BORRAN TODOS LOS CONTACTOS E INTEGRANTES
    		  DB.getInstance().getDataBaseSQL().delete(TABLE_NAME, null,null);
              DB.getInstance().getDataBaseSQL().delete(TABLE_NAME_INTEGRANTES, null,null);
          }  catch (Exception ex) {Ex.onError(ex);}
          
      }

    /**
     * Removes only the integrantes rows of one group and leaves contacts alone; the id is written
     * into the WHERE clause as a number, so 7 gives (id_group=7).
     */
    public static void deleteAll(int id_grupo){

        try {

            ///SE BORRAN TODOS LOS INTEGRANTES DEL GRUPO
            DB.getInstance().getDataBaseSQL().delete(TABLE_NAME_INTEGRANTES, "("+COL_ID_GROUP+"="+id_grupo+")",null);


        }  catch (Exception ex) {Ex.onError(ex);}

    }


      /**
       * Reads every row of contact_current and keeps the last one, so after SaveAsCurrent the
       * single saved row is returned; null comes back when the table is empty or an error is
       * reported.
       */
      public static Contact getCurrent(){
		    Cursor cursor = null;
		    Contact contact = null;
		    try {  
		    	   cursor =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME_CURRENT, ALL_COLUMNS,	 null, null, null, null, null);	   
		    	  	
	  			   if(cursor != null){	   									  
				    	// On an empty cursor moveToFirst leaves it after the last row, so the loop
				    	// body never runs.
				    	cursor.moveToFirst();
				    	while (!cursor.isAfterLast()) {
				    		contact =    cursorToContact(cursor);
				    	   
				    	    cursor.moveToNext();
				    	  }			    										    	
				    	cursor.close();	
	  			   }
		    } catch (Exception ex) {Ex.onError(ex);}
		
		    
		    return contact;
      }



    /**
     * Returns an empty list when contacts has no rows and null only when an exception was
     * reported, so callers need to tell the two apart.
     */
    public static ArrayList<Contact> getAllContacts(){

        ArrayList<Contact> contactList = null;
        Cursor cursor = null;

        try {

            contactList   =   new ArrayList<>();
            cursor        =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS,	 null, null, null, null, null);

            if(cursor != null){
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    // cursorToContact returns null when a column read fails, and that null is
                    // still added to the list.
                    Contact contact = cursorToContact(cursor);

                    contactList.add(contact);

                    cursor.moveToNext();
                }
                cursor.close();
            }

            return contactList;

        } catch (Exception ex){

            Ex.onError(ex);

            return null;
        }


    }


    public static ArrayList<Contact> getAllContactsByGrupo(int idGrupo){

        ArrayList<Contact> contactList = null;
        Cursor cursor = null;

        try {

            contactList   =   new ArrayList<>();
            cursor        =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME_INTEGRANTES, ALL_COLUMNS,"("+COL_ID_GROUP+"="+idGrupo+")", null, null, null, null);

            if(cursor != null){
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {

                    Contact contact = cursorToContact(cursor);

                    contactList.add(contact);

                    cursor.moveToNext();
                }
                cursor.close();
            }

            return contactList;

        } catch (Exception ex){

            Ex.onError(ex);

            return null;
        }


    }

   /**
    * Each Contact goes into a list of OBJ, which compiles because Contact is assignable to OBJ;
    * rows are matched on comp_id, so idCompany 3 selects (comp_id=3).
    */
   public static ArrayList<OBJ> getAllContactsByCompany(int idCompany){

      ArrayList<OBJ> contactList = null;
      Cursor cursor = null;

      try {

        contactList   =   new ArrayList<>();
        cursor        =    DB.getInstance().getDataBaseSQL().query(TABLE_NAME, ALL_COLUMNS,	"("+COL_COMP_ID+"="+idCompany+")", null, null, null, null);

        if(cursor != null){
          cursor.moveToFirst();

          while (!cursor.isAfterLast()) {

	          Contact contact = cursorToContact(cursor);

	          contactList.add(contact);

	          cursor.moveToNext();
          }
          cursor.close();
        }

        return contactList;

      } catch (Exception ex){

        Ex.onError(ex);

        return null;
      }


    }

    /**
     * The first contacts row with that comp_id supplies comp_id and comp_code, in that order, to
     * Company.cursorToCompany. LIMIT 1 means the loop runs at most once, and null comes back when
     * no contact belongs to that company.
     */
    public static Company getCompany(int id_company)
    {
        try{
                Cursor cursor         = DB.getInstance().getDataBaseSQL().rawQuery(" select comp_id,comp_code from "+TABLE_NAME+" " +
                        " WHERE "+COL_COMP_ID+"="+id_company+" LIMIT 1 ", null);

                Company comp = null;

                if(cursor != null) {

                    cursor.moveToFirst();

                    while (!cursor.isAfterLast()) {
                        comp = Company.cursorToCompany(cursor);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
                return comp;


        }  catch(Exception ex){Ex.onError(ex);return null;}
    }

    /**
     * DISTINCT collapses contacts sharing the same (comp_id, comp_code) pair, so two contacts of
     * company 3 with code X give one Company, while contacts of one company that differ in
     * comp_code give one Company per code. Null results from cursorToCompany are skipped.
     */
    public static ArrayList<Company> getCompanies()
    {
        try{
            Cursor cursor         = DB.getInstance().getDataBaseSQL().rawQuery(" select distinct comp_id,comp_code from "+TABLE_NAME, null);

            ArrayList<Company> companyArrayList = new ArrayList<>();

            if(cursor != null) {

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    Company comp =  Company.cursorToCompany(cursor);
                    if(comp != null) companyArrayList.add(comp);
                    cursor.moveToNext();
                }
                cursor.close();
            }
            return companyArrayList;


        }  catch(Exception ex){Ex.onError(ex);return null;}
    }
  
    

    
   
	
    /**
     * Expects a cursor positioned on a row whose columns come in ALL_COLUMNS order; the counter i
     * walks from 0 to 7 so each setter reads the next column. Any read error is reported and null
     * is returned instead of a partly filled Contact.
     */
    public static Contact cursorToContact(Cursor cursor){

        try {           
		        int i = 0;
		        Contact contact = new Contact();        
		        		        
		        contact.set_id(    cursor.getInt(i++) );
		        contact.setID(     cursor.getInt(i++) );
		        contact.setIdGrupo(cursor.getInt(i++));
		        contact.setCode(           cursor.getString(i++) );
				contact.setName(            cursor.getString(i++) );
				contact.setSupervisor(     cursor.getInt(i++) > 0 );
                contact.setCompId(     cursor.getInt(i++) );
                contact.setCompCode(           cursor.getString(i++) );
								
		        return contact;
		       
        }catch (Exception ex){Ex.onError(ex);return null;}

    }
    
   	     	    
}
