package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The inventory API's report endpoints (the sales report screen), computed from the sales and inventory the server
 * holds for a store and location: sales counts and amounts for today, this month and this year, the profit on them,
 * the inventory's worth and its product count.
 */
final class ReportApi {
    private ReportApi() {
    }

    /** The periods' date prefixes ("yyyy-MM-dd", "yyyy-MM", "yyyy") matched against a sale's DateCreated. */
    private static final String[] PERIODS = {"Day", "Month", "Year"};
    private static final String[] FORMATS = {"yyyy-MM-dd", "yyyy-MM", "yyyy"};

    static void register(StubServer s) {
        s.route("GET", "/api/GetTotalSalesQuantity", request -> {
            JsonObject answer = new JsonObject();
            for (int p = 0; p < PERIODS.length; p++) {
                int count = 0, items = 0;
                for (JsonObject sale : sales(s, request, FORMATS[p])) {
                    count++;
                    for (JsonObject item : items(s, sale)) items += (int) number(item, "Quantity");
                }
                JsonObject period = new JsonObject();
                period.addProperty("TotalSale", count);
                period.addProperty("TotalSalesItem", items);
                answer.add(PERIODS[p], period);
            }
            return StubServer.Response.json(answer);
        });

        s.route("GET", "/api/GetTotalSalesAmount", request -> {
            JsonObject answer = new JsonObject();
            for (int p = 0; p < PERIODS.length; p++) {
                double total = 0;
                for (JsonObject sale : sales(s, request, FORMATS[p])) total += number(sale, "SalesTotal");
                answer.addProperty(PERIODS[p], total);
            }
            return StubServer.Response.json(answer);
        });

        // selling price (the item's, else its batch's, less the item's discount) less the batch's cost price, per item sold
        s.route("GET", "/api/GetTotalProfitAmount", request -> {
            JsonObject answer = new JsonObject();
            for (int p = 0; p < PERIODS.length; p++) {
                double profit = 0;
                for (JsonObject sale : sales(s, request, FORMATS[p])) {
                    for (JsonObject item : items(s, sale)) {
                        double quantity = number(item, "Quantity");
                        JsonObject batch = s.find("inventory", "InventoryId", text(item, "InventoryId"));
                        double price = item.has("SellingPrice") ? number(item, "SellingPrice") : batch == null ? 0 : number(batch, "SellingPrice");
                        double selling = price * (1 - number(item, "Discount") / 100);
                        double cost = batch == null ? 0 : number(batch, "CostPrice");
                        profit += (selling - cost) * quantity;
                    }
                }
                answer.addProperty(PERIODS[p], profit);
            }
            return StubServer.Response.json(answer);
        });

        // {} when the location holds no inventory
        s.route("GET", "/api/GetInventoryWorth", request -> {
            JsonObject answer = new JsonObject();
            double cost = 0, profit = 0;
            boolean any = false;
            for (JsonObject batch : inventory(s, request)) {
                any = true;
                double quantity = number(batch, "Quantity");
                cost += number(batch, "CostPrice") * quantity;
                profit += (number(batch, "SellingPrice") - number(batch, "CostPrice")) * quantity;
            }
            if (any) {
                answer.addProperty("Cost", cost);
                answer.addProperty("ExpectedProfit", profit);
            }
            return StubServer.Response.json(answer);
        });

        // the number of distinct products the location holds in stock, as a bare number
        s.route("GET", "/api/GetTotalInventory", request -> {
            Set<String> products = new HashSet<>();
            for (JsonObject batch : inventory(s, request)) {
                if (number(batch, "Quantity") > 0) products.add(text(batch, "ProductId"));
            }
            return StubServer.Response.text(String.valueOf(products.size()));
        });
    }

    /** The store's and location's sales whose DateCreated falls in the current period of the given date format. */
    private static List<JsonObject> sales(StubServer s, StubServer.Request request, String format) {
        String now = new SimpleDateFormat(format).format(new Date());
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : s.table("sales")) {
            JsonObject sale = row.getAsJsonObject();
            if (atLocation(sale, request) && text(sale, "DateCreated").startsWith(now)) found.add(sale);
        }
        return found;
    }

    private static List<JsonObject> items(StubServer s, JsonObject sale) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : s.table("saleItems")) {
            JsonObject item = row.getAsJsonObject();
            if (text(item, "SalesId").equals(text(sale, "SalesId"))) found.add(item);
        }
        return found;
    }

    private static List<JsonObject> inventory(StubServer s, StubServer.Request request) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement row : s.table("inventory")) {
            if (atLocation(row.getAsJsonObject(), request)) found.add(row.getAsJsonObject());
        }
        return found;
    }

    private static boolean atLocation(JsonObject row, StubServer.Request request) {
        return text(row, "StoreId").equals(request.query.get("storeId"))
                && text(row, "StoreLocationId").equals(request.query.get("storeLocationId"));
    }

    private static double number(JsonObject o, String field) {
        String value = text(o, field);
        return value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
