// Stand-in for the video-assistance SDK's vendor REST API (the Environment hosts api*.vendor.example/api/): the
// v1.7 and v2 routes the SDK's AgentApi, GuestApi, CaseReportApi, UploaderApi, OcrApi, ArApi and PropositionApi
// call, JSON:API on the agent side. It keeps in memory what the routes create: temporary tokens, authorization tokens
// (revoked on delete), the agents' identities (fcm token, accepted consent), pincodes (six digits; fetched, resent,
// deleted), case reports with their trail, v2/calls, agent requests of the partner queues, recordings, prospects,
// uploaded pictures, OCR and AR pictures, proposition states and signatures. Providers, consents, usecases,
// products, languages, locations, agents, partners, the reference configurations (hash -> the JSON Configuration
// parses), conference invitations, seeded pincodes and case reports come from universal-data.json, read from the folder
// given to the constructor (by default stubs/com/lanmezo/stub under the working directory, i.e. the project dir)
// or else from the class path beside this class. Outside services are not rebuilt: the temporary-token and pincode
// messages (e-mail/SMS) and the FCM pushes the server would send are stored for the caller to read.
package com.lanmezo.stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UniversalApiServer {

    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final Pattern TOKEN_REFERENCE = Pattern.compile("Token reference=\"([^\"]*)\"");
    private static final String JSON_API = "application/vnd.api+json";
    /** Where the links sent to guests and agents point: the app's deep link filters (AndroidManifest.xml) match them. */
    private static final String LINKS = "https://insurer.example/";

    private final File dir;
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> temporaryTokens = new LinkedHashMap<>();
    private final Map<String, String> authorizationTokens = new LinkedHashMap<>();
    private final List<String> revokedTokens = new ArrayList<>();
    private final Map<String, Map<String, Object>> pincodes = new LinkedHashMap<>();
    private final Map<String, CaseReport> caseReports = new LinkedHashMap<>();
    private final List<Map<String, Object>> calls = new ArrayList<>();
    private final Map<String, Map<String, Object>> agentRequests = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> recordings = new LinkedHashMap<>();
    private final List<Map<String, Object>> prospects = new ArrayList<>();
    private final List<Map<String, Object>> uploads = new ArrayList<>();
    private final List<Map<String, Object>> ocrs = new ArrayList<>();
    private final List<Map<String, Object>> arPictures = new ArrayList<>();
    private final Map<String, List<String>> propositions = new LinkedHashMap<>();
    private final Map<String, byte[]> signatures = new LinkedHashMap<>();
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Map<String, Object>> pushes = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private int nextId = 1;
    private HttpServer server;
    private ExecutorService executor;

    static class Agent {
        final String id, login;
        final Map<String, Object> attributes = new LinkedHashMap<>();
        final Map<String, Object> row;
        String pincode;

        Agent(Map<String, Object> row) {
            this.row = row;
            id = str(row, "id");
            login = str(row, "login");
            for (String key : new String[]{"displayname", "email-address", "phone-number", "login", "language", "recording",
                    "require-consent", "test", "type"}) {
                attributes.put(key, row.get(key));
            }
        }
    }

    static class CaseReport {
        final String id, hash;
        String reference;
        final List<Map<String, Object>> trail = new ArrayList<>();

        CaseReport(String id, String hash, String reference) {
            this.id = id;
            this.hash = hash;
            this.reference = reference;
        }
    }

    /** One answer: a status and a JSON body (a Map, a List or a raw String), or none. */
    static class Reply {
        final int status;
        final Object body;
        final String type;

        Reply(int status, Object body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    public UniversalApiServer() throws IOException {
        this(new File("stubs/com/lanmezo/stub"));
    }

    @SuppressWarnings("unchecked")
    public UniversalApiServer(File dir) throws IOException {
        this.dir = dir;
        data = (Map<String, Object>) parse(new String(file("universal-data.json"), StandardCharsets.UTF_8));
        for (Map<String, Object> row : rows(data.get("agents"))) {
            agents.put(str(row, "login"), new Agent(row));
        }
        for (Map<String, Object> row : rows(data.get("pincodes"))) {
            Map<String, Object> p = new LinkedHashMap<>(row);
            p.put("sent", 1L);
            p.put("deleted", false);
            pincodes.put(str(row, "id"), p);
            agents.get(str(row, "agent")).pincode = str(row, "id");
        }
        for (Map<String, Object> row : rows(data.get("caseReports"))) {
            caseReports.put(str(row, "id"), new CaseReport(str(row, "id"), str(row, "reference"), null));
        }
    }

    // ---------------------------------------------------------------- lifecycle and accessors for tests

    public UniversalApiServer start() throws IOException {
        return start(0);
    }

    public synchronized UniversalApiServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "universal-api-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for UniversalSettings' apiBaseUrl, e.g. http://127.0.0.1:34567/api/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** "METHOD path?query" of every request, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The code of the last temporary token sent to this login (by e-mail or SMS), or null. */
    public synchronized String temporaryTokenCode(String login) {
        String code = null;
        for (Map<String, Object> t : temporaryTokens.values()) {
            if (login.equals(t.get("login"))) {
                code = (String) t.get("code");
            }
        }
        return code;
    }

    /** Temporary tokens issued: id, login, code, sent (times), used. */
    public synchronized List<Map<String, Object>> temporaryTokens() {
        return copies(temporaryTokens.values());
    }

    /** The agent login an authorization token stands for while it is valid, else null. */
    public synchronized String agentOfToken(String token) {
        return authorizationTokens.get(token);
    }

    /** Revokes an authorization token as the agent's web console does: the device's next call gets 401. */
    public synchronized void revoke(String token) {
        deleteAuthorizationToken(token);
    }

    public synchronized List<String> revokedTokens() {
        return new ArrayList<>(revokedTokens);
    }

    /** The agent's identity attributes as the server holds them (fcm-token, require-consent, ...). */
    public synchronized Map<String, Object> identity(String login) {
        return new LinkedHashMap<>(agents.get(login).attributes);
    }

    /** Pincodes: id (the six digits), agent, media, recipient, country-code, reference, usecase, case-report, sent, deleted. */
    public synchronized Map<String, Map<String, Object>> pincodes() {
        Map<String, Map<String, Object>> m = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : pincodes.entrySet()) {
            m.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return m;
    }

    public synchronized List<String> caseReportIds() {
        return new ArrayList<>(caseReports.keySet());
    }

    /** The bodies ("case-report" objects) received for one case report, in order, from its creation on. */
    public synchronized List<Map<String, Object>> caseReport(String id) {
        CaseReport r = caseReports.get(id);
        return r == null ? null : copies(r.trail);
    }

    /** The states of one case report's trail, in order. */
    public synchronized List<String> caseReportStates(String id) {
        List<String> states = new ArrayList<>();
        for (Map<String, Object> body : caseReport(id)) {
            states.add(str(body, "state"));
        }
        return states;
    }

    /** v2/calls requests: hash, state, pincode, suffix, uid, next-action. */
    public synchronized List<Map<String, Object>> calls() {
        return copies(calls);
    }

    /** Agent requests of the partner queues: id, partner, status, waiting_time and what the guest sent. */
    public synchronized List<Map<String, Object>> agentRequests() {
        return copies(agentRequests.values());
    }

    /** Recordings: id, agent, reference, realtime, usecase, product, case-report, statuses (the trail). */
    public synchronized List<Map<String, Object>> recordings() {
        return copies(recordings.values());
    }

    public synchronized List<Map<String, Object>> prospects() {
        return copies(prospects);
    }

    /** uploadPicture objects received, with the agent login. */
    public synchronized List<Map<String, Object>> uploads() {
        return copies(uploads);
    }

    /** OCR requests: hash, data (the JSON part), picture (name), bytes. */
    public synchronized List<Map<String, Object>> ocrs() {
        return copies(ocrs);
    }

    /** AR pictures: id, hash, attributes. */
    public synchronized List<Map<String, Object>> arPictures() {
        return copies(arPictures);
    }

    /** The states set on each proposition, in order. */
    public synchronized Map<String, List<String>> propositions() {
        return new LinkedHashMap<>(propositions);
    }

    public synchronized byte[] signature(String propositionId) {
        return signatures.get(propositionId);
    }

    /** E-mails and SMS the server would send: to, media, kind (temporary-token, pincode), text. */
    public synchronized List<Map<String, Object>> messages() {
        return copies(messages);
    }

    /** FCM pushes the server would send: login, token (the agent's fcm-token), data (key -> JSON text). */
    public synchronized List<Map<String, Object>> pushes() {
        return copies(pushes);
    }

    /** Sends a push to an agent as the server does on its own (e.g. agent-unregistered when revoked elsewhere). */
    public synchronized Map<String, Object> push(String login, String key, Map<String, Object> message) {
        return push(agents.get(login), key, message);
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            reply = path.startsWith("/api/")
                    ? route(exchange, exchange.getRequestMethod(), path.substring(5), query(uri.getRawQuery()), body)
                    : new Reply(404, null, null);
        } catch (Exception e) {
            reply = new Reply(500, error("500", String.valueOf(e)), JSON_API);
        }
        byte[] out = reply.body == null ? new byte[0]
                : (reply.body instanceof String ? (String) reply.body : JSON.toJson(reply.body)).getBytes(StandardCharsets.UTF_8);
        if (reply.body != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=UTF-8");
        }
        exchange.sendResponseHeaders(reply.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized Reply route(HttpExchange x, String method, String path, Map<String, String> query, byte[] body) {
        requests.add(method + " " + path + (query.isEmpty() ? "" : "?" + x.getRequestURI().getRawQuery()));
        // v2/<resources>/<id> and v1.7/<scope>/<resources>/<id>[/...]: the id is named {id}
        String[] p = path.split("/");
        int at = p[0].equals("v2") ? 2 : 3;
        String id = p.length > at ? p[at] : null;
        if (id != null) {
            p[at] = "{id}";
        }
        String route = method + " " + String.join("/", p);
        switch (route) {
            // agent (v2, JSON:API)
            case "POST v2/temporary-tokens":
                return createTemporaryToken(json(body));
            case "PATCH v2/temporary-tokens/{id}":
                return resendTemporaryToken(id);
            case "POST v2/authorization-tokens":
                return createAuthorizationToken(json(body));
            case "DELETE v2/authorization-tokens/{id}":
                return deleteAuthorizationToken(id);
            case "GET v2/identity":
                return withAgent(x, a -> new Reply(200, identity(a, query.getOrDefault("include", "")), JSON_API));
            case "PATCH v2/identity":
                return withAgent(x, a -> updateIdentity(a, json(body)));
            case "POST v2/test":
                return withAgent(x, a -> {
                    push(a, "test", map("title", "Notification test", "content", "Notifications reach " + a.attributes.get("displayname")));
                    return new Reply(201, null, null);
                });
            case "POST v2/prospects":
                return createProspect(json(body));
            case "POST v2/pincodes":
                return withAgent(x, a -> createPincode(a, json(body)));
            case "GET v2/pincodes/{id}":
                return withAgent(x, a -> fetchPincode(a, id));
            case "PATCH v2/pincodes/{id}":
                return withAgent(x, a -> resendPincode(a, id));
            case "DELETE v2/pincodes/{id}":
                return withAgent(x, a -> deletePincode(a, id));
            case "GET v2/usecases":
                return withAgent(x, a -> {
                    List<Object> list = new ArrayList<>();
                    for (Object u : strings(a.row.get("usecases"))) {
                        list.add(resource("usecases", (String) u));
                    }
                    return new Reply(200, map("data", list), JSON_API);
                });
            case "GET v2/usecases/{id}":
                return withAgent(x, a -> strings(a.row.get("usecases")).contains(id)
                        ? new Reply(200, map("data", resource("usecases", id)), JSON_API) : notFound("usecase " + id));
            case "POST v2/recordings":
                return withAgent(x, a -> createRecording(a, json(body)));
            case "PATCH v2/recordings/{id}":
                return withAgent(x, a -> updateRecording(a, id, json(body)));
            // guest (v1.7 and v2 with the usecase hash)
            case "GET v1.7/attendee/references/{id}":
                return reference(id);
            case "GET v1.7/external/conferenceInvitations/{id}":
                return withReference(x, h -> invitation(id));
            case "POST v1.7/external/case-reports":
                return withReference(x, h -> createCaseReport(h, json(body)));
            case "PATCH v1.7/external/case-reports/{id}":
                return withReference(x, h -> updateCaseReport(id, json(body)));
            case "PATCH v1.7/user/case-reports/{id}":
                return withAgent(x, a -> updateCaseReport(id, json(body)));
            case "POST v2/calls":
                return withHash(x, h -> createCall(h, json(body)));
            case "POST v1.7/external/agentRequests":
                return withReference(x, h -> requestAgent(h, json(body)));
            case "PUT v1.7/external/agentRequests/{id}":
                return withReference(x, h -> cancelAgentRequest(id, json(body)));
            // in-call sinks
            case "POST v1.7/user/uploadPictures":
                return withAgent(x, a -> {
                    Map<String, Object> upload = new LinkedHashMap<>(obj(json(body).get("uploadPicture")));
                    upload.put("agent", a.login);
                    uploads.add(upload);
                    return new Reply(201, null, null);
                });
            case "POST v2/ocr":
                return withHash(x, h -> ocr(h, x.getRequestHeaders().getFirst("Content-Type"), body));
            case "POST v2/upload-pictures":
                return withHash(x, h -> {
                    Map<String, Object> picture = map("id", String.valueOf(nextId++), "hash", h,
                            "attributes", obj(obj(json(body).get("data")).get("attributes")));
                    arPictures.add(picture);
                    return new Reply(201, map("data", map("id", picture.get("id"), "type", "upload-pictures",
                            "attributes", picture.get("attributes"))), JSON_API);
                });
            case "PATCH v1.7/external/propositions/{id}":
                return withReference(x, h -> {
                    String state = str(obj(json(body).get("proposition")), "state");
                    if (!"accepted".equals(state) && !"canceled".equals(state)) {
                        return new Reply(422, error("422", "state must be accepted or canceled"), JSON_API);
                    }
                    propositions.computeIfAbsent(id, k -> new ArrayList<>()).add(state);
                    return new Reply(204, null, null);
                });
            default:
                if (route.equals("POST v1.7/external/propositions/{id}/signature")) {
                    return withReference(x, h -> {
                        for (Map<String, Object> part : multipart(x.getRequestHeaders().getFirst("Content-Type"), body)) {
                            if ("signature".equals(part.get("name"))) {
                                signatures.put(id, (byte[]) part.get("bytes"));
                                return new Reply(201, null, null);
                            }
                        }
                        return new Reply(422, error("422", "no signature part"), JSON_API);
                    });
                }
                return notFound(method + " " + path);
        }
    }

    interface Handler<T> {
        Reply handle(T value);
    }

    /** Routes behind X-Authorization-Token: Bearer <authorization token>; 401 without a valid one. */
    private Reply withAgent(HttpExchange x, Handler<Agent> handler) {
        String token = bearer(x.getRequestHeaders().getFirst("X-Authorization-Token"));
        String login = token == null ? null : authorizationTokens.get(token);
        if (login == null) {
            return new Reply(401, error("401", "invalid or revoked authorization token"), JSON_API);
        }
        return handler.handle(agents.get(login));
    }

    /** Routes behind X-Authorization: Token reference="<hash>"; 401 for a hash that is no reference. */
    private Reply withReference(HttpExchange x, Handler<String> handler) {
        String header = x.getRequestHeaders().getFirst("X-Authorization");
        Matcher m = header == null ? null : TOKEN_REFERENCE.matcher(header);
        String hash = m != null && m.matches() ? m.group(1) : null;
        return knownHash(hash) ? handler.handle(hash) : new Reply(401, map("error", "unknown reference"), "application/json");
    }

    /** Routes behind X-Authorization-Hash: Bearer <hash>. */
    private Reply withHash(HttpExchange x, Handler<String> handler) {
        String hash = bearer(x.getRequestHeaders().getFirst("X-Authorization-Hash"));
        return knownHash(hash) ? handler.handle(hash) : new Reply(401, error("401", "unknown reference"), JSON_API);
    }

    private boolean knownHash(String hash) {
        return hash != null && references().containsKey(hash.split(",")[0]);
    }

    // ---------------------------------------------------------------- agent routes

    private Reply createTemporaryToken(Map<String, Object> in) {
        Map<String, Object> attributes = obj(obj(in.get("data")).get("attributes"));
        Agent agent = agents.get(str(attributes, "login"));
        if (agent == null) {
            return new Reply(422, error("422", "unknown login"), JSON_API);
        }
        Map<String, Object> token = map("id", String.valueOf(nextId++), "login", agent.login, "code", sixDigits(), "sent", 1L,
                "used", false);
        temporaryTokens.put((String) token.get("id"), token);
        sendTemporaryToken(agent, token);
        return new Reply(201, map("data", temporaryToken(token)), JSON_API);
    }

    private Reply resendTemporaryToken(String id) {
        Map<String, Object> token = temporaryTokens.get(id);
        if (token == null || Boolean.TRUE.equals(token.get("used"))) {
            return notFound("temporary token " + id);
        }
        token.put("sent", (Long) token.get("sent") + 1);
        sendTemporaryToken(agents.get(str(token, "login")), token);
        return new Reply(200, map("data", temporaryToken(token)), JSON_API);
    }

    private void sendTemporaryToken(Agent agent, Map<String, Object> token) {
        boolean mail = !str(agent.attributes, "email-address").isEmpty();
        messages.add(map("to", mail ? agent.attributes.get("email-address") : agent.attributes.get("phone-number"),
                "media", mail ? "email" : "sms", "kind", "temporary-token",
                "text", "Sign up: " + LINKS + "agent?token=" + token.get("code") + " or your login code: " + token.get("code")));
    }

    private static Map<String, Object> temporaryToken(Map<String, Object> token) {
        return map("id", token.get("id"), "type", "temporary-tokens", "attributes", map("login", token.get("login")));
    }

    /** A temporary token's code, used once, gives an authorization token; the device's details are kept on the identity. */
    private Reply createAuthorizationToken(Map<String, Object> in) {
        Map<String, Object> attributes = obj(obj(in.get("data")).get("attributes"));
        String code = str(attributes, "temporary-token");
        for (Map<String, Object> token : temporaryTokens.values()) {
            if (code.equals(token.get("code")) && !Boolean.TRUE.equals(token.get("used"))) {
                token.put("used", true);
                Agent agent = agents.get(str(token, "login"));
                for (String key : new String[]{"fcm-token", "reference", "device", "os-version"}) {
                    agent.attributes.put(key, attributes.get(key));
                }
                String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
                agent.attributes.put("registered-at", now);
                agent.attributes.put("connected-at", now);
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                StringBuilder value = new StringBuilder();
                for (byte b : bytes) {
                    value.append(String.format("%02x", b));
                }
                authorizationTokens.put(value.toString(), agent.login);
                return new Reply(201, map("data", map("id", value.toString(), "type", "authorization-tokens",
                        "attributes", map("device", attributes.get("device"), "os-version", attributes.get("os-version")))), JSON_API);
            }
        }
        return new Reply(422, error("422", "invalid temporary token"), JSON_API);
    }

    private Reply deleteAuthorizationToken(String token) {
        if (authorizationTokens.remove(token) == null) {
            return notFound("authorization token");
        }
        revokedTokens.add(token);
        return new Reply(204, null, null);
    }

    private Map<String, Object> identity(Agent a, String include) {
        Set<String> includes = new HashSet<>(Arrays.asList(include.split(",")));
        Map<String, Object> relationships = new LinkedHashMap<>();
        relationships.put("provider", linkage(a.row.get("provider"), "providers"));
        relationships.put("consent", linkage(a.row.get("consent"), "agent-consents"));
        List<Object> usecases = new ArrayList<>();
        for (String u : strings(a.row.get("usecases"))) {
            usecases.add(map("id", u, "type", "usecases"));
        }
        relationships.put("usecases", map("data", usecases));
        relationships.put("guest-product", linkage(a.row.get("guest-product"), "products"));
        relationships.put("guest-language", linkage(a.row.get("guest-language"), "languages"));
        relationships.put("guest-location", linkage(a.row.get("guest-location"), "locations"));
        relationships.put("pincode", linkage(a.pincode, "pincodes"));
        List<Object> included = new ArrayList<>();
        if (includes.contains("provider")) included.add(resource("providers", str(a.row, "provider")));
        if (includes.contains("consent")) included.add(resource("agent-consents", str(a.row, "consent")));
        Set<String> usecaseIds = new LinkedHashSet<>();
        if (includes.contains("usecases")) usecaseIds.addAll(strings(a.row.get("usecases")));
        Map<String, Object> product = resource("products", str(a.row, "guest-product"));
        if (includes.contains("guest-product") && product != null) {
            included.add(product);
            if (includes.contains("guest-product.usecase")) {
                usecaseIds.add(str(obj(obj(obj(product.get("relationships")).get("usecase")).get("data")), "id"));
            }
        }
        if (includes.contains("guest-language")) included.add(resource("languages", str(a.row, "guest-language")));
        if (includes.contains("guest-location")) included.add(resource("locations", str(a.row, "guest-location")));
        if (includes.contains("pincode") && a.pincode != null) {
            included.add(pincode(pincodes.get(a.pincode)));
            if (includes.contains("pincode.usecase")) usecaseIds.add(str(pincodes.get(a.pincode), "usecase"));
        }
        for (String u : usecaseIds) {
            included.add(resource("usecases", u));
        }
        included.removeIf(o -> o == null);
        Map<String, Object> identity = map("id", a.id, "type", "identities", "attributes", new LinkedHashMap<>(a.attributes),
                "relationships", relationships);
        return include.isEmpty() ? map("data", identity) : map("data", identity, "included", included);
    }

    private Reply updateIdentity(Agent a, Map<String, Object> in) {
        Map<String, Object> attributes = obj(obj(in.get("data")).get("attributes"));
        String accept = str(attributes, "accept-consent");
        if (!accept.isEmpty()) {
            if (!accept.equals(str(a.row, "consent"))) {
                return new Reply(422, error("422", "consent " + accept + " is not the agent's"), JSON_API);
            }
            a.attributes.put("require-consent", false);
        }
        for (String key : new String[]{"fcm-token", "os-version", "reference"}) {
            if (attributes.containsKey(key)) {
                a.attributes.put(key, attributes.get(key));
            }
        }
        return new Reply(200, identity(a, ""), JSON_API);
    }

    private Reply createProspect(Map<String, Object> in) {
        Map<String, Object> attributes = obj(obj(in.get("data")).get("attributes"));
        for (String key : new String[]{"first-name", "last-name", "email-address", "company-name"}) {
            if (str(attributes, key).isEmpty()) {
                return new Reply(422, error("422", key + " is required"), JSON_API);
            }
        }
        Map<String, Object> prospect = map("id", String.valueOf(nextId++), "type", "prospects", "attributes", attributes);
        prospects.add(prospect);
        return new Reply(201, map("data", prospect), JSON_API);
    }

    private Reply createPincode(Agent a, Map<String, Object> in) {
        Map<String, Object> d = obj(in.get("data"));
        Map<String, Object> attributes = obj(d.get("attributes"));
        String usecase = str(obj(obj(obj(d.get("relationships")).get("usecase")).get("data")), "id");
        Map<String, Object> u = resource("usecases", usecase);
        if (u == null || !strings(a.row.get("usecases")).contains(usecase)
                || !"code".equals(obj(u.get("attributes")).get("call-distribution"))) {
            return new Reply(422, error("422", "usecase " + usecase + " gives no pincode"), JSON_API);
        }
        String media = str(attributes, "media");
        if (!media.equals("url") && str(attributes, "recipient").isEmpty()) {
            return new Reply(422, error("422", "recipient is required for " + media), JSON_API);
        }
        String pin;
        do {
            pin = sixDigits();
        } while (pincodes.containsKey(pin));
        Map<String, Object> p = map("id", pin, "agent", a.login, "media", media, "recipient", attributes.get("recipient"),
                "country-code", attributes.get("country-code"), "reference", attributes.get("reference"), "usecase", usecase,
                "case-report", null, "sent", 0L, "deleted", false);
        pincodes.put(pin, p);
        a.pincode = pin;
        sendPincode(p);
        return new Reply(201, map("data", pincode(p)), JSON_API);
    }

    private Reply fetchPincode(Agent a, String id) {
        Map<String, Object> p = pincodes.get(id);
        if (p == null || Boolean.TRUE.equals(p.get("deleted")) || !a.login.equals(p.get("agent"))) {
            return notFound("pincode " + id);
        }
        return new Reply(200, map("data", pincode(p), "included", Collections.singletonList(resource("usecases", str(p, "usecase")))),
                JSON_API);
    }

    private Reply resendPincode(Agent a, String id) {
        Map<String, Object> p = pincodes.get(id);
        if (p == null || Boolean.TRUE.equals(p.get("deleted")) || !a.login.equals(p.get("agent"))) {
            return notFound("pincode " + id);
        }
        if ("url".equals(p.get("media"))) {
            return new Reply(422, error("422", "a url pincode is not sent"), JSON_API);
        }
        sendPincode(p);
        return new Reply(200, map("data", pincode(p)), JSON_API);
    }

    private Reply deletePincode(Agent a, String id) {
        Map<String, Object> p = pincodes.get(id);
        if (p == null || Boolean.TRUE.equals(p.get("deleted")) || !a.login.equals(p.get("agent"))) {
            return notFound("pincode " + id);
        }
        p.put("deleted", true);
        if (id.equals(a.pincode)) {
            a.pincode = null;
        }
        return new Reply(204, null, null);
    }

    private void sendPincode(Map<String, Object> p) {
        if (!"url".equals(p.get("media"))) {
            p.put("sent", (Long) p.get("sent") + 1);
            messages.add(map("to", p.get("recipient"), "media", p.get("media"), "kind", "pincode",
                    "text", "Your video call code: " + p.get("id") + " " + guestUrl(p)));
        }
    }

    /** The link the guest opens: the usecase hash and the pin, the query a deep link of the SDK reads. */
    private String guestUrl(Map<String, Object> p) {
        return LINKS + "video?hash=" + obj(resource("usecases", str(p, "usecase")).get("attributes")).get("hash-value")
                + "&pin=" + p.get("id");
    }

    private Map<String, Object> pincode(Map<String, Object> p) {
        return map("id", p.get("id"), "type", "pincodes",
                "attributes", map("media", p.get("media"), "recipient", p.get("recipient"), "country-code", p.get("country-code"),
                        "reference", p.get("reference"), "guest-url", guestUrl(p), "mpi", null),
                "relationships", map("usecase", linkage(p.get("usecase"), "usecases"),
                        "case-report", linkage(p.get("case-report"), "case-reports")));
    }

    private Reply createRecording(Agent a, Map<String, Object> in) {
        Map<String, Object> d = obj(in.get("data"));
        Map<String, Object> attributes = obj(d.get("attributes"));
        Map<String, Object> relationships = obj(d.get("relationships"));
        String caseReport = str(obj(obj(relationships.get("case-report")).get("data")), "id");
        if (!caseReports.containsKey(caseReport)) {
            return new Reply(422, error("422", "unknown case report " + caseReport), JSON_API);
        }
        List<String> statuses = new ArrayList<>(Collections.singletonList("requested"));
        Map<String, Object> r = map("id", String.valueOf(nextId++), "agent", a.login, "reference", attributes.get("reference"),
                "realtime", attributes.get("realtime"), "usecase", str(obj(obj(relationships.get("usecase")).get("data")), "id"),
                "product", str(obj(obj(relationships.get("product")).get("data")), "id"), "case-report", caseReport,
                "statuses", statuses);
        recordings.put((String) r.get("id"), r);
        return new Reply(201, map("data", recording(r)), JSON_API);
    }

    @SuppressWarnings("unchecked")
    private Reply updateRecording(Agent a, String id, Map<String, Object> in) {
        Map<String, Object> r = recordings.get(id);
        if (r == null || !a.login.equals(r.get("agent"))) {
            return notFound("recording " + id);
        }
        String status = str(obj(obj(in.get("data")).get("attributes")), "status");
        List<String> statuses = (List<String>) r.get("statuses");
        String last = statuses.get(statuses.size() - 1);
        boolean allowed = status.equals("started") ? last.equals("requested") : status.equals("completed") && last.equals("started");
        if (!allowed) {
            return new Reply(422, error("422", "recording " + id + " is " + last), JSON_API);
        }
        statuses.add(status);
        return new Reply(200, map("data", recording(r)), JSON_API);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> recording(Map<String, Object> r) {
        List<String> statuses = (List<String>) r.get("statuses");
        return map("id", r.get("id"), "type", "recordings", "attributes", map("reference", r.get("reference"),
                "realtime", r.get("realtime"), "status", statuses.get(statuses.size() - 1)));
    }

    // ---------------------------------------------------------------- guest routes

    /** The configuration of a reference: the shared lists plus the reference object the hash names ("hash,lang,location" too). */
    private Reply reference(String hash) {
        Object reference = references().get(hash.split(",")[0]);
        if (reference == null) {
            return new Reply(404, map("error", "unknown reference " + hash), "application/json");
        }
        Map<String, Object> configuration = new LinkedHashMap<>(obj(data.get("configuration")));
        configuration.put("reference", reference);
        return new Reply(200, JSON.toJson(configuration), "application/json");
    }

    private Reply invitation(String id) {
        for (Map<String, Object> invitation : rows(data.get("conferenceInvitations"))) {
            if (id.equals(str(obj(invitation.get("conferenceInvitation")), "id"))) {
                return new Reply(200, invitation, "application/json");
            }
        }
        return new Reply(404, map("error", "unknown invitation " + id), "application/json");
    }

    /** A case report is made for the hash; one for a pincode is tied to it and takes the reference the agent gave. */
    private Reply createCaseReport(String hash, Map<String, Object> in) {
        Map<String, Object> report = obj(in.get("case-report"));
        String reference = str(report, "reference");
        Map<String, Object> pincode = pincodes.get(str(obj(report.get("pincode")), "value"));
        CaseReport r = new CaseReport(String.valueOf(nextId++), hash, null);
        if (pincode != null && !Boolean.TRUE.equals(pincode.get("deleted"))) {
            pincode.put("case-report", r.id);
            if (pincode.get("reference") != null) {
                reference = str(pincode, "reference");
            }
        }
        r.reference = reference.isEmpty() ? "C-" + r.id : reference;
        r.trail.add(report);
        caseReports.put(r.id, r);
        return new Reply(201, map("case-report", map("id", r.id, "reference", r.reference, "display_consent", true)), "application/json");
    }

    private Reply updateCaseReport(String id, Map<String, Object> in) {
        CaseReport r = caseReports.get(id);
        if (r == null) {
            return notFound("case report " + id);
        }
        r.trail.add(obj(in.get("case-report")));
        return new Reply(204, null, null);
    }

    /** The guest with a pincode is ready: the pincode's agent gets a guest-ready push, the guest is told to call. */
    private Reply createCall(String hash, Map<String, Object> in) {
        Map<String, Object> attributes = obj(obj(in.get("data")).get("attributes"));
        Map<String, Object> p = pincodes.get(str(attributes, "pincode"));
        Map<String, Object> usecase = p == null ? null : resource("usecases", str(p, "usecase"));
        if (p == null || Boolean.TRUE.equals(p.get("deleted")) || !hash.equals(obj(usecase.get("attributes")).get("hash-value"))) {
            return notFound("pincode " + attributes.get("pincode"));
        }
        String uid = str(attributes, "uid").isEmpty() ? str(attributes, "suffix") : str(attributes, "uid");
        Map<String, Object> call = map("id", String.valueOf(nextId++), "hash", hash, "state", attributes.get("state"),
                "pincode", p.get("id"), "suffix", attributes.get("suffix"), "uid", uid, "next-action", "call");
        calls.add(call);
        push(agents.get(str(p, "agent")), "guest-ready", map("pincode", p.get("id"), "usecase", Long.valueOf(str(p, "usecase")),
                "guest-uid", uid, "rtcc-token", "rtcc-" + call.get("id"), "case-report-id", p.get("case-report")));
        return new Reply(201, map("data", map("id", call.get("id"), "type", "calls", "attributes", map("state", call.get("state"),
                "pincode", call.get("pincode"), "suffix", call.get("suffix"), "uid", uid, "next-action", "call"))), JSON_API);
    }

    /** Queues a guest at a partner: an open partner answers waiting_time (its wait per request ahead), a closed one 410. */
    private Reply requestAgent(String hash, Map<String, Object> in) {
        Map<String, Object> request = obj(in.get("agent_request"));
        Map<String, Object> partner = null;
        for (Map<String, Object> row : rows(data.get("partners"))) {
            if (str(row, "id").equals(str(request, "partner"))) {
                partner = row;
            }
        }
        if (partner == null) {
            return new Reply(404, map("error", "unknown partner " + request.get("partner")), "application/json");
        }
        long ahead = 0;
        for (Map<String, Object> r : agentRequests.values()) {
            if (r.get("partner").equals(partner.get("id")) && "waiting_time".equals(r.get("status"))) {
                ahead++;
            }
        }
        boolean open = Boolean.TRUE.equals(partner.get("open"));
        Map<String, Object> r = new LinkedHashMap<>(request);
        r.put("id", String.valueOf(nextId++));
        r.put("hash", hash);
        r.put("status", open ? "waiting_time" : "service_closed");
        r.put("waiting_time", open ? (ahead + 1) * ((Number) partner.get("seconds-per-request")).longValue() : 0L);
        agentRequests.put((String) r.get("id"), r);
        return new Reply(open ? 200 : 410, map("agent_request", map("id", r.get("id"), "partner", r.get("partner"),
                "status", r.get("status"), "waiting_time", r.get("waiting_time"), "product", r.get("product"), "uid", r.get("uid"),
                "reference", r.get("reference"), "case", r.get("case"))), "application/json");
    }

    private Reply cancelAgentRequest(String id, Map<String, Object> in) {
        Map<String, Object> r = agentRequests.get(id);
        if (r == null) {
            return new Reply(404, map("error", "unknown agent request " + id), "application/json");
        }
        r.put("status", str(obj(in.get("agent_request")), "status"));
        return new Reply(204, null, null);
    }

    private Reply ocr(String hash, String contentType, byte[] body) {
        Map<String, Object> ocr = new LinkedHashMap<>();
        ocr.put("hash", hash);
        for (Map<String, Object> part : multipart(contentType, body)) {
            if ("data".equals(part.get("name"))) {
                ocr.put("data", json((byte[]) part.get("bytes")));
            } else {
                ocr.put("picture", part.get("name"));
                ocr.put("bytes", part.get("bytes"));
            }
        }
        if (!ocr.containsKey("data") || !ocr.containsKey("bytes")) {
            return new Reply(422, error("422", "data and picture parts are required"), JSON_API);
        }
        ocrs.add(ocr);
        return new Reply(202, null, null);
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> push(Agent agent, String key, Map<String, Object> message) {
        Map<String, Object> push = map("login", agent.login, "token", agent.attributes.get("fcm-token"),
                "data", map(key, JSON.toJson(message)));
        pushes.add(push);
        return push;
    }

    private Map<String, Object> references() {
        return obj(data.get("references"));
    }

    /** The data file's resource of that JSON:API type and id, or null. */
    private Map<String, Object> resource(String type, String id) {
        for (Map<String, Object> row : rows(data.get(type))) {
            if (str(row, "id").equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static Map<String, Object> linkage(Object id, String type) {
        return map("data", id == null ? null : map("id", String.valueOf(id), "type", type));
    }

    private static Map<String, Object> error(String status, String detail) {
        return map("errors", Collections.singletonList(map("status", status, "detail", detail)));
    }

    private static Reply notFound(String what) {
        return new Reply(404, error("404", what + " not found"), JSON_API);
    }

    private String sixDigits() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private static String bearer(String header) {
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** The parts of a multipart/form-data body: name, filename, bytes. */
    private static List<Map<String, Object>> multipart(String contentType, byte[] body) {
        List<Map<String, Object>> parts = new ArrayList<>();
        Matcher m = contentType == null ? null : Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
        if (m == null || !m.find()) {
            return parts;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String chunk : text.split("--" + Pattern.quote(m.group(1)))) {
            int end = chunk.indexOf("\r\n\r\n");
            if (end < 0) {
                continue;
            }
            String head = chunk.substring(0, end);
            String content = chunk.substring(end + 4, chunk.endsWith("\r\n") ? chunk.length() - 2 : chunk.length());
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            parts.add(map("name", name.find() ? name.group(1) : "", "filename", file.find() ? file.group(1) : null,
                    "bytes", content.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                q.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return q;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static Map<String, Object> json(byte[] body) {
        Object o = body.length == 0 ? null : parse(new String(body, StandardCharsets.UTF_8));
        return obj(o);
    }

    /** Parses JSON, whole numbers as Long (so they are written back without a fraction). */
    private static Object parse(String text) {
        try {
            return whole(JSON.fromJson(text));
        } catch (IOException e) {
            throw new IllegalArgumentException("bad JSON", e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object whole(Object o) {
        if (o instanceof Double && (Double) o == Math.rint((Double) o)) {
            return ((Double) o).longValue();
        }
        if (o instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            ((Map<String, Object>) o).forEach((k, v) -> m.put(k, whole(v)));
            return m;
        }
        if (o instanceof List) {
            List<Object> l = new ArrayList<>();
            ((List<Object>) o).forEach(v -> l.add(whole(v)));
            return l;
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : new ArrayList<>();
    }

    private static List<String> strings(Object o) {
        List<String> l = new ArrayList<>();
        if (o instanceof List) {
            for (Object v : (List<?>) o) {
                l.add(String.valueOf(v));
            }
        }
        return l;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? "" : String.valueOf(v);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static List<Map<String, Object>> copies(Iterable<Map<String, Object>> maps) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> m : maps) {
            l.add(new LinkedHashMap<>(m));
        }
        return l;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private byte[] file(String relative) throws IOException {
        File f = new File(dir, relative);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        try (InputStream in = UniversalApiServer.class.getResourceAsStream(relative)) {
            if (in == null) {
                throw new IOException("universal stand-in: no " + relative + " in " + dir.getAbsolutePath() + " nor on the class path");
            }
            return in.readAllBytes();
        }
    }
}
