/*
 * Stores extensions in one concurrent map keyed by class name and metadata name, copying each
 * object through JSON on the way in and on the way out. A create starts at version 0, and each
 * update must present the stored version, which it then raises by one; a delete ignores versions.
 * Every operation is deferred into a Mono or Flux, so nothing touches the map until subscription.
 */
package run.halo.app.extension;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;

/**
 * Keeps extensions in memory, by type and name. Callers get and hand in copies, never the stored
 * objects, and a write of a stale version fails.
 */
@Component
public class ReactiveExtensionClient {

    private final Map<String, Extension> store = new ConcurrentHashMap<>();

    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        // When the name is absent from the map, the supplier returns null, so the Mono completes
        // empty rather than erroring.
        return Mono.fromSupplier(() -> store.get(key(type, name))).map(e -> copy(type.cast(e)));
    }

    public <E extends Extension> Flux<E> list(Class<E> type, Predicate<E> predicate,
        Comparator<E> comparator) {
        return Flux.defer(() -> {
            // Unlike fetch, this matches with isInstance, so subclasses are included; the
            // predicate sees copies, and a null predicate or comparator yields all entries in the
            // map's unspecified order.
            var stream = store.values().stream().filter(type::isInstance)
                .map(e -> copy(type.cast(e)))
                .filter(predicate == null ? e -> true : predicate);
            return Flux.fromStream(comparator == null ? stream : stream.sorted(comparator));
        });
    }

    public <E extends Extension> Mono<E> create(E extension) {
        return Mono.fromSupplier(() -> {
            var stored = copy(extension);
            // Any version the caller set is overwritten; putIfAbsent makes a duplicate name fail
            // atomically.
            stored.getMetadata().setVersion(0L);
            if (store.putIfAbsent(key(extension), stored) != null) {
                throw new OptimisticLockingFailureException(
                    "Extension " + key(extension) + " already exists");
            }
            return copy(stored);
        });
    }

    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.fromSupplier(() -> {
            var updated = copy(extension);
            // compute runs atomically per key, and throwing inside it leaves the entry unchanged.
            // Example: a copy read at version 0 stores version 1, and a second update still
            // carrying 0 then fails.
            store.compute(key(extension), (key, stored) -> {
                var version = extension.getMetadata().getVersion();
                if (stored == null
                    || !Objects.equals(stored.getMetadata().getVersion(), version)) {
                    throw new OptimisticLockingFailureException(
                        "Extension " + key + " was changed or removed");
                }
                updated.getMetadata().setVersion(version + 1);
                return updated;
            });
            return copy(updated);
        });
    }

    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.fromSupplier(() -> {
            // Removes whatever is stored under the name and emits the argument itself; an absent
            // name still completes normally.
            store.remove(key(extension));
            return extension;
        });
    }

    private static String key(Extension extension) {
        return key(extension.getClass(), extension.getMetadata().getName());
    }

    /**
     * For example, a SmsCodeRecord named by a phone number is keyed
     * run.halo.app.sms.extension.SmsCodeRecord/ followed by the number.
     */
    private static String key(Class<?> type, String name) {
        return type.getName() + "/" + name;
    }

    @SuppressWarnings("unchecked")
    private static <E extends Extension> E copy(E extension) {
        return (E) JsonUtils.jsonToObject(JsonUtils.objectToJson(extension),
            extension.getClass());
    }
}
