// Stand-in for the market's in-app billing interface (a billing service, not rebuilt).
// Stub is the binder the market would hand out; this one answers every request unpaid:
// billing unavailable, no purchase. Only a test's own call to setResponseCode changes that.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
	Bundle sendBillingRequest(Bundle bundle) throws RemoteException;

	class Stub extends Binder implements IMarketBillingService {
		private int _responseCode = 3; // RESULT_BILLING_UNAVAILABLE

		public static IMarketBillingService asInterface(IBinder binder) {
			return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
		}

		public void setResponseCode(int responseCode) {
			_responseCode = responseCode;
		}

		@Override
		public Bundle sendBillingRequest(Bundle bundle) {
			Bundle response = new Bundle();
			response.putInt("RESPONSE_CODE", _responseCode);
			response.putLong("REQUEST_ID", -1);
			return response;
		}
	}
}
