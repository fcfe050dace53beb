// Stand-in for the host's mail sending: it sends nothing, but logs each mail and keeps the ones
// sent, so that a run can see what would have gone out.
package com.torneno.mail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

/** Takes mails to send; logs them and keeps them in the order sent. */
public class MailSenderStandIn {
  private static final Logger LOG = Logger.getLogger(MailSenderStandIn.class);

  /** One mail: its recipients' addresses, subject and plain-text body. */
  public static final class Mail {
    private final List<String> recipients;
    private final String subject;
    private final String body;

    public Mail(List<String> recipients, String subject, String body) {
      this.recipients = List.copyOf(recipients);
      this.subject = subject;
      this.body = body;
    }

    public List<String> getRecipients() {
      return recipients;
    }

    public String getSubject() {
      return subject;
    }

    public String getBody() {
      return body;
    }
  }

  private final List<Mail> sent = Collections.synchronizedList(new ArrayList<>());

  public void send(Mail mail) {
    LOG.info("Mail to " + mail.getRecipients() + ": " + mail.getSubject() + "\n" + mail.getBody());
    sent.add(mail);
  }

  /** The mails sent so far, oldest first. */
  public List<Mail> getSent() {
    synchronized (sent) {
      return List.copyOf(sent);
    }
  }
}
