/*
 * Connects the SDK's update-user callback to a managed peer in the Mono runtime. The static block
 * registers n_onUpdateUser, the constructor activates the peer for this exact class, and
 * onUpdateUser forwards the error and user to native code. refList keeps added objects reachable
 * until monodroidClearReferences runs.
 */
package norvifen;


public class GalrevexApi_UpdateUserCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IUpdateUserCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The table holds one entry whose signature (VPError, VPUser)V matches the n_onUpdateUser
		// declaration.
		__md_methods = 
			"n_onUpdateUser:(Lcom/galrevex/sdk/VPError;Lcom/galrevex/sdk/VPUser;)V:GetOnUpdateUser_Lcom_galrevex_sdk_VPError_Lcom_galrevex_sdk_VPUser_Handler:Com.Galrevex.Sdk.IUpdateUserCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+UpdateUserCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_UpdateUserCallback.class, __md_methods);
	}


	public GalrevexApi_UpdateUserCallback ()
	{
		super ();
		if (this.getClass () == GalrevexApi_UpdateUserCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+UpdateUserCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onUpdateUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1)
	{
		// No null check or conversion happens here. The native side receives exactly what the SDK
		// passed in.
		n_onUpdateUser (p0, p1);
	}

	private native void n_onUpdateUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is only created on the first add, so code that reads refList must allow for
		// null.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
