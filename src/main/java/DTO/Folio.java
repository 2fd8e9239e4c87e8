/*
 * Holds one folio record with its status, assignment and confirmation dates, point-of-interest
 * data, a view counter and a rejection reason. The confirmed and assigned states are not stored as
 * flags; they are read from whether their date strings are filled. toString prints a
 * CRLF-separated summary that puts fixed placeholder text in place of empty values.
 */
package DTO;

import android.text.TextUtils;

import utils.TOOL;

public class Folio
{
    /**
     * _id and ID are separate fields; Message.setFolio copies ID, not _id, into the message's
     * FolioId.
     */
    private long _id;
    private long ID;
    private String NumFolio;
    private String Estatus;
    private String FechaConfirmacion;
    private String FechaAsignado;
    private String PDI_Code;
    private String PDI_Nombre;
    private String PDI_Dir;
    private float PDI_Lat;
    private float PDI_Long;
    private int NumVecesVistoConfirmar;
    private String MotivoRechazado;

    //<editor-fold desc="Getters">
    public long get_id() {
        return _id;
    }

    public long getID() {
        return ID;
    }

    public String getNumFolio() {
        return NumFolio;
    }

    public String getEstatus() {
        return Estatus;
    }

    public String getFechaConfirmacion() {
        return FechaConfirmacion;
    }

    public String getFechaAsignado() {
        return FechaAsignado;
    }

    public String getPDI_Code() {
        return PDI_Code;
    }

    public String getPDI_Nombre() {
        return PDI_Nombre;
    }

    public String getPDI_Dir() {
        return PDI_Dir;
    }

    public float getPDI_Lat() {
        return PDI_Lat;
    }

    public float getPDI_Long() {
        return PDI_Long;
    }

    public int getNumVecesVistoConfirmar() {
        return NumVecesVistoConfirmar;
    }

    public String getMotivoRechazado() {
        return MotivoRechazado;
    }

    /**
     * Confirmation is derived from FechaConfirmacion alone, as the negation of
     * TOOL.StrIsNullOrEmpty, so clearing that date makes the folio unconfirmed again. isAsignado
     * does the same with FechaAsignado.
     */
    public boolean isConfirmado()
    {
        return !TOOL.StrIsNullOrEmpty(FechaConfirmacion);
    }

    public boolean isAsignado()
    {
        return !TOOL.StrIsNullOrEmpty(FechaAsignado);
    }

    //</editor-fold>

    //<editor-fold desc="Setters">
    public void set_id(long _id) {
        this._id = _id;
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    public void setNumFolio(String numFolio) {
        NumFolio = numFolio;
    }

    public void setEstatus(String estatus) {
        Estatus = estatus;
    }

    public void setFechaConfirmacion(String fechaConfirmacion) {
        FechaConfirmacion = fechaConfirmacion;
    }

    public void setFechaAsignado(String fechaAsignado) {
        FechaAsignado = fechaAsignado;
    }

    public void setPDI_Code(String PDI_Code) {
        this.PDI_Code = PDI_Code;
    }

    public void setPDI_Nombre(String PDI_Nombre) {
        this.PDI_Nombre = PDI_Nombre;
    }

    public void setPDI_Dir(String PDI_Dir) {
        this.PDI_Dir = PDI_Dir;
    }

    public void setPDI_Lat(float PDI_Lat) {
        this.PDI_Lat = PDI_Lat;
    }

    public void setPDI_Long(float PDI_Long) {
        this.PDI_Long = PDI_Long;
    }

    public void setNumVecesVistoConfirmar(int numVecesVistoConfirmar) {
        NumVecesVistoConfirmar = numVecesVistoConfirmar;
    }

    /**
     * Adds one to the view counter on each call; the counter starts at 0 unless
     * setNumVecesVistoConfirmar sets it.
     */
    public void AumentaNumVecesVistoConfirmar() {
        NumVecesVistoConfirmar++;
    }

    public void setMotivoRechazado(String motivoRechazado) {
        MotivoRechazado = motivoRechazado;
    }
    //</editor-fold>

    @Override
    public String toString()
    {
        // TextUtils.isEmpty treats null and "" alike. A folio with only NumFolio "A1" prints
        // Estatus SIN ESTATUS, an empty Rechazado por, SIN ASIGNAR, SIN CONFIRMAR and SIN PDI.
        // NumFolio itself is printed unchecked, and the coordinates, point name and address are
        // not shown.
        return
                "Num: " + NumFolio + "\r\n" +
                "Estatus: " + (TextUtils.isEmpty(getEstatus())?"SIN ESTATUS":getEstatus()) + "\r\n" +
                "Rechazado por: " + (TextUtils.isEmpty(getMotivoRechazado()) ? "" : getMotivoRechazado()) + "\r\n" +
                "Asignado: " + (TextUtils.isEmpty(getFechaAsignado())?"SIN ASIGNAR":getFechaAsignado()) + "\r\n" +
                "Confirmado: " + (TextUtils.isEmpty(getFechaConfirmacion())?"SIN CONFIRMAR":getFechaConfirmacion()) + "\r\n" +
                "PDI: " + (TextUtils.isEmpty(getPDI_Code())?"SIN PDI":getPDI_Code());
    }
}
