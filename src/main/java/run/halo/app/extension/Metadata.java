package run.halo.app.extension;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    /**
     * Set by the client on every write; an update must carry the version it read.
     */
    private Long version;
}
