/*
 * Stand-in for the binder interface of the root helper, a separate privileged program that is not
 * part of this app and cannot be had here. It holds only the calls SelsaVanRootHelper makes. No
 * root helper runs on this host, as on a phone without it: the service lookup finds no binder and
 * asInterface hands back null, so every caller takes its "no service" path.
 */
package com.smartcomroot.services;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAPNWidgetRootService extends IInterface {

	String DESCRIPTOR = "com.smartcomroot.services.IAPNWidgetRootService";

	boolean isIptablesBlockingAvailable() throws RemoteException;

	boolean isAdvancedStatAvailable() throws RemoteException;

	String GetFirewallRule() throws RemoteException;

	void AddFirewallRule(String iface) throws RemoteException;

	void StartStats() throws RemoteException;

	void StopStats() throws RemoteException;

	long GetStats(String iface) throws RemoteException;

	void InsertApn(String carrier, String apn, String type, String authtype) throws RemoteException;

	void NotifyReconnect() throws RemoteException;

	void SetNoDefaultApn() throws RemoteException;

	void SetDefaultApn(int id) throws RemoteException;

	void SetDefaultApnName(String apnname) throws RemoteException;

	void SwitchToOperatorApn(String apnActivate) throws RemoteException;

	void SetAirPlaneMode(boolean status) throws RemoteException;

	void EnableMobileNetwork(boolean enabled) throws RemoteException;

	abstract class Stub {
		/** The interface behind a binder of this process, or null when there is none. */
		public static IAPNWidgetRootService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return (local instanceof IAPNWidgetRootService) ? (IAPNWidgetRootService) local : null;
		}
	}
}
