/*
 * Resolves the entities an identity response points to by matching its relationship linkages
 * against the included resources. extract unwraps the identity and then, only when both
 * relationships and included are present, finds the consent, the code and a filtered usecase list
 * by scanning included. Usecase selection also follows the guest product, language and location
 * links and rewrites the hash of the chosen ACD usecase, which changes objects inside the included
 * array. Results are kept in package fields for callers to read.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.JsonApi;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to extract the entities from the identity relationships.
 */
class IdentityExtractor {

  final Identity identity;

  final JsonApi.Included[] included;

  final Consent consent;

  final List<Usecase> usecases;

  final Code code;

  private IdentityExtractor(Identity identity, JsonApi.Included[] included, Consent consent, List<Usecase> usecases, Code code) {
    this.identity = identity;
    this.included = included;
    this.consent = consent;
    this.usecases = usecases;
    this.code = code;
  }

  static IdentityExtractor extract(JsonApi.Wrapper<Identity> wrapper) {
    final Identity identity;
    final Identity.Relationships relationships;
    final JsonApi.Included[] included;

    identity = JsonApi.Wrapper.unwrap(wrapper);
    // A missing wrapper or identity yields null rather than an extractor.
    if (wrapper == null || identity == null) {
      return null;
    }

    relationships = identity.relationships;
    included = wrapper.included();
    // Nothing can be resolved without both, so the extractor keeps only the identity and the
    // included array, and consent, usecases and code stay null.
    if (relationships == null || included == null) {
      return new IdentityExtractor(identity, included, null, null, null);
    }

    final Consent consent = extractConsent(relationships, included);
    final List<Usecase> usecases = extractUsecases(relationships, included);
    final Code code = extractCode(relationships, included);
    return new IdentityExtractor(identity, included, consent, usecases, code);
  }

  private static Consent extractConsent(Identity.Relationships relationships, JsonApi.Included[] included) {
    final JsonApi.Linkage linkage = JsonApi.Wrapper.unwrap(relationships.consent);
    if (linkage == null)
      return null;
    // Returns the first included entry that matches the link; the cast assumes that entry is a
    // Consent and throws a ClassCastException otherwise.
    for (JsonApi.Included includedEntry : included) {
      if (linkage.matches(includedEntry))
        return (Consent) includedEntry;
    }
    return null;
  }

  private static List<Usecase> extractUsecases(Identity.Relationships relationships, JsonApi.Included[] included) {
    final JsonApi.Linkage[] usecases = JsonApi.Wrapper.unwrap(relationships.usecases);
    if (usecases == null)
      return null;

    final List<String> usecaseIds = new ArrayList<>();
    for (JsonApi.Linkage usecase : usecases) {
      // Only direct links of type usecases are collected; links of any other type in the array are
      // skipped.
      if (usecase.is("usecases")) {
        usecaseIds.add(usecase.id());
      }
    }

    final JsonApi.Linkage userProductLinkage = JsonApi.Wrapper.unwrap(relationships.guestProduct);
    final JsonApi.Linkage languageLinkage = JsonApi.Wrapper.unwrap(relationships.guestLanguage);
    final JsonApi.Linkage locationLinkage = JsonApi.Wrapper.unwrap(relationships.guestLocation);

    Product selectedProduct = null;
    Language selectedLanguage = null;
    Location selectedLocation = null;

    // A single pass over included picks the first Product, Language and Location that match each
    // guest link; once one is found, its null check stops further matching for that kind.
    for (JsonApi.Included included1 : included) {
      if (included1 instanceof Product) {
        if (userProductLinkage != null && selectedProduct == null) {
          final Product includedProduct = (Product) included1;
          if (userProductLinkage.matches(includedProduct)) {
            selectedProduct = includedProduct;
          }
        }
      } else if (included1 instanceof Language) {
        if (languageLinkage != null && selectedLanguage == null) {
          final Language includedLanguage = (Language) included1;
          if (languageLinkage.matches(includedLanguage)) {
            selectedLanguage = includedLanguage;
          }
        }
      } else if (included1 instanceof Location) {
        if (locationLinkage != null && selectedLocation == null) {
          final Location includedLocation = (Location) included1;
          if (locationLinkage.matches(includedLocation)) {
            selectedLocation = includedLocation;
          }
        }
      }
    }

    JsonApi.Linkage selectedUsecaseLinkage = null;
    // The selected product's own usecase link is added to the id list, so that usecase is kept
    // even when the identity does not list it directly; it is also the only ACD usecase allowed
    // through below.
    final Product.Relationships productRelationships = selectedProduct != null ? selectedProduct.relationships : null;
    if (productRelationships != null) {
      selectedUsecaseLinkage = JsonApi.Wrapper.unwrap(productRelationships.usecase);
    }
    if (selectedUsecaseLinkage != null) {
      usecaseIds.add(selectedUsecaseLinkage.id());
    }

    final List<Usecase> extractedUseCases = new ArrayList<>();

    // The filter pass keeps each CODE usecase whose id is listed and drops any usecase with no
    // call distribution. Duplicate ids in the list do not matter here, because contains() only
    // tests membership.
    for (final JsonApi.Included included1 : included) {
      if (included1 instanceof Usecase) {
        final Usecase includedUsecase = (Usecase) included1;
        if (usecaseIds.contains(includedUsecase.id)) {
          final Usecase.CallDistribution callDistribution = includedUsecase.callDistribution();
          if (callDistribution == null)
            continue;
          switch (callDistribution) {

            case CODE:
              extractedUseCases.add(includedUsecase);
              break;
            // Only retain the ACD usecase linked to the selected product
            case ACD:

              // A non-null selectedUsecaseLinkage is only ever set from a selected product, so
              // selectedProduct is non-null on the lines below.
              if (selectedUsecaseLinkage == null || !selectedUsecaseLinkage.matches(includedUsecase))
                continue;
              String selectedUsecaseHash = selectedProduct.attributes.hashValue;
              // With product hash h, language code en and no location, the hash becomes h,en,-1.
              // When neither a language nor a location is selected, it stays h; -1 fills the
              // missing part.
              if (selectedLanguage != null || selectedLocation != null) {
                String languageSuffix = "-1";
                String locationSuffix = "-1";
                if (selectedLanguage != null)
                  languageSuffix = selectedLanguage.attributes.code;
                if (selectedLocation != null)
                  locationSuffix = selectedLocation.id;
                selectedUsecaseHash = selectedUsecaseHash + "," + languageSuffix + "," + locationSuffix;
              }
              // This writes into the shared included Usecase object, so any other holder of that
              // object sees the rewritten hash.
              includedUsecase.attributes.hashValue = selectedUsecaseHash;
              extractedUseCases.add(includedUsecase);
              break;
          }

        }
      }
    }

    return extractedUseCases;
  }

  private static Code extractCode(Identity.Relationships relationships, JsonApi.Included[] included) {
    // Wraps the first matching included entry in a new Code; that entry is cast to Pincode, and a
    // ClassCastException is thrown if it is anything else.
    final JsonApi.Linkage linkage = JsonApi.Wrapper.unwrap(relationships.pincode);
    if (linkage == null)
      return null;
    for (JsonApi.Included includedEntry : included) {
      if (linkage.matches(includedEntry))
        return new Code((Pincode) includedEntry);
    }
    return null;
  }

}
