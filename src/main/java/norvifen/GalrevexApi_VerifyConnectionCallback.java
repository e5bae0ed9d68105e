/*
 * Connects the SDK's verify-connection callback to a managed peer in the Mono runtime.
 * Registration in the static block binds n_onVerifyConnection, and the constructor activates the
 * peer when the object is exactly this class. onVerifyConnection passes only the error to native
 * code, and refList holds references for the peer.
 */
package norvifen;


public class GalrevexApi_VerifyConnectionCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IVerifyConnectionCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// The single entry's signature (VPError)V takes only the error and returns void.
		__md_methods = 
			"n_onVerifyConnection:(Lcom/galrevex/sdk/VPError;)V:GetOnVerifyConnection_Lcom_galrevex_sdk_VPError_Handler:Com.Galrevex.Sdk.IVerifyConnectionCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+VerifyConnectionCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_VerifyConnectionCallback.class, __md_methods);
	}


	public GalrevexApi_VerifyConnectionCallback ()
	{
		super ();
		if (this.getClass () == GalrevexApi_VerifyConnectionCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+VerifyConnectionCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onVerifyConnection (com.galrevex.sdk.VPError p0)
	{
		// The error is forwarded unchanged, and a null error reaches native code as null.
		n_onVerifyConnection (p0);
	}

	private native void n_onVerifyConnection (com.galrevex.sdk.VPError p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing drops the held references but keeps the list instance for later adds.
		if (refList != null)
			refList.clear ();
	}
}
