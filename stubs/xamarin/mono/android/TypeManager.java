// Stand-in for the Xamarin.Android runtime (a host program that can't be had here). The real
// Activate creates the managed peer of a wrapper; there is no managed side here, so it does nothing.
package mono.android;

public class TypeManager {

    public static void Activate(String typeName, String signature, Object instance, Object[] parameters) {
    }
}
