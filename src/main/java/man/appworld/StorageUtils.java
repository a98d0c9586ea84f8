package man.appworld;

public class StorageUtils {
    /**
     * A storage place for downloads; only its type is used here.
     */
    public static class StorageInfo {
    }
}
