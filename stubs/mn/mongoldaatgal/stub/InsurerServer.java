// Stand-in for the insurer's mobile server (mobile.insurer.example:8082/mdma.asmx and www.insurer.example): the
// ASMX web service with its one SOAP 1.1 operation Call(func, lang, json) answering the app's 31 funcs, the three
// JSON lists /mobile/getproducts, /mobile/getbranches, /mobile/getbranchaddressess, and the image folders
// /uploads/imgs/ and /uploads/banchimgs/. It keeps customers, sessions and everything they add in memory; products,
// branches, contracts, claims, the getparam lists, the vehicle register and the banks come from insurer-data.json,
// and the images from uploads/, both read from the folder given to the constructor (by default
// stubs/mn/mongoldaatgal/stub under the working directory, i.e. the project dir) or else from the class path
// beside this class.
// It is a plain HTTP/1.1 server on a ServerSocket rather than com.sun.net.httpserver, because that server writes
// header names as "Set-cookie" while the app (SoapService) looks for a header name containing "Set-Cookie".
package mn.mongoldaatgal.stub;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class InsurerServer {

    /** Wrong passwords in a row after which login answers 1011 (blocked) until the password is reset. */
    public static final int MAX_WRONG_PASSWORDS = 5;
    private static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern SESSION_ID = Pattern.compile("ASP\\.NET_SessionId=([^;\\s]+)");
    private static final String EXPIRED = "Таны холболтын хугацаа дууссан байна. Дахин нэвтэрнэ үү.";

    private final File dir;
    private final Map<String, Object> data;
    private final SecureRandom random = new SecureRandom();
    private final List<Customer> customers = new ArrayList<>();
    /**
     * A session lives until expireSessions clears it or the process ends, and a new login adds a
     * session without removing the customer's older ones. Nothing removes a session after a time
     * without requests, unlike ASP.NET session state, whose ASP.NET_SessionId cookie this server
     * imitates and which ends a session after a period of inactivity.
     */
    private final Map<String, Session> sessions = new HashMap<>();
    /** The last code sent by SMS to a phone: activation, password reset or new phone. */
    private final Map<String, String> codes = new HashMap<>();
    /** Pending phone changes: new phone -> customer. */
    private final Map<String, Customer> phoneChanges = new HashMap<>();
    private final List<Map<String, Object>> orders = new ArrayList<>();
    private final List<Map<String, Object>> photos = new ArrayList<>();
    private final List<Map<String, Object>> occurrences = new ArrayList<>();
    private final List<Map<String, Object>> positions = new ArrayList<>();
    private final List<Map<String, Object>> invoices = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private int nextId = 1;
    private ServerSocket socket;

    static class Customer {
        String cifId, phone, pass = "", socialId = "", lastLogin = "";
        boolean activated;
        int wrongPasswords;
        final Map<String, String> profile = new LinkedHashMap<>();
        final List<Map<String, Object>> vehicles = new ArrayList<>();
        final List<Map<String, Object>> services = new ArrayList<>();
        final List<String> pendingPhotos = new ArrayList<>();
    }

    static class Session {
        final Customer customer;
        Map<String, Object> mainDriver, vehicle;
        final List<Map<String, Object>> extraDrivers = new ArrayList<>();
        Long driverPremium, travelAmountMnt;

        Session(Customer customer) {
            this.customer = customer;
        }
    }

    /** One CallResult: the five fields the app reads, never empty. */
    static class Reply {
        boolean succeed;
        String code = "0", desc = "Амжилттай", data = "notfound", data2 = "notfound", cookie;
    }

    public InsurerServer() throws IOException {
        this(new File("stubs/mn/mongoldaatgal/stub"));
    }

    @SuppressWarnings("unchecked")
    public InsurerServer(File dir) throws IOException {
        this.dir = dir;
        data = (Map<String, Object>) JSON.fromJson(new String(resource("insurer-data.json"), StandardCharsets.UTF_8));
        for (Map<String, Object> row : rows(data.get("customers"))) {
            Customer c = newCustomer(str(row, "phone"), str(row, "pass"), true);
            c.socialId = str(row, "social_id");
            for (String key : c.profile.keySet()) {
                c.profile.put(key, str(row, key));
            }
        }
    }

    // ---------------------------------------------------------------- lifecycle and accessors for tests

    public InsurerServer start() throws IOException {
        return start(0);
    }

    public synchronized InsurerServer start(int port) throws IOException {
        // The socket is bound to the loopback address only, so only clients on the same machine
        // can reach the server, at baseUrl(), never at the insurer's host names.
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    Thread t = new Thread(() -> serve(client), "insurer-server-request");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "insurer-server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** e.g. http://127.0.0.1:34567 (no trailing slash). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /** The last SMS code sent to this phone (activation, password reset or phone change), or null. */
    public synchronized String activationCode(String phone) {
        return codes.get(phone);
    }

    /** Adds a customer as register (reg_type 1) would, activated or waiting for its code; returns its cif_id. */
    public synchronized String addCustomer(String phone, String pass, boolean activated) {
        return newCustomer(phone, pass, activated).cifId;
    }

    private Customer newCustomer(String phone, String pass, boolean activated) {
        Customer c = new Customer();
        c.cifId = String.valueOf(100000 + nextId++);
        c.phone = phone;
        c.pass = pass;
        c.activated = activated;
        for (String key : new String[]{"register_no", "cif_name", "cif_middle_name", "cif_address", "email", "address_code", "other_contacts"}) {
            c.profile.put(key, "");
        }
        customers.add(c);
        if (!activated) {
            newCode(phone);
        }
        return c;
    }

    /** The customer's profile as login sends it, plus pass, social_id, activated and blocked; null if unknown. */
    public synchronized Map<String, Object> customer(String phone) {
        Customer c = byPhone(phone);
        if (c == null) {
            return null;
        }
        Map<String, Object> m = profile(c, null);
        m.put("social_id", c.socialId);
        m.put("activated", c.activated);
        m.put("blocked", c.wrongPasswords >= MAX_WRONG_PASSWORDS);
        return m;
    }

    public synchronized List<Map<String, Object>> vehicles(String phone) {
        return new ArrayList<>(byPhone(phone).vehicles);
    }

    public synchronized List<Map<String, Object>> serviceRecords(String phone) {
        return new ArrayList<>(byPhone(phone).services);
    }

    /** insuranceorder requests as sent, with cif_id ("" without a session). */
    public synchronized List<Map<String, Object>> orders() {
        return new ArrayList<>(orders);
    }

    /** Uploaded incident photos: cif_id, name, location, checksum, datetaken, size, bytes (byte[]). */
    public synchronized List<Map<String, Object>> photos() {
        return new ArrayList<>(photos);
    }

    /** Occurrence_Product cases: id, cif_id, phone, product_no, cif_description, photos (names uploaded before it). */
    public synchronized List<Map<String, Object>> occurrences() {
        return new ArrayList<>(occurrences);
    }

    /** occurrenceposition requests: phone, longitude, latitude, time. */
    public synchronized List<Map<String, Object>> positions() {
        return new ArrayList<>(positions);
    }

    /** Invoices: invoice_id, cif_id, kind ("dcli" or "iti"), amount (MNT). */
    public synchronized List<Map<String, Object>> invoices() {
        return new ArrayList<>(invoices);
    }

    /** The funcs called so far, in order. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Forgets every session, so the next call that needs one answers 1004. */
    public synchronized void expireSessions() {
        sessions.clear();
    }

    // ---------------------------------------------------------------- the 31 funcs

    @SuppressWarnings("unchecked")
    synchronized Reply call(String func, String json, String sessionId) {
        calls.add(func);
        Map<String, Object> in;
        try {
            Object parsed = json.trim().isEmpty() ? null : JSON.fromJson(json);
            in = parsed instanceof Map ? (Map<String, Object>) parsed : new HashMap<>();
        } catch (Exception e) {
            return fail("1002", "Хүсэлтийн өгөгдөл буруу байна.");
        }
        Session s = sessionId == null ? null : sessions.get(sessionId);
        switch (func) {
            case "login":
                return login(in);
            case "sociallogin":
                return socialLogin(in);
            case "register":
                return register(in);
            case "confirmactivation":
                return confirmActivation(in);
            case "resendactivation":
                return resendActivation(in);
            case "resetpassword":
                return resetPassword(in);
            case "getparam": {
                List<Object> rows = list(map(data.get("params")).get(str(in, "type")));
                return rows.isEmpty() ? fail("1003", "Мэдээлэл олдсонгүй.") : ok(null, json(rows));
            }
            case "amendstatus":
                return amendStatus(str(in, "amend_number"));
            case "insuranceorder": {
                Map<String, Object> order = new LinkedHashMap<>(in);
                order.put("cif_id", s == null ? "" : s.customer.cifId);
                orders.add(order);
                return ok("Таны захиалгыг хүлээн авлаа. Манай ажилтан тантай удахгүй холбогдоно.", "notfound");
            }
            case "occurrenceposition": {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("phone", str(in, "phone"));
                p.put("longitude", str(in, "longitude"));
                p.put("latitude", str(in, "latitude"));
                p.put("time", LocalDateTime.now().format(DATE_TIME));
                positions.add(p);
                return ok("Таны байршлыг хүлээн авлаа. Бид тантай удахгүй холбогдоно.", "notfound");
            }
            default:
                break;
        }
        if (s == null) {
            return fail("1004", EXPIRED);
        }
        Customer c = s.customer;
        switch (func) {
            case "changepass":
                if (!c.pass.equals(str(in, "oldpass"))) {
                    return fail("1010", "Хуучин нууц үг буруу байна.");
                }
                if (str(in, "newpass").isEmpty()) {
                    return fail("1005", "Шинэ нууц үгээ оруулна уу.");
                }
                c.pass = str(in, "newpass");
                return ok("Нууц үг амжилттай солигдлоо.", "notfound");
            case "changephone": {
                String newPhone = str(in, "newphone");
                if (!c.phone.equals(str(in, "oldphone"))) {
                    return fail("1035", "Хуучин утасны дугаар буруу байна.");
                }
                if (newPhone.isEmpty() || byPhone(newPhone) != null) {
                    return fail("1031", "Энэ утасны дугаар бүртгэлтэй байна.");
                }
                phoneChanges.put(newPhone, c);
                newCode(newPhone);
                return ok("Шинэ дугаарт баталгаажуулах код илгээлээ.", "notfound");
            }
            case "addsocialid": {
                String id = str(in, "social_id");
                Customer other = bySocialId(id);
                if (id.isEmpty() || (other != null && other != c)) {
                    return fail("1032", "Энэ фэйсбүүк хаяг өөр хэрэглэгчид холбогдсон байна.");
                }
                c.socialId = id;
                return ok("Фэйсбүүк амжилттай холбогдлоо.", "notfound");
            }
            case "updatecust":
                return updateCustomer(c, in);
            case "insurancelist": {
                List<Object> list = contracts(c.profile.get("register_no"));
                return ok(null, list.isEmpty() ? "notfound" : json(list));
            }
            case "amendhistory":
                return amendHistory(c.profile.get("register_no"));
            case "OCCURRENCE_IMG_UPLOAD":
                return uploadPhoto(c, in);
            case "Occurrence_Product": {
                Map<String, Object> o = new LinkedHashMap<>();
                o.put("id", String.valueOf(nextId++));
                o.put("cif_id", c.cifId);
                o.put("phone", c.phone);
                o.put("product_no", str(in, "product_no"));
                o.put("cif_description", str(in, "cif_description"));
                o.put("photos", new ArrayList<>(c.pendingPhotos));
                c.pendingPhotos.clear();
                occurrences.add(o);
                return ok("Таны мэдээллийг хүлээн авлаа. Бид тантай удахгүй холбогдоно.", (String) o.get("id"));
            }
            case "vehicleget":
            case "vehicleadd":
            case "vehicledelete":
                return vehicles(c, func, in);
            case "vehicleserviceget":
            case "vehicleserviceadd":
            case "vehicleservicedelete":
                return services(c, func, in);
            case "dcli_getdriver":
                return getDriver(s, in);
            case "dcli_getvehicle":
                return getVehicle(s, str(in, "state_number").toUpperCase(Locale.ROOT));
            case "dcli_removedriver":
                s.extraDrivers.removeIf(d -> str(d, "rn").equalsIgnoreCase(str(in, "register_no")));
                return ok(null, "notfound");
            case "dcli_calculate":
                return driverPremium(s, "1".equals(str(in, "IsLimitedDrivers")));
            case "dcli_invioce":
                return s.driverPremium == null ? fail("1046", "Эхлээд хураамжаа тооцоолно уу.") : invoice(c, "dcli", s.driverPremium);
            case "iti_calculate":
                return travelPremium(s, in);
            case "itiinvioce":
                return s.travelAmountMnt == null ? fail("1046", "Эхлээд хураамжаа тооцоолно уу.") : invoice(c, "iti", s.travelAmountMnt);
            default:
                return fail("1001", "Тодорхойгүй үйлдэл: " + func);
        }
    }

    private Reply login(Map<String, Object> in) {
        Customer c = byPhone(str(in, "phone"));
        if (c == null) {
            return fail("1020", "Бүртгэлгүй утасны дугаар байна.");
        }
        if (c.wrongPasswords >= MAX_WRONG_PASSWORDS) {
            return fail("1011", "Нууц үгээ " + MAX_WRONG_PASSWORDS + " удаа буруу оруулсан тул таны эрх түгжигдлээ. Нууц үгээ сэргээнэ үү.");
        }
        if (!c.pass.equals(str(in, "pass"))) {
            c.wrongPasswords++;
            if (c.wrongPasswords >= MAX_WRONG_PASSWORDS) {
                return fail("1011", "Нууц үгээ " + MAX_WRONG_PASSWORDS + " удаа буруу оруулсан тул таны эрх түгжигдлээ. Нууц үгээ сэргээнэ үү.");
            }
            return fail("1010", "Нууц үг буруу байна.");
        }
        c.wrongPasswords = 0;
        return openSession(c);
    }

    private Reply socialLogin(Map<String, Object> in) {
        Customer c = bySocialId(str(in, "social_id"));
        if (c == null || str(in, "social_id").isEmpty()) {
            return fail("1012", "Фэйсбүүк хаяг бүртгэлгүй байна. Эхлээд бүртгүүлнэ үү.");
        }
        return openSession(c);
    }

    /** Login and sociallogin: 1030 until activated, else a new session, the profile in Data and the contracts in Data2. */
    private Reply openSession(Customer c) {
        if (!c.activated) {
            return fail("1030", "Таны бүртгэл баталгаажаагүй байна. Утсанд ирсэн кодоо оруулна уу.");
        }
        StringBuilder id = new StringBuilder();
        while (id.length() < 24) {
            id.append("abcdefghijklmnopqrstuvwxyz012345".charAt(random.nextInt(32)));
        }
        sessions.put(id.toString(), new Session(c));
        if (c.lastLogin.isEmpty()) {
            c.lastLogin = LocalDateTime.now().format(DATE_TIME);
        }
        Reply r = ok("Амжилттай нэвтэрлээ.", json(profile(c, id.toString())));
        c.lastLogin = LocalDateTime.now().format(DATE_TIME);
        List<Object> list = contracts(c.profile.get("register_no"));
        r.data2 = list.isEmpty() ? "notfound" : json(list);
        r.cookie = id.toString();
        return r;
    }

    private Reply register(Map<String, Object> in) {
        String phone = str(in, "phone");
        boolean social = "2".equals(str(in, "reg_type"));
        Customer c = byPhone(phone);
        if (phone.isEmpty()) {
            return fail("1005", "Утасны дугаараа оруулна уу.");
        }
        if (c != null && c.activated) {
            return fail("1031", "Энэ утасны дугаар бүртгэлтэй байна.");
        }
        if (c != null) {
            newCode(phone);
            return fail("1030", "Таны бүртгэл баталгаажаагүй байна. Утсанд тань код дахин илгээлээ.");
        }
        if (social && (str(in, "social_id").isEmpty() || bySocialId(str(in, "social_id")) != null)) {
            return fail("1032", "Энэ фэйсбүүк хаяг бүртгэлтэй байна.");
        }
        c = newCustomer(phone, social ? "" : str(in, "pass"), false);
        c.socialId = social ? str(in, "social_id") : "";
        return ok("Бүртгэл амжилттай. Утсанд тань ирсэн кодоор бүртгэлээ баталгаажуулна уу.", "notfound");
    }

    /** type 1 activates the phone's customer, 2 moves a customer to the new phone, 3 sets a new password. */
    private Reply confirmActivation(Map<String, Object> in) {
        String phone = str(in, "phone"), type = str(in, "type");
        Customer c = "2".equals(type) ? phoneChanges.get(phone) : byPhone(phone);
        if (c == null) {
            return fail("1020", "Бүртгэлгүй утасны дугаар байна.");
        }
        if (!str(in, "activationcode").equals(codes.get(phone))) {
            return fail("1033", "Баталгаажуулах код буруу байна.");
        }
        if ("3".equals(type) && str(in, "newpass").isEmpty()) {
            return fail("1005", "Шинэ нууц үгээ оруулна уу.");
        }
        codes.remove(phone);
        if ("2".equals(type)) {
            phoneChanges.remove(phone);
            c.phone = phone;
            return ok("Утасны дугаар амжилттай солигдлоо.", "notfound");
        }
        c.activated = true;
        if ("3".equals(type)) {
            c.pass = str(in, "newpass");
            c.wrongPasswords = 0;
            return ok("Нууц үг амжилттай солигдлоо. Шинэ нууц үгээрээ нэвтэрнэ үү.", "notfound");
        }
        return ok("Таны бүртгэл баталгаажлаа. Нэвтэрч орно уу.", "notfound");
    }

    private Reply resendActivation(Map<String, Object> in) {
        Customer c = byPhone(str(in, "phone"));
        if (c == null) {
            return fail("1020", "Бүртгэлгүй утасны дугаар байна.");
        }
        if (c.activated) {
            return fail("1034", "Таны бүртгэл баталгаажсан байна.");
        }
        newCode(c.phone);
        return ok("Баталгаажуулах код дахин илгээлээ.", "notfound");
    }

    private Reply resetPassword(Map<String, Object> in) {
        Customer c = byPhone(str(in, "phone"));
        if (c == null) {
            return fail("1020", "Бүртгэлгүй утасны дугаар байна.");
        }
        newCode(c.phone);
        return ok("Нууц үг сэргээх код таны утсанд илгээгдлээ.", "notfound");
    }

    /** Stores what was sent (the phone only changes through changephone); 1023 with the profile while incomplete. */
    private Reply updateCustomer(Customer c, Map<String, Object> in) {
        for (String key : c.profile.keySet()) {
            if (in.containsKey(key)) {
                c.profile.put(key, "register_no".equals(key) ? str(in, key).toUpperCase(Locale.ROOT) : str(in, key));
            }
        }
        if (!complete(c)) {
            Reply r = fail("1023", "Таны мэдээлэл дутуу байна. Мэдээллээ гүйцээж бөглөнө үү.");
            r.data = json(profile(c, null));
            return r;
        }
        return ok("Таны мэдээлэл амжилттай хадгалагдлаа.", json(profile(c, null)));
    }

    private static boolean complete(Customer c) {
        for (String key : new String[]{"register_no", "cif_name", "cif_middle_name", "cif_address", "email", "address_code"}) {
            if (c.profile.get(key).isEmpty()) {
                return false;
            }
        }
        return !"0".equals(c.profile.get("address_code"));
    }

    private Map<String, Object> profile(Customer c, String sessionId) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("cif_id", c.cifId);
        if (sessionId != null) {
            m.put("sessionid", sessionId);
        }
        m.put("lang", "1");
        m.put("loginname", c.phone);
        m.put("phone", c.phone);
        m.put("pass", c.pass);
        m.put("channel", "mobile");
        m.put("version", "1");
        for (String key : new String[]{"cif_middle_name", "cif_name", "register_no", "cif_address", "email", "address_code"}) {
            m.put(key, c.profile.get(key));
        }
        // "3" = profile complete, "1" = activated with the profile still incomplete.
        m.put("status", complete(c) ? "3" : "1");
        m.put("last_login_date", c.lastLogin);
        return m;
    }

    /**
     * The valid contracts (enddate not past) of a register number. In the data file begdate/enddate/begdateT are
     * written as {begdate}, {enddate}, {begdateT}: the contract starts begin_days from today and lasts a year.
     */
    private List<Object> contracts(String registerNo) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> row : rows(data.get("contracts"))) {
            LocalDate begin = LocalDate.now().plusDays((long) number(row.get("begin_days")));
            LocalDate end = begin.plusYears(1).minusDays(1);
            if (registerNo.isEmpty() || !registerNo.equalsIgnoreCase(str(row, "register_no")) || end.isBefore(LocalDate.now())) {
                continue;
            }
            String text = json(row.get("contract"))
                    .replace("{begdateT}", begin + "T00:00:00")
                    .replace("{begdate}", begin + " 00:00:00")
                    .replace("{enddate}", end + " 23:59:59");
            out.add(parse(text));
        }
        return out;
    }

    /** The claims of a register number grouped by product: [{id, name, amend:[{getDate, value, contractNo, cur}]}]. */
    private Reply amendHistory(String registerNo) {
        Map<String, Map<String, Object>> groups = new LinkedHashMap<>();
        for (Map<String, Object> claim : rows(data.get("claims"))) {
            if (registerNo.isEmpty() || !registerNo.equalsIgnoreCase(str(claim, "register_no"))) {
                continue;
            }
            Map<String, Object> group = groups.computeIfAbsent(str(claim, "product_id"), id -> {
                Map<String, Object> g = new LinkedHashMap<>();
                g.put("id", id);
                g.put("name", str(claim, "product_name"));
                g.put("amend", new ArrayList<>());
                return g;
            });
            Map<String, Object> amend = new LinkedHashMap<>();
            amend.put("getDate", received(claim).toLocalDate().toString());
            amend.put("value", str(claim, "value"));
            amend.put("contractNo", str(claim, "contract_no"));
            amend.put("cur", str(claim, "cur"));
            list(group.get("amend")).add(amend);
        }
        return ok(null, groups.isEmpty() ? "notfound" : json(new ArrayList<>(groups.values())));
    }

    /**
     * A claim is received days_ago days ago at 10:00 and is due 14 days later: daysLeft counts the days to that
     * date while status is "0" (in progress). Status "1" = resolved (answered 5 days after receipt). An unknown
     * number answers status "" (the app shows "not found").
     */
    private Reply amendStatus(String number) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("result_code", "0");
        m.put("receivedDate", "");
        m.put("responseDate", "");
        m.put("status", "");
        m.put("daysLeft", 0);
        for (Map<String, Object> claim : rows(data.get("claims"))) {
            if (str(claim, "number").equalsIgnoreCase(number.trim())) {
                boolean resolved = "1".equals(str(claim, "status"));
                LocalDateTime received = received(claim);
                m.put("result_code", "1");
                m.put("receivedDate", received.format(DATE_TIME));
                m.put("responseDate", resolved ? received.plusDays(5).format(DATE_TIME) : "");
                m.put("status", resolved ? "1" : "0");
                m.put("daysLeft", resolved ? 0 : Math.max(0, 14 - (long) number(claim.get("days_ago"))));
            }
        }
        return ok(null, json(m));
    }

    private static LocalDateTime received(Map<String, Object> claim) {
        return LocalDate.now().minusDays((long) number(claim.get("days_ago"))).atTime(10, 0);
    }

    /** Keeps the photo when its MD5 (upper-case hex) matches checksum; Occurrence_Product later takes the pending ones. */
    private Reply uploadPhoto(Customer c, Map<String, Object> in) {
        byte[] bytes;
        try {
            bytes = Base64.getMimeDecoder().decode(str(in, "file"));
        } catch (IllegalArgumentException e) {
            return fail("1040", "Зураг гэмтсэн байна. Дахин илгээнэ үү.");
        }
        if (bytes.length == 0 || !md5(bytes).equalsIgnoreCase(str(in, "checksum"))) {
            return fail("1040", "Зураг гэмтсэн байна. Дахин илгээнэ үү.");
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("cif_id", c.cifId);
        for (String key : new String[]{"name", "location", "checksum", "datetaken"}) {
            p.put(key, str(in, key));
        }
        p.put("size", bytes.length);
        p.put("bytes", bytes);
        photos.add(p);
        c.pendingPhotos.add(str(in, "name"));
        return ok("Зураг хүлээн авлаа.", "notfound");
    }

    /** vehicleget / vehicleadd / vehicledelete: Data is always the customer's whole car list (vin sent, vin_number listed). */
    private Reply vehicles(Customer c, String func, Map<String, Object> in) {
        String id = str(in, "vehicle_id");
        if (func.equals("vehicleadd")) {
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("vehicle_id", String.valueOf(nextId++));
            v.put("mark", str(in, "mark"));
            v.put("vehicle_number", str(in, "vehicle_number"));
            v.put("manufactor_year", str(in, "manufactor_year"));
            v.put("vin_number", str(in, "vin"));
            v.put("engine_type", str(in, "engine_type"));
            c.vehicles.add(v);
        } else if (func.equals("vehicledelete")) {
            if (!c.vehicles.removeIf(v -> str(v, "vehicle_id").equals(id))) {
                return fail("1042", "Тээврийн хэрэгсэл олдсонгүй.");
            }
            c.services.removeIf(r -> str(r, "vehicle_id").equals(id));
        } else if (!id.isEmpty()) {
            List<Object> one = new ArrayList<>();
            for (Map<String, Object> v : c.vehicles) {
                if (str(v, "vehicle_id").equals(id)) {
                    one.add(v);
                }
            }
            return ok(null, json(one));
        }
        return ok(null, json(c.vehicles));
    }

    /** Service records of the customer's cars, kept as sent: {vehicle_id, service_date, services:[...]}. */
    private Reply services(Customer c, String func, Map<String, Object> in) {
        String id = str(in, "vehicle_id"), date = str(in, "service_date");
        boolean own = false;
        for (Map<String, Object> v : c.vehicles) {
            own |= str(v, "vehicle_id").equals(id);
        }
        if (func.equals("vehicleserviceadd")) {
            if (!own) {
                return fail("1042", "Тээврийн хэрэгсэл олдсонгүй.");
            }
            if (date.isEmpty()) {
                return fail("1005", "Үйлчилгээний огноогоо оруулна уу.");
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("vehicle_id", id);
            r.put("service_date", date);
            r.put("services", list(in.get("services")));
            c.services.add(r);
            return ok("Амжилттай хадгалагдлаа.", "notfound");
        }
        if (func.equals("vehicleservicedelete")) {
            if (!c.services.removeIf(r -> str(r, "vehicle_id").equals(id) && str(r, "service_date").equals(date))) {
                return fail("1041", "Үйлчилгээний бичлэг олдсонгүй.");
            }
            return ok("Устгагдлаа.", "notfound");
        }
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : c.services) {
            if (str(r, "vehicle_id").equals(id) && (date.isEmpty() || str(r, "service_date").equals(date))) {
                out.add(r);
            }
        }
        return ok(null, json(out));
    }

    /**
     * dcli_getdriver: the register number must be 2 letters + 8 digits and exp a whole number of years. The driver
     * record is built from the request (Familyname = last_name, Dln = "DL" + the register digits, PNumAmends = the
     * claims on that register number in the data file); "main" replaces the main driver, "extra" adds one.
     */
    private Reply getDriver(Session s, Map<String, Object> in) {
        String rn = str(in, "register_no").toUpperCase(Locale.ROOT);
        if (!rn.matches("\\p{L}{2}\\d{8}")) {
            return fail("1043", "Регистрийн дугаар буруу байна.");
        }
        if (!str(in, "exp").matches("\\d{1,2}")) {
            return fail("1043", "Жолоодсон жилээ зөв оруулна уу.");
        }
        boolean main = "main".equals(str(in, "type"));
        Customer c = s.customer;
        int claims = 0;
        for (Map<String, Object> claim : rows(data.get("claims"))) {
            claims += rn.equalsIgnoreCase(str(claim, "register_no")) ? 1 : 0;
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("Exp", str(in, "exp"));
        d.put("PNumAmends", String.valueOf(claims));
        d.put("Phone", main ? c.phone : "");
        d.put("Dln", "DL" + rn.substring(2));
        d.put("rn", rn);
        d.put("Email", main ? c.profile.get("email") : "");
        d.put("PGroup", "B");
        d.put("Address", main ? c.profile.get("cif_address") : "");
        d.put("Familyname", str(in, "last_name"));
        d.put("Zipcode", main ? c.profile.get("address_code") : "");
        d.put("Mdln", "DL" + rn.substring(2));
        if (main) {
            s.mainDriver = d;
        } else {
            s.extraDrivers.removeIf(e -> str(e, "rn").equals(rn));
            s.extraDrivers.add(d);
        }
        return ok(null, json(d));
    }

    /** dcli_getvehicle: the vehicle register row whose Number equals the plate, or starts with it (4 digits only). */
    private Reply getVehicle(Session s, String plate) {
        for (Map<String, Object> v : rows(data.get("vehicle_registry"))) {
            String number = str(v, "Number").toUpperCase(Locale.ROOT);
            if (plate.length() >= 4 && (number.equals(plate) || (plate.length() == 4 && number.startsWith(plate)))) {
                s.vehicle = v;
                return ok(null, json(v));
            }
        }
        return fail("1044", "Тээврийн хэрэгсэл олдсонгүй. Улсын дугаараа шалгана уу.");
    }

    /**
     * Driver liability premium (MNT, whole number): base by the vehicle's Transporttype (Суудлын 100000,
     * Ачааны 150000, Автобус 200000, other 120000) x driver factor x (1 + 0.1 per claim of the main driver).
     * The driver factor is 1.5 when any driver may drive (IsLimitedDrivers "0"); with limited drivers it follows
     * the least experienced listed driver: under 2 years 1.3, under 5 years 1.1, else 1.0.
     */
    private Reply driverPremium(Session s, boolean limited) {
        if (s.mainDriver == null || s.vehicle == null) {
            return fail("1045", "Жолооч болон тээврийн хэрэгслийн мэдээллээ оруулна уу.");
        }
        String type = str(s.vehicle, "Transporttype");
        long base = type.equals("Суудлын") ? 100000 : type.equals("Ачааны") ? 150000 : type.equals("Автобус") ? 200000 : 120000;
        List<Map<String, Object>> drivers = new ArrayList<>(s.extraDrivers);
        drivers.add(0, s.mainDriver);
        int minExp = Integer.MAX_VALUE;
        for (Map<String, Object> d : drivers) {
            minExp = Math.min(minExp, Integer.parseInt(str(d, "Exp")));
        }
        double factor = !limited ? 1.5 : minExp < 2 ? 1.3 : minExp < 5 ? 1.1 : 1.0;
        int claims = Integer.parseInt(str(s.mainDriver, "PNumAmends"));
        s.driverPremium = Math.round(base * factor * (1 + 0.1 * claims));
        Reply r = ok(null, String.valueOf(s.driverPremium));
        r.data2 = "Тээврийн хэрэгсэл: " + str(s.vehicle, "Make") + " " + str(s.vehicle, "Model") + " (" + str(s.vehicle, "Number") + ")\n"
                + "Жолооч: " + (limited ? drivers.size() + " (хязгаартай)" : "хязгааргүй") + "\nДаатгалын хугацаа: 1 жил";
        return r;
    }

    /**
     * Travel premium (USD): per traveller days x the daily rate of the country's zone (zone "1" 1.00, "2" 1.50,
     * "3" 2.50), less 10% each when 3 or more travel together; amount_mnt = total x 3400. country is a zone key
     * ("1"-"3") or a country key of the getparam list; a blocked ("bl") country is refused. A traveller's trip runs
     * from "from" (yyyy-MM-dd, yyyy.MM.dd or yyyy/MM/dd; default today) for "days" days (default: until "to", else 7).
     */
    private Reply travelPremium(Session s, Map<String, Object> in) {
        String zone = str(in, "country");
        for (Map<String, Object> country : rows(map(data.get("params")).get("country"))) {
            if (str(country, "key").equalsIgnoreCase(zone)) {
                if ("bl".equalsIgnoreCase(str(country, "extra2"))) {
                    return fail("1048", "Энэ улс руу зорчих даатгал хийх боломжгүй.");
                }
                zone = str(country, "extra");
            }
        }
        BigDecimal rate = zone.equals("1") ? new BigDecimal("1.00") : zone.equals("2") ? new BigDecimal("1.50") : zone.equals("3") ? new BigDecimal("2.50") : null;
        if (rate == null) {
            return fail("1047", "Зорчих улсаа сонгоно уу.");
        }
        List<Map<String, Object>> travellers = list(in.get("traveler"));
        if (travellers.isEmpty()) {
            return fail("1047", "Даатгуулагчдын мэдээллээ нэмнэ үү.");
        }
        int discount = travellers.size() >= 3 ? 10 : 0;
        BigDecimal total = BigDecimal.ZERO;
        List<Object> fees = new ArrayList<>();
        for (Map<String, Object> t : travellers) {
            LocalDate from = date(str(t, "from"), LocalDate.now());
            long days = str(t, "days").matches("\\d+") ? Long.parseLong(str(t, "days"))
                    : str(t, "to").isEmpty() ? 7 : Math.max(1, date(str(t, "to"), from).toEpochDay() - from.toEpochDay() + 1);
            BigDecimal amount = rate.multiply(BigDecimal.valueOf(days)).setScale(2, RoundingMode.HALF_UP);
            BigDecimal fin = amount.multiply(BigDecimal.valueOf(100 - discount)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            total = total.add(fin);
            Map<String, Object> fee = new LinkedHashMap<>();
            fee.put("sequence", str(t, "sequence"));
            fee.put("amount", amount.toPlainString());
            fee.put("cur", "USD");
            fee.put("discount", String.valueOf(discount));
            fee.put("final_amount", fin.toPlainString());
            fee.put("add_days", "0");
            fee.put("to_new", from.plusDays(days - 1).toString());
            fee.put("effective_period", String.valueOf(days));
            fees.add(fee);
        }
        s.travelAmountMnt = total.multiply(BigDecimal.valueOf(3400)).setScale(0, RoundingMode.HALF_UP).longValue();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("date", LocalDateTime.now().format(DATE_TIME));
        m.put("total_amount", total.toPlainString());
        m.put("cur", "USD");
        m.put("amount_mnt", String.valueOf(s.travelAmountMnt));
        m.put("traveler_fee", fees);
        return ok(null, json(m));
    }

    /** An invoice for the session's last premium, payable through each bank's qPay deep link scheme://q?qPay_QRcode=<invoice id>. */
    private Reply invoice(Customer c, String kind, long amount) {
        String id = String.format("INV%06d", nextId++);
        Map<String, Object> inv = new LinkedHashMap<>();
        inv.put("invoice_id", id);
        inv.put("cif_id", c.cifId);
        inv.put("kind", kind);
        inv.put("amount", amount);
        invoices.add(inv);
        List<Object> links = new ArrayList<>();
        for (Map<String, Object> bank : rows(data.get("banks"))) {
            Map<String, Object> link = new LinkedHashMap<>();
            link.put("name", str(bank, "name"));
            link.put("link", str(bank, "scheme") + "://q?qPay_QRcode=" + id);
            links.add(link);
        }
        Map<String, Object> m = new LinkedHashMap<>();
        // This URL points back at this server, but serve answers 404 for any /qpay/ path, so
        // opening it shows no payment page. Nothing here ever marks an invoice in the invoices
        // list as paid.
        m.put("qPay_url", baseUrl() + "/qpay/" + id);
        m.put("qPay_deeplink", links);
        return ok(null, json(m));
    }

    /**
     * No message leaves this method: the six-digit code (zero-padded from 0 to 999999) only
     * replaces the phone's entry in codes. From there confirmactivation checks it and tests read
     * it through activationCode.
     */
    private void newCode(String phone) {
        codes.put(phone, String.format("%06d", random.nextInt(1000000)));
    }

    private Customer byPhone(String phone) {
        for (Customer c : customers) {
            if (c.phone.equals(phone)) {
                return c;
            }
        }
        return null;
    }

    private Customer bySocialId(String id) {
        for (Customer c : customers) {
            if (!id.isEmpty() && c.socialId.equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static Reply ok(String desc, String data) {
        Reply r = new Reply();
        r.succeed = true;
        if (desc != null) {
            r.desc = desc;
        }
        r.data = data;
        return r;
    }

    private static Reply fail(String code, String desc) {
        Reply r = new Reply();
        r.code = code;
        r.desc = desc;
        return r;
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(Socket client) {
        try (Socket sock = client) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] request = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int i = h.indexOf(':');
                if (i > 0) {
                    headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
                }
            }
            // Only a body announced by Content-Length is read. A chunked request body, which
            // HTTP/1.1 servers must accept, is read here as empty, and its chunks are never
            // consumed.
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "/";
            OutputStream out = sock.getOutputStream();
            // Any POST to a path ending in .asmx is taken as the Call operation, whatever its
            // SOAPAction header says. An ASMX service dispatches SOAP 1.1 requests by that header,
            // and this server never reads it.
            if (path.endsWith(".asmx") && "POST".equals(request[0])) {
                soap(out, headers, body);
            } else if (path.startsWith("/mobile/") && data.get(path.substring(8)) instanceof Map) {
                send(out, 200, "application/json; charset=utf-8", json(data.get(path.substring(8))).getBytes(StandardCharsets.UTF_8), null);
            } else if ((path.startsWith("/uploads/imgs/") || path.startsWith("/uploads/banchimgs/")) && !path.contains("..")) {
                byte[] image = resourceOrNull(path.substring(1));
                send(out, image == null ? 404 : 200, image == null ? "text/plain" : "image/png", image == null ? new byte[0] : image, null);
            } else {
                send(out, 404, "text/plain", new byte[0], null);
            }
        } catch (Exception ignored) {
            // the client went away or sent something that is not HTTP
        }
    }

    private void soap(OutputStream out, Map<String, String> headers, byte[] body) throws IOException {
        String func, json;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            // The first element named func or json in any namespace is taken, wherever it sits in
            // the body. The enclosing operation element and its namespace are not checked, and a
            // missing element gives "" rather than an error.
            func = text(doc, "func");
            json = text(doc, "json");
        } catch (Exception e) {
            send(out, 400, "text/plain", "not a SOAP Call".getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        Matcher m = SESSION_ID.matcher(headers.getOrDefault("cookie", ""));
        Reply r = call(func, json, m.find() ? m.group(1) : null);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>"
                + "<CallResponse xmlns=\"http://tempuri.org/\"><CallResult><Succeed>" + r.succeed + "</Succeed><Code>" + xml(r.code)
                + "</Code><Desc>" + xml(r.desc) + "</Desc><Data>" + xml(r.data) + "</Data><Data2>" + xml(r.data2)
                + "</Data2></CallResult></CallResponse></soap:Body></soap:Envelope>";
        send(out, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8), r.cookie);
    }

    private static void send(OutputStream out, int status, String type, byte[] body, String cookie) throws IOException {
        // Each reply carries Connection: close, and serve closes the socket after one exchange. A
        // client that would reuse an HTTP/1.1 connection must open a new one for every request.
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 404 ? " Not Found" : " Bad Request")
                .append("\r\nContent-Type: ").append(type).append("\r\nContent-Length: ").append(body.length).append("\r\nConnection: close\r\n");
        if (cookie != null) {
            h.append("Set-Cookie: ASP.NET_SessionId=").append(cookie).append("; path=/; HttpOnly\r\n");
        }
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static String text(Document doc, String localName) {
        NodeList nodes = doc.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- files and JSON

    private byte[] resource(String relative) throws IOException {
        byte[] bytes = resourceOrNull(relative);
        if (bytes == null) {
            throw new IOException("insurer stand-in: no " + relative + " in " + dir.getAbsolutePath() + " nor on the class path");
        }
        return bytes;
    }

    private byte[] resourceOrNull(String relative) throws IOException {
        File f = new File(dir, relative);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        try (InputStream in = InsurerServer.class.getResourceAsStream(relative)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static Object parse(String text) {
        try {
            return JSON.fromJson(text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object o) {
        return o instanceof List ? (List<T>) o : new ArrayList<>();
    }

    private static List<Map<String, Object>> rows(Object o) {
        return list(o);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    private static double number(Object o) {
        return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(String.valueOf(o));
    }

    /** A value as text: "" when missing or null, whole numbers without ".0". */
    static String str(Map<String, ?> m, String key) {
        Object v = m.get(key);
        if (v instanceof Double && (Double) v == Math.rint((Double) v)) {
            return String.valueOf(((Double) v).longValue());
        }
        return v == null ? "" : v.toString().trim();
    }

    private static LocalDate date(String text, LocalDate fallback) {
        try {
            return LocalDate.parse(text.replace('.', '-').replace('/', '-').substring(0, 10));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02X", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** JSON text of maps, lists, strings, numbers (whole numbers without ".0"), booleans and null. */
    static String json(Object o) {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (e.getValue() instanceof byte[]) {
                    continue;
                }
                sb.append(sep);
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object e : (List<?>) o) {
                sb.append(sep);
                write(sb, e);
                sep = ",";
            }
            sb.append(']');
        } else if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            sb.append(d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : o.toString());
        } else if (o == null || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char ch : o.toString().toCharArray()) {
                if (ch == '"' || ch == '\\') {
                    sb.append('\\').append(ch);
                } else if (ch < 0x20) {
                    sb.append(String.format("\\u%04x", (int) ch));
                } else {
                    sb.append(ch);
                }
            }
            sb.append('"');
        }
    }
}
