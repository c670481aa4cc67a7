/*
 * Stand-in for the Google Play In-app Billing v3 AIDL interface
 * com.android.vending.billing.IInAppBillingService (+ its generated Stub). There is no Play Store
 * here: asInterface() gives a local service that supports billing but where nothing is ever
 * purchased or offered (getPurchases answers OK with an empty list, getSkuDetails OK with no
 * details). A test may hand it purchase data with Stub.setOwnedPurchases().
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface
{
	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService
	{
		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
		private static final int RESULT_OK = 0;

		private static volatile ArrayList<String> ownedPurchases = new ArrayList<String>();

		public Stub()
		{
			attachInterface(this, DESCRIPTOR);
		}

		/** For tests: the INAPP_PURCHASE_DATA_LIST getPurchases answers (empty = nothing owned). */
		public static void setOwnedPurchases(ArrayList<String> purchaseDataList)
		{
			ownedPurchases = purchaseDataList != null ? purchaseDataList : new ArrayList<String>();
		}

		public static IInAppBillingService asInterface(IBinder obj)
		{
			if(obj == null)
			{
				return null;
			}
			IInterface local = obj.queryLocalInterface(DESCRIPTOR);
			if(local instanceof IInAppBillingService)
			{
				return (IInAppBillingService) local;
			}
			return new Stub()
			{
			};
		}

		@Override
		public IBinder asBinder()
		{
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException
		{
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException
		{
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchases));
			return result;
		}
	}
}
