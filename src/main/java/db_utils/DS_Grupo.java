package db_utils;

import DTO.Contact;
import DTO.Grupo;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

import utils.Ex;

/**
 * Data access for the "grupos" table; a group's members are stored through DS_Contact keyed by the
 * group ID.
 */
public class DS_Grupo {
    // Nombre de la tabla.
    public static final String TABLE_NAME = "grupos";
    // Nombre de las columnas.
    public static final String COLUMN_ID_LOCAL = "_id";
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_NAME = "Name";
    public static final String COLUMN_FECHA_GEN = "fecha_gen";
    public static final String COLUMN_ID_OPER_ADMIN = "id_oper_admin";

    public static final String[] ALL_COLUMNS = new String[] { COLUMN_ID_LOCAL, COLUMN_ID, COLUMN_NAME, COLUMN_FECHA_GEN, COLUMN_ID_OPER_ADMIN };

    // SQL para crear la tabla.
    public static final String CREATE_TABLE_QUERY = "create table " + TABLE_NAME + "("
            + COLUMN_ID_LOCAL + " integer primary key autoincrement, "
            + COLUMN_ID + " integer, "
            + COLUMN_NAME + " text, "
            + COLUMN_FECHA_GEN + " text, "
            + COLUMN_ID_OPER_ADMIN + " text"
            + "); ";

    // SQL para borrar la tabla.
    public static final String DESTROY_TABLE_QUERY = " DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Always inserts, with no existence check, so saving the same group twice gives two rows.
     */
    public static void Save(Grupo g){
        try {
            int adminID;

            ContentValues values = new ContentValues();
            values.put(DS_Grupo.COLUMN_ID, g.getID());
            values.put(DS_Grupo.COLUMN_NAME, g.getName());
            values.put(DS_Grupo.COLUMN_FECHA_GEN, g.getfGenerado());
            // With no admin contact, -1 is stored in the text column id_oper_admin.
            adminID = g.getAdminContact() != null ? g.getAdminContact().getID() : -1;
            values.put(DS_Grupo.COLUMN_ID_OPER_ADMIN, adminID);

            // Ingresar el nuevo registro.
            DB.getInstance().getDataBaseSQL().insert(DS_Grupo.TABLE_NAME, null, values);

            //Primero ELiminamos los contactos que pudieran existir con estos datos.
            DS_Contact.deleteAll(g.getID());

            //Guardamos despues todos los contactos que tiene el grupo.
            if (g.getContactsIn() != null && g.getContactsIn().size() > 0) {
                // Old members are removed first, so after this the stored members match
                // getContactsIn() exactly.
                for (int i=0; i<g.getContactsIn().size(); i++) {
                    g.getContactsIn().get(i).SaveAsIntegrante();
                }
            }
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    /**
     * Metodo que elimina todos los registros que existan dentro del dispositivo por grupos.
     */
    public static void deleteAll(){
        try {
            // Ejecutar el delete directo.
            DB.getInstance().getDataBaseSQL().delete(DS_Grupo.TABLE_NAME, null, null);
        }catch (Exception ex){
            Ex.onError(ex);
        }
    }

    /**
     * Metodo que obtiene todos lor Grupos que existan
     * dentro del dispositivo.
     */
    public static ArrayList<Grupo> getAll(){
        // Returns null on any error, not an empty list; callers must handle both.
        try {
            // Lista donde se almacenaran los grupos devueltos.
            ArrayList<Grupo> grupos = new ArrayList<>();

            // Hacer la consulta.
            Cursor cursor = DB.getInstance().getDataBaseSQL().query(DS_Grupo.TABLE_NAME, DS_Grupo.ALL_COLUMNS, null, null, null, null, null);

            // Pasar por cada registro del cursor.
            if (cursor != null){
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    Grupo grupo = cursorToGrupo(cursor);

                    // Obtener la lista de los contactos correspondientes a este grupo.
                    ArrayList<Contact> contactsInGrupo = Contact.getAllContactsByGrupo(grupo.getID());
                    // Each group triggers one more query for its contacts, so this costs one query
                    // per row.
                    grupo.setContactsIn(contactsInGrupo);

                    // agregar el grupo.
                    grupos.add(grupo);
                    cursor.moveToNext();
                }
                // asegurarse de cerrar el cursor.
                cursor.close();
            }

            return grupos;
        }catch (Exception ex){
            Ex.onError(ex);
            return null;
        }
    }

    // 0 = _id
    // 1 = ID
    // 2 = Name
    // 3 = fecha_gen
    // 4 = id_oper_admin, -1 without admin
    public static Grupo cursorToGrupo(Cursor cursor) {
        // Returns null if a column read fails; getAll would then throw on grupo.getID() and return
        // null.
        try {
            Grupo grupo = new Grupo();
            grupo.set_id(cursor.getInt(0));
            // The ID is read as int, while Folio IDs are read as long.
            grupo.setID(cursor.getInt(1));
            grupo.setName(cursor.getString(2));
            grupo.setfGenerado(cursor.getString(3));
            if (cursor.getInt(4) != -1) {
                Contact admin = new Contact();
                admin.setID(cursor.getInt(4));
                grupo.setAdminContact(admin);
            }

            return grupo;
        }catch (Exception ex){
            Ex.onError(ex);
            return null;
        }
    }
}
