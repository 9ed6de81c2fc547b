// Stand-in for androidx.lifecycle's ViewModelProvider (lifecycle-viewmodel is served as an AAR
// only), under the minified name its callers use; b is its Factory (type only).
package androidx.lifecycle;

public class b1 {
    public interface b {
    }
}
