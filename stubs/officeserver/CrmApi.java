package officeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Office-server stand-in (see {@link OfficeServer}): the CRM — customers, contacts, chances, orders,
 * order products, products, pay plans and records, sales actions (with their location), the select
 * lists and the month's dashboard figures (the paths activity/crm/* call, /public/android/sales/*
 * and /public/android/visual/basicOption).
 *
 * <h3>Data</h3>
 * The CRM records are {@link FormApi} records of the CRM forms, so a record added, edited or deleted
 * through ModuleInitActivity (module_add/module_edit/module_del/editModule, served by FormApi) is
 * what these lists show. Seed: {@code data/crm.json} — its {@code forms} are given to FormApi (a
 * form FormApi already has from form.json gets the fields it lacks), its {@code records} are added
 * through FormApi (references by seed key), {@code options} are the select lists by code and
 * {@code monthTargets} the month's deal target per account. Forms and how a record becomes the
 * app's JSON (the Gson field names of bean.crm.*):
 * <ul>
 * <li>sales_customer → Customer {id, name=customer, customerKindSelect=customer_type,
 * customerStateSelect=khlb, saleUser=sales_person (else the creator)}; customer_category is the
 * third filter.</li>
 * <li>sales_linkman → Contact {id, name=linkmanName, dept, postPriv, mobile, telNoWork,
 * customer=the customer field's record}.</li>
 * <li>sales_chance → Chance {id, chanceName, customer, expectPrice, preDate, stateSelect=state}.</li>
 * <li>sales_order → Order {id, orderTitle, orderStatusSelect=status, totalPrice, realPay = the sum
 * of its pay records}; customer and chance fields relate it.</li>
 * <li>sales_ord_product (cws = order) → OrderProduct {id, product=the product field's record,
 * realSum}; the product field's options are the products.</li>
 * <li>sales_ord_pay_plan (cws = order) → PayPlan {id, stageSelect=qici, receivePrice, planPayDate,
 * whetherPaid = is_hk "是"}.</li>
 * <li>sales_ord_huikuan (cws = order) → PayRecord {id, payTypeSelect=payType, realPay,
 * repaymentDate, isInvoice = is_fp "是"}.</li>
 * <li>sales_product_info → Product {id, proName, standardPrice, unit}.</li>
 * <li>day_lxr (cws = contact) → Action {id, visitDate, contactType (option name), contactResult,
 * lontitude/latitude/address from the location "lon,lat,address", contact, customer = the
 * contact's customer, visitUser = the creator}.</li>
 * </ul>
 * Objects the app dereferences (customer, contact, selects, users) are always sent, empty when
 * unset. Lists are newest first, pages of {@link #PAGE_SIZE} from pagenum 1, with the number of all
 * matching rows in the top-level {@code total}; a page past the end is empty.
 *
 * <h3>Scopes</h3>
 * customerList action "" = the user's own customers (sales person), "manage" = every customer;
 * linkManList: customerId ≠ 0 = that customer's contacts, else action "" = all contacts, "manage" =
 * the contacts of the user's own customers. monthStatis: the user's own customers' orders signed
 * this month (deal), their pay records paid this month (back), deal / monthTarget in percent.
 */
public class CrmApi {

    static final int PAGE_SIZE = 10;

    static final String CUSTOMER = "sales_customer";
    static final String CONTACT = "sales_linkman";
    static final String CHANCE = "sales_chance";
    static final String ORDER = "sales_order";
    static final String ORD_PRODUCT = "sales_ord_product";
    static final String PAY_PLAN = "sales_ord_pay_plan";
    static final String PAY_RECORD = "sales_ord_huikuan";
    static final String PRODUCT = "sales_product_info";
    static final String ACTION = "day_lxr";

    private final FormApi forms;
    private final Store store;
    private final Map<String, List<FormApi.Option>> options = new LinkedHashMap<>();
    private final Map<String, Double> targets = new HashMap<>();

    private CrmApi(OfficeServer s) {
        forms = FormApi.of(s);
        store = s.store();
        JsonObject seed = store.seed("crm");
        if (seed.has("options")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("options").entrySet()) {
                List<FormApi.Option> list = new ArrayList<>();
                for (JsonElement o : e.getValue().getAsJsonArray()) {
                    JsonArray pair = o.getAsJsonArray();
                    list.add(new FormApi.Option(pair.get(0).getAsString(), pair.get(1).getAsString()));
                }
                options.put(e.getKey(), list);
            }
        }
        if (seed.has("monthTargets")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("monthTargets").entrySet()) {
                targets.put(e.getKey(), e.getValue().getAsDouble());
            }
        }
        if (seed.has("forms")) {
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("forms").entrySet()) {
                defineForm(e.getKey(), e.getValue().getAsJsonObject());
            }
        }
        if (seed.has("records")) {
            seedRecords(seed.getAsJsonArray("records"));
        }
        productOptions();
    }

    static void register(OfficeServer s) {
        CrmApi api = new CrmApi(s);
        s.route("/public/android/sales/monthStatis", api::monthStatis);
        s.route("/public/android/sales/customerList", api::customerList);
        s.route("/public/android/sales/customerDetail", api::customerDetail);
        s.route("/public/android/sales/linkManList", api::linkManList);
        s.route("/public/android/sales/contactDetail", api::contactDetail);
        s.route("/public/android/sales/salesChanceList", api::chanceList);
        s.route("/public/android/sales/chanceDetail", api::chanceDetail);
        s.route("/public/android/sales/salesOrderList", api::orderList);
        s.route("/public/android/sales/orderDetail", api::orderDetail);
        s.route("/public/android/sales/salesOrdProductList", api::ordProductList);
        s.route("/public/android/sales/salesOrdPayPlanList", api::payPlanList);
        s.route("/public/android/sales/salesOrdPayRecordList", api::payRecordList);
        s.route("/public/android/sales/prodouctList", api::productList);
        s.route("/public/android/sales/productDetail", api::productDetail);
        s.route("/public/android/sales/salesActionList", api::actionList);
        s.route("/public/android/visual/basicOption", api::basicOption);
    }

    // ------------------------------------------------------------------ seed

    /** Gives FormApi a CRM form, or the fields it lacks when it has the form already. */
    private void defineForm(String code, JsonObject def) {
        FormApi.Form form = Store.SEED_GSON.fromJson(def, FormApi.Form.class);
        form.code = code;
        JsonArray raw = def.getAsJsonArray("fields");
        for (int i = 0; i < form.fields.size(); i++) {
            JsonObject f = raw.get(i).getAsJsonObject();
            if (f.has("optionList")) {
                form.fields.get(i).options = options.get(f.get("optionList").getAsString());
            }
        }
        FormApi.Form have = forms.form(code);
        if (have == null) {
            forms.defineForm(form);
            return;
        }
        for (FormApi.Field f : form.fields) {
            FormApi.Field old = have.field(f.code);
            if (old == null) {
                have.fields.add(f);
            } else if (old.options == null && f.options != null) {
                old.options = f.options;
            }
        }
        have.hasAttach |= form.hasAttach;
    }

    private void seedRecords(JsonArray records) {
        Map<String, Long> ids = new HashMap<>();
        String thisMonth = new SimpleDateFormat("yyyy-MM").format(new Date());
        for (JsonElement e : records) {
            JsonObject o = e.getAsJsonObject();
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> v : o.getAsJsonObject("values").entrySet()) {
                String value = v.getValue().getAsString().replace("{thisMonth}", thisMonth);
                values.put(v.getKey(), value.startsWith("@") ? String.valueOf(ids.get(value.substring(1))) : value);
            }
            long cws = o.has("cws") ? ids.get(o.get("cws").getAsString()) : 0;
            FormApi.Record r = forms.add(o.get("formCode").getAsString(), values, cws, o.get("creator").getAsString());
            if (o.has("key")) {
                ids.put(o.get("key").getAsString(), r.id);
            }
        }
    }

    /** The product field of an order product offers the products (name, id). */
    private void productOptions() {
        FormApi.Form form = forms.form(ORD_PRODUCT);
        FormApi.Field field = form == null ? null : form.field("product");
        if (field != null) {
            List<FormApi.Option> list = new ArrayList<>();
            for (FormApi.Record p : forms.records(PRODUCT)) {
                list.add(new FormApi.Option(p.value("proName"), String.valueOf(p.id)));
            }
            field.options = list;
        }
    }

    // ------------------------------------------------------------------ records → the app's JSON

    private static long id(String v) {
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A SelectOption {id, name, value} of a select field's value (empty when unset or unknown). */
    private Map<String, Object> select(FormApi.Record r, String code) {
        FormApi.Form form = forms.form(r.formCode);
        FormApi.Field f = form == null ? null : form.field(code);
        String v = r.value(code);
        if (f != null && f.options != null) {
            for (int i = 0; i < f.options.size(); i++) {
                if (f.options.get(i).value.equals(v)) {
                    return option(i, f.options.get(i));
                }
            }
        }
        return Req.map("id", 0, "name", "", "value", v);
    }

    private static Map<String, Object> option(int index, FormApi.Option o) {
        return Req.map("id", index + 1, "name", o.name, "value", o.value);
    }

    /** A User {id, name, realName}; empty names when there is no such account. */
    private Map<String, Object> user(String account) {
        Store.User u = store.user(account);
        return u == null ? Req.map("id", "", "name", account, "realName", "")
                : Req.map("id", String.valueOf(u.id), "name", u.userName, "realName", u.realName);
    }

    /** The customer's sales person: the sales_person field, else who added it. */
    private static String salesPerson(FormApi.Record customer) {
        String p = customer.value("sales_person");
        return p.isEmpty() ? customer.creator : p;
    }

    private FormApi.Record ref(FormApi.Record r, String code, String formCode) {
        return forms.get(formCode, id(r.value(code)));
    }

    private Map<String, Object> customer(FormApi.Record c) {
        if (c == null) {
            return Req.map("id", 0, "name", "", "customerKindSelect", Req.map("id", 0, "name", "", "value", ""),
                    "customerStateSelect", Req.map("id", 0, "name", "", "value", ""), "saleUser", user(""));
        }
        return Req.map("id", c.id, "name", c.value("customer"), "customerKindSelect", select(c, "customer_type"),
                "customerStateSelect", select(c, "khlb"), "saleUser", user(salesPerson(c)));
    }

    private Map<String, Object> contact(FormApi.Record l) {
        if (l == null) {
            return Req.map("id", 0, "name", "", "customer", customer(null));
        }
        return Req.map("id", l.id, "name", l.value("linkmanName"), "dept", l.value("dept"),
                "postPriv", l.value("postPriv"), "mobile", l.value("mobile"), "telNoWork", l.value("telNoWork"),
                "customer", customer(ref(l, "customer", CUSTOMER)));
    }

    private Map<String, Object> chance(FormApi.Record h) {
        return Req.map("id", h.id, "chanceName", h.value("chanceName"), "customer", customer(ref(h, "customer", CUSTOMER)),
                "expectPrice", num(h.value("expectPrice")), "stateSelect", select(h, "state"), "preDate", h.value("preDate"));
    }

    private double paid(FormApi.Record order) {
        double sum = 0;
        for (FormApi.Record p : children(PAY_RECORD, order.id)) {
            sum += num(p.value("realPay"));
        }
        return sum;
    }

    private Map<String, Object> order(FormApi.Record o) {
        return Req.map("id", o.id, "orderTitle", o.value("orderTitle"), "orderStatusSelect", select(o, "status"),
                "totalPrice", num(o.value("totalPrice")), "realPay", paid(o));
    }

    private Map<String, Object> product(FormApi.Record p) {
        if (p == null) {
            return Req.map("id", 0, "proName", "", "standardPrice", "", "unit", "");
        }
        return Req.map("id", p.id, "proName", p.value("proName"), "standardPrice", p.value("standardPrice"),
                "unit", p.value("unit"));
    }

    private Map<String, Object> ordProduct(FormApi.Record op) {
        return Req.map("id", op.id, "product", product(ref(op, "product", PRODUCT)), "realSum", num(op.value("realSum")));
    }

    private Map<String, Object> payPlan(FormApi.Record p) {
        return Req.map("id", p.id, "stageSelect", select(p, "qici"), "receivePrice", num(p.value("receivePrice")),
                "planPayDate", p.value("planPayDate"), "whetherPaid", "是".equals(p.value("is_hk")));
    }

    private Map<String, Object> payRecord(FormApi.Record p) {
        return Req.map("id", p.id, "payTypeSelect", select(p, "payType"), "realPay", num(p.value("realPay")),
                "repaymentDate", p.value("repaymentDate"), "isInvoice", "是".equals(p.value("is_fp")));
    }

    private Map<String, Object> action(FormApi.Record a) {
        FormApi.Record contact = forms.get(CONTACT, a.cwsId);
        FormApi.Record customer = contact == null ? null : ref(contact, "customer", CUSTOMER);
        String[] loc = a.value("location").split(",", 3);
        boolean located = loc.length == 3;
        return Req.map("id", a.id, "visitDate", a.value("visitDate"), "contactType", a.text("contactType"),
                "contactResult", a.value("contactResult"),
                "lontitude", located ? num(loc[0]) : 0, "latitude", located ? num(loc[1]) : 0,
                "address", located ? loc[2] : "", "contact", contact(contact), "customer", customer(customer),
                "visitUser", user(a.creator));
    }

    // ------------------------------------------------------------------ queries

    /** Records of a form that pass the test, newest (highest id) first. */
    private List<FormApi.Record> find(String formCode, Predicate<FormApi.Record> test) {
        List<FormApi.Record> out = new ArrayList<>();
        for (FormApi.Record r : forms.records(formCode)) {
            if (test.test(r)) {
                out.add(r);
            }
        }
        out.sort(Comparator.comparingLong((FormApi.Record r) -> r.id).reversed());
        return out;
    }

    private List<FormApi.Record> children(String formCode, long parentId) {
        return find(formCode, r -> r.cwsId == parentId);
    }

    private List<FormApi.Record> byRef(String formCode, String code, long refId) {
        return find(formCode, r -> id(r.value(code)) == refId);
    }

    /** The actions of some contacts, latest visit first. */
    private List<FormApi.Record> actionsOf(List<FormApi.Record> contacts) {
        List<Long> ids = new ArrayList<>();
        for (FormApi.Record c : contacts) {
            ids.add(c.id);
        }
        return actions(a -> ids.contains(a.cwsId));
    }

    private List<FormApi.Record> allActions() {
        return actions(a -> true);
    }

    /** The actions that pass the test, latest visit first. */
    private List<FormApi.Record> actions(Predicate<FormApi.Record> test) {
        List<FormApi.Record> out = find(ACTION, test);
        out.sort(Comparator.comparing((FormApi.Record a) -> a.value("visitDate")).reversed());
        return out;
    }

    /** The order products of some orders. */
    private List<FormApi.Record> productsOf(List<FormApi.Record> orders) {
        List<FormApi.Record> out = new ArrayList<>();
        for (FormApi.Record o : orders) {
            out.addAll(children(ORD_PRODUCT, o.id));
        }
        return out;
    }

    /** Whether the comma list {@code filter} is empty or holds the record's value. */
    private static boolean in(String filter, String value) {
        if (filter == null || filter.trim().isEmpty()) {
            return true;
        }
        for (String f : filter.split(",")) {
            if (f.trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean nameHas(String name, String what) {
        return what == null || what.trim().isEmpty() || name.contains(what.trim());
    }

    /** {@code {res:0, msg, total, result:{returnCode:0, key:[page]}}}. */
    private static <T> Object page(Req req, String key, List<T> all, java.util.function.Function<T, Object> json) {
        return req.reply(0, "", "total", all.size(), "result", Req.map("returnCode", 0, key, rows(req, all, json)));
    }

    /** The JSON of the asked page (pagenum) of the items. */
    private static <T> List<Object> rows(Req req, List<T> all, java.util.function.Function<T, Object> json) {
        List<Object> rows = new ArrayList<>();
        for (T t : Req.page(all, req.intParam("pagenum", 1), PAGE_SIZE)) {
            rows.add(json.apply(t));
        }
        return rows;
    }

    private static Object notFound(Req req) {
        return req.fail("记录不存在");
    }

    // ------------------------------------------------------------------ routes

    private Object monthStatis(Req req) {
        Store.User u = req.requireUser();
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        double deal = 0;
        double back = 0;
        for (FormApi.Record c : find(CUSTOMER, c -> u.userName.equals(salesPerson(c)))) {
            for (FormApi.Record o : byRef(ORDER, "customer", c.id)) {
                if (o.value("orderDate").startsWith(month)) {
                    deal += num(o.value("totalPrice"));
                }
                for (FormApi.Record p : children(PAY_RECORD, o.id)) {
                    if (p.value("repaymentDate").startsWith(month)) {
                        back += num(p.value("realPay"));
                    }
                }
            }
        }
        Double target = targets.get(u.userName);
        double percent = target == null || target <= 0 ? 0 : Math.round(deal * 1000 / target) / 10.0;
        return req.okResult("monthCompletePercent", percent, "monthDealPrice", deal, "monthBackPrice", back);
    }

    private Object customerList(Req req) {
        Store.User u = req.requireUser();
        boolean manage = "manage".equals(req.param("action", ""));
        String name = req.param("name");
        List<FormApi.Record> list = find(CUSTOMER, c -> (manage || u.userName.equals(salesPerson(c)))
                && nameHas(c.value("customer"), name)
                && in(req.param("state"), c.value("khlb"))
                && in(req.param("kind"), c.value("customer_type"))
                && in(req.param("category"), c.value("customer_category")));
        return page(req, "customers", list, this::customer);
    }

    private Object customerDetail(Req req) {
        req.requireUser();
        FormApi.Record c = forms.get(CUSTOMER, req.longParam("customerId", 0));
        if (c == null) {
            return notFound(req);
        }
        List<FormApi.Record> contacts = byRef(CONTACT, "customer", c.id);
        List<FormApi.Record> orders = byRef(ORDER, "customer", c.id);
        List<FormApi.Record> actions = actionsOf(contacts);
        List<Object> page = rows(req, actions, this::action);
        return req.reply(0, "", "total", actions.size(), "result", Req.map("returnCode", 0,
                "attachCount", c.files.size(), "proCount", productsOf(orders).size(),
                "contactCount", contacts.size(), "actionCount", actions.size(), "orderCount", orders.size(),
                "chanceCount", byRef(CHANCE, "customer", c.id).size(), "customer", customer(c), "actions", page));
    }

    private Object linkManList(Req req) {
        Store.User u = req.requireUser();
        long customerId = req.longParam("customerId", 0);
        boolean manage = "manage".equals(req.param("action", ""));
        String name = req.param("name");
        List<FormApi.Record> list = find(CONTACT, l -> {
            FormApi.Record c = ref(l, "customer", CUSTOMER);
            boolean scope = customerId != 0 ? c != null && c.id == customerId
                    : !manage || c != null && u.userName.equals(salesPerson(c));
            return scope && nameHas(l.value("linkmanName"), name);
        });
        return page(req, "linkmans", list, this::contact);
    }

    private Object contactDetail(Req req) {
        req.requireUser();
        FormApi.Record l = forms.get(CONTACT, req.longParam("contactId", 0));
        if (l == null) {
            return notFound(req);
        }
        List<FormApi.Record> actions = actionsOf(List.of(l));
        List<Object> page = rows(req, actions, this::action);
        return req.reply(0, "", "total", actions.size(), "result", Req.map("returnCode", 0,
                "attachCount", l.files.size(), "actionCount", actions.size(), "contact", contact(l), "actions", page));
    }

    private Object chanceList(Req req) {
        req.requireUser();
        long customerId = req.longParam("customerId", 0);
        List<FormApi.Record> list = customerId == 0 ? find(CHANCE, h -> true) : byRef(CHANCE, "customer", customerId);
        return page(req, "salesChances", list, this::chance);
    }

    private Object chanceDetail(Req req) {
        req.requireUser();
        FormApi.Record h = forms.get(CHANCE, req.longParam("chanceId", 0));
        if (h == null) {
            return notFound(req);
        }
        List<FormApi.Record> orders = byRef(ORDER, "chance", h.id);
        return req.okResult("chance", chance(h), "orderCount", orders.size(),
                "productCount", productsOf(orders).size(), "attachCount", h.files.size());
    }

    /** Orders of a customer and/or a chance (0 = no filter). */
    private List<FormApi.Record> orders(long customerId, long chanceId) {
        return find(ORDER, o -> (customerId == 0 || id(o.value("customer")) == customerId)
                && (chanceId == 0 || id(o.value("chance")) == chanceId));
    }

    private Object orderList(Req req) {
        req.requireUser();
        return page(req, "orders", orders(req.longParam("customerId", 0), req.longParam("chanceId", 0)), this::order);
    }

    private Object orderDetail(Req req) {
        req.requireUser();
        FormApi.Record o = forms.get(ORDER, req.longParam("orderId", 0));
        if (o == null) {
            return notFound(req);
        }
        return req.okResult("order", order(o), "payRecordCount", children(PAY_RECORD, o.id).size(),
                "productCount", children(ORD_PRODUCT, o.id).size(), "attachCount", o.files.size());
    }

    private Object ordProductList(Req req) {
        req.requireUser();
        long orderId = req.longParam("orderId", 0);
        long chanceId = req.longParam("chanceId", 0);
        List<FormApi.Record> list;
        if (orderId != 0) {
            list = children(ORD_PRODUCT, orderId);
        } else if (chanceId != 0) {
            list = productsOf(orders(0, chanceId));
        } else {
            list = productsOf(orders(req.longParam("customerId", 0), 0));
        }
        return page(req, "orderProducts", list, this::ordProduct);
    }

    private Object payPlanList(Req req) {
        req.requireUser();
        return page(req, "ordPayPlans", children(PAY_PLAN, req.longParam("orderId", 0)), this::payPlan);
    }

    private Object payRecordList(Req req) {
        req.requireUser();
        return page(req, "ordPayRecords", children(PAY_RECORD, req.longParam("orderId", 0)), this::payRecord);
    }

    private Object productList(Req req) {
        req.requireUser();
        String name = req.param("name");
        productOptions();
        return page(req, "products", find(PRODUCT, p -> nameHas(p.value("proName"), name)), this::product);
    }

    private Object productDetail(Req req) {
        req.requireUser();
        FormApi.Record p = forms.get(PRODUCT, req.longParam("proId", 0));
        if (p == null) {
            return notFound(req);
        }
        return req.okResult("product", product(p), "attachCount", p.files.size());
    }

    private Object actionList(Req req) {
        req.requireUser();
        return page(req, "saleActions", allActions(), this::action);
    }

    /** {@code result.<code>SelectOptions} for each code of the comma list {@code codes}. */
    private Object basicOption(Req req) {
        req.requireUser();
        Map<String, Object> result = Req.map("returnCode", 0);
        for (String code : req.param("codes", "").split(",")) {
            String c = code.trim();
            if (c.isEmpty()) {
                continue;
            }
            List<Object> list = new ArrayList<>();
            List<FormApi.Option> opts = options.get(c);
            if (opts != null) {
                for (int i = 0; i < opts.size(); i++) {
                    list.add(option(i, opts.get(i)));
                }
            }
            result.put(c + "SelectOptions", list);
        }
        return req.ok(result);
    }
}
