// Stand-in for the Xamarin.Android runtime (a host program that can't be had here): the
// interface that the norvifen wrappers implement, with no members since nothing calls any.
package mono.android;

public interface IGCUserPeer {
}
