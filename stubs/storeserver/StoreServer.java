// Replacement store server: a small working replacement of the magazine store's web API, for development and tests.
package storeserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import storeserver.Catalogue.Account;
import storeserver.Catalogue.Issue;
import storeserver.Catalogue.Plan;
import storeserver.Catalogue.Subscription;
import storeserver.Catalogue.Title;

/**
 * Serves the endpoints the app's Volley clients (api.IssueApi, network.requests.HyperlinkFetcher)
 * call, computing every answer from catalogue.json and the state it keeps in memory. Parameters
 * come from the query string or a form body, GET or POST alike; "token" names the logged-in
 * account (from /api/login, or an account's Token in the catalogue). Every answer is JSON
 * {"success", "message", "value"}.
 *
 * <pre>
 * /api/issues             titleId | titleGuid          the title's issues, latest first, with IsOwned
 * /api/hyperlinks         issueId [custom]             the issue's pickers
 * /api/customIssue        issueId                      the custom edition's scroll pages
 * /api/appVersion         titleId                      {Android, Amazon}
 * /api/subscriptions      titleId | titleGuid          the account's state and the plans on offer
 * /api/printSubscription  titleId | titleGuid          {HasPrintSubscription}
 * /api/publisherTitles    titleId | titleGuid          {PublisherTitlesInfo}: the publisher's titles
 * /api/similarTitles      titleId | titleGuid          titles sharing a category
 * /api/userTitles         [all]                        titles with owned issues (all: or subscriptions)
 * /api/categoryIssues     categoryId [order=top|new] [page] [count]
 * /api/featuredIssues, /api/freeIssues, /api/latestIssues (the account's), /api/points,
 * /api/promotions, /api/recommendedTitles, /api/storeCategories, /api/topSubscriptions
 * /api/subCategoryTitles  subCategoryId
 * /api/search             query
 * /api/searchIssue        issueId query                the pages whose text holds the query: {Page, Text}
 * /api/login              email password               {UserGuid, UserToken}
 * /api/redeemVoucher      code [titleId] [titleGuid]
 * /api/completePurchase   type=issue|subscription|credit|useCredit, issueId (or Amazon's sku) | subscriptionId
 * /api/pushRegistration, /api/referrer, /api/report, /api/stats   recorded only
 * /printsubscription     titleGuid [token]            the store's page where a print subscription is linked (HTML)
 * /content/{titleId}/{issueId}/low|mid|high|custom|custom/retina/NNNN.bin, gallery/[original/]name,
 *          media/name                                  generated placeholders
 * </pre>
 * Everything posted (any method but GET) is recorded, password left out, with the answer's
 * success and message: see {@link #received(String)}.
 */
public class StoreServer {

    public static final String CATALOGUE = "/storeserver/catalogue.json";

    private final HttpServer http;
    private final Catalogue catalogue = Catalogue.load(CATALOGUE);
    private final Map<String, Account> sessions = new ConcurrentHashMap<>();
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Map<String, String>>> received = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    public static void main(String[] args) throws IOException {
        StoreServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Store server listening on " + server.url());
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free one. */
    public static StoreServer start(int port) throws IOException {
        return new StoreServer(port);
    }

    private StoreServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Account account : catalogue.Accounts) {
            if (account.Token != null) {
                sessions.put(account.Token, account);
            }
        }
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL, ending with "/", as the app's store_server_url setting takes it. */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** What clients posted to /api/{operation}, oldest first. */
    public List<Map<String, String>> received(String operation) {
        List<Map<String, String>> list = received.get(operation);
        return list == null ? Collections.<Map<String, String>>emptyList() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = params(exchange);
            if (path.startsWith("/api/")) {
                String operation = path.substring(5);
                Map<String, Object> answer = api(operation, params, base(exchange));
                if (!"GET".equals(exchange.getRequestMethod())) {
                    record(operation, params, answer);
                }
                send(exchange, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/printsubscription")) {
                send(exchange, 200, "text/html; charset=utf-8", printSubscriptionPage(params).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/content/")) {
                content(exchange, path.substring(9).split("/"));
            } else {
                throw new Refusal(404, "Not found: " + path);
            }
        } catch (Refusal refusal) {
            send(exchange, refusal.status, "application/json; charset=utf-8",
                    gson.toJson(failure(refusal.getMessage())).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(exchange, 500, "application/json; charset=utf-8", gson.toJson(failure(e.toString())).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> api(String operation, Map<String, String> p, String base) {
        Account account = sessions.get(p.getOrDefault("token", ""));
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        List<Object> list = new ArrayList<>();
        switch (operation) {
            case "issues":
                return value(issues(title(p).Issues, account, base));
            case "hyperlinks":
                return value(pickers(issue(p), base));
            case "customIssue":
                for (List<Integer> pages : nonNull(issue(p).CustomScrollPages)) {
                    List<Object> customPages = new ArrayList<>();
                    for (int page : pages) {
                        customPages.add(map("Page", page));
                    }
                    list.add(map("CustomPages", customPages));
                }
                return value(list);
            case "searchIssue": {
                String query = p.getOrDefault("query", "").trim().toLowerCase();
                List<String> texts = nonNull(issue(p).PageTexts);
                for (int page = 0; page < texts.size(); page++) {
                    if (!query.isEmpty() && texts.get(page) != null && texts.get(page).toLowerCase().contains(query)) {
                        list.add(map("Page", page, "Text", texts.get(page)));
                    }
                }
                return value(list);
            }
            case "appVersion": {
                int titleId = number(p, "titleId", 0);
                Catalogue.AppVersion found = null;
                for (Catalogue.AppVersion version : catalogue.AppVersions) {
                    if (version.TitleId == titleId || (version.TitleId == 0 && found == null)) {
                        found = version;
                    }
                }
                return value(map("Android", found.Android, "Amazon", found.Amazon));
            }
            case "subscriptions":
                return value(subscriptionState(title(p), account, today));
            case "printSubscription":
                return value(map("HasPrintSubscription", account != null && account.PrintSubscriptionTitleIds.contains(title(p).TitleId)));
            case "publisherTitles": {
                Title of = title(p);
                for (Title title : byRank()) {
                    if (title.PublisherId == of.PublisherId) {
                        list.add(magazine(title, null, base, today));
                    }
                }
                return value(map("PublisherTitlesInfo", list));
            }
            case "similarTitles": {
                Title of = title(p);
                for (Title title : byRank()) {
                    if (title != of && !Collections.disjoint(catalogue.categoryIds(title), catalogue.categoryIds(of))) {
                        list.add(magazine(title, null, base, today));
                    }
                }
                return value(list);
            }
            case "userTitles":
                for (Title title : byRank()) {
                    if (catalogue.hasTitle(account, title, "true".equals(p.get("all")))) {
                        list.add(magazine(title, account, base, today));
                    }
                }
                return value(list);
            case "categoryIssues": {
                int categoryId = number(p, "categoryId", -1);
                boolean newest = "new".equals(p.get("order"));
                List<Issue> found = new ArrayList<>();
                for (Title title : byRank()) {
                    if (catalogue.categoryIds(title).contains(categoryId)) {
                        found.addAll(newest ? title.Issues : title.Issues.subList(0, 1));
                    }
                }
                if (newest) {
                    found.sort(Comparator.comparing(Issue::date).reversed());
                }
                int count = number(p, "count", 30);
                int from = Math.min(found.size(), number(p, "page", 0) * count);
                return value(issues(found.subList(from, Math.min(found.size(), from + count)), account, base));
            }
            case "featuredIssues":
            case "freeIssues":
            case "latestIssues": {
                List<Issue> found = new ArrayList<>();
                for (Issue issue : catalogue.allIssues()) {
                    if (operation.equals("featuredIssues") ? issue.Featured
                            : operation.equals("freeIssues") ? issue.Tier == 0 : catalogue.owns(account, issue)) {
                        found.add(issue);
                    }
                }
                return value(issues(found.subList(0, Math.min(found.size(), number(p, "count", 20))), account, base));
            }
            case "points":
                return value(account != null ? account.Points : list);
            case "promotions":
                for (Catalogue.Promotion promotion : catalogue.Promotions) {
                    List<Issue> promoted = new ArrayList<>();
                    List<Object> titles = new ArrayList<>();
                    for (int id : nonNull(promotion.IssueIds)) {
                        promoted.add(catalogue.issue(id));
                    }
                    for (int id : nonNull(promotion.TitleIds)) {
                        titles.add(magazine(catalogue.title(id, null), null, base, today));
                    }
                    list.add(map("Heading", promotion.Heading, "SubHeading", promotion.SubHeading,
                            "IsIssues", promotion.IssueIds != null, "Issues", issues(promoted, account, base), "Titles", titles));
                }
                return value(map("Promotions", list));
            case "recommendedTitles": {
                List<Title> added = new ArrayList<>();
                for (Title had : byRank()) {
                    if (!catalogue.hasTitle(account, had, true)) {
                        continue;
                    }
                    for (Title title : byRank()) {
                        if (!added.contains(title) && !catalogue.hasTitle(account, title, true)
                                && !Collections.disjoint(catalogue.categoryIds(title), catalogue.categoryIds(had))) {
                            added.add(title);
                            Map<String, Object> recommended = magazine(title, null, base, today);
                            recommended.put("ReferredName", had.Name);
                            list.add(recommended);
                        }
                    }
                }
                if (list.isEmpty()) {
                    for (Title title : byRank()) {
                        if (!catalogue.hasTitle(account, title, true)) {
                            list.add(magazine(title, null, base, today));
                        }
                    }
                }
                return value(list);
            }
            case "storeCategories":
                return value(map("Categories", catalogue.Categories));
            case "subCategoryTitles":
            case "topSubscriptions":
            case "search": {
                int subCategoryId = number(p, "subCategoryId", -1);
                String query = p.getOrDefault("query", "").trim().toLowerCase();
                for (Title title : byRank()) {
                    boolean match = operation.equals("subCategoryTitles") ? title.SubCategoryIds.contains(subCategoryId)
                            : operation.equals("topSubscriptions") ? !title.Subscriptions.isEmpty()
                            : !query.isEmpty() && (title.Name + " " + title.TitleSynopsis).toLowerCase().contains(query);
                    if (match) {
                        list.add(magazine(title, null, base, today));
                    }
                }
                return value(list);
            }
            case "login": {
                Account found = catalogue.account(p.getOrDefault("email", "").trim());
                if (found == null || !found.Password.equals(p.get("password"))) {
                    return failure("Wrong email or password");
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, found);
                return value(map("UserGuid", found.UserGuid, "UserToken", token));
            }
            case "redeemVoucher":
                return redeem(account, p, today);
            case "completePurchase":
                return purchase(account, p, today);
            case "pushRegistration":
                if (account != null) {
                    account.pushId = p.get("pushId");
                }
                return success("Registered");
            case "referrer":
            case "report":
            case "stats":
                return success("Received");
            default:
                throw new Refusal(404, "Unknown operation: " + operation);
        }
    }

    /** The title, and whether the account (named by its token) has its print subscription. */
    private String printSubscriptionPage(Map<String, String> p) {
        Title title = title(p);
        Account account = sessions.get(p.getOrDefault("token", ""));
        String state = account == null ? "Log in to the app to link your print subscription."
                : account.PrintSubscriptionTitleIds.contains(title.TitleId) ? "Your print subscription is linked to this account."
                : "This account has no print subscription to " + title.Name + ".";
        return "<html><body><h1>" + title.Name + "</h1><p>" + state + "</p></body></html>";
    }

    private Map<String, Object> redeem(Account account, Map<String, String> p, LocalDate today) {
        if (account == null) {
            return failure("Log in to redeem a gift code");
        }
        Catalogue.Voucher voucher = catalogue.voucher(p.getOrDefault("code", ""));
        if (voucher == null) {
            return failure("That gift code is not valid");
        }
        if (redeemed.contains(voucher.Code)) {
            return failure("That gift code has already been used");
        }
        Title forTitle = catalogue.title(number(p, "titleId", 0), p.get("titleGuid"));
        if (forTitle != null && forTitle.TitleId != voucher.TitleId) {
            return failure("That gift code is for another magazine");
        }
        if (voucher.IssueId > 0) {
            Issue issue = catalogue.issue(voucher.IssueId);
            if (catalogue.owns(account, issue)) {
                return failure("You already own " + issue.title.Name + " " + issue.Name);
            }
            account.OwnedIssueIds.add(issue.Id);
        } else {
            account.Subscriptions.add(credits(voucher.TitleId, 0, voucher.Credits, today));
        }
        redeemed.add(voucher.Code);
        return success("Gift code redeemed");
    }

    private Map<String, Object> purchase(Account account, Map<String, String> p, LocalDate today) {
        if (account == null) {
            return failure("Log in to complete a purchase");
        }
        String type = p.getOrDefault("type", "issue");
        if (type.equals("issue") || type.equals("useCredit")) {
            Issue issue = p.containsKey("issueId") ? issue(p) : catalogue.issueOfAmazonSku(p.get("sku"));
            if (issue == null) {
                throw new Refusal(404, "No such issue: " + p.get("sku"));
            }
            if (type.equals("useCredit")) {
                Subscription credit = null;
                for (Subscription subscription : account.Subscriptions) {
                    if (subscription.TitleId == issue.title.TitleId && subscription.IssuesRemaining > 0) {
                        credit = subscription;
                    }
                }
                if (credit == null) {
                    return failure("No subscription issues left for " + issue.title.Name);
                }
                credit.IssuesRemaining--;
            }
            account.OwnedIssueIds.add(issue.Id);
            return success(issue.title.Name + " " + issue.Name + " for " + price(issue.Tier));
        }
        int subscriptionId = number(p, "subscriptionId", -1);
        Title title = catalogue.titleOfPlan(subscriptionId);
        if (title == null) {
            throw new Refusal(404, "No such subscription: " + subscriptionId);
        }
        Plan plan = catalogue.plan(title, subscriptionId);
        if (plan.IsAutorenewable) {
            Subscription subscription = new Subscription();
            subscription.TitleId = title.TitleId;
            subscription.SubscriptionId = subscriptionId;
            subscription.IsAutorenewable = true;
            subscription.Start = today.toString();
            subscription.Expiry = today.plusDays(plan.FreeTrialLength).plusMonths(plan.NumberOfMonths).toString();
            account.Subscriptions.add(subscription);
        } else {
            account.Subscriptions.add(credits(title.TitleId, subscriptionId, plan.NumberOfIssues, today));
        }
        return success(title.Name + " subscription for " + price(plan.Tier));
    }

    private Subscription credits(int titleId, int subscriptionId, int issues, LocalDate today) {
        Subscription subscription = new Subscription();
        subscription.TitleId = titleId;
        subscription.SubscriptionId = subscriptionId;
        subscription.IssuesRemaining = issues;
        subscription.Start = today.toString();
        return subscription;
    }

    private String price(int tier) {
        return String.format(java.util.Locale.US, "%s %.2f", catalogue.Currency, catalogue.price(tier));
    }

    private List<Object> issues(List<Issue> issues, Account account, String base) {
        List<Object> list = new ArrayList<>();
        for (Issue issue : issues) {
            Title title = issue.title;
            String year = String.valueOf(issue.date().getYear());
            list.add(map("Id", issue.Id, "Guid", UUID.nameUUIDFromBytes(("issue-" + issue.Id).getBytes(StandardCharsets.UTF_8)).toString(),
                    "Name", issue.Name, "TitleId", title.TitleId, "TitleGuid", title.TitleGuid, "TitleName", title.Name,
                    "TitleSynopsis", title.TitleSynopsis, "IssueSynopsis", issue.Synopsis, "CountryCode", title.CountryCode,
                    "PricingTier", issue.Tier, "AndroidInAppPurchaseString", issue.Tier > 0 && !issue.NoAndroidSku ? catalogue.TierSkuPrefix + issue.Tier : null,
                    "AmazonSku", issue.Tier > 0 ? title.TitleGuid + "." + issue.Id : null,
                    "ContentSubCategoryName", year, "ContentSubCategoryOrder", issue.date().getYear(),
                    "IsSpecial", issue.IsSpecial, "Custom", issue.Custom, "CustomOnly", issue.CustomOnly, "CustomRetina", issue.CustomRetina,
                    "AllowSearch", title.AllowSearch, "NumberOfPages", issue.Pages, "PreviewPages", issue.PreviewPages,
                    "IssueUrl", issueUrl(base, issue), "IsRtl", title.IsRtl, "IsOwned", catalogue.owns(account, issue)));
        }
        return list;
    }

    private Map<String, Object> magazine(Title title, Account account, String base, LocalDate today) {
        String basicSub = null;
        for (Plan plan : title.Subscriptions) {
            if (plan.IsAutorenewable && basicSub == null) {
                basicSub = plan.InAppPurchaseString;
            }
        }
        Map<String, Object> magazine = map("TitleId", title.TitleId, "TitleGuid", title.TitleGuid, "Name", title.Name,
                "TitleSynopsis", title.TitleSynopsis, "CountryCode", title.CountryCode, "LanguageCode", title.LanguageCode,
                "LatestIssueUrl", issueUrl(base, title.Issues.get(0)), "AndroidAppLink", title.AndroidAppLink,
                "AmazonAppLink", title.AmazonAppLink, "BasicSubInAppString", basicSub);
        if (account != null) {
            for (Subscription subscription : account.Subscriptions) {
                if (subscription.TitleId == title.TitleId) {
                    magazine.put("ListActiveSubscriptionInfoAppData", Collections.singletonList(subscriptionState(title, account, today)));
                    break;
                }
            }
        }
        return magazine;
    }

    /** The account's subscription state for the title (active, renewal time, issues left) and the plans. */
    private Map<String, Object> subscriptionState(Title title, Account account, LocalDate today) {
        boolean active = false;
        int remaining = 0;
        String expiry = null;
        for (Subscription subscription : account != null ? account.Subscriptions : Collections.<Subscription>emptyList()) {
            if (subscription.TitleId == title.TitleId) {
                if (subscription.isActive(today)) {
                    active = true;
                    expiry = String.valueOf(LocalDate.parse(subscription.Expiry).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
                }
                remaining += subscription.IssuesRemaining;
            }
        }
        int trial = 0;
        List<Object> plans = new ArrayList<>();
        for (Plan plan : title.Subscriptions) {
            trial = Math.max(trial, plan.FreeTrialLength);
            plans.add(map("SubscriptionId", plan.SubscriptionId, "InAppPurchaseString", plan.InAppPurchaseString,
                    "IsAutorenewable", plan.IsAutorenewable, "NumberOfMonths", plan.NumberOfMonths,
                    "NumberOfIssues", plan.NumberOfIssues, "HasFreeTrial", plan.FreeTrialLength > 0));
        }
        return map("HasActiveSubscription", active, "SubsRemaining", remaining, "AndroidAutorenewableExpiryTime", expiry,
                "Frequency", title.Frequency, "MaxFreeTrialLength", trial, "FreeIssueForTrial", trial > 0,
                "SubButtonText", trial > 0 ? "Start free trial" : "Subscribe", "ListSubsInfoAppData", plans);
    }

    private List<Object> pickers(Issue issue, String base) {
        List<Object> list = new ArrayList<>();
        String issueUrl = issueUrl(base, issue);
        for (Catalogue.PickerDef picker : nonNull(issue.Pickers)) {
            List<Object> gallery = new ArrayList<>();
            for (String image : nonNull(picker.Gallery)) {
                gallery.add(map("Path", issueUrl + "gallery/" + image, "OriginalPath", issueUrl + "gallery/original/" + image));
            }
            String link = picker.Hyperlink.startsWith("media/") ? issueUrl + picker.Hyperlink : picker.Hyperlink;
            list.add(map("Id", picker.Id, "Name", picker.Name, "PageNumber", picker.PageNumber, "LinkTypeId", picker.LinkTypeId,
                    "Hyperlink", link, "IsHotSpot", picker.IsHotSpot, "ListIssueGalleryImageAppData", gallery,
                    "Left", picker.Left, "Top", picker.Top, "Width", picker.Width, "Height", picker.Height));
        }
        return list;
    }

    /** /content/{titleId}/{issueId}/...: page images by folder size, gallery images, picker media. */
    private void content(HttpExchange exchange, String[] parts) throws IOException {
        Issue issue = parts.length >= 4 ? catalogue.issue(number(parts[1])) : null;
        if (issue == null || issue.title.TitleId != number(parts[0])) {
            throw new Refusal(404, "No such issue content");
        }
        String folder = String.join("/", java.util.Arrays.copyOfRange(parts, 2, parts.length - 1));
        String file = parts[parts.length - 1];
        if (folder.equals("media")) {
            byte[] body = file.endsWith(".zip") ? Placeholders.htmlZip(issue.title.Name + " " + issue.Name)
                    : file.endsWith(".wav") ? Placeholders.silentWav() : Placeholders.videoStub();
            send(exchange, 200, file.endsWith(".zip") ? "application/zip" : file.endsWith(".wav") ? "audio/wav" : "video/mp4", body);
            return;
        }
        int[] size = folder.equals("low") ? new int[]{150, 200} : folder.equals("mid") ? new int[]{450, 600}
                : folder.equals("high") ? new int[]{1024, 1365} : folder.equals("custom") ? new int[]{640, 1136}
                : folder.equals("custom/retina") ? new int[]{1280, 2272} : folder.equals("gallery") ? new int[]{600, 400}
                : folder.equals("gallery/original") ? new int[]{1200, 800} : null;
        int page = number(file.replaceAll("\\..*$", "").replaceAll("\\D", ""));
        if (size == null || (!folder.startsWith("gallery") && page >= issue.Pages)) {
            throw new Refusal(404, "No such page: " + folder + "/" + file);
        }
        send(exchange, 200, "image/jpeg", Placeholders.image(issue.Id, folder.startsWith("gallery") ? 100 + page : page, size[0], size[1]));
    }

    private String issueUrl(String base, Issue issue) {
        return base + "content/" + issue.title.TitleId + "/" + issue.Id + "/";
    }

    private List<Title> byRank() {
        List<Title> titles = new ArrayList<>(catalogue.Titles);
        titles.sort(Comparator.comparingInt(title -> title.SalesRank));
        return titles;
    }

    private Title title(Map<String, String> p) {
        Title title = catalogue.title(number(p, "titleId", 0), p.get("titleGuid"));
        if (title == null) {
            throw new Refusal(404, "No such title: " + p.get("titleId") + " " + p.get("titleGuid"));
        }
        return title;
    }

    private Issue issue(Map<String, String> p) {
        Issue issue = catalogue.issue(number(p, "issueId", 0));
        if (issue == null) {
            throw new Refusal(404, "No such issue: " + p.get("issueId"));
        }
        return issue;
    }

    private void record(String operation, Map<String, String> params, Map<String, Object> answer) {
        Map<String, String> entry = new LinkedHashMap<>(params);
        entry.remove("password");
        entry.put("success", String.valueOf(answer.get("success")));
        if (answer.get("message") != null) {
            entry.put("message", String.valueOf(answer.get("message")));
        }
        received.computeIfAbsent(operation, key -> Collections.synchronizedList(new ArrayList<>())).add(entry);
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0) {
            parse(new String(body, StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private String base(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? "http://" + host + "/" : url();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static int number(Map<String, String> p, String key, int otherwise) {
        String value = p.get(key);
        return value == null || value.isEmpty() ? otherwise : number(value);
    }

    private static int number(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new Refusal(400, "Not a number: " + value);
        }
    }

    private static <T> List<T> nonNull(List<T> list) {
        return list != null ? list : Collections.<T>emptyList();
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> value(Object value) {
        return map("success", true, "value", value);
    }

    private static Map<String, Object> success(String message) {
        return map("success", true, "message", message);
    }

    private static Map<String, Object> failure(String message) {
        return map("success", false, "message", message);
    }

    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
