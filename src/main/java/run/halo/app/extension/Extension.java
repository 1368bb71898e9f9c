package run.halo.app.extension;

/**
 * What the extension client reads of every object it stores.
 */
public interface Extension {

    Metadata getMetadata();
}
