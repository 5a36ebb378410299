/*
 * Abstracts how the Market billing service is bound and how its binder becomes an
 * IMarketBillingService, so the binding can be swapped, as
 * RalnevanBillingService.setDefaultServiceFactory does; implementations must be Serializable.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

import java.io.Serializable;

public interface IMarketBillingServiceFactory extends Serializable {
    public IMarketBillingService makeService(IBinder binder);

    public boolean bindService(Context context, ServiceConnection connection);
}
