/*
 * Checks that the in-memory client refuses duplicate names and stale versions, and that callers
 * only ever hold copies, by taking one code record through create, update and delete.
 */
package run.halo.app.extension;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.dao.OptimisticLockingFailureException;

import reactor.test.StepVerifier;

import run.halo.app.sms.extension.SmsCodeRecord;

class ReactiveExtensionClientTest {

    final ReactiveExtensionClient client = new ReactiveExtensionClient();

    SmsCodeRecord record(String code) {
        var record = new SmsCodeRecord();
        record.setMetadata(new Metadata());
        record.getMetadata().setName("13800138000");
        record.setSpec(new SmsCodeRecord.CodeRecordSpec());
        record.getSpec().setCode(code);
        return record;
    }

    @Test
    void refusesTakenNamesAndStaleVersions() {
        // The first create stores version 0, so a second create under the same name must fail.
        var created = client.create(record("1")).block();
        StepVerifier.create(client.create(record("2")))
            .expectError(OptimisticLockingFailureException.class).verify();

        created.getSpec().setCode("3");
        assertThat(client.fetch(SmsCodeRecord.class, "13800138000").block().getSpec().getCode())
            .as("callers change copies only").isEqualTo("1");
        // created still holds version 0, so this update stores version 1 and leaves the reused
        // object stale.
        client.update(created).block();
        StepVerifier.create(client.update(created))
            .expectError(OptimisticLockingFailureException.class).verify();
        assertThat(client.fetch(SmsCodeRecord.class, "13800138000").block().getSpec().getCode())
            .isEqualTo("3");

        // delete emits the very object it was given, and afterwards fetch completes empty.
        StepVerifier.create(client.delete(created)).expectNext(created).verifyComplete();
        StepVerifier.create(client.fetch(SmsCodeRecord.class, "13800138000")).verifyComplete();
    }
}
