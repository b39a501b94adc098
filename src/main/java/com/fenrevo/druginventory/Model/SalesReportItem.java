package com.fenrevo.druginventory.Model;

/**
 * One line of the sales report: a product, its packet type and the quantity sold.
 */
public class SalesReportItem {

    public int quantity;
    public String name;
    public String type;

    public int getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
