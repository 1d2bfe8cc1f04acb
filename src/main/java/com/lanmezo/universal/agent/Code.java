/*
 * Client-side snapshot of a pincode, built from a Pincode resource. Its id becomes value, media is
 * mapped to Code.Media, and the use case and case report ids are read from the relationships.
 * Codes correspond when value and use case id both match; applyState then copies the resent and
 * deleted flags across. canBeResent allows a resend only for SMS or email codes not yet resent.
 */
package com.lanmezo.universal.agent;

import android.text.TextUtils;

import com.lanmezo.universal.api.JsonApi;
import com.squareup.moshi.Json;

public class Code {

  public enum Media {

    @Json(name = "sms")
    SMS,

    @Json(name = "email")
    EMAIL,

    @Json(name = "url")
    URL
  }

  @Json(name = "value")
  final String value;

  @Json(name = "resent")
  boolean resent;

  @Json(name = "deleted")
  boolean deleted;

  @Json(name = "media")
  Media media;

  @Json(name = "reference")
  final String reference;

  @Json(name = "usecase")
  final String usecaseId;

  @Json(name = "caseReportId")
  String caseReportId;

  @Json(name = "recipient")
  final String recipient;

  @Json(name = "url")
  final String url;

  @Json(name = "mpi")
  final String mpi;

  /**
   * TextUtils.equals treats two nulls as equal, so two codes whose value and use case id are both
   * null correspond.
   */
  boolean correspondsTo(Code that) {
    if (that == null) {
      return false;
    }
    return TextUtils.equals(that.value(), value()) && TextUtils.equals(that.usecaseId(), usecaseId());
  }

  /**
   * A null or non-corresponding code is ignored; only the resent and deleted flags are copied,
   * never the identifying fields.
   */
  void applyState(Code code) {
    if (code == null || !correspondsTo(code)) {
      return;
    }
    this.resent = code.resent;
    this.deleted = code.deleted;
  }

  public Code(Pincode pincode) {
    this.value = pincode.id;
    this.mpi = pincode.attributes.mpi;
    this.reference = pincode.attributes.reference;
    this.recipient = pincode.attributes.recipient;
    this.url = pincode.attributes.url;

    // Maps each Pincode media to the matching Code.Media; a value with no case leaves media null,
    // which canBeResent treats as not resendable.
    switch (pincode.attributes.media) {
      case SMS:
        this.media = Media.SMS;
        break;
      case EMAIL:
        this.media = Media.EMAIL;
        break;
      case URL:
        this.media = Media.URL;
        break;
      default:
        break;
    }

    // A missing linkage leaves the matching id null instead of failing.
    JsonApi.Linkage usecase = JsonApi.Wrapper.unwrap(pincode.relationships.usecase);
    this.usecaseId = usecase != null ? usecase.id() : null;

    JsonApi.Linkage caseReport = JsonApi.Wrapper.unwrap(pincode.relationships.caseReport);
    this.caseReportId = caseReport != null ? caseReport.id() : null;
  }

  public String url() {
    return url;
  }

  public String value() {
    return value;
  }

  public String mpi() {
    return mpi;
  }

  public String usecaseId() {
    return usecaseId;
  }

  /**
   * Example: an SMS code not yet resent returns true and false once resent, while a URL code
   * returns false either way.
   */
  public boolean canBeResent() {
    if (this.media == null) {
      return false;
    }
    switch (this.media) {
      case SMS:
      case EMAIL:
        return !isResent();
      case URL:
      default:
        return false;
    }
  }

  public boolean isResent() {
    return resent;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public String recipient() {
    return recipient;
  }

  public String reference() {
    return reference;
  }

  public Media media() {
    return media;
  }

  public String caseReportId() {
    return caseReportId;
  }
}
