// Stand-in for the Mobile Ads SDK's object wrapper named by src/main/java/com/google/android/gms/internal/ads; compile only.
package common.client.remote.binder.wrapper;

public class ObjectWrapper {
}
