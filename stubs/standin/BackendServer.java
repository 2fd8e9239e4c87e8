// Stand-in for the messaging back end: the two .NET SOAP 1.1 web services the app calls
// (WS_AddOnConfig.asmx: device, contacts and config; WSGCM.asmx: messages). A JDK HttpServer with
// its own seed data (/standin/seed.json) and in-memory state while it runs.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

public class BackendServer {

    static final String NS_CONFIG = "http://www.mapcel.com/addon/",
            NS_MSG = "http://www.examplesrv.example/",
            PATH_CONFIG = "/GCMMapCEL/FireCloudMessaging_DATA_V2/WS_AddOnConfig.asmx",
            PATH_MSG = "/GCMMapCEL/GCM_MESSAGES/WSGCM.asmx";

    //region seed

    static class Seed {
        List<Empresa> empresas;
        List<Operador> operadores;
        List<GrupoSeed> grupos;
        Map<String, Integer> dispositivos;
        Map<String, String> config;
    }

    static class Empresa {
        int id;
        String codigo;
        String nombre;
    }

    /** Operator or supervisor; "O:id" or "S:id" by the supervisor flag. */
    static class Operador {
        int id;
        int idGrupo;
        String codigo;
        String nombre;
        boolean supervisor;
        int empresa;
        boolean addon;
        List<String> contactos; // "O:102", "S:1", "G:500"

        String ref() {
            return (supervisor ? "S:" : "O:") + id;
        }
    }

    static class GrupoSeed {
        int id;
        String nombre;
        String fechaGenerado;
        int empresa;
        String admin;
        List<String> integrantes;
    }

    //endregion

    //region state

    static class Mensaje {
        long id;
        String fromType;
        int fromId;
        String fromName;
        String toType;
        int toId;
        String body;
        boolean reqResp;
        String idsAResponder;
        String fechaEnvio;
        String motivoRechazo;
        List<Entrega> entregas = new ArrayList<>();
    }

    /** One recipient's copy of a message: "O:102" with its received and read dates. */
    static class Entrega {
        String ref;
        String fechaRecibido;
        String fechaLeido;
        boolean listado;
    }

    private final Seed seed;
    private final Map<String, Operador> operadores = new HashMap<>();
    private final Map<String, String> llavesFcm = new HashMap<>();
    private final Map<Long, Mensaje> mensajes = new LinkedHashMap<>();
    private long ultimoId = 0;
    private HttpServer server;

    //endregion

    private BackendServer(Seed seed) {
        this.seed = seed;
        for (Operador op : seed.operadores) {
            if (op.contactos == null)
                op.contactos = new ArrayList<>();
            operadores.put(op.ref(), op);
        }
    }

    public static BackendServer start(int port) {
        InputStream in = BackendServer.class.getResourceAsStream("/standin/seed.json");
        if (in == null)
            throw new IllegalStateException("/standin/seed.json no esta en el class path");
        BackendServer bs;
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            bs = new BackendServer(new Gson().fromJson(reader, Seed.class));
            bs.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bs.server.createContext(PATH_CONFIG, ex -> bs.atender(ex, PATH_CONFIG, NS_CONFIG));
        bs.server.createContext(PATH_MSG, ex -> bs.atender(ex, PATH_MSG, NS_MSG));
        bs.server.createContext("/", ex -> bs.responder(ex, 404, "text/plain", "Not Found"));
        bs.server.start();
        return bs;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) {
        BackendServer bs = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(bs.getPort());
    }

    /** Changes a config value (wire name: LastAppVersion, LastAppVersionisRequired, Mensaje, URL_DownloadAPK, B2B_UriConfirmacion, FechaGuardarLog). */
    public synchronized void setConfig(String key, String value) {
        if (!seed.config.containsKey(key))
            throw new IllegalArgumentException("Config desconocida: " + key);
        seed.config.put(key, value);
    }

    /**
     * Holds a message for its recipient (every member and the admin of a group, except the
     * sender) and returns its server id. Throws Rechazo for an unknown sender or recipient.
     */
    public synchronized long sendMessage(String fromType, int fromId, String fromName, String toType, int toId,
                                         String body, boolean reqResp, String idsAResponder) {
        return guardarMensaje(fromType, fromId, fromName, toType, toId, body, reqResp, idsAResponder, null);
    }

    static class Rechazo extends IllegalArgumentException {
        final String codigo;

        Rechazo(String codigo, String descripcion) {
            super(descripcion);
            this.codigo = codigo;
        }
    }

    private long guardarMensaje(String fromType, int fromId, String fromName, String toType, int toId,
                                String body, boolean reqResp, String idsAResponder, String fecEnviado) {
        String from = fromType + ":" + fromId;
        if (!operadores.containsKey(from))
            throw new Rechazo("CODE_NOT_SEND", "Remitente desconocido: " + from);
        if (body == null)
            throw new Rechazo("CODE_NOT_SEND", "Mensaje sin cuerpo");
        List<String> destinos = new ArrayList<>();
        if ("G".equals(toType)) {
            GrupoSeed g = getGrupo(toId);
            if (g == null)
                throw new Rechazo("CODE_GROUP_NOT_FOUND", "Grupo no encontrado: " + toId);
            List<String> miembros = miembros(g);
            if (!miembros.contains(from))
                throw new Rechazo("CODE_NOT_SEND", from + " no pertenece al grupo " + toId);
            for (String m : miembros)
                if (!m.equals(from) && operadores.containsKey(m))
                    destinos.add(m);
        } else if ("O".equals(toType) || "S".equals(toType)) {
            if (!operadores.containsKey(toType + ":" + toId))
                throw new Rechazo("CODE_NOT_SEND", "Destinatario desconocido: " + toType + ":" + toId);
            destinos.add(toType + ":" + toId);
        } else {
            throw new Rechazo("CODE_TYPE_UNSUPPORTED", "Tipo de destino no soportado: " + toType);
        }
        Mensaje m = new Mensaje();
        m.id = ++ultimoId;
        m.fromType = fromType;
        m.fromId = fromId;
        m.fromName = fromName;
        m.toType = toType;
        m.toId = toId;
        m.body = body;
        m.reqResp = reqResp;
        m.idsAResponder = idsAResponder;
        m.fechaEnvio = fecEnviado == null || fecEnviado.isEmpty() ? ahora() : fecEnviado;
        for (String d : destinos) {
            Entrega e = new Entrega();
            e.ref = d;
            m.entregas.add(e);
        }
        mensajes.put(m.id, m);
        return m.id;
    }

    //region http

    private void atender(HttpExchange ex, String path, String ns) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals(path)) {
                responder(ex, 404, "text/plain", "Not Found");
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                responder(ex, 405, "text/plain", "Method Not Allowed");
                return;
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newDefaultInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new DefaultHandler()); // a parse error throws, nothing printed
            Document doc = db.parse(ex.getRequestBody());
            Element body = hijo(doc.getDocumentElement(), "Body");
            Element metodo = body == null ? null : primerHijo(body);
            if (metodo == null) {
                fault(ex, "soap:Client", "Unable to handle request without a valid action parameter.");
                return;
            }
            String nombre = metodo.getLocalName();
            String accion = ex.getRequestHeaders().getFirst("SOAPAction");
            if (accion != null)
                accion = accion.replace("\"", "");
            if (!(ns + nombre).equals(accion)) {
                fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + accion + ".");
                return;
            }
            if (!ns.equals(metodo.getNamespaceURI())) {
                fault(ex, "soap:Client", "Server did not recognize the request element " + nombre + " in " + metodo.getNamespaceURI() + ".");
                return;
            }
            Map<String, String> p = new HashMap<>();
            for (Node n = metodo.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;
                Element e = (Element) n;
                boolean nulo = "true".equals(atributo(e, "nil")) || "true".equals(atributo(e, "null"));
                p.put(e.getLocalName(), nulo ? null : e.getTextContent());
            }
            Nodo result;
            synchronized (this) {
                result = NS_CONFIG.equals(ns) ? configuracion(nombre, p) : mensajeria(nombre, p);
            }
            if (result == null) {
                fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + accion + ".");
                return;
            }
            Nodo resp = new Nodo(nombre + "Response").add(result);
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                    + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>");
            resp.escribir(sb, ns);
            sb.append("</soap:Body></soap:Envelope>");
            responder(ex, 200, "text/xml; charset=utf-8", sb.toString());
        } catch (Exception e) {
            fault(ex, "soap:Server", "Server was unable to process request. ---> " + e);
        }
    }

    private void fault(HttpExchange ex, String code, String text) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>");
        sb.append("<faultcode>").append(code).append("</faultcode><faultstring>");
        escapar(sb, text);
        sb.append("</faultstring><detail /></soap:Fault></soap:Body></soap:Envelope>");
        responder(ex, 500, "text/xml; charset=utf-8", sb.toString());
    }

    private void responder(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Element hijo(Element padre, String localName) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && localName.equals(n.getLocalName()))
                return (Element) n;
        return null;
    }

    private static Element primerHijo(Element padre) {
        for (Node n = padre.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        return null;
    }

    private static String atributo(Element e, String localName) {
        for (int i = 0; i < e.getAttributes().getLength(); i++) {
            Node a = e.getAttributes().item(i);
            if (localName.equals(a.getLocalName()))
                return a.getNodeValue();
        }
        return null;
    }

    /** Response element: text for a scalar, children for an object or list; null text leaves it out. */
    static class Nodo {
        final String nombre;
        String texto;
        final List<Nodo> hijos = new ArrayList<>();

        Nodo(String nombre) {
            this.nombre = nombre;
        }

        Nodo(String nombre, Object texto) {
            this.nombre = nombre;
            this.texto = String.valueOf(texto);
        }

        Nodo add(String nombre, Object texto) {
            if (texto != null)
                hijos.add(new Nodo(nombre, texto));
            return this;
        }

        Nodo add(Nodo n) {
            hijos.add(n);
            return this;
        }

        void escribir(StringBuilder sb, String ns) {
            sb.append('<').append(nombre);
            if (ns != null)
                sb.append(" xmlns=\"").append(ns).append('"');
            sb.append('>');
            if (texto != null)
                escapar(sb, texto);
            for (Nodo h : hijos)
                h.escribir(sb, null);
            sb.append("</").append(nombre).append('>');
        }
    }

    private static void escapar(StringBuilder sb, String s) {
        for (char c : s.toCharArray()) {
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else sb.append(c);
        }
    }

    //endregion

    //region WS_AddOnConfig.asmx

    private Nodo configuracion(String metodo, Map<String, String> p) {
        switch (metodo) {
            case "getData": {
                Nodo r = new Nodo("getDataResult");
                Operador u = operadorDeDispositivo(p.get("UniqueID"));
                if (u == null)
                    return r.add("Estatus", "ERR").add("Descripcion", "No se encontró dado de alta el equipo: " + p.get("UniqueID"));
                r.add("Estatus", "OK").add("Descripcion", "Datos de " + u.nombre).add(contacto("Operador", u));
                Nodo ops = new Nodo("Operadores");
                for (String ref : u.contactos)
                    if (operadores.containsKey(ref))
                        ops.add(contacto("Operador", operadores.get(ref)));
                Nodo grs = new Nodo("Grupos");
                for (GrupoSeed g : seed.grupos)
                    if (miembros(g).contains(u.ref()) || u.contactos.contains("G:" + g.id))
                        grs.add(grupo(g));
                // An empty list is left out: the app casts a present list to SoapObject.
                if (!ops.hijos.isEmpty())
                    r.add(ops);
                if (!grs.hijos.isEmpty())
                    r.add(grs);
                return r;
            }
            case "getConfigExtraV2": {
                Nodo r = new Nodo("getConfigExtraV2Result");
                if (operadorDeDispositivo(p.get("UniqueID")) == null)
                    return r.add("Estatus", "ERR").add("Descripcion", "No se encontró dado de alta el equipo: " + p.get("UniqueID"));
                Map<String, String> c = seed.config;
                String version = c.get("LastAppVersion");
                r.add("Estatus", "OK")
                        .add("Descripcion", version.equals(p.get("AppVersion")) ? "Versión al día" : "Versión nueva disponible: " + version)
                        .add("LastAppVersion", version)
                        .add("LastAppVersionisRequired", c.get("LastAppVersionisRequired"))
                        .add("B2B_UriConfirmacion", c.get("B2B_UriConfirmacion"))
                        .add("Mensaje", c.get("Mensaje"));
                if (c.get("URL_DownloadAPK") != null && !c.get("URL_DownloadAPK").isEmpty())
                    r.add("URL_DownloadAPK", c.get("URL_DownloadAPK"));
                return r.add("FechaGuardarLog", c.get("FechaGuardarLog"));
            }
            case "setKeyGCM": {
                String token = p.get("UniqueID"), key = p.get("regGCMId");
                int res;
                if (token == null || key == null)
                    res = -1;
                else if (token.isEmpty() || key.isEmpty())
                    res = -2;
                else if (operadorDeDispositivo(token) == null)
                    res = 0;
                else {
                    llavesFcm.put(token, key);
                    res = 1;
                }
                return new Nodo("setKeyGCMResult", res);
            }
            case "addContact":
                return new Nodo("addContactResult", agregarContacto(Integer.parseInt(p.get("userId").trim()), p.get("toAddType"), Integer.parseInt(p.get("idToAdd").trim())));
            case "mgsRechazado": {
                String motivo = p.get("Motivo");
                Mensaje m = mensajes.get(Long.parseLong(p.get("MessageId").trim()));
                int res;
                if (motivo == null || motivo.isEmpty())
                    res = -2;
                else if (m == null)
                    res = -1;
                else {
                    m.motivoRechazo = motivo;
                    res = 1;
                }
                return new Nodo("mgsRechazadoResult", res);
            }
            case "keepAlive": {
                String token = p.get("token");
                int res;
                if (token == null || token.isEmpty())
                    res = -2;
                else if (operadorDeDispositivo(token) != null || llavesFcm.containsValue(token))
                    res = 1;
                else
                    res = -1;
                return new Nodo("keepAliveResult", res);
            }
        }
        return null;
    }

    private String agregarContacto(int userId, String tipo, int id) {
        Operador u = operadores.get("O:" + userId);
        if (u == null || tipo == null)
            return "ERR";
        String ref = tipo + ":" + id;
        if ("G".equals(tipo)) {
            GrupoSeed g = getGrupo(id);
            if (g == null)
                return "ERR";
            if (g.empresa != u.empresa)
                return "ERR_NOT_ENTERPRISE";
        } else {
            Operador o = operadores.get(ref);
            if (o == null || o == u)
                return "ERR";
            if (getEmpresa(o.empresa) == null || getEmpresa(u.empresa) == null)
                return "ERR_NOT_ENTERPRISE_CATCH";
            if (!o.addon)
                return "ERR_NO_ADDON";
            if (o.empresa != u.empresa)
                return "ERR_NOT_ENTERPRISE";
        }
        if (!u.contactos.contains(ref))
            u.contactos.add(ref);
        return "OK";
    }

    //endregion

    //region WSGCM.asmx

    private Nodo mensajeria(String metodo, Map<String, String> p) {
        switch (metodo) {
            case "sendMessage": {
                Nodo r = new Nodo("sendMessageResult");
                try {
                    long id = guardarMensaje(p.get("fromType"), Integer.parseInt(p.get("fromId").trim()), p.get("fromName"),
                            p.get("toType"), Integer.parseInt(p.get("toIdUser").trim()), p.get("message_str"),
                            Boolean.parseBoolean(p.get("reqRespuesta")), p.get("IdsAResponder"), p.get("fecEnviado"));
                    return r.add("Estatus", "OK").add("CodigoError", "")
                            .add("Descripcion", "Mensaje enviado a " + mensajes.get(id).entregas.size() + " destinatario(s)")
                            .add("IdInsertado", id);
                } catch (Rechazo e) {
                    return r.add("Estatus", "ERR").add("CodigoError", e.codigo).add("Descripcion", e.getMessage()).add("IdInsertado", 0);
                }
            }
            case "mensajesPendientes": {
                Nodo r = new Nodo("mensajesPendientesResult");
                String ref = p.get("toUserType") + ":" + p.get("toUserId").trim();
                if (!operadores.containsKey(ref))
                    return r.add("Estatus", "ERR").add("Descripcion", "Usuario no encontrado: " + ref);
                Nodo lista = new Nodo("MessagesList");
                for (Mensaje m : mensajes.values()) {
                    for (Entrega e : m.entregas) {
                        if (!e.ref.equals(ref) || e.fechaRecibido != null)
                            continue;
                        boolean grupo = "G".equals(m.toType);
                        Nodo nodo = new Nodo("Mensaje")
                                .add("ID", m.id)
                                .add("FromType", grupo ? "G" : m.fromType)
                                .add("FromId", grupo ? m.toId : m.fromId)
                                .add("FromName", m.fromName);
                        // a group message names its sender apart from the group it came through
                        if (grupo)
                            nodo.add("SenderId", m.fromId).add("SenderType", m.fromType);
                        lista.add(nodo
                                .add("Body", m.body)
                                .add("FechaEnvio", m.fechaEnvio)
                                .add("ReqResp", m.reqResp ? "True" : "False")
                                .add("DontRepeat", e.listado));
                        e.listado = true;
                    }
                }
                r.add("Estatus", "OK").add("Descripcion", lista.hijos.size() + " mensaje(s) pendiente(s)");
                if (!lista.hijos.isEmpty())
                    r.add(lista);
                return r;
            }
            case "setFechas": {
                String ref = p.get("typeUser") + ":" + p.get("idUser").trim();
                Mensaje m = mensajes.get(Long.parseLong(p.get("idmessage_str").trim()));
                if (m == null)
                    return new Nodo("setFechasResult", "ERR: mensaje no encontrado " + p.get("idmessage_str"));
                String recibido = p.get("fRecibido"), leido = p.get("fLeido");
                if ((recibido == null || recibido.isEmpty()) && (leido == null || leido.isEmpty()))
                    return new Nodo("setFechasResult", "ERR: sin fechas");
                for (Entrega e : m.entregas) {
                    if (!e.ref.equals(ref))
                        continue;
                    if (recibido != null && !recibido.isEmpty())
                        e.fechaRecibido = recibido;
                    if (leido != null && !leido.isEmpty()) {
                        e.fechaLeido = leido;
                        if (e.fechaRecibido == null)
                            e.fechaRecibido = leido;
                    }
                    return new Nodo("setFechasResult", "OK");
                }
                return new Nodo("setFechasResult", "ERR: " + ref + " no es destinatario del mensaje " + m.id);
            }
        }
        return null;
    }

    //endregion

    //region lookups

    private Operador operadorDeDispositivo(String token) {
        Integer id = token == null ? null : seed.dispositivos.get(token);
        return id == null ? null : operadores.get("O:" + id);
    }

    private GrupoSeed getGrupo(int id) {
        for (GrupoSeed g : seed.grupos)
            if (g.id == id)
                return g;
        return null;
    }

    private Empresa getEmpresa(int id) {
        for (Empresa e : seed.empresas)
            if (e.id == id)
                return e;
        return null;
    }

    /** Members and the admin of a group. */
    private List<String> miembros(GrupoSeed g) {
        List<String> l = new ArrayList<>(g.integrantes);
        if (g.admin != null && !l.contains(g.admin))
            l.add(g.admin);
        return l;
    }

    private Nodo contacto(String nombre, Operador o) {
        return contacto(nombre, o, o.idGrupo);
    }

    /** A contact as listed under group idGrupo. */
    private Nodo contacto(String nombre, Operador o, int idGrupo) {
        Empresa e = getEmpresa(o.empresa);
        return new Nodo(nombre)
                .add("ID", o.id)
                .add("IdGrupo", idGrupo)
                .add("Code", o.codigo)
                .add("Name", o.nombre)
                .add("IsSupervisor", o.supervisor)
                .add("compId", o.empresa)
                .add("compCode", e == null ? "" : e.codigo);
    }

    private Nodo grupo(GrupoSeed g) {
        Nodo n = new Nodo("Grupo").add("ID", g.id).add("Name", g.nombre).add("FechaGenerado", g.fechaGenerado);
        if (g.admin != null && operadores.containsKey(g.admin))
            n.add(contacto("Operador_Admin", operadores.get(g.admin)));
        Nodo integrantes = new Nodo("OperadoresEnGrupo");
        for (String ref : g.integrantes)
            if (operadores.containsKey(ref))
                integrantes.add(contacto("Operador", operadores.get(ref), g.id));
        if (!integrantes.hijos.isEmpty())
            n.add(integrantes);
        return n;
    }

    private static String ahora() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    //endregion
}
