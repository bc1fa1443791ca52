// Stand-in for the restaurant's POS server and the licence server (neither can be had): one small
// HTTP server that answers the PHP scripts the app POSTs to (form-encoded, UTF-8). The licence
// scripts always refuse. The POS scripts compute each reply from tables held in memory, loaded from
// the seed files <data>/<table>.tsv (tab-separated, a header line, '#' lines are comments), and
// apply each update to them. Nothing is written back to the files.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PosServer {
    private static final Pattern SCRIPT = Pattern.compile(".*/Scripts/(\\w+)\\.php");
    private static final DateTimeFormatter DOC_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private static final String[] KDS_ROW = {"OrderID", "OrderTypeName", "OrderType", "TableNo", "TableName",
            "PersonQTY", "Print", "DMY", "DocDate", "UserName", "DepartmentID", "Description", "TotalAmount"};
    private static final String[] LINE = {"Item", "ItemNo", "DepartmentID", "ProductTypeID", "ProductName",
            "OrderQty", "OrderPrice", "ChoiceValue1", "ChoiceValue2", "ChoiceValue3", "OptionName1", "OptionName2",
            "OptionName3", "OptionName4", "OptionName5", "OptionName6", "Remark", "ItemServ"};
    private static final String[] HEADER = {"OrderStatus", "DeviceID", "OrderID", "OrderTypeName", "TableNo",
            "TableName", "PersonQTY", "DMY", "DocDate", "OrderDate", "OrderTime", "UserName", "CustomerCode",
            "CustomerName"};
    private static final String[] PRINTER = {"RecordID", "Status", "PrinterType", "BrandID", "DriverID", "DeviceID",
            "Type", "PaperSize", "PrintName", "ShareName", "PrintAddress", "SerialNo", "MacAddress", "Description",
            "Brand", "Model", "PrintOrder", "PrintReceipt", "AlarmBuzzer", "ReferDesc", "DefaultPrinter",
            "DepartmentID"};

    private final HttpServer http;
    private final List<Map<String, String>> departments, productTypes, orders, lines, printers, printerDepartments,
            printerProductTypes, formats, referCodes, brands, printerTypes, paperSizes, appLevels, owners, recordIds;

    private PosServer(int port, Path data) throws IOException {
        departments = load(data, "departments");
        productTypes = load(data, "product_types");
        orders = load(data, "orders");
        lines = load(data, "order_lines");
        // Printers: the app's device id is computed on the device, so the seed cannot know it.
        // A printer whose DeviceID is "LOCAL" therefore belongs to whichever device asks; one added
        // from the app gets that device's id (SavePrinters' sPrinterID) and is seen by that device
        // only; "NETWORK" marks the shared pool. See inPath().
        printers = load(data, "printers");
        printerDepartments = load(data, "printer_departments");
        printerProductTypes = load(data, "printer_product_types");
        formats = load(data, "print_formats");
        referCodes = load(data, "refer_codes");
        brands = load(data, "brands");
        printerTypes = load(data, "printer_types");
        paperSizes = load(data, "paper_sizes");
        appLevels = load(data, "app_levels");
        owners = load(data, "owner");
        recordIds = load(data, "record_ids");
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS);
        for (Map<String, String> o : orders) stamp(o, now);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Loads the seed files from dataDir and listens on 127.0.0.1:port (0 = a free port). */
    public static PosServer start(int port, Path dataDir) throws IOException {
        return new PosServer(port, dataDir);
    }

    /**
     * Places an order as a waiter's POS does: one row in the columns of orders.tsv (AgeMinutes
     * counted from now) and its lines in the columns of order_lines.tsv, tab-separated.
     */
    public synchronized void addOrder(String order, String... orderLines) {
        Map<String, String> o = row(orders, order);
        stamp(o, LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS));
        orders.add(o);
        for (String line : orderLines) lines.add(row(lines, line));
    }

    private static void stamp(Map<String, String> o, LocalDateTime now) {
        LocalDateTime at = now.minusMinutes(Long.parseLong(o.get("AgeMinutes")));
        o.put("DocDate", DOC_DATE.format(at));
        o.put("DMY", DMY.format(at));
        o.put("OrderDate", DAY.format(at));
        o.put("OrderTime", TIME.format(at));
    }

    /** A row of the table from tab-separated cells, in the order of the seed file's columns. */
    private static Map<String, String> row(List<Map<String, String>> table, String tsv) {
        return row(table.get(0).keySet().toArray(new String[0]), tsv);
    }

    /** A row from tab-separated cells under the given columns; a missing cell reads as "". */
    private static Map<String, String> row(String[] columns, String tsv) {
        String[] cells = tsv.split("\t", -1);
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i < columns.length; i++) row.put(columns[i], i < cells.length ? cells[i] : "");
        return row;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        Path data = Path.of("stubs/data");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--data")) data = Path.of(args[i + 1]);
        }
        PosServer server = start(port, data);
        System.out.println("POS and licence stand-in on http://127.0.0.1:" + server.port() + "/ (data " + data + ")");
        Thread.currentThread().join();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Matcher m = SCRIPT.matcher(ex.getRequestURI().getPath());
            reply = m.matches() ? reply(m.group(1), params(ex)) : null;
            if (reply == null) {
                status = 404;
                reply = "Not found";
            }
        } catch (RuntimeException e) {
            status = 500;
            reply = e.toString();
        }
        byte[] body = reply.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply of one script, or null for an unknown script. */
    private String reply(String script, Map<String, String> p) {
        String dep = p.get("sDepartmentID");
        switch (script) {
            // Licence server: always refuses (every field MainActivity reads is present).
            case "GetRegister":
                return object("rg_found", "N", "rg_status", "", "rg_type", "", "rg_database_user", "",
                        "rg_register_date", "", "rg_expire_date", "", "rg_server_type", "", "rg_database_quota", "0.00");
            case "GetRegisterIMEI":
                return object("ri_found", "N", "ri_status", "", "ri_register_date", "", "ri_expire_date", "");

            // Orders on the kitchen screen.
            case "GetKitchenDisplay":
                return groups(dep, "N");
            case "GetOrderServ":
                return groups(dep, "Y");
            case "GetOrderDetailDepartment": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> l : lines)
                    if (l.get("OrderID").equals(p.get("sDocNo")) && l.get("DepartmentID").equals(dep)) {
                        Map<String, String> row = new HashMap<>(l);
                        row.put("Item", String.valueOf(rows.size() + 1));
                        rows.add(row);
                    }
                return array(rows, LINE);
            }
            case "GetOrderDetailProduct":
                return array(where(lines, "OrderID", p.get("sDocNo")), LINE);
            case "GetOrderHeader":
                return array(where(orders, "OrderID", p.get("sOrderNo")), HEADER);
            case "UpdateKDsServ": {
                int n = 0;
                for (Map<String, String> l : where(where(lines, "OrderID", p.get("sOrderID")), "DepartmentID", dep)) {
                    l.put("Serv", p.get("sServAll").equals("Y") ? "Y" : "N");
                    n++;
                }
                return n > 0 ? "1" : "0";
            }
            case "UpdateCheckServ": {
                Map<String, String> l = first(where(lines, "OrderID", p.get("sDocNo")), "ItemNo", p.get("sItemNo"));
                if (l == null) return "0";
                l.put("ItemServ", p.get("sItemServ").equals("1") ? "1" : "0");
                return "1";
            }

            // Small lookups.
            case "GetServerInfo":
                return object("sysDate", DOC_DATE.format(LocalDateTime.now()));
            case "GetOwnerInfo":
                return array(where(owners, "OwnerID", p.get("sOwnerID")), "Name");
            case "GetDepartmentList":
            case "GetDepartment": {
                List<Map<String, String>> listed = new ArrayList<>();
                for (Map<String, String> d : departments)
                    if (!d.get("RecordID").equals("-1")) listed.add(d); // the app adds "-1" itself
                return array(listed, "RecordID", "Description");
            }
            case "GetReferCode":
                return array(where(referCodes, "ReferType", p.get("sReferType")), "ReferCode", "ReferDesc", "ReferDescThai");
            case "GetPrinterBrand":
                return array(brands, "RecordID", "Description", "DriverID");
            case "GetPrinterType":
                return array(printerTypes, "ReferCode", "ReferDesc");
            case "GetPrinterTypeNetwork":
                return array(where(printerTypes, "Network", "Y"), "ReferCode", "ReferDesc");
            case "GetPaperSize":
                return array(paperSizes, "ReferCode", "ReferDesc");
            case "GetAppLevel":
                return array(where(appLevels, "App", p.get("sApp")),
                        "LevelRead", "LevelWrite", "LevelDelete", "LevelPrint", "LevelControl");
            case "GetOrderFormat":
                return array(where(formats, "DocType", p.get("sDocType"))); // every column of the format
            case "GetRecordID": {
                Map<String, String> r = first(recordIds, "RecordType", p.get("sRecordType"));
                if (r == null) {
                    r = new LinkedHashMap<>(Map.of("RecordType", p.get("sRecordType"), "LastID", "0"));
                    recordIds.add(r);
                }
                r.put("LastID", String.valueOf(Long.parseLong(r.get("LastID")) + 1));
                return object("FOUND", "Y", "RecordID", r.get("LastID"));
            }

            // Printers.
            case "GetPrintersList": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (Map<String, String> pr : printers)
                    if (inPath(pr, p.get("sPrintPath"), p.get("sDeviceID"))) rows.add(printerRow(pr, ""));
                return array(rows, PRINTER);
            }
            case "GetDepartmentPrinter": // this device's printers first, then the shared ones
            case "GetOrderQueueWithDepartment": {
                List<Map<String, String>> rows = new ArrayList<>();
                for (String path : script.equals("GetDepartmentPrinter") ? new String[]{"LOCAL", "NETWORK"}
                        : new String[]{p.get("sPrintPath")})
                    for (Map<String, String> pr : printers)
                        if (inPath(pr, path, p.get("sDeviceID")) && printsOrders(pr, dep)) rows.add(printerRow(pr, dep));
                return array(rows, PRINTER);
            }
            case "GetPrinterInfo": { // by record id, else the default printer
                Map<String, String> pr = first(printers, "RecordID", p.get("sDevice"));
                if (pr == null) pr = first(printers, "DefaultPrinter", "Y");
                if (pr == null) pr = Map.of();
                return object("PrinterType", pr.getOrDefault("PrinterType", ""), "PrintAddress",
                        pr.getOrDefault("PrintAddress", ""), "MacAddress", pr.getOrDefault("MacAddress", ""),
                        "PaperSize", pr.getOrDefault("PaperSize", ""));
            }
            case "UpdateDefaultPrinter": {
                Map<String, String> pr = first(printers, "RecordID", p.get("sRecordID"));
                if (pr == null) return "0";
                if (p.get("sMark").equals("Y")) // one default per device: clear the others of its pool
                    for (Map<String, String> other : printers)
                        if (pool(other, p.get("sDeviceID")).equals(pool(pr, p.get("sDeviceID"))))
                            other.put("DefaultPrinter", "N");
                pr.put("DefaultPrinter", p.get("sMark").equals("Y") ? "Y" : "N");
                return "1";
            }
            case "SavePrinters": {
                String id = p.get("sRecordID");
                Map<String, String> pr = first(printers, "RecordID", id);
                if (p.get("sMode").equals("Add")) {
                    if (id.isEmpty() || pr != null) return "-1";
                    pr = new LinkedHashMap<>();
                    pr.put("RecordID", id);
                    pr.put("DeviceID", p.get("sPrinterID"));
                    pr.put("Type", p.get("sPrinterCon"));
                    pr.put("DefaultPrinter", "N");
                    printers.add(pr);
                } else if (pr == null) {
                    return "-1";
                }
                String[][] fields = {{"Status", "sStatus"}, {"PrintOrder", "sPrintOrder"}, {"PrintReceipt", "sPrintReceipt"},
                        {"AlarmBuzzer", "sAlarmBuzzer"}, {"PrinterType", "sPrinterType"}, {"PaperSize", "sPaperSize"},
                        {"PrintName", "sPrinterName"}, {"PrintAddress", "sIP"}, {"MacAddress", "sMacAddress"},
                        {"Brand", "sBrand"}, {"Model", "sModel"}, {"Description", "sRemark"}, {"BrandID", "sBrandID"},
                        {"DriverID", "sDriverID"}};
                for (String[] f : fields) pr.put(f[0], p.get(f[1]));
                return "1";
            }
            case "DeletePrinter": {
                String id = p.get("sRecordID");
                printerDepartments.removeIf(r -> r.get("PrinterID").equals(id));
                printerProductTypes.removeIf(r -> r.get("PrinterID").equals(id));
                return printers.removeIf(r -> r.get("RecordID").equals(id)) ? "1" : "0";
            }
            case "GetCheckDepartment": {
                Map<String, String> r = first(where(printerDepartments, "PrinterID", p.get("sPrinterID")), "DepartmentID", dep);
                return object("FOUND", r == null ? "N" : "Y", "SelectCheck", r == null ? "0" : r.get("SelectCheck"));
            }
            case "ClearPrinterDepartment":
                printerDepartments.removeIf(r -> r.get("PrinterID").equals(p.get("sPrinterID")));
                return "1";
            case "AddPrinterDepartment": {
                String printer = p.get("sPrinterID");
                printerDepartments.removeIf(r -> r.get("PrinterID").equals(printer) && r.get("DepartmentID").equals(dep));
                printerDepartments.add(new LinkedHashMap<>(Map.of("PrinterID", printer, "DepartmentID", dep,
                        "SelectCheck", p.get("sSelectCheck").equals("1") ? "1" : "0")));
                return "1";
            }

            // Which lines print: by the product type's department (Bluetooth), and on a given
            // printer (network: the printer must print the department and, if it lists product
            // types, that type).
            case "GetProductTypeCheckPrint":
            case "GetOrderWithProductType": {
                String type = p.get("sProductTypeID");
                boolean prints = first(where(productTypes, "ProductTypeID", type), "DepartmentID", dep) != null;
                if (script.equals("GetOrderWithProductType")) {
                    Map<String, String> pr = first(printers, "RecordID", p.get("sPrinterID"));
                    List<Map<String, String>> types = where(printerProductTypes, "PrinterID", p.get("sPrinterID"));
                    prints &= pr != null && printsOrders(pr, dep)
                            && (types.isEmpty() || first(types, "ProductTypeID", type) != null);
                }
                return prints ? "[" + object("ProductTypeID", type) + "]" : "[]";
            }
            default:
                return null;
        }
    }

    /** One row per order and department with lines whose Serv flag is serv ("N" open, "Y" served). */
    private String groups(String dep, String serv) {
        boolean all = dep.isEmpty() || dep.equals("0");
        List<Map<String, String>> sorted = new ArrayList<>(orders);
        sorted.sort(Comparator.comparing((Map<String, String> o) -> o.get("DocDate")).thenComparing(o -> o.get("OrderID")));
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> o : sorted)
            for (Map<String, String> d : departments) {
                if (!all && !d.get("RecordID").equals(dep)) continue;
                BigDecimal total = BigDecimal.ZERO;
                boolean any = false;
                for (Map<String, String> l : where(where(lines, "OrderID", o.get("OrderID")), "DepartmentID", d.get("RecordID")))
                    if (l.get("Serv").equals(serv)) {
                        any = true;
                        total = total.add(new BigDecimal(l.get("OrderQty")).multiply(new BigDecimal(l.get("OrderPrice"))));
                    }
                if (!any) continue;
                Map<String, String> row = new HashMap<>(o);
                row.put("OrderType", o.get("OrderTypeName"));
                row.put("DepartmentID", d.get("RecordID"));
                row.put("Description", d.get("Description"));
                row.put("TotalAmount", total.setScale(2, RoundingMode.HALF_UP).toPlainString());
                rows.add(row);
            }
        return array(rows, KDS_ROW);
    }

    /** "NETWORK": the shared printers; any other path ("LOCAL", ""): the asking device's printers. */
    private static boolean inPath(Map<String, String> printer, String path, String deviceId) {
        return pool(printer, deviceId).equals("NETWORK".equals(path) ? "NETWORK" : "LOCAL");
    }

    private static String pool(Map<String, String> printer, String deviceId) {
        String owner = printer.get("DeviceID");
        return owner.equals("NETWORK") ? "NETWORK" : owner.equals("LOCAL") || owner.equals(deviceId) ? "LOCAL" : "OTHER";
    }

    /** Active, prints orders, and the department is ticked for it. */
    private boolean printsOrders(Map<String, String> printer, String dep) {
        Map<String, String> r = first(where(printerDepartments, "PrinterID", printer.get("RecordID")), "DepartmentID", dep);
        return "A".equals(printer.get("Status")) && "Y".equals(printer.get("PrintOrder"))
                && r != null && r.get("SelectCheck").equals("1");
    }

    private Map<String, String> printerRow(Map<String, String> printer, String dep) {
        Map<String, String> row = new HashMap<>(printer);
        Map<String, String> type = first(printerTypes, "ReferCode", printer.get("PrinterType"));
        row.put("ReferDesc", type == null ? "" : type.get("ReferDesc"));
        row.put("DepartmentID", dep);
        return row;
    }

    // ---- tables ----

    private static List<Map<String, String>> load(Path dir, String table) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(dir.resolve(table + ".tsv"), UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (header == null) header = line.split("\t", -1);
            else rows.add(row(header, line));
        }
        return rows;
    }

    private static List<Map<String, String>> where(List<Map<String, String>> rows, String column, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : rows) if (r.getOrDefault(column, "").equals(value)) out.add(r);
        return out;
    }

    private static Map<String, String> first(List<Map<String, String>> rows, String column, String value) {
        List<Map<String, String>> found = where(rows, column, value);
        return found.isEmpty() ? null : found.get(0);
    }

    // ---- request and JSON ----

    /** The query and form params; a missing one reads as "". */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>() {
            @Override
            public String get(Object key) {
                return getOrDefault(key, "");
            }
        };
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8);
            p.put(key, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8));
        }
        return p;
    }

    /** A JSON array of the rows, each with the given keys ("" when absent), or all columns when none given. */
    private static String array(List<Map<String, String>> rows, String... keys) {
        StringBuilder sb = new StringBuilder("[");
        for (Map<String, String> row : rows) {
            if (keys.length == 0) keys = row.keySet().toArray(new String[0]);
            String[] kv = new String[keys.length * 2];
            for (int i = 0; i < keys.length; i++) {
                kv[2 * i] = keys[i];
                kv[2 * i + 1] = row.getOrDefault(keys[i], "");
            }
            sb.append(sb.length() > 1 ? "," : "").append(object(kv));
        }
        return sb.append(']').toString();
    }

    private static String object(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            sb.append(i > 0 ? "," : "").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        return sb.append('}').toString();
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }
}
