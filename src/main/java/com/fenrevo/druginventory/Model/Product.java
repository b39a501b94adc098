package com.fenrevo.druginventory.Model;

/**
 * One line of the product file: id, name, sku (barcode), manufacturer, active ingredient and
 * weight. A lookup that finds nothing gives a Product whose fields are all null.
 */
public class Product {

    public int productId;
    public String name;
    public String sku;
    public String manufacturer;
    public String activeIng;
    public String weight;

    public int getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public String getSku() {
        return sku;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    /**
     * The name is what the drop-down lists show and filter on.
     */
    @Override
    public String toString() {
        return name;
    }
}
