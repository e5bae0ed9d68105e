/*
 * Connects the SDK's request-access callback to a managed peer in the Mono runtime. Class loading
 * registers the native method table, the constructor activates the managed peer, and
 * onRequestAccess hands its error argument to the native n_onRequestAccess. refList holds Java
 * references on the peer's behalf.
 */
package norvifen;


public class GalrevexApi_RequestAccessCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.galrevex.sdk.IRequestAccessCallback
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry reads native name, JNI signature, handler name and owning managed type,
		// ending with a newline. It is assigned before the register call below, which reads it.
		__md_methods = 
			"n_onRequestAccess:(Lcom/galrevex/sdk/VPError;)V:GetOnRequestAccess_Lcom_galrevex_sdk_VPError_Handler:Com.Galrevex.Sdk.IRequestAccessCallbackInvoker, Tyco.MobilePass.GalrevexSDK.Droid\n" +
			"";
		mono.android.Runtime.register ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+RequestAccessCallback, Tyco.MobilePass.UI.Droid", GalrevexApi_RequestAccessCallback.class, __md_methods);
	}


	public GalrevexApi_RequestAccessCallback ()
	{
		super ();
		// The exact-class test means a subclass skips this activation.
		if (this.getClass () == GalrevexApi_RequestAccessCallback.class)
			mono.android.TypeManager.Activate ("Tyco.MobilePass.UI.Droid.Activities.GalrevexApi+RequestAccessCallback, Tyco.MobilePass.UI.Droid", "", this, new java.lang.Object[] {  });
	}


	public void onRequestAccess (com.galrevex.sdk.VPError p0)
	{
		n_onRequestAccess (p0);
	}

	private native void n_onRequestAccess (com.galrevex.sdk.VPError p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so a peer that never adds a reference allocates nothing.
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
