/*
 * Holds a company id and code read from a database row. Column 0 is the id and column 1 is the
 * code, and toString shows only the code.
 */
package DTO;

import android.database.Cursor;

import utils.Ex;

public class Company {
    private int Id;
    private String Code;

    public int getId() {
        return Id;
    }

    public String getCode() {
        return Code;
    }

    public void setId(int id) {
        Id = id;
    }

    public void setCode(String code) {
        Code = code;
    }

    @Override
    public String toString() {
        super.toString();
        return Code;
    }

    /**
     * Returns null for a null cursor, or when reading a column fails; the error is passed to
     * Ex.onError.
     */
    public static Company cursorToCompany(Cursor cursor) {
        try {
            if (cursor == null) {
                return null;
            }
            Company c = new Company();
            int index = 0;
            c.setId(cursor.getInt(index));

            index++;
            c.setCode(cursor.getString(index));

            return c;
        } catch (Exception e) {
            Ex.onError(e);
        }
        return null;
    }


}
