/*
 * Holds one line of a sale: the sale it belongs to, the inventory row sold, and the quantity,
 * discount, tax and price as text. Every field is public, and the setters store values as given.
 */
package com.fenrevo.druginventory.Model;

public class SaleItem {

public int saleitemId;
/**
 * saleId is a long here, while Sale keeps its own saleId as an int. Values pass between them only
 * through this wider type.
 */
public long saleId;
public int inventoryId;
public String quantity;
public String discount;
public String tax;
public String invoiceNo;
public int isSynchronise;
/**
 * The server's inventory id is kept as text, beside the local int inventoryId.
 */
public String serverInventoryId;
public String name;
/**
 * sold_cost and package_type have getters and setters with underscore names, unlike the other
 * accessors.
 */
public String sold_cost;
public String package_type;
public String sellingPrice;

public String getName() {
        return name;
        }

public String getSold_cost() {
        return sold_cost;
        }

public String getPackage_type() {
        return package_type;
        }

public void setName(String name) {
        this.name = name;
        }

public void setPackage_type(String package_type) {
        this.package_type = package_type;
        }

public void setSold_cost(String sold_cost) {
        this.sold_cost = sold_cost;
        }

public String getServerInventoryId() {
        return serverInventoryId;
        }

public void setServerInventoryId(String serverInventoryId) {
        this.serverInventoryId = serverInventoryId;
        }

public void setSaleItemId(int saleitemId){
        this.saleitemId = saleitemId;
        }

public int getSaleItemId(){
        return this.saleitemId;
        }

public void setSaleId(long saleId){
        this.saleId = saleId;
        }
public long getSaleId(){
        return this.saleId;
        }

public void setInventoryId(int inventoryId){
        this.inventoryId = inventoryId;
        }
public int getInventoryId(){
        return this.inventoryId;
        }

public void setIsSynchronise(int isSynchronise){
        this.isSynchronise = isSynchronise;
        }
public int getIsSynchronise(){
        return this.isSynchronise;
        }

public void setInvoiceNo(String invoiceNo){
        this.invoiceNo = invoiceNo;
        }

public String getInvoiceNo(){
        return this.invoiceNo;
        }


public void setQuantity(String quantity){
        this.quantity = quantity;
        }

public String getQuantity(){
        return this.quantity;

        }

public void setDiscount(String discount){
        this.discount = discount;

        }
public String getDiscount(){
        return this.discount;

        }

public void setTax(String tax){

        this.tax = tax;
        }
public String getTax(){
        return this.tax;

        }
        }
