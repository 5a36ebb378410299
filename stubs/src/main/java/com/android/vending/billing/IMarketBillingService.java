/*
 * Defines a one-call billing service whose Stub is its own local binder; asInterface gives null
 * for a remote binder, unlike AIDL stubs, which wrap one in a proxy.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the store's in-app billing interface (the store is not rebuilt), with only what the
 * SDK calls. Its only implementation is the store stand-in com.ralnevan.stubs.market.StoreStandIn,
 * which runs in the app's process, so a binder is always the local Stub.
 */
public interface IMarketBillingService extends IInterface {

    /** One billing request: BILLING_REQUEST names it; the answer carries RESPONSE_CODE. */
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    public static abstract class Stub extends Binder implements IMarketBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind a binder the store handed out; null for any other binder. */
        public static IMarketBillingService asInterface(IBinder binder) {
            return binder == null ? null : (IMarketBillingService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
