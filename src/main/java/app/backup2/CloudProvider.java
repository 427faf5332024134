package app.backup2;

/**
 * A {@link Provider} backed by an online account the user signs in to (own backend, Smashrun, Withings,
 * Facebook). ProviderManager drives it through the Provider members; it adds no members of its own.
 */
public interface CloudProvider extends Provider {
}
