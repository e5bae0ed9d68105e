/*
 * Connects the SDK's verify-user callback to a managed peer in the Mono runtime. The static block
 * registers n_onVerifyUser with the runtime, and the constructor activates the peer. onVerifyUser
 * forwards the error and user to native code, and refList keeps objects alive until they are
 * cleared.
 */
package norvifen;


public class GalrevexApi_VerifyUserCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IVerifyUserCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The signature (VPError, VPUser)V here has to match the native declaration of
		// n_onVerifyUser.
		__md_methods = 
			"n_onVerifyUser:(Lcom/galrevex/sdk/VPError;Lcom/galrevex/sdk/VPUser;)V:GetOnVerifyUser_Lcom_galrevex_sdk_VPError_Lcom_galrevex_sdk_VPUser_Handler:Com.Galrevex.Sdk.IVerifyUserCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+VerifyUserCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_VerifyUserCallback.class, __md_methods);
	}


	public GalrevexApi_VerifyUserCallback ()
	{
		super ();
		// Subclasses fail this exact-class test, so a subclass's activation does not happen here.
		if (this.getClass () == GalrevexApi_VerifyUserCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+VerifyUserCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onVerifyUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1)
	{
		n_onVerifyUser (p0, p1);
	}

	private native void n_onVerifyUser (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPUser p1);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, and every later add appends to that same list.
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
