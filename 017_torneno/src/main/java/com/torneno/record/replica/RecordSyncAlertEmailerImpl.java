/*
 * Builds the subject and body of each sync-failure alert and hands them to the mail sender as one
 * mail to all configured recipients. Every public method composes its text and goes through send.
 * send asks the configuration for the recipients on every call and returns without sending when
 * there are none.
 */
package com.torneno.record.replica;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.mail.MailSenderStandIn;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;

import java.time.Instant;
import java.util.List;
import java.util.Set;

/**
 * Mails the sync failure alerts of record types to the addresses set as
 * conf.recordsSync.alertRecipients (comma-separated); with none set, no alert is sent.
 */
public class RecordSyncAlertEmailerImpl implements RecordSyncAlertEmailer {
  private final MailSenderStandIn mailSender;
  /**
   * One configuration view under the conf.recordsSync prefix, created with the emailer and shared
   * by all its sends.
   */
  private final Settings settings = new Settings();

  public RecordSyncAlertEmailerImpl(MailSenderStandIn mailSender) {
    this.mailSender = mailSender;
  }

  @Override
  public void sendScheduledFullSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType) {
    send(recordType, "Scheduled full sync failed",
        "The scheduled full sync of the record type failed. Its data stays as it was last synced.");
  }

  @Override
  public void sendScheduledIncSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType, boolean willRecover) {
    send(recordType, "Scheduled incremental sync failed",
        "The scheduled incremental sync of the record type failed." + recovery(willRecover));
  }

  @Override
  public void sendImmediateSyncFailureEmail(SupportsReadOnlyReplicatedRecordType recordType, boolean willRecover) {
    send(recordType, "Sync of changed records failed",
        "Syncing the records that changed in the source failed, so the synced data is out of date."
            + recovery(willRecover));
  }

  @Override
  public void sendFailedAndSkippedEmail(SupportsReadOnlyReplicatedRecordType recordType, Long lastUpdatedMs) {
    send(recordType, "Sync failed and was skipped",
        "The sync of the record type failed and was skipped, so the record type keeps the data it last synced"
            + (lastUpdatedMs == null ? "." : " on " + Instant.ofEpochMilli(lastUpdatedMs) + "."));
  }

  private static String recovery(boolean willRecover) {
    // Each text starts with a space because it is appended directly after a sentence's full stop.
    return willRecover ? " A recovery sync is scheduled." : " No recovery sync is scheduled.";
  }

  private void send(SupportsReadOnlyReplicatedRecordType recordType, String what, String text) {
    // Copied into a list because the mail takes one; recipients follow the set's iteration order.
    List<String> recipients = List.copyOf(settings.recipients());
    if (recipients.isEmpty()) {
      // With no recipients configured, the alert is dropped silently.
      return;
    }
    // Example: a type named Orders with uuid u1 yields the subject "Sync failed and was skipped:
    // Orders" and a body that starts "Record type Orders (u1)", then a blank line, then the text.
    String name = recordType.getName() + " (" + recordType.getUuid() + ")";
    mailSender.send(new MailSenderStandIn.Mail(recipients, what + ": " + recordType.getName(),
        "Record type " + name + "\n\n" + text));
  }

  private static final class Settings extends AbstractConfiguration {
    Settings() {
      super("conf.recordsSync", true);
    }

    Set<String> recipients() {
      return getSet("alertRecipients", Set.of());
    }
  }
}
