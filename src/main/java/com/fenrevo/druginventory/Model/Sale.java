/*
 * Holds a sale header: invoice number, total amount and quantity, date, customer details, seller
 * and sync flags. Every field is public and also has a getter and setter, and none of them check
 * or convert values. The amount and date stay as text, while the quantity is an int.
 */
package com.fenrevo.druginventory.Model;

public class Sale {

public String invoiceNo;
public String totalAmount;
public String dateCreated;
/**
 * An int sync flag that is stored as given. This class gives it no fixed range.
 */
public int isSynchronise;
public int totalQuantity;
/**
 * saleId is the local id and saleServerId the server's, so one sale can carry both.
 */
public int saleId;
public String customerId;
/**
 * Like isSynchronise, created_online is a plain int with no checks here.
 */
public int created_online;
public int saleServerId;
public String customerEmail;
public String soldby;

public String getSoldby() {
        return soldby;
        }

public void setSoldby(String soldby) {
        this.soldby = soldby;
        }
public String getCustomerEmail() {
        return customerEmail;
        }
public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
        }
public int getCreated_online() {
        return created_online;
        }

public void setCreated_online(int created_online) {
        this.created_online = created_online;
        }
public int getSaleServerId() {
        return saleServerId;
        }

public void setSaleServerId(int saleServerId) {
        this.saleServerId = saleServerId;
        }
public void setCustomerId(String customerId) {
        this.customerId = customerId;
        }
public String getCustomerId(){
        return this.customerId;
        }
public void setSaleId(int saleId){
        this.saleId = saleId;
        }

public int getSaleId(){
        return this.saleId;
        }



public void setTotalQuantity(int totalQuantity){
        this.totalQuantity = totalQuantity;

        }
public int getTotalQuantity(){
        return this.totalQuantity;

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
public void setTotalAmount(String totalAmount){
        this.totalAmount = totalAmount;

        }
public String getTotalAmount(){
        return this.totalAmount;


        }
public void setDateCreated(String dateCreated){
        this.dateCreated = dateCreated;


        }
public String getDateCreated(){
        return this.dateCreated;
        }

        }
