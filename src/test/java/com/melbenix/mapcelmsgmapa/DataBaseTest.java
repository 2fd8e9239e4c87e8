/*
 * Checks the local SQLite database reached through DB.getInstance and DS_Message. One test drops
 * the folios and propositos tables and every idx_ index, sets version 9, closes the database and
 * reopens it, expecting version 15 and all eight objects back; that shows the upgrade from 9
 * rebuilds them. The other saves a message with a folio and a proposito and reads it back by local
 * id.
 */
package com.melbenix.mapcelmsgmapa;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import DTO.Folio;
import DTO.Message;
import DTO.Proposito;
import db_utils.DB;
import db_utils.DS_Message;

/** The local database the jobs keep their data in: its upgrade, reopening, and message folios. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest extends SignedInTest {

    /**
     * Counts the two tables plus each idx_ index; the count of 8 on a fresh database means two
     * tables and six indexes.
     */
    static final String TABLES_AND_INDEXES = "select count(*) from sqlite_master where name in ('folios', 'propositos') or name like 'idx_%'";

    @Test
    public void aVersion9DatabaseIsUpgradedWhenItIsOpenedAgain() {
        SQLiteDatabase db = DB.getInstance().getDataBaseSQL();
        assertEquals(8, DatabaseUtils.longForQuery(db, TABLES_AND_INDEXES, null)); // as created
        // as version 9 left it: no folios, propositos or indexes
        Cursor c = db.rawQuery("select name from sqlite_master where name like 'idx_%'", null);
        while (c.moveToNext())
            db.execSQL("drop index " + c.getString(0));
        c.close();
        db.execSQL("drop table folios");
        db.execSQL("drop table propositos");
        db.setVersion(9);
        // Closing makes the next getInstance reopen the file, and that reopen runs the upgrade
        // from 9.
        DB.getInstance().Close();

        db = DB.getInstance().getDataBaseSQL();
        assertEquals(15, db.getVersion());
        assertEquals(8, DatabaseUtils.longForQuery(db, TABLES_AND_INDEXES, null));
    }

    @Test
    public void aMessageIsReadBackWithItsFolioAndProposito() {
        Folio f = new Folio();
        f.setID(7);
        Proposito p = new Proposito();
        p.setID(3);
        Message m = new Message();
        m.setBody("Servicio asignado");
        m.setFolio(f);
        m.setProposito(p);
        DS_Message.Save(m);
        Message read = DS_Message.getByIdLocal(m.get_id());
        // The folio id comes back twice, once as the message field and once inside the folio
        // object, and the proposito id as 3.
        assertEquals("7 3 7", read.getFolioId() + " " + read.getPropositoId() + " " + read.getFolio().getID());
    }
}
