/*
 * Describes a request to create a code that is sent over SMS or email, or returned as a URL, for a
 * given usecase. Each static factory fixes the medium and returns a builder. Only the SMS builder
 * exposes countryCode, and build() copies the builder state into an immutable instance. A URL
 * request is built with a null recipient.
 */
package com.lanmezo.universal.agent;

/**
 * Outgoing code request.
 *
 */
public class CreateCode {

  /**
   * Allowed channels to send a request.
   */
  public enum Media {
    SMS, EMAIL, URL
  }

  /**
   * Channel chosen by whichever factory was used; it cannot change once built.
   */
  final Media media;

  final Usecase usecase;

  final String recipient;

  /**
   * Set only through SmsBuilder, so it stays null for email and URL requests; no accessor in this
   * class returns it.
   */
  final String countryCode;

  final String reference;

  public static SmsBuilder sms(Usecase usecase, String recipient) {
    return new SmsBuilder(usecase, recipient);
  }

  public static Builder email(Usecase usecase, String recipient) {
    return new Builder(Media.EMAIL, usecase, recipient);
  }

  public static Builder url(Usecase usecase) {
    return new Builder(Media.URL, usecase, null);
  }

  /**
   * The reference comes before the recipient here, unlike the field order, so callers must match
   * the parameters by position.
   */
  private CreateCode(Media media, Usecase usecase, String reference, String recipient, String countryCode) {
    this.media = media;
    this.usecase = usecase;
    this.recipient = recipient;
    this.countryCode = countryCode;
    this.reference = reference;
  }

  public Media media() {
    return media;
  }

  public Usecase usecase() {
    return usecase;
  }

  public String recipient() {
    return recipient;
  }

  public String reference() {
    return reference;
  }

  public static class SmsBuilder extends Builder {

    SmsBuilder(Usecase usecase, String recipient) {
      super(Media.SMS, usecase, recipient);
    }

    /**
     * Overridden to return SmsBuilder, so reference and countryCode can be chained in either
     * order.
     */
    public SmsBuilder reference(final String reference) {
      super.reference(reference);
      return this;
    }

    public SmsBuilder countryCode(final String countryCode) {
      this.countryCode = countryCode;
      return this;
    }
  }

  public static class Builder {

    final Media media;

    final Usecase usecase;

    final String recipient;

    String countryCode;

    String reference;

    /**
     * Package-private, so outside code gets builders only from the static factories on CreateCode.
     */
    Builder(Media media, Usecase usecase, String recipient) {
      this.media = media;
      this.usecase = usecase;
      this.recipient = recipient;
    }

    public Builder reference(final String reference) {
      this.reference = reference;
      return this;
    }

    /**
     * Each call creates a new CreateCode from the current builder state, so the builder can be
     * changed and built again.
     */
    public CreateCode build() {
      return new CreateCode(media, usecase, reference, recipient, countryCode);
    }
  }

}
