// Stand-in for the Xamarin.Android runtime (a host program that can't be had here). register()
// is where the real runtime binds a wrapper's native n_on... methods to their managed handlers;
// this one only records what each wrapper registered.
package mono.android;

import java.util.HashMap;
import java.util.Map;

public class Runtime {

    public static final Map<Class<?>, String> registered = new HashMap<>();

    public static void register(String managedType, Class<?> javaType, String methods) {
        registered.put(javaType, methods);
    }
}
