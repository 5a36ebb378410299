/*
 * Default factory that binds to the Market billing service and wraps the returned binder in the
 * AIDL proxy for IMarketBillingService.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

public class GoogleMarketBillingServiceFactory implements IMarketBillingServiceFactory {
    private static final long serialVersionUID = 1L;

    @Override
    public IMarketBillingService makeService(IBinder binder) {
        return IMarketBillingService.Stub.asInterface(binder);
    }

    @Override
    public boolean bindService(Context context, ServiceConnection connection) {
        // setPackage makes the bind intent target only the Market app, and bindService returns
        // false when binding cannot start.
        return context.bindService(
                new Intent(Consts.marketBindAction).setPackage("com.android.vending"),
                connection,
                Context.BIND_AUTO_CREATE);
    }
}
