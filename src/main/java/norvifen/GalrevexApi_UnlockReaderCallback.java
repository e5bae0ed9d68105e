/*
 * Connects the SDK's unlock-reader callback to a managed peer in the Mono runtime. It has two
 * callbacks: onUnlockReader delivers an error and a credential, and onUnlockReaderFinished
 * delivers only an error. Each forwards to its own native method, and both are listed in the
 * registration table. The constructor activates the peer, and refList holds references for it.
 */
package norvifen;


public class GalrevexApi_UnlockReaderCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IUnlockReaderCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// There is one entry for each native method declared below. Adding a callback means adding
		// both a native declaration and a matching entry here.
		__md_methods = 
			"n_onUnlockReader:(Lcom/galrevex/sdk/VPError;Lcom/galrevex/sdk/VPCredential;)V:GetOnUnlockReader_Lcom_galrevex_sdk_VPError_Lcom_galrevex_sdk_VPCredential_Handler:Com.Galrevex.Sdk.IUnlockReaderCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"n_onUnlockReaderFinished:(Lcom/galrevex/sdk/VPError;)V:GetOnUnlockReaderFinished_Lcom_galrevex_sdk_VPError_Handler:Com.Galrevex.Sdk.IUnlockReaderCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+UnlockReaderCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_UnlockReaderCallback.class, __md_methods);
	}


	public GalrevexApi_UnlockReaderCallback ()
	{
		super ();
		// The peer is activated here only when the object is exactly this class and not a
		// subclass.
		if (this.getClass () == GalrevexApi_UnlockReaderCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+UnlockReaderCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onUnlockReader (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPCredential p1)
	{
		n_onUnlockReader (p0, p1);
	}

	private native void n_onUnlockReader (com.galrevex.sdk.VPError p0, com.galrevex.sdk.VPCredential p1);


	/**
	 * Finishing is reported apart from onUnlockReader, and carries no credential.
	 */
	public void onUnlockReaderFinished (com.galrevex.sdk.VPError p0)
	{
		n_onUnlockReaderFinished (p0);
	}

	private native void n_onUnlockReaderFinished (com.galrevex.sdk.VPError p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// ArrayList accepts duplicates, so adding the same object twice stores it twice.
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
