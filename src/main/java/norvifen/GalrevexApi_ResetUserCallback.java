/*
 * Connects the SDK's reset-user callback to a managed peer in the Mono runtime. The static block
 * registers a single native method, and the constructor activates the peer. onResetUser passes the
 * error and user on to n_onResetUser, and refList keeps objects reachable until they are cleared.
 */
package norvifen;


public class GalrevexApi_ResetUserCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IResetUserCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (VPError, VPUser)V must match the n_onResetUser declaration below.
		__md_methods = 
			"n_onResetUser:(Lcom/galrevex/sdk/VPError;Lcom/galrevex/sdk/VPUser;)V:GetOnResetUser_Lcom_galrevex_sdk_VPError_Lcom_galrevex_sdk_VPUser_Handler:Com.Galrevex.Sdk.IResetUserCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+ResetUserCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_ResetUserCallback.class, __md_methods);
	}


	public GalrevexApi_ResetUserCallback ()
	{
		super ();
		if (this.getClass () == GalrevexApi_ResetUserCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+ResetUserCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onResetUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1)
	{
		// Both arguments, nulls included, reach the native handler unchanged. The method returns
		// only after that handler returns.
		n_onResetUser (p0, p1);
	}

	private native void n_onResetUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing empties the list but keeps it. A clear before any add does nothing.
		if (refList != null)
			refList.clear ();
	}
}
