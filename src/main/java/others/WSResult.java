/*
 * Parses a ksoap2 SoapObject web-service reply into a result holding the status, the error codes
 * and descriptions split into lists on '|', and the id the server inserted. Instances come only
 * from getNewFromSoapObject, which returns null for null input or for any failure while reading
 * fields. The CODES and STATUS enums are declared alongside but are not used by the parser.
 */
package others;

import java.util.ArrayList;
import java.util.Arrays;

import org.ksoap2.serialization.SoapObject;

import utils.Ex;
import utils.TOOL;

public class WSResult {

    //region fields
    private String           Estatus;
    /**
     * After a successful parse this list is never null; it is empty when the reply has no codes.
     */
    private ArrayList<String> lstCodigoError;
    private ArrayList<String> lstDescripcion;
    /**
     * Holds the raw description text before splitting and may be null, unlike the list.
     */
    private String            DescripcionStr; // se almacena la misma descripcion, no hay necesidad de volver a hacerla
    private int               IdInsertado;

    //endregion

    //region properties

    public String getDescripcionStr()
    {
        return this.DescripcionStr;
    }

    public int getIdInsertado()
    {
        return this.IdInsertado;
    }

    public ArrayList<String> getLstDescripcion()
    {
        return this.lstDescripcion;
    }

    public  ArrayList<String> getLstCodigoError()
    {
        return this.lstCodigoError;
    }

    public  String getEstatus()
    {
        return this.Estatus;
    }
    //endregion

    //region constructor

    private WSResult()
    {

    }

    public static WSResult getNewFromSoapObject(SoapObject data)
    {
        if(data == null)
            return null;

        try
        {
            WSResult result = new WSResult();
            result.Estatus = TOOL.toValString(data.getProperty("Estatus"));

            String val = TOOL.toValString(data.getProperty("CodigoError"));
            // The field is split on '|'; a single code without '|' gives a list of one.
            if(val != null && !val.isEmpty())
            {
                // For example, "E1|E2" gives ["E1", "E2"]; String.split drops trailing empty
                // strings, so "E1|" gives just ["E1"].
                result.lstCodigoError = new ArrayList<>(Arrays.asList(val.split("\\|")));
            }
            else
            {
                result.lstCodigoError = new ArrayList<>();
            }

            val = TOOL.toValString(data.getProperty("Descripcion"));
            result.DescripcionStr = val;
            // Same rule as for codes; the whole text is also kept in DescripcionStr.
            if(val != null && !val.isEmpty())
            {
                result.lstDescripcion = new ArrayList<>(Arrays.asList(val.split("\\|")));
            }
            else
            {
                result.lstDescripcion = new ArrayList<>();
            }

            // The value is read with toString and parsed as an int; a non-numeric value throws,
            // and that discards the whole result.
            val = data.getProperty("IdInsertado").toString();
            result.IdInsertado = Integer.parseInt(val);

            return result;
        }
        catch(Exception ex)
        {
            // Fields already filled are discarded and the caller gets null.
            Ex.onError(ex);
        }
        return null;
    }

    //endregion

    //region Enums

    public enum CODES {

        CODE_TYPE_UNSUPPORTED,
        CODE_NOT_KEY,
        CODE_NOT_SENT_TO_ALL,
        CODE_NOT_SEND,
        CODE_DATES_NOT_SEND,
        CODE_ON_DELETE_MSG,
        CODE_GROUP_NOT_FOUND,
        CODE_GROUP_NOT_SENT_TO_ALL;
    }

    public enum STATUS {
        OK,
        OK_ERR,
        ERR
    }


    //endregion

}
