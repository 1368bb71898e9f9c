/*
 * Pair of API group and version that names a route prefix.
 */
package run.halo.app.extension;

public record GroupVersion(String group, String version) {
}
