/*
 * Holds one outgoing line item: the inventory row it draws on, its name, package type, SKU and
 * money values. The class does no arithmetic; total is whatever a caller sets and is not derived
 * from quantity, price or discount.
 */
package com.fenrevo.druginventory.Model;

public class ItemOut {

    public int itemoutId;

    public int inventoryId;
    public String name;
    public String packetType;
    /**
     * quantity is text while quantityLeft is an int, so callers must parse quantity before
     * comparing the two.
     */
    public String quantity;
    public String discount;
    public String total;
    public String sellingPrice;
    public String SKU;
    /**
     * The stock remaining for the item. Nothing here keeps it in step with quantity.
     */
    public int quantityLeft;


    public int getQuantityLeft() {
        return quantityLeft;
    }

    public void setQuantityLeft(int quantityLeft) {
        this.quantityLeft = quantityLeft;
    }



    public void setItemOutId(int itemoutId) {
        this.itemoutId = itemoutId;
    }
    public int getItemOutId(){

        return this.itemoutId;
    }





    public void setInventoryId(int inventoryId) {
        this.inventoryId = inventoryId;
    }
    public int getInventoryId(){

        return this.inventoryId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName(){

        return this.name;

    }


    public void setPacketType(String packetType) {
        this.packetType = packetType;
    }
    public String getPacketType() {
        return packetType;
    }


    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getQuantity(){

        return this.quantity;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }
    public String getDiscount(){

        return this.discount;
    }

    public void setTotal(String total) {
        this.total = total;
    }

    public String getTotal(){
        return this.total;

    }

    public void setSellingPrice(String sellingPrice) {
        this.sellingPrice = sellingPrice;
    }

    public String getSellingPrice(){
        return this.sellingPrice;
    }

    public void setSKU(String SKU) {
        this.SKU = SKU;
    }

    public String getSKU(){
        return this.SKU;
    }

}
