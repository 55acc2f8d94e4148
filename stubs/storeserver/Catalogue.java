// Replacement store server (development and tests): the catalogue data file it computes every answer from, and the per-account state it keeps in memory.
package storeserver;

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The catalogue as read from catalogue.json (field names are its keys), plus the lookups the
 * server needs. Each server loads its own copy, so accounts changed by one server (purchases,
 * vouchers, subscriptions) start fresh in the next.
 */
class Catalogue {

    String Currency;
    Map<String, Double> Tiers;
    String TierSkuPrefix;
    List<Publisher> Publishers;
    List<Category> Categories;
    List<Title> Titles;
    List<Promotion> Promotions;
    List<Account> Accounts;
    List<Voucher> Vouchers;
    List<AppVersion> AppVersions;

    static class Publisher {
        int Id;
        String Name;
    }

    static class Category {
        int Id;
        String Name;
        List<Category> SubCategories;
    }

    static class Title {
        int TitleId, PublisherId, SalesRank, Frequency;
        String TitleGuid, Name, TitleSynopsis, CountryCode, LanguageCode, AndroidAppLink, AmazonAppLink;
        boolean IsRtl, AllowSearch;
        List<Integer> SubCategoryIds;
        List<Plan> Subscriptions;
        List<Issue> Issues;
    }

    static class Issue {
        int Id, Tier, Pages;
        String Name, Date, Synopsis;
        boolean Featured, IsSpecial, Custom, CustomOnly, CustomRetina;
        // No Google Play product was set up for it: the server hands out no Android SKU
        boolean NoAndroidSku;
        List<Integer> PreviewPages;
        List<List<Integer>> CustomScrollPages;
        List<PickerDef> Pickers;
        // The text of each page by page number, as in-issue search finds it (null: no text)
        List<String> PageTexts;
        transient Title title;

        LocalDate date() {
            return LocalDate.parse(Date);
        }
    }

    static class PickerDef {
        int Id, PageNumber, LinkTypeId;
        String Name, Hyperlink;
        boolean IsHotSpot;
        // The tappable area on the page, as fractions of its width and height
        float Left, Top, Width, Height;
        List<String> Gallery;
    }

    static class Plan {
        int SubscriptionId, NumberOfMonths, NumberOfIssues, Tier, FreeTrialLength;
        String InAppPurchaseString;
        boolean IsAutorenewable;
    }

    static class Promotion {
        String Heading, SubHeading;
        List<Integer> IssueIds, TitleIds;
    }

    static class Account {
        String Email, Password, UserGuid;
        // A session token that is valid from the start, for tries and tests that skip the login
        String Token;
        List<Integer> OwnedIssueIds = new ArrayList<>();
        List<Subscription> Subscriptions = new ArrayList<>();
        List<Points> Points = new ArrayList<>();
        List<Integer> PrintSubscriptionTitleIds = new ArrayList<>();
        transient String pushId;
    }

    static class Subscription {
        int TitleId, SubscriptionId, IssuesRemaining;
        boolean IsAutorenewable;
        String Start, Expiry;

        boolean isActive(LocalDate today) {
            return IsAutorenewable && Expiry != null && LocalDate.parse(Expiry).isAfter(today);
        }

        /** An auto-renewing subscription covers the regular issues published while it runs. */
        boolean covers(Issue issue) {
            return IsAutorenewable && TitleId == issue.title.TitleId && !issue.IsSpecial
                    && !issue.date().isBefore(LocalDate.parse(Start))
                    && (Expiry == null || issue.date().isBefore(LocalDate.parse(Expiry)));
        }
    }

    static class Points {
        int Amount;
        String CurrencyCode;
    }

    static class Voucher {
        String Code;
        int TitleId, IssueId, Credits;
    }

    static class AppVersion {
        int TitleId;
        String Android, Amazon;
    }

    static Catalogue load(String resource) {
        InputStream in = Catalogue.class.getResourceAsStream(resource);
        if (in == null) {
            throw new IllegalStateException("Catalogue not on the class path: " + resource);
        }
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Catalogue catalogue = new Gson().fromJson(reader, Catalogue.class);
            for (Title title : catalogue.Titles) {
                title.Issues.sort(Comparator.comparing(Issue::date).reversed());
                for (Issue issue : title.Issues) {
                    issue.title = title;
                }
            }
            return catalogue;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Title title(int titleId, String titleGuid) {
        for (Title title : Titles) {
            if (title.TitleId == titleId || (titleGuid != null && titleGuid.equalsIgnoreCase(title.TitleGuid))) {
                return title;
            }
        }
        return null;
    }

    Issue issue(int issueId) {
        for (Title title : Titles) {
            for (Issue issue : title.Issues) {
                if (issue.Id == issueId) {
                    return issue;
                }
            }
        }
        return null;
    }

    /** The issue an Amazon SKU names ("TitleGuid.IssueId", as the server hands them out). */
    Issue issueOfAmazonSku(String sku) {
        for (Title title : Titles) {
            for (Issue issue : title.Issues) {
                if ((title.TitleGuid + "." + issue.Id).equals(sku)) {
                    return issue;
                }
            }
        }
        return null;
    }

    List<Issue> allIssues() {
        List<Issue> issues = new ArrayList<>();
        for (Title title : Titles) {
            issues.addAll(title.Issues);
        }
        issues.sort(Comparator.comparing(Issue::date).reversed());
        return issues;
    }

    /** The category ids of a title: those of its sub-categories' parents. */
    List<Integer> categoryIds(Title title) {
        List<Integer> ids = new ArrayList<>();
        for (Category category : Categories) {
            for (Category sub : category.SubCategories) {
                if (title.SubCategoryIds.contains(sub.Id) && !ids.contains(category.Id)) {
                    ids.add(category.Id);
                }
            }
        }
        return ids;
    }

    Plan plan(Title title, int subscriptionId) {
        for (Plan plan : title.Subscriptions) {
            if (plan.SubscriptionId == subscriptionId) {
                return plan;
            }
        }
        return null;
    }

    Title titleOfPlan(int subscriptionId) {
        for (Title title : Titles) {
            if (plan(title, subscriptionId) != null) {
                return title;
            }
        }
        return null;
    }

    Account account(String email) {
        for (Account account : Accounts) {
            if (account.Email.equalsIgnoreCase(email)) {
                return account;
            }
        }
        return null;
    }

    Voucher voucher(String code) {
        for (Voucher voucher : Vouchers) {
            if (voucher.Code.equalsIgnoreCase(code.trim())) {
                return voucher;
            }
        }
        return null;
    }

    double price(int tier) {
        Double price = Tiers.get(String.valueOf(tier));
        return price != null ? price : 0;
    }

    /** Owned outright, or covered by one of the account's auto-renewing subscriptions. */
    boolean owns(Account account, Issue issue) {
        if (account == null) {
            return false;
        }
        if (account.OwnedIssueIds.contains(issue.Id)) {
            return true;
        }
        for (Subscription subscription : account.Subscriptions) {
            if (subscription.covers(issue)) {
                return true;
            }
        }
        return false;
    }

    boolean hasTitle(Account account, Title title, boolean withSubscriptions) {
        for (Issue issue : title.Issues) {
            if (owns(account, issue)) {
                return true;
            }
        }
        if (withSubscriptions && account != null) {
            for (Subscription subscription : account.Subscriptions) {
                if (subscription.TitleId == title.TitleId) {
                    return true;
                }
            }
        }
        return false;
    }
}
