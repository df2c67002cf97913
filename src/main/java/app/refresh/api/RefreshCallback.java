package app.refresh.api;

public interface RefreshCallback {
    /**
     * Defaults declares no members; DEFAULT is only its shared instance.
     */
    Defaults DEFAULT = Defaults.INSTANCE;

    final class Defaults {
        public static final RefreshCallback.Defaults INSTANCE = new Defaults();

    }

    void onRefresh();
}
