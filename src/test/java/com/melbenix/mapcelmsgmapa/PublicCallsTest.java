/*
 * Calls two entry points directly: FormDynamic.Parse on an XML file written to the app's cache,
 * and SendMotivoMsgRechazo_AsyncTask against the test server. The parse test checks the form's
 * info, fields with the names of their sections, field options, and that a file that does not
 * exist gives an empty field list rather than an exception. The rejection test runs one task for a
 * message id the server knows and one for an id it does not, and expects "OK" and null.
 */
package com.melbenix.mapcelmsgmapa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import XML.FormDynamic;
import others.SendMotivoMsgRechazo_AsyncTask;

/** Calls the app offers with no caller of its own. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest extends HostTest {

    @Test
    public void formDynamicParseReadsAFormXmlFile() throws Exception {
        File xml = new File(host.app.getCacheDir(), "form.xml");
        // Two sections with one field each; every field takes the name of the section around it.
        Files.write(xml.toPath(), ("<form><info name=\"Entrega\" id=\"7\" version=\"3\"/>"
                + "<section name=\"Datos\"><field id=\"1\" name=\"Cliente\" type=\"1\" required=\"true\" ispdi=\"false\" help=\"Nombre\" maxlength=\"40\"/></section>"
                + "<section name=\"Estado\"><field id=\"2\" name=\"Estatus\" type=\"7\" required=\"false\" ispdi=\"true\" help=\"\">"
                + "<options defaultIndex=\"1\" useIndicativeText=\"true\" indicativeText=\"Elija\">"
                + "<option name=\"Entregado\" value=\"E\"/><option name=\"Rechazado\" value=\"R\"/></options></field></section></form>")
                .getBytes(StandardCharsets.UTF_8));
        FormDynamic form = FormDynamic.Parse(xml.getPath());
        assertEquals("Entrega 7 3", form.getName() + " " + form.getId() + " " + form.getVersion());
        assertEquals(2, form.getFields().size());
        FormDynamic.Field cliente = form.getFields().get(0), estatus = form.getFields().get(1);
        assertEquals("Cliente Datos 1 40", cliente.getName() + " " + cliente.getSection() + " " + cliente.getType() + " " + cliente.getMaxLength());
        assertTrue(cliente.isRequired() && estatus.isPDI());
        assertEquals("Estado", estatus.getSection());
        FormDynamic.FieldOptions op = estatus.getOptions();
        // The options keep defaultIndex 1 and the indicative text, and item 1 is the second
        // option, value R.
        assertEquals("1 Elija R", op.getDefaultIndex() + " " + op.getIndicativeText() + " " + op.getItems().get(1).getValue());
        // A file that does not exist gives an empty field list, not an exception.
        assertEquals(0, FormDynamic.Parse(new File(xml.getParent(), "no-existe.xml").getPath()).getFields().size());
    }

    @Test
    public void rejectionReasonReachesTheBackEnd() throws Exception {
        long id = host.server.sendMessage("O", 102, "Bruno Diaz", "O", 101, "Carga lista", true, "");
        SendMotivoMsgRechazo_AsyncTask known = new SendMotivoMsgRechazo_AsyncTask("Dirección incorrecta", id);
        // id + 100 is not a message the server created in this test.
        SendMotivoMsgRechazo_AsyncTask unknown = new SendMotivoMsgRechazo_AsyncTask("Dirección incorrecta", id + 100);
        known.execute();
        unknown.execute();
        // Both tasks run in the background; waiting until both are FINISHED means get returns at
        // once.
        AppHost.waitFor(() -> known.getStatus() == AsyncTask.Status.FINISHED && unknown.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("OK", known.get());
        assertNull(unknown.get());
    }
}
