// Stand-in for Google Mobile Ads' InitializationStatus.
package adsetup;

/**
 * Carries no adapter statuses, unlike InitializationStatus, whose getAdapterStatusMap reports each
 * adapter's state.
 */
public class InitStatus {
}
