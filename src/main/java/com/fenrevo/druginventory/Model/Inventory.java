/*
 * Holds one batch of stock for a product, with its location, store, quantity, prices, reorder data
 * and expiry. Every field is public and also has a getter and setter, and none of them check their
 * values. toString joins the product name and the batch name into one label.
 */
package com.fenrevo.druginventory.Model;

public class Inventory {

public int inventoryId;
public int productId;
public int quantity;
public int storeLocationId;
public int storeId;
/**
 * createdOnline and updatedOnline are plain ints that nothing in this class checks or limits.
 */
public int createdOnline;
public int updatedOnline;
/**
 * The server id is kept apart from inventoryId, so a record can have one id locally and another on
 * the server.
 */
public int ServerId;
public int packetType;

/**
 * Reorder data, prices and expiry are kept as text and are never parsed or checked here.
 */
public String reorderLevel;
public String reorderDate;
public String sellingPrice;
public String costPrice;
public String BatchName;
public String batchProductName;
public String expiryDate;

/**
 * name has no getter or setter, and toString does not use it.
 */
public String name;

public String getBatchName() {
        return BatchName;
        }

public void setBatchName(String batchName) {
        BatchName = batchName;
        }

/**
 * The product name of this batch, which toString shows before the batch name.
 */
public String getBatchProductName() {
        return batchProductName;
        }

public void setBatchProductName(String batchProductName) {
        this.batchProductName = batchProductName;
        }

public String getExpiryDate() {
        return expiryDate;
        }

public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
        }


public int getCreatedOnline() {
        return createdOnline;
        }

public void setCreatedOnline(int createdOnline) {
        this.createdOnline = createdOnline;
        }

public int getUpdatedOnline() {
        return updatedOnline;
        }

public void setUpdatedOnline(int updatedOnline) {
        this.updatedOnline = updatedOnline;
        }

public int getServerId() {
        return ServerId;
        }
public void setServerId(int serverId) {
        ServerId = serverId;
        }



public void setInventoryId(int inventoryId) {
        this.inventoryId = inventoryId;
        }
public int getInventoryId(){

        return this.inventoryId;
        }

public void setProductId(int productId) {
        this.productId = productId;
        }
public int getProductId(){

        return this.productId;
        }
public void setQuantity(int quantity) {
        this.quantity = quantity;
        }

public int getQuantity(){

        return this.quantity;
        }
public void setStoreLocationId(int storeLocationId) {
        this.storeLocationId = storeLocationId;
        }
public int getStoreLocationId(){

        return this.storeLocationId;
        }

public void setStoreId(int storeId) {
        this.storeId = storeId;
        }

public int getStoreId(){

        return this.storeId;
        }
public void  setSellingPrice(String sellingPrice){

        this.sellingPrice = sellingPrice;
        }

public String getSellingPrice(){

        return this.sellingPrice;

        }

public void setCostPrice(String costPrice){

        this.costPrice = costPrice;
        }

public String getCostPrice(){
        return costPrice;

        }

public void setReorderDate(String reorderDate){

        this.reorderDate = reorderDate;
        }

public String getReorderDate(){
        return reorderDate;
        }

public void setReorderLevel(String reorderLevel){
        this.reorderLevel = reorderLevel;

        }

public String getReorderLevel(){

        return this.reorderLevel;
        }
public void  setPacketType(int packetType){
        this.packetType = packetType;

        }

public int getPacketType(){

        return this.packetType;

        }

@Override
public String toString(){
        // A batchProductName of "Paracetamol" and a BatchName of "B12" give "Paracetamol B12". A
        // null field prints as "null".
        return this.batchProductName +" "+this.BatchName ;

        }

}
