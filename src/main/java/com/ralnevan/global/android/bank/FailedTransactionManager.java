/*
 * Keeps failed purchase receipts in a private SharedPreferences file, where the signed data is the
 * key and the signature is the value. Receipts can then be reloaded later and removed once
 * handled. storeFailedTransaction writes an entry, loadFailedTransactionList reads every entry
 * back, and clearFailedTransaction deletes one by its signed data. Storing the same signed data
 * twice leaves a single entry holding the latest signature.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.support.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class FailedTransactionManager implements Serializable {
	private static final long serialVersionUID = 1L;
	private static String preferencesName = "RalnevanWWNativeSdkOrphanedData";
	
	private Context context;
	
	public FailedTransactionManager(final Context context) {
		this.context = context;
	}
	
	/**
	 * Holds one stored key/value pair: signedData is the preference key and signature is its
	 * value.
	 */
	public static final class StoredTransaction {
        public String signedData = null;
        public String signature = null;
	}
	
    /**
     * Store failed transaction data on the device
     * @param signedData String
     * @param signature String
     * @param analytics IBankAnalyticsManager
     */
    public void storeFailedTransaction(final String signedData, final String signature, final IBankAnalyticsManager analytics) {
        final SharedPreferences prefs =
        		this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor prefEditor = prefs.edit();

        analytics.reportMobaReceivedTxn();
        // Because the signed data is the key, an existing entry with the same signed data is
        // overwritten rather than duplicated.
        prefEditor.putString(signedData, signature);
        Logger.info("BankCreditItem", "Writing IAB signedData to device");
        // commit() writes synchronously and returns false on failure; that failure is only logged,
        // and the caller is not told.
        if (!prefEditor.commit()) {
            Logger.error("BankCreditItem", "Writing orphanedData failed:" + signedData + ":" + signature);
            //FIXME error handling
        }
    }
	
    /**
     * Builds a new list from every key in the preferences file. An empty file gives an empty list.
     */
    ArrayList<StoredTransaction> loadFailedTransactionList() {
        Logger.info("BankCreditItem", "loadOrphanedDataList");
        
        SharedPreferences prefs =
                this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        ArrayList<StoredTransaction> list = new ArrayList<StoredTransaction>();
        Iterator<String> iterator = prefs.getAll().keySet().iterator();
        while (iterator.hasNext()) {
            Logger.info("BankCreditItem", "loadOrphanedDataList - got one");
            final StoredTransaction td = new StoredTransaction();
            td.signedData = iterator.next();
            // An entry is added only when both the key and the looked-up signature are non-null;
            // otherwise it is logged and skipped.
            td.signature = prefs.getString(td.signedData, null);
            
            if (td.signedData != null && td.signature != null) {
                Logger.info("BankCreditItem", "loadOrphanedDataList - adding one");
            	list.add(td);
            } else if (td.signedData == null && td.signature == null) {
                //initial state, ignore it
            	Logger.info("BankCreditItem", "Stored orphanedData is blank");
            } else {
            	Logger.error("BankCreditItem", "Stored orphanedData is broken:" + td);
            }
        }
        return list;
    }

    /**
     * Clear the failed transaction from storage on device
     * @param signedData String
     */
    void clearFailedTransaction(final String signedData) {
    	Logger.info("BankCreditItem", "clearing data = " + signedData);
        SharedPreferences prefs = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        // Removing a key that is not stored leaves the file unchanged.
        prefEditor.remove(signedData);
        if (!prefEditor.commit()) {
        	Logger.error("BankCreditItem", "Clearing orphanedData failed:" + signedData);
            //FIXME error handling
        }
    }
}
